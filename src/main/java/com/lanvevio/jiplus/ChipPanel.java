/*
 * Manages a stack of full-screen edit panels stacked inside one FrameLayout, where only the last
 * panel added is visible. createPanel builds a panel around a caller's body view, records a text
 * and checked-state signature of that body, and pushes it. Dismissing a panel runs removePanel,
 * which drops it from every map and list and recomputes visibility. showChoiceList adds picker
 * panels on top of this, and pickers are excluded from the unsaved-change check. An optional state
 * supplier gives an extra editor-level signature that stays in use until the stack empties.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

final class ChipPanel {

    static final Object TAG_KEY = new Object();
    private final Activity activity;
    final FrameLayout container;
    private final Runnable relayoutAction;
    private final VisibilityListener visibilityListener;
    /**
     * Ordered bottom to top; the last entry is the visible panel and the one dismissTop closes.
     */
    private final List<DialogWrapper> panels = new ArrayList<>();
    /**
     * Picker panels created by showChoiceList; hasUnsavedChanges ignores them, and confirming a
     * panel also closes the run of them directly beneath it.
     */
    private final Set<DialogWrapper> childPanels = new HashSet<>();
    /** Signature of panel content when the panel was created. */
    private final Map<DialogWrapper, String> contentSignatures = new IdentityHashMap<>();
    /** Panel content roots, used to compare the current content with its signature. */
    private final Map<DialogWrapper, View> contentViews = new IdentityHashMap<>();
    /** Supplies the primary editor state signature. */
    private Supplier<String> stateSupplier;
    /**
     * Baseline taken by setStateSupplier; it is compared only while a supplier is set.
     */
    private String lastSignature = "";

    interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    ChipPanel(Activity activity, FrameLayout container, Runnable relayoutAction,
            VisibilityListener visibilityListener) {
        this.activity = activity;
        this.container = container;
        this.relayoutAction = relayoutAction;
        this.visibilityListener = visibilityListener;
        container.setVisibility(View.GONE);
        container.setContentDescription("画布编辑面板");
        container.setTag(TAG_KEY);
        container.setBackgroundColor(activity.getResources().getColor(R.color.surface));
    }

    private int dp(int value) { return ViewFactory.dpToPx(activity, value); }

    // ── Signature ───────────────────────────────────────────────

    private static String describeView(View root) {
        StringBuilder sig = new StringBuilder();
        appendViewState(root, sig);
        return sig.toString();
    }

    /**
     * Each text is written with its length prefix, so "a;b" gives "3:a;b;" while two views "a" and
     * "b" give "1:a;1:b;", and adjacent texts cannot run together into the same signature. A
     * CompoundButton is also a TextView, so it contributes its text followed by true or false.
     * Children are walked depth-first in index order.
     */
    private static void appendViewState(View view, StringBuilder sig) {
        if (view == null) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            sig.append(text.length()).append(':')
                    .append(text).append(';');
        }
        if (view instanceof CompoundButton) {
            sig.append(((CompoundButton) view).isChecked());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendViewState(group.getChildAt(i), sig);
            }
        }
    }

    // ── State queries ───────────────────────────────────────────

    boolean hasPanels() { return !panels.isEmpty(); }

    private DialogWrapper activePanel;

    boolean isActivePanelShowing() {
        // Also requires the container to be attached, so a panel left showing on a detached
        // container does not count.
        return activePanel != null && activePanel.isShowing() && container.isAttachedToWindow();
    }

    boolean dismissTop() {
        if (panels.isEmpty()) return false;
        DialogWrapper top = panels.get(panels.size() - 1);
        top.dismiss();
        return true;
    }

    void setActivePanel(DialogWrapper dialog) {
        activePanel = dialog;
        if (dialog != null && dialog.getWindow() != null) {
            // Clearing this flag and using resize mode lets the panel's text fields take the soft
            // keyboard, with the panel shrinking to fit above it.
            dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * True when the primary editor state or the content of any non-picker
     * panel differs from the signature captured when it was opened. Picker
     * panels are skipped.
     */
    boolean hasUnsavedChanges() {
        // A non-picker panel changes its signature by any edit to text or checked state in its
        // body, even if the edit is later undone into different text.
        if (stateSupplier != null && !lastSignature.equals(stateSupplier.get())) return true;
        for (DialogWrapper d : panels) {
            if (childPanels.contains(d)) continue;
            if (!Objects.equals(contentSignatures.get(d),
                    describeView(contentViews.get(d)))) return true;
        }
        return false;
    }

    /**
     * Shows a picker panel with one row per option. A filter field appears
     * when there are eight or more options.
     */
    void showChoiceList(String title, String subtitle, String[] items, String[] details,
            DialogInterface.OnClickListener listener) {
        LinearLayout root = ViewFactory.createColumn(activity);
        LinearLayout options = ViewFactory.createColumn(activity);
        // Only lists of eight or more options get the filter field.
        if (items.length >= 8) {
            TextView search = ViewFactory.createTextField(activity, "搜索选项");
            MenuRowStyler.applyTextSize(search, R.dimen.car_text_body);
            root.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
            search.addTextChangedListener(new TextWatcher() {
                @Override public void afterTextChanged(Editable editable) {}
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The query is trimmed and lowercased, and each row's tag (item plus detail)
                    // is tested for it as a substring; an empty query matches every row.
                    String q = s.toString().trim().toLowerCase(Locale.ROOT);
                    for (int i = 0; i < options.getChildCount(); i++) {
                        View row = options.getChildAt(i);
                        row.setVisibility(String.valueOf(row.getTag()).toLowerCase(Locale.ROOT).contains(q)
                                ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
        root.addView(options);
        // One-element holder so the row click lambdas can reach the panel, which is created only
        // after all rows exist; it is filled before any click can happen.
        DialogWrapper[] dialog = new DialogWrapper[1];
        for (int i = 0; i < items.length; i++) {
            String detail = details != null && i < details.length ? details[i] : "";
            LinearLayout row = ViewFactory.createColumn(activity);
            row.setPadding(dp(16), dp(14), dp(16), dp(14));
            row.setMinimumHeight(dp(62));
            row.setBackground(CanvasView.createRoundedBackground(CardViews.chooseCardColor(ViewFactory.themedContext(activity)), activity.getResources().getColor(R.color.line), dp(12)));
            row.addView(createText(items[i], R.dimen.car_text_body, true));
            if (detail != null && !detail.isEmpty()) {
                TextView d = createText(detail, R.dimen.car_text_secondary, false);
                d.setTextColor(activity.getResources().getColor(R.color.text_secondary));
                row.addView(d);
            }
            // The tag is the text the filter field searches.
            row.setTag(items[i] + " " + detail);
            row.setFocusable(true);
            final int index = i;
            row.setOnClickListener(v -> handleItemClick(listener, dialog, index, v));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.topMargin = dp(10); options.addView(row, rp);
        }
        if (items.length == 0)
            options.addView(createText("暂无可选项", R.dimen.car_text_body, false));
        // No confirm text, so this panel shows only the back button; choosing a row is the way to
        // act.
        dialog[0] = createPanel(title, subtitle, root, null, "返回", null, false);
        childPanels.add(dialog[0]);
    }

    private void handleItemClick(DialogInterface.OnClickListener listener, DialogWrapper[] dialog,
            int which, View row) {
        // Panel count before the listener runs. If the listener opens another panel, the count
        // grows (for example 2 to 3) and this picker stays beneath it; otherwise it is dismissed
        // after the choice.
        int depth = panels.size();
        // Cascaded list panels remain open; only an action that does not open
        // another panel closes this one.
        if (listener != null) {
            listener.onClick(dialog[0], which);
        }
        // The isShowing check avoids a second dismiss when the listener already closed this
        // picker.
        if (panels.size() <= depth && dialog[0].isShowing()) dialog[0].dismiss();
    }

    // ── Dismiss ─────────────────────────────────────────────────

    private void removePanel(LinearLayout panelView, DialogWrapper[] holder) {
        // Hides the keyboard for a focused field before its view is removed, so the keyboard does
        // not stay up for a field that is no longer on screen.
        View focused = panelView.findFocus();
        if (focused instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
        // Every structure keyed by the panel is cleared, so the signature maps never keep entries
        // for panels that have left the stack.
        panels.remove(holder[0]);
        childPanels.remove(holder[0]);
        contentSignatures.remove(holder[0]);
        contentViews.remove(holder[0]);
        container.removeView(panelView);
        // The editor-level supplier lasts only as long as some panel is open; a new session must
        // call setStateSupplier again.
        if (panels.isEmpty()) {
            stateSupplier = null;
        }
        updateVisibility();
    }

    private static void onCancelClick(DialogWrapper[] holder, View view) { holder[0].dismiss(); }

    private void onConfirmClick(DialogWrapper[] holder, MainActivity.Condition onConfirm, View view) {
        // With panels [A, P1, P2, F] where P1 and P2 are pickers and F is confirmed, the loop
        // collects P2 then P1 and stops at A.
        int current = panels.indexOf(holder[0]);
        List<DialogWrapper> nestedChildren = new ArrayList<>();
        // Dismissing mutates the panel list, so collect the picker panels
        // directly beneath this one first.
        for (int i = current - 1; i >= 0 && childPanels.contains(panels.get(i)); i--) {
            nestedChildren.add(panels.get(i));
        }
        // A null condition always closes; a condition returning false leaves this panel and the
        // pickers beneath it open.
        if (onConfirm == null || onConfirm.check()) {
            for (DialogWrapper child : nestedChildren) {
                child.dismiss();
            }
            holder[0].dismiss();
        }
    }

    // ── Visibility ──────────────────────────────────────────────

    private void updateVisibility() {
        boolean wasVisible = container.getVisibility() == View.VISIBLE;
        boolean shouldBeVisible = hasPanels();
        boolean visibilityChanged = wasVisible != shouldBeVisible;
        container.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
        // All panels share the same full-screen area; show only the topmost
        for (int i = 0; i < panels.size(); i++) {
            DialogWrapper d = panels.get(i);
            d.anchorView.setVisibility(i == panels.size() - 1 ? View.VISIBLE : View.GONE);
        }
        // The listener hears every call, but a relayout is posted only when the container actually
        // switches between shown and hidden.
        visibilityListener.onVisibilityChanged(shouldBeVisible);
        if (visibilityChanged) {
            container.post(relayoutAction);
        }
    }

    // ── Dialogs ─────────────────────────────────────────────────

    /** Adds a full-screen edit panel and records its content signature for unsaved-change detection. */
    DialogWrapper createPanel(String title, String summary, View body,
            String confirmText, String cancelText, MainActivity.Condition onConfirm,
            boolean showBottomBar) {
        LinearLayout panel = ViewFactory.createColumn(activity);
        panel.setPadding(dp(22), dp(18), dp(22), dp(18));
        View accent = new View(activity); accent.setBackgroundColor(0xff00aaa4);
        panel.addView(accent, new LinearLayout.LayoutParams(dp(40), dp(4)));
        LinearLayout header = ViewFactory.createRow(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = createText(title, R.dimen.car_text_card_title, true);
        // The view ids depend on showBottomBar, so lookups by id must use the set matching how the
        // panel was created.
        heading.setId(showBottomBar ? R.id.full_page_title : R.id.form_title);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        panel.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView description = createText(summary == null ? "" : summary, R.dimen.car_text_secondary, false);
        description.setTextColor(activity.getResources().getColor(R.color.text_secondary));
        description.setVisibility(description.length() == 0 ? View.GONE : View.VISIBLE);
        panel.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout bodyShell = ViewFactory.createColumn(activity);
        bodyShell.setId(showBottomBar ? R.id.full_page_body : R.id.form_body);
        // A view can have only one parent, so the body is detached from any previous one before
        // being added here.
        if (body.getParent() instanceof ViewGroup) ((ViewGroup) body.getParent()).removeView(body);
        // Scrolling bodies take the panel's weighted height directly instead of being nested
        // inside another ScrollView; every other body is wrapped in a non-filling ScrollView.
        boolean bodyFillsPanel = body instanceof ScrollView || body instanceof AbsListView;
        if (bodyFillsPanel) {
            bodyShell.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            panel.addView(bodyShell, new LinearLayout.LayoutParams(-1, 0, 1f));
        } else {
            ScrollView scroller = new ScrollView(activity);
            scroller.setFillViewport(false);
            scroller.setClipToPadding(false); scroller.setPadding(0, dp(14), 0, dp(14));
            bodyShell.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scroller.addView(bodyShell, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            panel.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        LinearLayout buttons = ViewFactory.createRow(activity);
        buttons.setId(showBottomBar ? R.id.full_page_actions : View.NO_ID);
        // Cancel always shows, labelled with a default when no text is given; confirm is hidden
        // when confirmText is null.
        TextView cancel = ViewFactory.createButton(activity, cancelText == null ? "取消" : cancelText, false);
        cancel.setId(showBottomBar ? R.id.full_page_cancel : R.id.form_cancel);
        MenuRowStyler.applyTextSize(cancel, R.dimen.car_text_body);
        cancel.setPadding(dp(12), dp(10), dp(12), dp(10)); cancel.setMinHeight(dp(72));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView confirm = ViewFactory.createButton(activity, confirmText == null ? "完成" : confirmText, true);
        confirm.setId(showBottomBar ? R.id.full_page_ok : R.id.form_ok);
        MenuRowStyler.applyTextSize(confirm, R.dimen.car_text_body);
        confirm.setPadding(dp(12), dp(10), dp(12), dp(10)); confirm.setMinHeight(dp(72));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, -2, 1f);
        confirmParams.leftMargin = dp(12);
        buttons.addView(confirm, confirmParams);
        confirm.setVisibility(confirmText == null ? View.GONE : View.VISIBLE);
        buttons.setPadding(0, dp(12), 0, 0);
        panel.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        InputValidator.attachReadinessHint(body, confirm);
        panel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Heights below 320dp count as compact and below 240dp as thin; a height of 0 before
            // the first layout counts as neither. At 280dp the accent and summary hide and the
            // buttons shrink to 48dp, but the header stays.
            boolean compact = b - t > 0 && b - t < dp(320);
            boolean thin = b - t > 0 && b - t < dp(240);
            int vertical = dp(compact ? 8 : 18);
            // Each value is set only when it differs, because setting padding or a minimum height
            // requests another layout from inside this layout callback.
            if (panel.getPaddingTop() != vertical) panel.setPadding(dp(22), vertical, dp(22), vertical);
            accent.setVisibility(compact ? View.GONE : View.VISIBLE);
            header.setVisibility(thin ? View.GONE : View.VISIBLE);
            description.setVisibility(compact || description.length() == 0 ? View.GONE : View.VISIBLE);
            int height = dp(compact ? 48 : 72);
            if (cancel.getMinHeight() != height) { cancel.setMinHeight(height); confirm.setMinHeight(height); }
            int gap = dp(compact ? 6 : 12);
            if (buttons.getPaddingTop() != gap) buttons.setPadding(0, gap, 0, 0);
            if (!bodyFillsPanel) {
                // In this branch the body shell's parent is the wrapping ScrollView.
                View form = (View) bodyShell.getParent();
                int actionGap = dp(compact ? 6 : 14);
                if (form.getPaddingTop() != actionGap) form.setPadding(0, actionGap, 0, actionGap);
            }
        });

        DialogWrapper[] dialog = new DialogWrapper[1];
        // Dismissing the wrapper runs removePanel for this panel; the holder lets that callback
        // and the buttons refer to the wrapper created on this line.
        dialog[0] = DialogWrapper.create(panel, () -> removePanel(panel, dialog), activePanel);
        cancel.setOnClickListener(v -> onCancelClick(dialog, v));
        confirm.setOnClickListener(v -> onConfirmClick(dialog, onConfirm, v));

        // Record baseline content signature for unsaved-change detection
        contentSignatures.put(dialog[0], describeView(body));
        contentViews.put(dialog[0], body);

        panels.add(dialog[0]);
        container.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updateVisibility();
        return dialog[0];
    }

    void dismissAbove(DialogWrapper anchor) {
        int index = panels.indexOf(anchor);
        if (index < 0) return;
        // Copied because each dismiss removes its panel from the list; panels close from the top
        // down and the anchor itself stays open.
        List<DialogWrapper> higher = new ArrayList<>(panels.subList(index + 1, panels.size()));
        for (int i = higher.size() - 1; i >= 0; i--) higher.get(i).dismiss();
    }

    void dismissPanelsContaining(View v) {
        for (DialogWrapper d : new ArrayList<>(panels)) {
            // The panels are scanned from the bottom up, and ancestry starts at v's parent. The
            // first panel whose root is an ancestor of v is kept, and only the panels above it are
            // closed.
            for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
                if (p == d.anchorView) { dismissAbove(d); return; }
            }
        }
    }

    void setStateSupplier(Supplier<String> supplier) {
        stateSupplier = supplier;
        // The supplier is called right away for the baseline, so it must be non-null and ready to
        // describe the current state.
        lastSignature = supplier.get();
    }

    private TextView createText(String text, int sizeRes, boolean bold) {
        TextView v = ViewFactory.createBodyText(activity, text);
        MenuRowStyler.applyTextSize(v, sizeRes);
        if (bold) v.setTypeface(null, Typeface.BOLD);
        return v;
    }

    void dismissAll() {
        // Iterates over a copy because each dismiss removes its panel from the list.
        for (DialogWrapper d : new ArrayList<>(panels)) d.dismiss();
    }
}
