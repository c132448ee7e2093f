/*
 * Builds a settings card for the strobe interval in milliseconds and keeps the stored interval and
 * its labels in step. The constructor lays out a header with a button that resets to 300, a row of
 * two step buttons around a tappable value display, and a hint line. Every click handler routes
 * its change through setInterval, which clamps and stores the value and then calls updateViews to
 * rewrite the labels and disable a step button at its bound. The owner reads the value with
 * getInterval and shows the card only in FOG_STROBE mode via setVisibleForMode.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

final class FlashCard {
    /**
     * Root view, package-visible so the owner can add it to its own hierarchy.
     */
    final LinearLayout card;
    private final TextView fasterButton;
    private final TextView slowerButton;
    private final TextView valueLabel;
    private final TextView hintLabel;
    /**
     * Current interval in milliseconds; the buttons and the dialog keep it within 100 to 2000.
     */
    private int interval;

    FlashCard(Activity activity, int initialInterval) {
        // The initial value goes through the same clamp as every later change.
        interval = FogIntervalCodec.clampInterval(initialInterval);
        card = ViewFactory.createColumn(activity);
        card.setBackgroundResource(R.drawable.bg_card_inner);
        int padding = ViewFactory.dpToPx(activity, 18);
        card.setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = ViewFactory.createBodyText(activity, "爆闪设置");
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f));
        TextView defaultButton = ViewFactory.createButton(activity, "恢复默认", false);
        // Accent-coloured text on a transparent, borderless background that fills with the accent
        // colour while pressed or focused.
        defaultButton.setTextColor(createTextColors(activity, getAccentColor(activity)));
        defaultButton.setBackground(createStateBackground(activity, Color.TRANSPARENT, Color.TRANSPARENT));
        defaultButton.setPadding(padding, 0, padding, 0);
        header.addView(defaultButton);
        card.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Width is capped at 760dp and forced to EXACTLY, so the weighted children share that
        // width even when the parent offers unlimited width.
        LinearLayout controlRow = new LinearLayout(ViewFactory.themedContext(activity)) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maxWidth = ViewFactory.dpToPx(activity, 760);
                // For example, if 1200dp is offered the row measures 760dp; if 500dp is offered it
                // takes 500dp.
                int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? maxWidth
                        : Math.min(maxWidth, MeasureSpec.getSize(widthMeasureSpec));
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        controlRow.setGravity(Gravity.CENTER_VERTICAL);
        // The action height is at least 96dp, or the car button dimension if that is larger.
        int actionHeight = Math.max(ViewFactory.dpToPx(activity, 96),
                ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height));
        // fasterButton carries the 慢一点 label and, through onFasterClick, raises the interval by
        // 50. slowerButton carries 快一点 and lowers it by 50.
        fasterButton = ViewFactory.createButton(activity, "慢一点", false);
        slowerButton = ViewFactory.createButton(activity, "快一点", false);
        TextView[] actionButtons = {fasterButton, slowerButton};
        for (TextView button : actionButtons) {
            button.setBackground(createStateBackground(activity,
                    getColorRes(activity, R.color.surface),
                    getColorRes(activity, R.color.line)));
            button.setTextColor(createTextColors(activity, getColorRes(activity, R.color.text)));
        }

        LinearLayout intervalDisplay = ViewFactory.createColumn(activity);
        intervalDisplay.setGravity(Gravity.CENTER);
        intervalDisplay.setPadding(
                ViewFactory.dpToPx(activity, 12),
                ViewFactory.dpToPx(activity, 8),
                ViewFactory.dpToPx(activity, 12),
                ViewFactory.dpToPx(activity, 8));
        intervalDisplay.setBackground(createStateBackground(activity, getColorRes(activity, R.color.accent_soft), Color.TRANSPARENT));
        // Made clickable and focusable so the state-list background and the children's duplicated
        // states react to touch and to key focus.
        intervalDisplay.setClickable(true);
        intervalDisplay.setFocusable(true);
        valueLabel = ViewFactory.createBodyText(activity, "");
        valueLabel.setGravity(Gravity.CENTER);
        valueLabel.setTypeface(null, Typeface.BOLD);
        valueLabel.setTextColor(createTextColors(activity, getAccentColor(activity)));
        // Takes on the parent's pressed and focused state, so the label turns white over the
        // accent background.
        valueLabel.setDuplicateParentStateEnabled(true);
        valueLabel.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                ViewFactory.themedContext(activity).getResources().getDimension(R.dimen.car_text_dialog_title));
        intervalDisplay.addView(valueLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView editHint = ViewFactory.createSecondaryText(activity, "点击修改");
        editHint.setGravity(Gravity.CENTER);
        editHint.setTextColor(createTextColors(activity, getColorRes(activity, R.color.text_secondary)));
        editHint.setDuplicateParentStateEnabled(true);
        intervalDisplay.addView(editHint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        controlRow.addView(fasterButton, new LinearLayout.LayoutParams(
                0,
                actionHeight,
                1.0f));
        // Weights of 1 : 1.4 : 1 give the display about 41% of the row width that remains after
        // its 12dp margins.
        LinearLayout.LayoutParams displayParams = new LinearLayout.LayoutParams(0, actionHeight, 1.4f);
        displayParams.setMargins(ViewFactory.dpToPx(activity, 12), 0, ViewFactory.dpToPx(activity, 12), 0);
        controlRow.addView(intervalDisplay, displayParams);
        controlRow.addView(slowerButton, new LinearLayout.LayoutParams(
                0,
                actionHeight,
                1.0f));
        // A FrameLayout with CENTER_HORIZONTAL centres the capped row when the card is wider than
        // 760dp.
        FrameLayout controlSlot = new FrameLayout(ViewFactory.themedContext(activity));
        controlSlot.addView(controlRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));
        card.addView(controlSlot, createCardParams(activity));

        hintLabel = ViewFactory.createSecondaryText(activity, "");
        hintLabel.setGravity(Gravity.CENTER);
        card.addView(hintLabel, createCardParams(activity));

        fasterButton.setOnClickListener(this::onFasterClick);
        slowerButton.setOnClickListener(this::onSlowerClick);
        defaultButton.setOnClickListener(this::onDefaultClick);
        intervalDisplay.setOnClickListener(displayView -> showIntervalDialog(activity, displayView));
        // Fills in the labels and button states for the initial value.
        updateViews();
    }

    void setVisibleForMode(String mode) {
        card.setVisibility("FOG_STROBE".equals(mode)
                ? View.VISIBLE
                : View.GONE);
    }

    int getInterval() {
        return interval;
    }

    private void onFasterClick(View v) {
        // Steps by 50 ms, capped at 2000; for example, 1980 becomes 2000 rather than 2030.
        setInterval(Math.min(2000, interval + 50));
    }

    private void onSlowerClick(View v) {
        // Steps down by 50 ms, floored at 100; for example, 120 becomes 100.
        setInterval(Math.max(100, interval - 50));
    }

    private void onDefaultClick(View v) {
        setInterval(300);
    }

    /**
     * Returns true only for a whole number from 100 to 2000. Text that does not parse, or falls
     * outside that range, sets the error message on the field and returns false to the dialog
     * callback.
     */
    private boolean applyInterval(EditText input, String message) {
        try {
            int value = Integer.parseInt(input.getText().toString().trim());
            if (value < 100 || value > 2000) {
                // Out-of-range values take the same path as parse failures, so both show the same
                // message.
                throw new NumberFormatException();
            }
            setInterval(value);
            return true;
        } catch (NumberFormatException ignored) {
            input.setError(message);
            return false;
        }
    }

    private void showIntervalDialog(Activity activity, View anchor) {
        LinearLayout content = ViewFactory.createColumn(activity);
        EditText input = ViewFactory.createTextField(activity, "间隔（毫秒）");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        // Prefilled with the current value and fully selected, so typing replaces it.
        input.setText(String.valueOf(interval));
        input.selectAll();
        content.addView(input);
        String message = "请输入 100～2000 之间的整数毫秒";
        InputValidator.addIntRangeCheck(content, input, 100, 2000, message);
        ViewFactory.showDialog(
                activity,
                "爆闪间隔",
                "数值越小，闪烁越快。亮、灭各持续一个间隔。",
                content,
                "确定",
                "取消",
                () -> applyInterval(input, message));
    }

    /**
     * The first matching state set wins and the empty set matches every state, so the pressed and
     * focused entries must come first. Enabled views that are pressed or focused get an accent
     * fill with no border.
     */
    private static StateListDrawable createStateBackground(Context context, int fillColor, int strokeColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(
                new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                createRoundedBackground(context, getAccentColor(context), Color.TRANSPARENT));
        drawable.addState(
                new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
                createRoundedBackground(context, getAccentColor(context), Color.TRANSPARENT));
        drawable.addState(new int[]{}, createRoundedBackground(context, fillColor, strokeColor));
        return drawable;
    }

    private static GradientDrawable createRoundedBackground(Context context, int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(ViewFactory.dpToPx(context, 14));
        // A transparent stroke colour means no border is drawn at all.
        if (strokeColor != Color.TRANSPARENT) {
            drawable.setStroke(ViewFactory.dpToPx(context, 1), strokeColor);
        }
        return drawable;
    }

    /**
     * Uses the same state order as createStateBackground, so text turns white exactly when the
     * background turns to the accent colour.
     */
    private static ColorStateList createTextColors(Context context, int normalColor) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
                        new int[]{}
                },
                new int[]{
                        Color.WHITE,
                        Color.WHITE,
                        normalColor
                });
    }

    /**
     * Single path for every change, so the labels and button states always match the stored value.
     */
    private void setInterval(int value) {
        interval = FogIntervalCodec.clampInterval(value);
        updateViews();
    }

    private void updateViews() {
        valueLabel.setText(interval + " 毫秒");
        // Converts milliseconds to seconds without floating-point rounding: 300 becomes 0.300,
        // stripped to 0.3, and 1000 gives 1.
        String seconds = BigDecimal.valueOf(interval, 3).stripTrailingZeros().toPlainString();
        hintLabel.setText("亮 " + seconds + " 秒，灭 " + seconds + " 秒");
        // Each step button is disabled at its bound and dimmed to 40% opacity; a disabled button
        // otherwise shows the same resting background as an enabled one.
        fasterButton.setEnabled(interval < 2000);
        slowerButton.setEnabled(interval > 100);
        fasterButton.setAlpha(fasterButton.isEnabled() ? 1.0f : 0.4f);
        slowerButton.setAlpha(slowerButton.isEnabled() ? 1.0f : 0.4f);
    }

    private static int getAccentColor(Context context) {
        return ThemeColors.getAccentColor(context);
    }

    private static int getColorRes(Context context, int colorRes) {
        return ViewFactory.themedContext(context).getResources().getColor(colorRes);
    }

    /**
     * Full width, wrap-content height and a 12dp top gap; a new instance is created for each
     * child.
     */
    private static LinearLayout.LayoutParams createCardParams(Activity activity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewFactory.dpToPx(activity, 12);
        return params;
    }
}
