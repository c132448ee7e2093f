/*
 * Builds and styles the app's alert dialogs and coordinates dialogs that open other dialogs.
 * Dialogs from createDialog sit in a weak set so dismissForActivity can close those of one
 * activity. Their show styles the window, sets its width and reruns an optional size listener
 * whenever the visible frame changes. runWithGuard makes a dialog the current owner while an
 * action runs, so a dialog shown meanwhile hides the owner and becomes its nested child. On
 * success the owner is dismissed once that child has drawn. The other helpers recolour text,
 * buttons and backgrounds from the theme and reset window flags and animations.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class DialogUtils {

    /**
     * Weak keys let collected dialogs drop out of the set, and dismiss removes a dialog sooner.
     */
    private static final Set<StyledDialog> activeDialogs = Collections.newSetFromMap(new WeakHashMap<>());

    private static final class StyledDialog extends AlertDialog {
        final Activity activity;
        final View contentView;
        /**
         * True while a guarded action or its delayed dismissal is pending; runWithGuard ignores
         * calls while it is set.
         */
        boolean busy;
        /**
         * The dialog that was shown while this one was currentDialog; waitForDraw waits for it to
         * draw.
         */
        StyledDialog nested;
        boolean listening;
        Runnable sizeListener;
        /**
         * Visible frame size last seen, so notifyResize reacts only to a change.
         */
        int lastHeight;
        int lastWidth;

        /**
         * The activity context is themed through wrapDialogContext, and the view is set with zero
         * spacing.
         */
        StyledDialog(Activity activity, View v) { super(wrapDialogContext(activity), R.style.StartXDialogNoTitle); this.activity = activity; contentView = v; setView(v, 0, 0, 0, 0); }
        @Override
        public void dismiss() {
            activeDialogs.remove(this);
            super.dismiss();
        }
        @Override
        public void show() {
            // In this case show returns without touching busy, nested or the window.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // Each show starts with no guard pending and no nested child, so a re-shown dialog
            // carries no state from an earlier run.
            busy = false;
            nested = null;
            // create builds the window and view tree first, so the styling and the ancestor walk
            // below have views to work on.
            create();
            styleDialog(activity, this);
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            View decorView = window.getDecorView();
            decorView.setPadding(0, 0, 0, 0);
            // Clear the padding of every ancestor between the content view and the decor view.
            View child = contentView.getParent() instanceof View ? (View) contentView.getParent() : null;
            while (child != null && child != decorView) {
                child.setPadding(0, 0, 0, 0);
                child = child.getParent() instanceof View ? (View) child.getParent() : null;
            }
            int maximumWidth = ViewFactory.dpToPx(activity, 720);
            int usableWidth = ScreenUtils.getUsableWidth(activity);
            int windowMargin = ViewFactory.dpToPx(activity, 80);
            // The width is the usable width minus 80 dp, capped at 720 dp and at least 1 px. At
            // density 2.0, a usable width of 1000 px gives min(1440, 1000 - 160) = 840 px.
            window.setLayout(Math.max(1, Math.min(maximumWidth, usableWidth - windowMargin)), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (sizeListener != null) sizeListener.run();
            Rect initialContentFrame = new Rect();
            decorView.getWindowVisibleDisplayFrame(initialContentFrame);
            // This baseline means notifyResize fires only when the frame differs from its size at
            // show time.
            lastHeight = initialContentFrame.height();
            lastWidth = initialContentFrame.width();
            // listening survives repeated shows, so the layout listener is registered at most once
            // per dialog.
            if (!listening) {
                listening = true;
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(this::notifyResize);
            }
            applyWindowStyle(this);
            decorView.setAlpha(1f);
            // When shown inside another dialog's guarded action, the owner is made invisible
            // instead of dismissed; waitForDraw dismisses it later.
            if (currentDialog != null && currentDialog != this)
                currentDialog.getWindow().getDecorView().setAlpha(0f);
            super.show();
            activeDialogs.add(this);
            // The link is set after super.show, so waitForDraw finds the child already showing.
            if (currentDialog != null && currentDialog != this) currentDialog.nested = this;
        }
        /**
         * Runs on each global layout of the content. Zero-height frames and unchanged sizes are
         * skipped, so the listener runs only when the visible frame really changes size.
         */
        private void notifyResize() {
            if (!isShowing() || sizeListener == null) return;
            Rect visibleContentFrame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleContentFrame);
            if (visibleContentFrame.height() <= 0) return;
            if (visibleContentFrame.height() == lastHeight
                    && visibleContentFrame.width() == lastWidth) {
                return;
            }
            lastHeight = visibleContentFrame.height();
            lastWidth = visibleContentFrame.width();
            sizeListener.run();
        }
    }

    /**
     * The dialog whose guarded action is running. StyledDialog.show reads it to hide that dialog
     * and attach itself as the nested child. runWithGuard restores the previous value afterwards,
     * so guards can nest.
     */
    private static StyledDialog currentDialog;

    interface BooleanAction { boolean run(); }

    private DialogUtils() {}

    /**
     * Walks at most eight ContextWrapper layers looking for an Activity. If none is found, or a
     * base is null or the wrapper itself, the original context is returned.
     */
    private static Context unwrapActivity(Context context) {
        Context current = context;
        for (int i = 0; i < 8 && current instanceof ContextWrapper; i++) {
            if (current instanceof Activity) return current;
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == null || base == current) return context;
            current = base;
        }
        return context;
    }

    public static Context wrapDialogContext(Context context) {
        context = unwrapActivity(context);
        return new ContextThemeWrapper(context, R.style.StartXDialog);
    }

    static AlertDialog createDialog(Activity activity, View content) {
        return new StyledDialog(activity, content);
    }

    /**
     * Callers must pass a dialog from createDialog, because the cast fails for any other
     * AlertDialog.
     */
    static void setSizeListener(AlertDialog dialog, Runnable listener) {
        ((StyledDialog) dialog).sizeListener = listener;
    }

    /**
     * Runs the size listener of a dialog from createDialog again, for content that changed while
     * the visible frame kept its size. Other dialogs are left as they are.
     */
    static void relayout(AlertDialog dialog) {
        if (dialog instanceof StyledDialog && dialog.isShowing() && ((StyledDialog) dialog).sizeListener != null) {
            ((StyledDialog) dialog).sizeListener.run();
        }
    }

    /**
     * Works on a copy because dismiss removes each dialog from activeDialogs during the loop.
     */
    static void dismissForActivity(Activity activity) {
        for (StyledDialog dialog : new ArrayList<>(activeDialogs)) {
            if (dialog.activity == activity && dialog.isShowing()) dialog.dismiss();
        }
    }

    /**
     * The window style is applied both before and after show, so it is in place going in and
     * reasserted once the window is up.
     */
    public static void showStyled(AlertDialog dialog) {
        if (dialog == null) return;
        applyWindowStyle(dialog);
        dialog.show();
        applyWindowStyle(dialog);
    }

    /**
     * Dismisses the owner only after its nested dialog is visible. With no showing child, it
     * dismisses at once. Otherwise the owner stops taking touches, and dismissal runs two
     * animation frames after the child's first draw or after one second, whichever comes first.
     */
    private static void waitForDraw(StyledDialog owner) {
        Dialog child = owner.nested;
        if (child == null || !child.isShowing()) { owner.dismiss(); return; }
        owner.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        View decor = child.getWindow().getDecorView();
        Runnable done = () -> clearBusyAndDismiss(owner);
        decor.getViewTreeObserver().addOnDrawListener(new android.view.ViewTreeObserver.OnDrawListener() {
            boolean drawn;
            @Override public void onDraw() {
                // Only the child's first draw starts the dismissal.
                if (drawn) return;
                drawn = true;
                // After the nested dialog first draws, dismiss the owner two animation frames later.
                decor.post(() -> retryPost(decor, done));
            }
            private void retryPost(View v, Runnable action) {
                // The check is needed because a dead observer throws when it is used.
                if (v.getViewTreeObserver().isAlive()) v.getViewTreeObserver().removeOnDrawListener(this);
                v.postOnAnimation(() -> postOnAnimation(v, action));
            }
            private static void postOnAnimation(View v, Runnable action) { v.postOnAnimation(action); }
        });
        // This fallback covers a child that never draws. The busy check in clearBusyAndDismiss
        // makes whichever path runs second do nothing.
        decor.postDelayed(done, 1000);
        decor.invalidate();
    }

    /**
     * busy doubles as a run-once flag shared by the draw path and the timeout path.
     */
    private static void clearBusyAndDismiss(StyledDialog owner) {
        if (!owner.busy) return;
        owner.busy = false;
        owner.dismiss();
    }

    /**
     * Wraps a plain action as one that always reports success, so the dialog is always dismissed
     * after it.
     */
    static void runGuarded(AlertDialog dialog, Runnable action) {
        runWithGuard(dialog, () -> runAction(action));
    }

    private static boolean runAction(Runnable action) { action.run(); return true; }

    /**
     * Plain AlertDialogs are simply dismissed when the action returns true. For a StyledDialog, a
     * second call while busy is ignored, and currentDialog points at the owner during the action.
     * On true, dismissal waits for any nested dialog to draw.
     */
    static void runWithGuard(AlertDialog dialog, BooleanAction action) {
        if (!(dialog instanceof StyledDialog owner)) {
            if (action.run()) dialog.dismiss();
            return;
        }
        // Drops re-entrant calls, such as a double tap, while an action or dismissal is pending.
        if (owner.busy) return;
        owner.busy = true;
        StyledDialog previous = currentDialog;
        currentDialog = owner;
        boolean success;
        try {
            success = action.run();
        } catch (Throwable error) {
            currentDialog = previous;
            owner.busy = false;
            owner.nested = null;
            owner.getWindow().getDecorView().setAlpha(1f);
            throw error;
        }
        currentDialog = previous;
        // On false, a dialog shown during the action may have hidden the owner, so its alpha is
        // restored together with busy and nested.
        if (success) waitForDraw(owner); else { owner.busy = false; owner.nested = null; owner.getWindow().getDecorView().setAlpha(1f); }
    }

    /**
     * Gives the window and decor rounded backgrounds and colours the title, message and the
     * positive, negative and neutral buttons from the theme. The content view and its
     * non-clickable direct children then get the background and a zero minimum size. A null dialog
     * or context changes nothing.
     */
    public static void styleDialog(Context context, AlertDialog dialog) {
        if (dialog == null || context == null) return;
        Context themed = ThemeColors.themedContext(context);

        Drawable bg = dialogBackground(context);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(bg);
            applyWindowStyle(dialog);
            View decor = window.getDecorView();
            if (decor != null) { decor.setBackground(dialogBackground(context)); applyTextStyles(decor, themed); }
        }

        // The platform's alertTitle id is looked up by name; if it is absent or not found,
        // android.R.id.title is tried instead.
        int titleId = themed.getResources().getIdentifier("alertTitle", "id", "android");
        TextView titleView = titleId != 0 ? (TextView) dialog.findViewById(titleId) : null;
        if (titleView == null) {
            titleView = dialog.findViewById(android.R.id.title);
        }
        if (titleView != null) {
            titleView.setTextColor(themed.getResources().getColor(R.color.text));
        }

        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setTextColor(themed.getResources().getColor(R.color.text_secondary));
        }

        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        setButtonColor(positive, ThemeColors.getAccentColor(themed));
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        setButtonColor(negative, themed.getResources().getColor(R.color.text_secondary));
        Button neutral  = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        setButtonColor(neutral, themed.getResources().getColor(R.color.danger));

        View contentView = dialog.findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setBackground(dialogBackground(context));
            contentView.setMinimumWidth(0);
            contentView.setMinimumHeight(0);
            applyTextStyles(contentView, themed);
        }

        if (contentView instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) contentView;
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                // Clickable children keep their own backgrounds.
                if (child != null && !child.isClickable()) {
                    child.setBackground(dialogBackground(context));
                    child.setMinimumWidth(0);
                    child.setMinimumHeight(0);
                }
            }
        }

        ThemeColors.applyThemeToView(contentView);
    }

    public static void styleView(Context context, View view) {
        if (view == null || context == null) return;
        Context themed = ThemeColors.themedContext(context);
        view.setBackground(dialogBackground(context));
        view.setMinimumWidth(0);
        view.setMinimumHeight(0);
        applyTextStyles(view, themed);
        ThemeColors.applyThemeToView(view);
    }

    /**
     * Recurses through the whole view tree. Switch is tested first and EditText before TextView,
     * because both are TextView subclasses that need their own treatment. A Switch is recoloured
     * and then returns early.
     */
    private static void applyTextStyles(View root, Context themed) {
        if (root == null) return;

        if (root instanceof Switch) {
            ((Switch) root).setTextColor(themed.getResources().getColor(R.color.text));
            return;
        }

        if (root instanceof Spinner) {
            Spinner spinner = (Spinner) root;
            spinner.setBackgroundResource(R.drawable.bg_card_inner);
            // A failure here is swallowed so the rest of the styling still runs.
            try {
                spinner.setPopupBackgroundResource(R.drawable.bg_dialog);
            } catch (Throwable ignored) {}
            View selected = spinner.getSelectedView();
            if (selected instanceof TextView) {
                ((TextView) selected).setTextColor(themed.getResources().getColor(R.color.text));
            }
        } else if (root instanceof EditText) {
            EditText et = (EditText) root;
            et.setTextColor(themed.getResources().getColor(R.color.text));
            et.setHintTextColor(themed.getResources().getColor(R.color.text_hint));
            et.setBackgroundResource(R.drawable.bg_card_inner);
        } else if (root instanceof TextView) {
            TextView tv = (TextView) root;
            // Stateful colour lists, such as pressed or disabled variants, are never replaced.
            int currentColor = tv.getCurrentTextColor();
            int accent = ThemeColors.getAccentColor(themed);
            int onAccent = ThemeColors.getOnAccentColor(themed);
            int dangerColor = themed.getResources().getColor(R.color.danger);
            int okColor = themed.getResources().getColor(R.color.ok);
            int whiteColor = themed.getResources().getColor(R.color.white);
            // Only plain text gets recoloured; accent and status colours are kept.
            if (!tv.getTextColors().isStateful()
                    && currentColor != accent
                    && currentColor != onAccent
                    && currentColor != dangerColor
                    && currentColor != okColor
                    && currentColor != whiteColor) {
                tv.setTextColor(themed.getResources().getColor(R.color.text));
            }
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTextStyles(group.getChildAt(i), themed);
            }
        }
    }

    private static void setButtonColor(Button button, int color) {
        if (button == null) return;
        button.setTextColor(color);
    }

    /**
     * Clears the fullscreen and translucent-bar flags so the dialog lays out within the system
     * bars. It picks light bars unless night mode is on and sets the dialog animation through both
     * setWindowAnimations and the layout attributes. Each step is wrapped so one failure does not
     * stop the rest.
     */
    public static void applyWindowStyle(AlertDialog dialog) {
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setDecorFitsSystemWindows exists only from API 30.
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(true);
        Configuration configuration = dialog.getContext().getResources().getConfiguration();
        boolean light = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
        ThemeColors.applySystemBarFlags(dialog.getContext(), window, light);
        // If the animation style cannot be set, animations are switched off instead.
        try { window.setWindowAnimations(R.style.StartXDialogAnimation); } catch (Throwable e) {
            try { window.setWindowAnimations(0); } catch (Throwable ignored) {}
        }
        try {
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (attrs != null) { attrs.windowAnimations = R.style.StartXDialogAnimation; window.setAttributes(attrs); }
        } catch (Throwable ignored) {}
        try {
            View decorView = window.getDecorView();
            // With no layout transition, changes to the decor's children are not animated.
            if (decorView instanceof ViewGroup) ((ViewGroup) decorView).setLayoutTransition(null);
        } catch (Throwable ignored) {}
    }

    public static Drawable dialogBackground(Context context) {
        return RoundedBackgroundDrawable.create(context);
    }

    public static void centerText(TextView textView) {
        if (textView == null) return;
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(false);
        textView.setPadding(0, 0, 0, 0);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    /**
     * The tag stores the role, so refreshActionColor can recompute the colour later without the
     * caller passing it again.
     */
    static void setActionColor(TextView action, boolean primary) {
        action.setTag(R.id.dialog_action_primary, primary);
        refreshActionColor(action, primary);
    }

    /**
     * A tagged role wins over fallbackPrimary. Primary actions use the on-accent colour, and the
     * others use plain text colour.
     */
    static void refreshActionColor(TextView action, boolean fallbackPrimary) {
        Object tagged = action.getTag(R.id.dialog_action_primary);
        boolean primary = tagged instanceof Boolean ? (Boolean) tagged : fallbackPrimary;
        Context context = ThemeColors.themedContext(action.getContext());
        action.setTextColor(primary ? ThemeColors.getOnAccentColor(context) : context.getResources().getColor(R.color.text));
    }
}
