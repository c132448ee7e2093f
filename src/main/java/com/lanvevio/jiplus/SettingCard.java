/*
 * A card-style TextView that draws a tinted circle badge with an icon at its top start corner and
 * a chevron at its end, with the text below the badge. Text passed to setText is kept in rawText.
 * buildStyledText rebuilds it into a bold title, an optional smaller second part split off at " ·
 * " or a fullwidth colon, and an optional dimmed subtitle. setCardContent supplies the icon,
 * accent and subtitle, and applyTheme reapplies day or night colors. The static helpers derive
 * tints by blending the accent with the card fill, black or white.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Card with a tinted circular icon badge, a trailing chevron and styled title text.
 */
public final class SettingCard extends TextView {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    /**
     * Both drawables are mutated copies, so tinting them does not change other users of the same
     * resource.
     */
    private Drawable leadingIcon;
    private Drawable trailingIcon;
    private int accentColor = 0xFF3B82F6;
    private CharSequence rawText = "";
    private String subtitle = "";
    /**
     * Guards setText. A setText reached from the TextView constructor runs before this class's
     * field initializers and init, so it must go straight to the superclass.
     */
    private boolean initialized;

    public SettingCard(Context context) {
        super(context);
        init();
    }

    public SettingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The badge top uses the fixed padding, not getPaddingTop, because the top padding is
        // enlarged to push the text below the badge.
        int padding = dpToPx(PADDING_DP);
        int circleSize = dpToPx(CIRCLE_SIZE_DP);
        float left = getPaddingStart();
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            left = getWidth() - getPaddingStart() - circleSize;
        }
        circleBounds.set(
                left,
                padding,
                left + circleSize,
                padding + circleSize);

        int circleColor = getCircleTintColor(accentColor, isNightMode());
        if (!isEnabled()) {
            // Disabled cards keep the badge's RGB but force its alpha to 0x66.
            circleColor = (circleColor & 0x00FFFFFF) | 0x66000000;
        }
        circlePaint.setColor(circleColor);
        canvas.drawOval(circleBounds, circlePaint);

        if (leadingIcon != null) {
            // The 30 dp icon is centered in the 56 dp badge, which leaves 13 dp on each side.
            int iconSize = dpToPx(ICON_SIZE_DP);
            int iconLeft = Math.round(
                    circleBounds.centerX() - iconSize / 2f);
            int iconTop = Math.round(
                    circleBounds.centerY() - iconSize / 2f);
            leadingIcon.setAlpha(isEnabled() ? 255 : 110);
            leadingIcon.setBounds(
                    iconLeft,
                    iconTop,
                    iconLeft + iconSize,
                    iconTop + iconSize);
            leadingIcon.draw(canvas);
        }

        if (trailingIcon != null) {
            // The 26 dp chevron is aligned to the end padding and centered vertically on the
            // badge, not on the text.
            int iconSize = dpToPx(26);
            boolean rtl = getLayoutDirection()
                    == LAYOUT_DIRECTION_RTL;
            int iconLeft = rtl
                    ? getPaddingEnd()
                    : getWidth() - getPaddingEnd()
                    - iconSize;
            int iconTop = Math.round(
                    circleBounds.centerY() - iconSize / 2f);
            trailingIcon.setBounds(
                    iconLeft,
                    iconTop,
                    iconLeft + iconSize,
                    iconTop + iconSize);
            trailingIcon.draw(canvas);
        }
        // Called last, so the text is drawn over the badge and the icons.
        super.onDraw(canvas);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Before init, text passes through unstyled. After init, the plain text is saved and the
        // styled version is shown, so getText returns the styled text.
        if (!initialized) {
            super.setText(text, type);
            return;
        }
        rawText = text == null ? "" : text;
        super.setText(buildStyledText(), type);
    }

    void setCardContent(
            int iconRes,
            int accentColor,
            String subtitle) {
        this.accentColor = accentColor;
        this.subtitle = subtitle == null ? "" : subtitle;
        // An iconRes of 0 removes the icon. applyText rebuilds the text so the new subtitle
        // appears.
        leadingIcon = iconRes == 0
                ? null
                : getContext().getDrawable(iconRes);
        if (leadingIcon != null) {
            leadingIcon = leadingIcon.mutate();
            // Tints the icon a shade of the accent: 10% toward black by day and 18% toward white
            // at night.
            leadingIcon.setTint(
                    getOverlayColor(this.accentColor, isNightMode()));
        }
        applyText();
        invalidate();
    }

    /**
     * Reads the current night mode on each call, so calling it again recolors the background,
     * ripple, text and both icons.
     */
    void applyTheme() {
        boolean nightMode = isNightMode();
        float radius = dpToPx(30);
        setBackground(createCardBackground(radius, nightMode));
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(radius);
        // The ripple mask uses the same 30 dp radius, which keeps the press highlight inside the
        // card's corners.
        setForeground(new RippleDrawable(
                ColorStateList.valueOf(
                        nightMode ? 0x24FFFFFF : 0x14000000),
                null,
                mask));
        setTextColor(DrawableFactory.surfaceColor(nightMode));
        if (trailingIcon != null) {
            trailingIcon.setTint(
                    DrawableFactory.textColor(nightMode));
        }
        if (leadingIcon != null) {
            leadingIcon.setTint(
                    getOverlayColor(accentColor, nightMode));
        }
    }

    private void init() {
        initialized = true;
        // Picks up any text set during construction, which reached the superclass unstyled.
        rawText = super.getText();
        setGravity(Gravity.TOP | Gravity.START);
        setIncludeFontPadding(false);
        setLineSpacing(dpToPx(6), 1f);
        setLetterSpacing(0.02f);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_DP);
        int padding = dpToPx(PADDING_DP);
        // Text starts below the icon badge.
        int leadingInset = padding + dpToPx(CIRCLE_SIZE_DP)
                + dpToPx(GAP_DP);
        setPadding(padding, leadingInset, padding, padding);
        setMinHeight(dpToPx(176));
        setClickable(true);
        setFocusable(true);
        trailingIcon = getContext().getDrawable(
                R.drawable.ic_tpl_chevron);
        if (trailingIcon != null) {
            trailingIcon = trailingIcon.mutate();
        }
        // The chevron must be loaded before this call, because applyTheme tints it. applyText then
        // styles whatever text is already held.
        applyTheme();
        applyText();
    }

    private void applyText() {
        if (initialized) {
            super.setText(buildStyledText(), BufferType.SPANNABLE);
        }
    }

    private CharSequence buildStyledText() {
        // Example: "Wi-Fi · Connected ›" drops the trailing ›, then splits at " · " into the title
        // "Wi-Fi" and the trailing part "Connected". "Mode：Auto" splits at the fullwidth colon.
        // Whichever separator comes first wins, and a separator at index 0 is ignored.
        String raw = rawText.toString().trim();
        if (raw.endsWith("\u203a")) {
            raw = raw.substring(0, raw.length() - 1).trim();
        }
        String title = raw;
        String trailing = "";
        int middleDot = raw.indexOf(" \u00b7 ");
        int colon = raw.indexOf('\uff1a');
        if (middleDot > 0 && (colon < 0 || middleDot < colon)) {
            title = raw.substring(0, middleDot).trim();
            trailing = raw.substring(middleDot + 3).trim();
        } else if (colon > 0) {
            title = raw.substring(0, colon).trim();
            trailing = raw.substring(colon + 1).trim();
        }

        boolean nightMode = isNightMode();
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        builder.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The trailing part gets its own line at 85% size. The subtitle goes below it at 78% in
        // DrawableFactory.textColor.
        if (!trailing.isEmpty()) {
            builder.append('\n');
            int start = builder.length();
            builder.append(trailing);
            builder.setSpan(
                    new ForegroundColorSpan(
                            nightMode ? 0xFFCDD3DC : 0xFF353E4C),
                    start,
                    builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(
                    new RelativeSizeSpan(0.85f),
                    start,
                    builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!subtitle.isEmpty()) {
            builder.append('\n');
            int subtitleStart = builder.length();
            builder.append(subtitle);
            int dimText = DrawableFactory.textColor(nightMode);
            builder.setSpan(
                    new ForegroundColorSpan(dimText),
                    subtitleStart,
                    builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(
                    new RelativeSizeSpan(0.78f),
                    subtitleStart,
                    builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    private Drawable createCardBackground(
            float radius,
            boolean nightMode) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(
                DrawableFactory.cardFillColor(nightMode));
        drawable.setCornerRadius(radius);
        if (!nightMode) {
            drawable.setStroke(
                    Math.max(1, dpToPx(1)),
                    DrawableFactory.borderColor(false));
        }
        return drawable;
    }

    private boolean isNightMode() {
        int uiMode =
                getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    private int dpToPx(float dp) {
        return Math.round(dp
                * getResources().getDisplayMetrics().density);
    }

    /**
     * A linear per-channel mix from base toward target: amount 0 returns base, 1 returns target,
     * and alpha is always 255. Example: 0xFF3B82F6 toward black by 0.10 gives red 53, green 117
     * and blue 221, which is 0xFF3575DD.
     */
    static int blendColor(int base, int target, float amount) {
        int alpha = 255;
        int red = Math.round(Color.red(base)
                + (Color.red(target) - Color.red(base)) * amount);
        int green = Math.round(Color.green(base)
                + (Color.green(target) - Color.green(base)) * amount);
        int blue = Math.round(Color.blue(base)
                + (Color.blue(target) - Color.blue(base)) * amount);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    static int getOverlayColor(int base, boolean nightMode) {
        int target = nightMode ? Color.WHITE : Color.BLACK;
        float amount = nightMode ? 0.18f : 0.10f;
        return blendColor(base, target, amount);
    }

    /**
     * Moves the card fill toward the accent by 13% by day or 26% at night, giving a light accent
     * tint for the badge.
     */
    static int getCircleTintColor(int base, boolean nightMode) {
        int cardFill = DrawableFactory.cardFillColor(nightMode);
        float amount = nightMode ? 0.26f : 0.13f;
        return blendColor(cardFill, base, amount);
    }

    /**
     * These sizes are in dp and converted with dpToPx, except TEXT_SIZE_DP, which init applies as
     * an sp text size.
     */
    static final int ICON_SIZE_DP = 30;
    static final int CIRCLE_SIZE_DP = 56;
    static final int ACTION_ICON_SIZE_DP = 30;
    static final int PADDING_DP = 24;
    static final int GAP_DP = 16;
    static final int TEXT_SIZE_DP = 24;
}
