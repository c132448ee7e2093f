/*
 * Shows a one-time invitation dialog to users with a licence that is valid and not a trial,
 * started from the activity's window focus. start and updateWindowFocus schedule a try 400 ms
 * later; tryShow keeps trying every 400 ms while the screen is off or locked or the window lacks
 * focus, then calls showDialog. showDialog builds a scrolling layout, a row on wide screens or a
 * column on narrow ones, and records the seen flag once the dialog is showing. show() opens the
 * dialog on request and skips the seen check. stop cancels pending tries and dismisses the dialog,
 * and all scheduling runs on the main looper.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class OwnerCommunityInvitation {
    /**
     * Visible within the package, so other code can read or reset the seen flag.
     */
    static final String PREFS_NAME = "owner_community";
    static final String INVITATION_SEEN_KEY = "invitation_seen";

    private final Activity activity;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel any pending try.
     */
    private final Runnable showRunnable = () -> tryShow();
    /**
     * The dialog currently open, cleared through its dismiss listener.
     */
    private AlertDialog dialog;
    /**
     * True between start and stop; every show path checks it.
     */
    private boolean enabled;
    private boolean windowFocused;

    OwnerCommunityInvitation(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    static boolean shouldShow(Context context) {
        LicenseManager licenseManager = LicenseManager.getInstance(context);
        // Needs a stored licence that is not a trial and also passes isLicensed.
        return licenseManager.hasLicense() && !licenseManager.isTrial()
                && LicenseManager.isLicensed(context);
    }

    void start(boolean focused) {
        enabled = true;
        updateWindowFocus(focused);
    }

    void stop() {
        enabled = false;
        handler.removeCallbacks(showRunnable);
        if (dialog != null) dialog.dismiss();
    }

    void updateWindowFocus(boolean focused) {
        windowFocused = focused;
        // Each focus change cancels the pending try; a new one is queued only when enabled,
        // focused and not yet seen.
        handler.removeCallbacks(showRunnable);
        if (!enabled || !focused || prefs.getBoolean(INVITATION_SEEN_KEY, false)) return;
        handler.postDelayed(showRunnable, 400L);
    }

    void show() { showDialog(false); }

    private void tryShow() {
        // These conditions end the attempt for good, until the next focus change.
        if (!enabled || !windowFocused || activity.isFinishing() || activity.isDestroyed()
                || prefs.getBoolean(INVITATION_SEEN_KEY, false)
                || !shouldShow(activity)) return;
        // Screen state and window focus may change soon, so the try is queued again instead of
        // dropped.
        if (!isScreenInteractive() || !activity.hasWindowFocus()) {
            handler.postDelayed(showRunnable, 400L);
            return;
        }
        showDialog(true);
    }

    private void showDialog(boolean markSeen) {
        if (!enabled || !isScreenInteractive() || activity.isFinishing() || activity.isDestroyed()
                || !shouldShow(activity) || dialog != null && dialog.isShowing()) return;
        // Only the automatic path re-checks the seen flag; show() passes false and ignores it.
        if (markSeen && prefs.getBoolean(INVITATION_SEEN_KEY, false)) return;

        Context themedContext = ThemeColors.themedContext(activity);
        // Width is the smaller of 920 dp and the screen width minus 48 dp; at density 1 on an 800
        // px screen that gives min(920, 752) = 752 px, below the 760 dp threshold, so the layout
        // stacks as a column.
        int maxDialogWidth = Math.min(ViewFactory.dpToPx(activity, 920), activity.getResources().getDisplayMetrics().widthPixels - ViewFactory.dpToPx(activity, 48));
        maxDialogWidth = Math.max(1, maxDialogWidth);
        boolean wideLayout = maxDialogWidth >= ViewFactory.dpToPx(activity, 760);

        LinearLayout root = ViewFactory.createColumn(activity);
        root.setPadding(ViewFactory.dpToPx(activity, 28), ViewFactory.dpToPx(activity, 24), ViewFactory.dpToPx(activity, 28), ViewFactory.dpToPx(activity, 24));

        TextView eyebrow = ViewFactory.createSecondaryText(activity, "吉+长期授权已激活");
        eyebrow.setTextColor(themedContext.getResources().getColor(R.color.ok));
        root.addView(eyebrow);
        addWithTopMargin(root, ViewFactory.createDialogTitle(activity, "欢迎加入吉+专属车友群"), 10);

        // In a row the QR code sits left of the guide text; in a column they stack and are
        // centred.
        LinearLayout contentLayout = wideLayout ? ViewFactory.createRow(activity) : ViewFactory.createColumn(activity);
        contentLayout.setGravity(wideLayout ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        addWithTopMargin(root, contentLayout, 24);

        LinearLayout qrLayout = ViewFactory.createColumn(activity);
        qrLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView qrView = new ImageView(themedContext);
        qrView.setContentDescription("阿德微信添加好友二维码");
        qrView.setImageResource(R.drawable.img_wechat_agent_qr);
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrView.setBackgroundColor(Color.WHITE);
        qrView.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 12));
        // QR side is the smaller of 300 dp and the dialog width minus 56 dp; with 752 px at
        // density 1 it is 300 px.
        int qrSize = Math.min(ViewFactory.dpToPx(activity, 300), maxDialogWidth - ViewFactory.dpToPx(activity, 56));
        qrLayout.addView(qrView, new LinearLayout.LayoutParams(qrSize, qrSize));
        TextView scanHint = ViewFactory.createSecondaryText(activity, "用手机微信扫一扫");
        scanHint.setGravity(Gravity.CENTER);
        addWithTopMargin(qrLayout, scanHint, 10);
        contentLayout.addView(qrLayout, new LinearLayout.LayoutParams(
                wideLayout ? qrSize : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout guideLayout = ViewFactory.createColumn(activity);
        guideLayout.addView(ViewFactory.createDialogTitle(activity, "添加阿德微信"));
        TextView guide = ViewFactory.createBodyText(activity, "添加时备注购买订单号，核验后邀请你进群。\n\n群内可交流使用方法、获取更新消息和使用帮助。");
        guide.setLineSpacing(ViewFactory.dpToPx(activity, 5), 1f);
        addWithTopMargin(guideLayout, guide, 14);
        addWithTopMargin(guideLayout, ViewFactory.createSecondaryText(activity, "核验只需订单号，无需发送完整卡密。"), 16);
        // In a row the guide gets zero width and weight 1, so it fills what the fixed-width QR
        // column leaves.
        LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(
                wideLayout ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                wideLayout ? 1f : 0f);
        // In a row the gap from the QR column is on the left; in a column it is on top.
        if (wideLayout) guideParams.leftMargin = ViewFactory.dpToPx(activity, 32);
        else guideParams.topMargin = ViewFactory.dpToPx(activity, 24);
        contentLayout.addView(guideLayout, guideParams);

        addWithTopMargin(root,
                ViewFactory.createSecondaryText(activity, "以后可从「设置 → 吉+专属车友群」再次打开。"),
                24);
        // The label is "later" for the automatic invitation and "close" for a manual one; both
        // only dismiss.
        View closeButton = ViewFactory.createButton(activity, markSeen ? "稍后再说" : "关闭", true);
        addWithTopMargin(root, closeButton, 16);

        // Scrolls the content when sizeDialog caps the height below what the content needs.
        ScrollView scrollView = new ScrollView(themedContext);
        scrollView.setFillViewport(false);
        scrollView.addView(root);
        AlertDialog invitationDialog = DialogUtils.createDialog(activity, scrollView);
        // Stored before showing, so a repeat call sees isShowing and returns early.
        dialog = invitationDialog;
        closeButton.setOnClickListener(v -> dismissDialog(invitationDialog, v));
        // The listener holds this instance, so dismissing an older dialog cannot clear a newer one
        // in the field.
        invitationDialog.setOnDismissListener(d -> onDialogDismissed(invitationDialog, d));
        int dialogWidth = maxDialogWidth;
        DialogUtils.setSizeListener(invitationDialog, () ->
                sizeDialog(root, dialogWidth, scrollView, invitationDialog));
        DialogUtils.showStyled(invitationDialog);
        // The seen flag is written only if the dialog really appeared, on both paths; commit
        // writes it at once.
        if (invitationDialog.isShowing()) {
            prefs.edit().putBoolean(INVITATION_SEEN_KEY, true).commit();
        }
    }

    private void onDialogDismissed(AlertDialog invitationDialog, DialogInterface ignored) {
        if (dialog == invitationDialog) dialog = null;
    }

    private static void dismissDialog(AlertDialog invitationDialog, View ignored) {
        invitationDialog.dismiss();
    }

    /**
     * Height is the smaller of screen height minus 80 dp and visible frame minus 32 dp, capped at
     * the measured content height and at least 1; at density 2 with 1080 px height and a 1000 px
     * frame, min(920, 936) = 920 px, so 1200 px of content scrolls.
     */
    private void sizeDialog(LinearLayout content, int preferredWidth,
            ScrollView scrollView, AlertDialog invitationDialog) {
        int verticalMargin = ViewFactory.dpToPx(activity, 80);
        int maxDialogHeight = activity.getResources().getDisplayMetrics().heightPixels
                - verticalMargin;
        Rect visibleFrame = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // A zero-height frame (for example, before layout) is ignored and the screen-height limit
        // stays.
        if (visibleFrame.height() > 0) {
            maxDialogHeight = Math.min(maxDialogHeight,
                    visibleFrame.height() - ViewFactory.dpToPx(activity, 32));
        }
        // Measures the content at exactly the dialog width with unlimited height to find its
        // natural height.
        content.measure(
                View.MeasureSpec.makeMeasureSpec(preferredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int measuredHeight = Math.max(1, Math.min(
                maxDialogHeight, content.getMeasuredHeight()));
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        if (params != null) {
            params.width = preferredWidth;
            params.height = measuredHeight;
            scrollView.setLayoutParams(params);
        }
        // Applies the same size to the dialog window so it matches the scroll view.
        invitationDialog.getWindow().setLayout(preferredWidth, measuredHeight);
    }

    private void addWithTopMargin(LinearLayout layout, View child, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewFactory.dpToPx(activity, topMarginDp);
        layout.addView(child, params);
    }

    /**
     * A missing power or keyguard service counts as interactive and unlocked.
     */
    private boolean isScreenInteractive() {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        return (powerManager == null || powerManager.isInteractive())
                && (keyguardManager == null || !keyguardManager.isKeyguardLocked());
    }
}
