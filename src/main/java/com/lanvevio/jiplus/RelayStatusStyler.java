/*
 * Styles a TextView as a rounded status pill. styleStatus sets the connected or disconnected
 * colours, padding, bold single-line centred text, a leading dot in the text colour and an
 * optional trailing chevron drawn by ChevronDrawable; applyStatus is styleStatus without the
 * chevron. styleHeader first runs styleStatus for the shared layout, then replaces the background,
 * text colour, text, drawables and padding, so the header pill has no dot or chevron.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/** 中继连接状态胶囊的样式。 */
final class RelayStatusStyler {
    static void applyStatus(TextView statusView, boolean connected) {
        styleStatus(statusView, connected, false);
    }

    static void styleStatus(TextView statusView, boolean connected, boolean arrowKey) {
        // Colours and dimensions are read through the themed wrapper of the view's context.
        Context context = ThemeColors.themedContext(statusView.getContext());
        // Connected text takes the theme colour; disconnected text is white on the disconnected
        // background.
        int textColor = connected ? context.getResources().getColor(R.color.relay_connected_text) : Color.WHITE;
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.getResources().getColor(connected
                ? R.color.relay_connected_bg : R.color.relay_disconnected));
        // A 23 dp radius is half the 46 dp minimum height, so at that height the ends are fully
        // round.
        background.setCornerRadius(ViewFactory.dpToPx(context, 23));
        statusView.setBackground(background);
        int horizontal = ViewFactory.dpToPx(context, 16);
        statusView.setPadding(horizontal, ViewFactory.dpToPx(context, 6),
                horizontal, ViewFactory.dpToPx(context, 6));
        statusView.setMinHeight(ViewFactory.dpToPx(context, 46));
        statusView.setGravity(Gravity.CENTER);
        statusView.setSingleLine(true);
        statusView.setTypeface(null, Typeface.BOLD);
        statusView.setTextColor(textColor);
        statusView.setText(connected ? "吉联已连接" : "吉联未连接");
        int dotSize = ViewFactory.dpToPx(context, 10);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(textColor);
        dot.setSize(dotSize, dotSize);
        // Intrinsic bounds make the dot 10 dp and the chevron its given size; the dot goes at the
        // start and the chevron at the end.
        statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null,
                arrowKey ? new ChevronDrawable(textColor, ViewFactory.dpToPx(context, 16)) : null, null);
        statusView.setCompoundDrawablePadding(ViewFactory.dpToPx(context, 8));
    }

    /** 头部胶囊：按车辆就绪与电脑连接状态选择配色，文字只显示电脑连接状态。 */
    static void styleHeader(TextView statusView, boolean carReady, boolean pcConnected) {
        // Cases: car ready and PC connected gives connected colours; car ready without PC gives
        // white on the disconnected colour; car not ready gives the header colours whatever the PC
        // state.
        boolean fallback = carReady && !pcConnected;
        // Run first for the gravity, minimum height, single line and bold style; everything else
        // it sets is overwritten below.
        styleStatus(statusView, pcConnected, true);
        Context context = ThemeColors.themedContext(statusView.getContext());
        int textColor = fallback ? Color.WHITE : context.getResources().getColor(carReady
                ? R.color.relay_connected_text : R.color.header_gatt_text);
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.getResources().getColor(fallback
                ? R.color.relay_disconnected : carReady
                ? R.color.relay_connected_bg : R.color.header_gatt_bg));
        background.setCornerRadius(ViewFactory.dpToPx(context, 23));
        statusView.setBackground(background);
        statusView.setTextColor(textColor);
        statusView.setText(pcConnected ? "已连接" : "未连接");
        // Removes the dot and chevron set by styleStatus, and the padding narrows from 16 dp to 12
        // dp.
        statusView.setCompoundDrawablesRelative(null, null, null, null);
        statusView.setCompoundDrawablePadding(0);
        statusView.setPadding(ViewFactory.dpToPx(context, 12), ViewFactory.dpToPx(context, 6),
                ViewFactory.dpToPx(context, 12), ViewFactory.dpToPx(context, 6));
    }

    /**
     * A right-pointing open chevron drawn as one stroked path with rounded ends.
     */
    private static final class ChevronDrawable extends Drawable {
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ChevronDrawable(int color, int size) {
            this.size = size;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 14% of the size with a 2 px floor; e.g. size 48 px gives 6.72 px.
            paint.setStrokeWidth(Math.max(2f, size * 0.14f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }

        @Override public void draw(Canvas canvas) {
            // The path runs from 30% in from the left to 22% in from the right, with the tip at
            // the vertical centre; e.g. 48 px bounds give x from 14.4 to 37.44 and arms at y 9.6
            // and 38.4.
            float left = getBounds().left + getBounds().width() * 0.30f;
            float right = getBounds().right - getBounds().width() * 0.22f;
            Path path = new Path();
            path.moveTo(left, getBounds().top + getBounds().height() * 0.20f);
            path.lineTo(right, getBounds().exactCenterY());
            path.lineTo(left, getBounds().bottom - getBounds().height() * 0.20f);
            canvas.drawPath(path, paint);
        }

        /**
         * Alpha and colour filter go straight to the paint, and the drawable reports itself
         * translucent because it draws only strokes.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
