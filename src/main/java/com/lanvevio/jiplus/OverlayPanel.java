/*
 * Shows one game view in a floating system window added through KnobService's WindowManager. show4
 * first hides any earlier panel and checks overlay permission. It then builds a card with a header
 * (title, open-app and exit buttons) above a fixed-height BurstView and adds it as a non-focusable
 * overlay near the top of the screen. hide detaches the panel if attached and clears the panel,
 * content and visible state, so getContent returns null until the next successful show4.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class OverlayPanel {
    private final KnobService service;
    private final Context context;
    private WindowManager windowManager;
    private LinearLayout panel;
    private BurstView content;
    private boolean visible;

    OverlayPanel(KnobService service) {
        this.service = service;
        // Views are built with a themed context from ViewFactory, while the permission check and
        // the window manager use the service itself.
        this.context = ViewFactory.themedContext(service);
    }

    static boolean canDrawOverlays(Context context) {
        try {
            // Any RuntimeException from the settings check counts as no permission.
            return Settings.canDrawOverlays(context);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int overlayType() {
        // From API 26, app overlays must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_PHONE.
        return Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    void hide() {
        // Removal is tried only while the panel is attached, and errors from removing it are
        // ignored. The fields are cleared in every case.
        if (panel != null && windowManager != null && panel.getParent() != null) {
            try { windowManager.removeView(panel); }
            catch (RuntimeException ignored) { }
        }
        panel = null;
        content = null;
        visible = false;
    }

    boolean isShowing() {
        return visible && panel != null;
    }

    void show4(int gameType, String gameName, BurstView.BattleListener battleListener,
               Runnable openApp, Runnable exitGame) {
        // Hiding first keeps at most one panel from this instance attached, even if show4 is
        // called twice.
        hide();
        // Without permission the method returns after the toast. hide has already cleared the
        // fields, so isShowing is false.
        if (!canDrawOverlays(service)) {
            Toast.makeText(context,
                    "请先开启悬浮窗权限，才能把玩法放到桌面",
                    Toast.LENGTH_LONG).show();
            return;
        }
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(ViewFactory.dpToPx(context, 18), ViewFactory.dpToPx(context, 14),
                ViewFactory.dpToPx(context, 18), ViewFactory.dpToPx(context, 16));
        panel.setBackgroundResource(R.drawable.bg_card);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(gameName);
        titleView.setTextColor(0xffe8e8e8);
        titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.car_text_card_title));
        titleView.setTypeface(null, Typeface.BOLD);
        // A zero width with weight 1 lets the title take whatever horizontal space the two 140dp
        // buttons leave.
        header.addView(titleView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView openButton = ViewFactory.createButton(context, "打开 App", false);
        openButton.setMinHeight(ViewFactory.dpToPx(context, 52));
        // A null callback is tolerated; the button then does nothing when clicked.
        openButton.setOnClickListener(v -> {
            if (openApp != null) openApp.run();
        });
        header.addView(openButton, new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(context, 140), ViewFactory.dpToPx(context, 52)));
        TextView exitButton = ViewFactory.createButton(context, "退出玩法", false);
        exitButton.setMinHeight(ViewFactory.dpToPx(context, 52));
        exitButton.setOnClickListener(v -> {
            if (exitGame != null) exitGame.run();
        });
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(context, 140), ViewFactory.dpToPx(context, 52));
        exitParams.setMarginStart(ViewFactory.dpToPx(context, 8));
        header.addView(exitButton, exitParams);
        panel.addView(header);

        // Fixed content height keeps the overlay panel bounded.
        content = new BurstView(context, gameType, battleListener, true);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(context, 300));
        contentParams.topMargin = ViewFactory.dpToPx(context, 8);
        panel.addView(content, contentParams);

        // A WRAP_CONTENT width lets the window size itself to the header and content.
        int width = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_FOCUSABLE leaves key input with the window underneath, NOT_TOUCH_MODAL passes
        // touches outside the panel to windows behind it, and LAYOUT_IN_SCREEN positions the panel
        // against the full screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width, WindowManager.LayoutParams.WRAP_CONTENT, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With TOP gravity, y moves the panel 96dp down from the top edge.
        params.y = ViewFactory.dpToPx(context, 96);
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // If addView throws, the exception propagates and visible stays false, although panel and
        // content already hold the new views.
        windowManager.addView(panel, params);
        visible = true;
    }

    BurstView getContent() {
        return content;
    }
}
