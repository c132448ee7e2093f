/*
 * Shows a floating card with a bold title, a secondary message and two buttons, each running a
 * caller-supplied Runnable when clicked. buildLayoutParams sizes the card for an overlay window
 * near the bottom center of the screen. onMeasure compares the measured text widths with the
 * available width and picks one of three arrangements. layoutMode caches that choice so child
 * layout params are rebuilt only when it changes, and showCountdown resets it after changing texts
 * so the next measure recomputes.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ContinueDialogView extends LinearLayout {
    private final LinearLayout header;
    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout buttonRow;
    private final TextView continueButton;
    private final TextView stopButton;
    /**
     * Arrangement last applied: 0 puts header and buttons side by side, 1 stacks the header above
     * a row of two equal-width buttons, and 2 stacks every element; -1 means none is applied,
     * which forces onMeasure to rebuild params.
     */
    private int layoutMode = -1;

    ContinueDialogView(Context context, Runnable onContinue, Runnable onStop) {
        // The themed context goes to super so that getContext(), used for the children and for dp
        // conversion, returns it.
        super(ViewFactory.themedContext(context));
        Context themed = getContext();
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(20), dp(16), dp(20), dp(16));
        setBackgroundResource(R.drawable.bg_card);
        setElevation(dp(8));
        // A polite live region lets accessibility services announce text changes, such as the
        // countdown message, without interrupting current speech.
        setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        header = ViewFactory.createColumn(themed);
        titleView = ViewFactory.createBodyText(themed, "喊话已停止");
        titleView.setTypeface(null, Typeface.BOLD);
        messageView = ViewFactory.createSecondaryText(themed, "吉听已暂停，可继续播放");
        header.addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams messageParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(4);
        header.addView(messageView, messageParams);

        buttonRow = ViewFactory.createRow(themed);
        continueButton = createButton("继续吉听", true, onContinue);
        stopButton = createButton("关闭", false, onStop);
        buttonRow.addView(continueButton);
        buttonRow.addView(stopButton);

        // Header and row are added without final params; because layoutMode starts at -1, the
        // first onMeasure assigns them before anything is measured.
        addView(header);
        addView(buttonRow);
    }

    /**
     * The new message and button labels change the measured widths, so the cached mode is cleared
     * and requestLayout makes onMeasure choose the arrangement again.
     */
    void showCountdown(int seconds) {
        messageView.setText(seconds + " 秒后继续吉听，取消后保持暂停");
        continueButton.setText("立即继续");
        stopButton.setText("取消续播");
        layoutMode = -1;
        requestLayout();
    }

    /**
     * Usable width on API 30+ is the window bounds minus the left and right system-bar and cutout
     * insets, counted even while the bars are hidden; older versions use the default display size.
     */
    WindowManager.LayoutParams buildLayoutParams(WindowManager windowManager) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int displayWidth;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            );
            displayWidth = metrics.getBounds().width() - insets.left - insets.right;
        } else {
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            displayWidth = point.x;
        }
        // Width is min(680dp, displayWidth - 48dp), never below 1px: at density 2 with
        // displayWidth 1080 this is min(1360, 984) = 984. API 26+ needs TYPE_APPLICATION_OVERLAY
        // instead of TYPE_PHONE, and FLAG_NOT_FOCUSABLE keeps key focus with the windows behind.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                Math.max(1, Math.min(dp(680), displayWidth - dp(48))),
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // With BOTTOM gravity, y lifts the card 32dp above the bottom edge.
        params.y = dp(32);
        params.setTitle("吉+ 继续吉听");
        return params;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured against the spec size minus this view's horizontal padding, floored at 1; a
        // spec size of 0 therefore falls through to mode 2.
        int availableWidth = Math.max(
                1,
                MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()
        );
        int titleWidth = measureTextWidth(titleView);
        int messageWidth = measureTextWidth(messageView);
        // Each button counts as at least 88dp, matching the minimum width set in createButton,
        // plus the 12dp gap given to the stop button.
        int buttonsWidth = Math.max(dp(88), measureTextWidth(continueButton))
                + dp(12)
                + Math.max(dp(88), measureTextWidth(stopButton));
        int nextMode;
        // Example at 1px per dp with title 120, message 200 and buttons 88 + 12 + 100 = 200: mode
        // 0 needs at least 200 + 24 + 200 = 424, mode 1 needs at least 200, and anything narrower
        // gives mode 2. The 24 matches the row's left margin in mode 0.
        if (availableWidth >= Math.max(titleWidth, messageWidth) + dp(24) + buttonsWidth) {
            nextMode = 0;
        } else if (availableWidth >= buttonsWidth) {
            nextMode = 1;
        } else {
            nextMode = 2;
        }
        // setLayoutParams requests a new layout, so params are rebuilt only when the mode changes
        // and not on every measure pass.
        if (nextMode != layoutMode) {
            layoutMode = nextMode;
            setOrientation(nextMode == 0 ? HORIZONTAL : VERTICAL);
            buttonRow.setOrientation(nextMode == 2 ? VERTICAL : HORIZONTAL);
            // In mode 0 the header takes width 0 with weight 1, so it fills whatever the button
            // row leaves; in the other modes it spans the full width.
            header.setLayoutParams(nextMode == 0
                    ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LayoutParams rowParams = new LayoutParams(
                    nextMode == 0 ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            );
            if (nextMode == 0) {
                rowParams.leftMargin = dp(24);
            } else {
                rowParams.topMargin = dp(16);
            }
            buttonRow.setLayoutParams(rowParams);
            // The continue button wraps its text in mode 0, takes half the row via weight 1 in
            // mode 1, and spans the full width in mode 2.
            continueButton.setLayoutParams(nextMode == 0
                    ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    : nextMode == 1
                    ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LayoutParams stopParams = nextMode == 0
                    ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    : nextMode == 1
                    ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The 12dp gap sits above the stop button when the buttons are stacked and to its left
            // when they are side by side.
            if (nextMode == 2) {
                stopParams.topMargin = dp(12);
            } else {
                stopParams.leftMargin = dp(12);
            }
            stopButton.setLayoutParams(stopParams);
        }
        // Measures with the params just assigned.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Padding and minimum width override what the factory set; onMeasure assumes this 88dp
     * minimum.
     */
    private TextView createButton(String label, boolean primary, Runnable action) {
        TextView button = ViewFactory.createButton(getContext(), label, primary);
        button.setPadding(dp(20), dp(12), dp(20), dp(12));
        button.setMinWidth(dp(88));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Width of the whole text drawn as one run, rounded up, plus horizontal padding; line breaks
     * or wrapping are not considered.
     */
    private int measureTextWidth(TextView view) {
        return (int) Math.ceil(view.getPaint().measureText(view.getText().toString()))
                + view.getPaddingLeft()
                + view.getPaddingRight();
    }

    private int dp(int value) {
        return ViewFactory.dpToPx(getContext(), value);
    }
}
