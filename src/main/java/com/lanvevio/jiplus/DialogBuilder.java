/*
 * Builds and drives the tool panel beside a canvas: an expanded pane and a narrow collapsed rail,
 * each holding its own copy of every item, plus an overlay and a button that resets the width.
 * refresh derives visibility and pixel width from four flags (editorMode, collapsed, engaged,
 * keyboardShown), and clampWidth keeps that width within limits set by the host width. Widths are
 * kept in dp, separately for palette and editor mode, and stored in SharedPreferences under keys
 * scoped by surface, as is the collapsed flag. bind must come before entering editor mode, because
 * it supplies the CanvasView whose highlight callback drives engagement. A generation counter lets
 * posted collapse work be dropped once the state has changed again.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class DialogBuilder {

    private final Activity activity;
    private final SharedPreferences prefs;
    private final String collapsedKey;
    private final String widthKeyPrefix;
    /**
     * Null until bind; attachListener and dispose check for it, setEditorMode and
     * applyDeferredCollapse do not.
     */
    private CanvasView controller;
    /**
     * Viewport saved when the panel engages or enters editor mode, restored and cleared by
     * detachListener; non-null means a restore is still owed.
     */
    private CanvasView.ViewportSnapshot pendingListener;
    private LinearLayout parentLayout;
    /**
     * paletteWidth and editorWidth are in dp, and 0 means use the mode's default width;
     * dragStartWidth holds the value to restore if a drag fails.
     */
    private float paletteWidth,
                  editorWidth,
                  dragStartWidth;
    private boolean collapsed,
                   engaged,
                   editorMode,
                   disposed,
                   keyboardShown;
    /**
     * Bumped by every engage, editor entry, scheduled collapse and dispose, so only the newest
     * posted collapse may run.
     */
    private int generation,
                dragStartPx;

    private LinearLayout createPaddedLayout(int intValue) {
        LinearLayout layout = ViewFactory.createColumn(activity);
        layout.setPadding(dp(intValue),
                          dp(12),
                          dp(intValue),
                          dp(12));
        return layout;
    }

    private float getDensity() {
        return activity.getResources().getDisplayMetrics().density;
    }

    private int dp(final int value) {
        return ViewFactory.dpToPx(activity, value);
    }

    final FrameLayout root;
    final FrameLayout overlay;
    final PanelWidthHandle resizeHandle;
    private final LinearLayout expandedPane, collapsedRail, expandedItems, collapsedItems;
    private final TextView resetWidthButton;

    /**
     * Installed as the controller's highlightListener. Any change of state cancels a running drag.
     * Engaging bumps generation to void a pending collapse and saves the viewport; disengaging
     * only schedules the collapse, so a quick re-engage before the post runs keeps the saved
     * viewport.
     */
    private void setEngaged(final boolean naturalMode) {
        if (disposed) return;
        if (engaged != naturalMode) resizeHandle.cancelDrag();
        engaged = naturalMode;
        if (engaged) {
            ++generation;
            attachListener();
            refresh();
        } else scheduleDeferredCollapse();
    }

    private static void runClick(final Runnable editorAction, final View ignoredViews) {
        editorAction.run();
    }

    private void onLayoutChanged(
    final View ignoredView,
    final int ignoredLeft,
    final int ignoredTop,
    final int ignoredRight,
    final int ignoredBottom,
    final int oldLeft,
    final int oldTop,
    final int oldRight,
    final int oldBottom) {
        // Only a change in host width matters, since clampWidth depends on it; a running drag is
        // cancelled because its start width no longer matches the new limits.
        if (!disposed && (ignoredRight - ignoredLeft != oldRight - oldLeft)) {
            resizeHandle.cancelDrag();
            refresh();
        }
    }
    private static void runTap(final Runnable editorAction, final  View ignoredViews) {
        editorAction.run();
    }
    private void collapse() {
        applyCollapsed(true);
    }

    private void expand() {
        applyCollapsed(false);
    }

    /**
     * Runs from the posted callback. The viewport is restored and the canvas made editable again
     * only if neither editor mode nor engagement came back meanwhile; refresh runs in either case.
     */
    private void applyDeferredCollapse(final int expectedGeneration) {
        if (disposed || generation != expectedGeneration) return;
        if (!editorMode && !engaged) {
            detachListener();
            controller.readOnly = false;
            controller.selectNode(null);
        }
        refresh();
    }

    private final class WidthDragListener implements PanelWidthHandle.DragListener {
        @Override public void onDragStart() {
            // Pixel width and dp width are both kept: drags add pixels to the former, and a failed
            // drag restores the latter.
            dragStartPx = root.getWidth();
            dragStartWidth = getCurrentWidth();
        }

        @Override public void onDrag(final float extraWidth) {
            if (disposed) return;
            // Example at density 2: start 600 px and extraWidth 45.6 give 646 px, which if within
            // clamp limits is stored as 323 dp.
            setCurrentWidth(clampWidth(dragStartPx + Math.round(extraWidth)) / getDensity());
            refresh();
        }

        @Override public void onDragEnd(final boolean success) {
            // A successful drag is persisted; otherwise the width from before the drag comes back,
            // and only in memory.
            if (success) saveWidth();
            else setCurrentWidth(dragStartWidth);
            if (!disposed) refresh();
        }

        @Override public void onStep(final int directionSign) {
            if (disposed) return;
            // Keyboard or step resizing moves the current pixel width by 24 dp in the given
            // direction, then clamps and saves at once.
            setCurrentWidth(clampWidth(root.getWidth() + dp(24) * directionSign) / getDensity());
            saveWidth();
            refresh();
        }
    }

    interface ViewCallback {
        void accept(final View view);
    }

    private float readSavedWidth(final String surface) {
        final String key = widthKeyPrefix + surface;
        // Reading through getAll accepts any stored Number type, where getFloat would throw
        // ClassCastException on an int or long.
        final Object raw = prefs.getAll().get(key);
        final float result = raw instanceof Number ? ((Number) raw).floatValue() : 0f;
        // Values outside 80 to 1000 dp, NaN or infinite, as well as a missing key, become 0, which
        // means the default width.
        return !Float.isNaN(result) && !Float.isInfinite(result) && result >= 80
            && result <= 1000 ? result : 0f;
    }

    private void refresh() {
        // compactMode: not in editor mode and either collapsed or engaged. In editor mode both
        // panes are hidden, expanded is still true and the default width is 480 dp; an open
        // palette shows the expanded pane at the saved width or 320 dp; compact mode shows the
        // rail at a fixed 132 dp.
        final boolean compactMode = !editorMode && (collapsed || engaged),
                      expanded = editorMode || !compactMode;
        expandedPane.setVisibility(editorMode || compactMode ? View.INVISIBLE : View.VISIBLE);
        collapsedRail.setVisibility(editorMode || !compactMode ? View.INVISIBLE : View.VISIBLE);
        // Resizing and reset are offered only at full width and not while engaged; the reset
        // button also hides while keyboardShown is set.
        resizeHandle.setVisibility(expanded && !engaged ? View.VISIBLE : View.GONE);
        resetWidthButton.setVisibility(!expanded || engaged || keyboardShown
            ? View.GONE : View.VISIBLE);
        resetWidthButton.setContentDescription(editorMode
            ? "恢复编辑面板默认宽度" : "恢复节点工具栏默认宽度");
        final int width = expanded ? clampWidth(getCurrentWidth() > 0
            ? Math.round(getCurrentWidth() * getDensity())
            : dp(editorMode ? 480 : 320)) : dp(132);
        // Layout params are null until root is attached to a parent, so calls before that leave
        // the width unset; the width is written only when it changes, to avoid needless layout
        // passes.
        if (root.getLayoutParams() != null && root.getLayoutParams().width != width) {
            root.getLayoutParams().width = width;
            root.requestLayout();
        }
    }

    private float getCurrentWidth() {
        return editorMode ? editorWidth : paletteWidth;
    }

    private void resetWidth() {
        if (disposed || engaged) return;
        resizeHandle.cancelDrag();
        setCurrentWidth(0f);
        // Setting 0 and deleting the key both mean the default for the current mode; the other
        // mode's width is untouched.
        prefs.edit().remove(widthKeyPrefix + (editorMode ? "editor" : "palette")).apply();
        refresh();
    }

    private void detachListener() {
        if (pendingListener == null) return;
        // Restores the viewport saved by attachListener, once per save.
        controller.applySnapshot(pendingListener);
        pendingListener = null;
    }

    private void saveWidth() {
        prefs.edit().putFloat(widthKeyPrefix + (editorMode ? "editor" : "palette"),
                              getCurrentWidth()).apply();
    }

    private LinearLayout addScrollColumn(final LinearLayout panelWrapper) {
        final ScrollView scrollView = new ScrollView(activity);
        final LinearLayout column = ViewFactory.createColumn(activity);
        scrollView.addView(column);
        // Width MATCH_PARENT, height 0 with weight 1: the scroll area takes the height left
        // between the header and whatever is added after it.
        panelWrapper.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        return column;
    }

    private void setCurrentWidth(final float allowedWidth) {
        if (editorMode) editorWidth = allowedWidth;
        else paletteWidth = allowedWidth;
    }
    private void scheduleDeferredCollapse() {
        // The post runs after the current message, and by then any engage, editor entry, dispose
        // or later schedule will have changed generation and voided it.
        final int expectedGeneration = ++generation;
        root.post(() -> applyDeferredCollapse(expectedGeneration));
    }

    /**
     * Gives one item the card background, minimum height in dp, click action and focus, then lets
     * action configure the view further before it is added with a 10 dp bottom gap.
     */
    private void addItem(
    final LinearLayout container,
    final View item,
    final Runnable toolbarButton,
    final ViewCallback action,
    final int ddp) {
        item.setBackground(CanvasView.createRoundedBackground(CardViews.chooseCardColor(
                           ViewFactory.themedContext(activity)),
                           activity.getResources().getColor(R.color.line), dp(14)));
        item.setMinimumHeight(dp(ddp));
        item.setOnClickListener(view -> runClick(toolbarButton, view));
        item.setFocusable(true);
        action.accept(item);
        final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                                                     ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.bottomMargin = dp(10);
        container.addView(item, itemParams);
    }

    private int clampWidth(final int preferredWidth) {
        // Width of the host, or of the display before bind; a host not laid out yet (width 0) also
        // falls back to the display.
        final int parentWidth = parentLayout == null ? activity.getResources()
            .getDisplayMetrics().widthPixels : parentLayout.getWidth(),
        availableWidth = Math.max(1, (parentWidth > 0
            ? parentWidth : activity.getResources().getDisplayMetrics().widthPixels) - dp(44)),
        maxAllowedWidth = dp(editorMode ? 720 : 520),
        fit = Math.min(maxAllowedWidth, Math.min(
        Math.round((editorMode ? 0.55f : 0.45f) * availableWidth), availableWidth
            - Math.min(dp(360), Math.round(availableWidth * 0.4f)))),
        maxWidth = Math.max(1, fit), lowerBound = Math.max(Math.min(maxWidth, dp(editorMode
            ? 320 : 280)), Math.min(maxWidth, preferredWidth));
        // Example with 1 dp = 1 px, host 1000 in palette mode: available 956; 0.45 × 956 gives
        // 430; 956 minus min(360, 382) gives 596; fit is min(520, 430, 596) = 430. Lower bound
        // min(430, 280) = 280, so a preferred 200 becomes 280 and a preferred 600 becomes 430.
        return lowerBound;
    }

    private TextView createActionLink(final String label, final Runnable toolbarButton) {
        final TextView actionView = ViewFactory.createButton(activity, label, false);
        actionView.setOnClickListener(view -> runTap(toolbarButton, view));
        return actionView;
    }
    private void attachListener() {
        // Keeps the first saved viewport if engagement and editor mode overlap, so the restore
        // returns to the state from before either began.
        if (pendingListener != null || controller == null) return;
        pendingListener = controller.saveViewport();
    }
    private void applyCollapsed(final boolean state) {
        // Collapsing is ignored in editor mode, while engaged or after dispose; otherwise the flag
        // is stored at once, so it outlives the activity.
        if (editorMode || engaged || disposed) return;
        resizeHandle.cancelDrag();
        collapsed = state;
        prefs.edit().putBoolean(collapsedKey, collapsed).apply();
        refresh();
    }

    /**
     * pretty much a keyboard-visible flag despite its name: when set, the overlay's 84 dp bottom
     * gap above the reset button is dropped, and refresh hides that button.
     */
    void setBottomInset(final boolean pixelOffset) {
        if (disposed || keyboardShown == pixelOffset) return;
        keyboardShown = pixelOffset;
        final FrameLayout. LayoutParams overlayParams =
                                        (FrameLayout.LayoutParams) overlay.getLayoutParams();
        overlayParams.bottomMargin = keyboardShown ? 0 : dp(84);
        overlay.setLayoutParams(overlayParams);
        refresh();
    }

    void dispose() {
        if (disposed) return;
        // The drag is cancelled while not yet disposed; bumping generation then voids any posted
        // collapse, and the canvas is released: viewport restored, callback removed, editable,
        // nothing selected.
        resizeHandle.cancelDrag();
        disposed = true;
        ++generation;
        detachListener();
        if (controller != null) {
            controller.highlightListener = null;
            controller.readOnly = false;
            controller.selectNode(null);
        }
    }

    void setEditorMode(final boolean naturalMode) {
        if (disposed) return;
        if (editorMode != naturalMode) resizeHandle.cancelDrag();
        editorMode = naturalMode;
        // Entering needs a bound controller: the canvas becomes read-only and is asked to focus
        // after the panel has resized. Leaving goes through the deferred collapse, which undoes
        // the read-only state.
        if (editorMode) {
            ++generation;
            attachListener();
            controller.readOnly = true;
            refresh();
            controller.scheduleFocus();
        } else scheduleDeferredCollapse();
    }

    void addSectionHeader(final String labelText, final int textColor) {
        final TextView sectionLabel = ViewFactory.createSecondaryText(activity, labelText);
        MenuRowStyler.applyTextSize(sectionLabel, R.dimen.car_text_secondary);
        sectionLabel.setTextColor(textColor);
        sectionLabel.setPadding(0, dp(14), 0, dp(10));
        expandedItems.addView(sectionLabel);
    }

    void addNodeItem(
    final String label,
    final String folderIconShapeId,
    final int folderIconColorId,
    final Runnable toolbarButton,
    final ViewCallback action) {
        final Context context = ViewFactory.themedContext(activity);
        // Every node gets two views sharing one action: a full info row in the expanded list and
        // an icon over a centred label in the rail, with minimum heights of 84 and 72 dp.
        final View entry = CardViews.createInfoRow(context,
                                         folderIconShapeId, folderIconColorId, label, "", 46);
        entry.setPadding(dp(16), dp(12), dp(12), dp(12));
        final LinearLayout collapsedEntry = ViewFactory.createColumn(activity);
        collapsedEntry.setGravity(Gravity.CENTER);
        collapsedEntry.addView(CardViews.createIconView(context,
                               folderIconShapeId, folderIconColorId, 30));
        final TextView labelView = ViewFactory.createBodyText(activity, label);
        MenuRowStyler.applyTextSize(labelView, R.dimen.car_text_secondary);
        labelView.setGravity(Gravity.CENTER);
        collapsedEntry.addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addItem(expandedItems, entry, toolbarButton, action, 84);
        addItem(collapsedItems, collapsedEntry, toolbarButton, action, 72);
    }

    void addTextAction(final String label, final Runnable toolbarButton) {
        // Each pane needs its own view, since a view can have only one parent, so two links are
        // created with the same action.
        expandedItems.addView(createActionLink(label, toolbarButton),
                              new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView action = createActionLink(label, toolbarButton);
        MenuRowStyler.applyTextSize(action, R.dimen.car_text_body);
        collapsedItems.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void bind(final LinearLayout host, final CanvasView source) {
        parentLayout = host;
        controller = source;
        controller.highlightListener = this::setEngaged;
        // Layout changes of the host re-clamp the width; see onLayoutChanged.
        host.addOnLayoutChangeListener((view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom)
                                        -> DialogBuilder.this.onLayoutChanged(
                                        view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom));
        refresh();
    }

    DialogBuilder(final Activity host, final String surface) {
        activity = host;
        prefs = host.getSharedPreferences("settings_ui", Context.MODE_PRIVATE);
        collapsedKey = "automation_palette_collapsed/" + surface;
        widthKeyPrefix = "automation_panel_width_dp/" + surface + "/";
        paletteWidth = readSavedWidth("palette");
        editorWidth = readSavedWidth("editor");
        // Saved widths and the collapsed flag are loaded before any view exists, so the first
        // refresh already uses them.
        collapsed = prefs.getBoolean(collapsedKey, false);
        root = new FrameLayout(host);
        root.setContentDescription("画布左侧工具面板");
        root.setBackgroundColor(host.getResources().getColor(R.color.surface));
        expandedPane = createPaddedLayout(20);
        collapsedRail = createPaddedLayout(8);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT);
        // 84 dp keeps the expanded pane clear of the reset button, which sits 8 dp above the
        // bottom and is 72 dp tall.
        layoutParams.bottomMargin = dp(84);
        root.addView(expandedPane, layoutParams);
        root.addView(collapsedRail, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final LinearLayout editorHeader = new LinearLayout(host);
        editorHeader.setGravity(Gravity.CENTER_VERTICAL);
        final TextView title = ViewFactory.createDialogTitle(host, "添加节点");
        MenuRowStyler.applyTextSize(title, R.dimen.car_text_card_title);
        editorHeader.addView(title, new LinearLayout.LayoutParams(
                                                 0, -2, 1));
        final TextView collapse = createActionLink("‹ 收起", this::collapse);
        MenuRowStyler.applyTextSize(collapse, R.dimen.car_text_body);
        collapse.setContentDescription("收起节点工具栏");
        editorHeader.addView(collapse, new LinearLayout.LayoutParams(dp(104), -2));
        editorHeader.setMinimumHeight(dp(72));
        expandedPane.addView(editorHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView expansion = createActionLink("› 展开", this::expand);
        MenuRowStyler.applyTextSize(expansion, R.dimen.car_text_body);
        expansion.setContentDescription("展开节点工具栏");
        collapsedRail.addView(expansion, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scroll column is added after the header and before the directions text, which fixes
        // their order in the pane.
        expandedItems = addScrollColumn(expandedPane);
        collapsedItems = addScrollColumn(collapsedRail);
        TextView directions = ViewFactory.createSecondaryText(host, "点选或长按拖入\n拖到亮起的节点后松手");
        MenuRowStyler.applyTextSize(directions, R.dimen.car_text_secondary);
        directions.setPadding(0, dp(12), 0, 0);
        expandedPane.addView(directions);
        overlay = new FrameLayout(host);
        overlay.setVisibility(View.GONE);
        FrameLayout.LayoutParams overlayParams
            = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlayParams.bottomMargin = dp(84);
        root.addView(overlay, overlayParams);
        resetWidthButton = createActionLink("恢复默认宽度", this::resetWidth);
        MenuRowStyler.applyTextSize(resetWidthButton, R.dimen.car_text_body);
        FrameLayout. LayoutParams resetParams = new FrameLayout.LayoutParams(-1,
                                             dp(72), Gravity.BOTTOM);
        resetParams.leftMargin = resetParams.rightMargin = dp(20);
        resetParams.bottomMargin = dp(8);
        root.addView(resetWidthButton, resetParams);
        resizeHandle = new PanelWidthHandle(ViewFactory.themedContext(host), new WidthDragListener());
        // root has no parent yet, so this pass sets visibility only; width follows once root is
        // attached and refresh runs again.
        refresh();
    }
}
