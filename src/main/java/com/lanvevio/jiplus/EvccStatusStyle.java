/*
 * Maps an EVCC connection status and its optional reason text to a badge label, text color and
 * background color, then paints that badge onto a TextView. The constructor picks the style once,
 * checking connected, connecting, incomplete authorization, error states and a not-connected
 * fallback in that order. applyStyle can then be called on any TextView.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

final class EvccStatusStyle {
    final String label;
    final int textColorRes;
    final int backgroundRes;
    final boolean needsAttention;
    final boolean authIncomplete;

    EvccStatusStyle(String status, String reason) {
        // The incomplete-permission case applies only when status is "unavailable" and the reason
        // starts with the fixed prefix; a null reason never matches.
        authIncomplete = "unavailable".equals(status)
                && reason != null && reason.startsWith("EVCC 权限不完整，");
        // Example: status "unauthorized" sets needsAttention, which leads to the error branch with
        // the unauthorized label.
        needsAttention = authIncomplete || "unauthorized".equals(status)
                || ("unavailable".equals(status) && reason != null && reason.contains("未授权吉+"));
        if ("connected".equals(status)) {
            label = "已连接";
            textColorRes = R.color.evcc_connected_text;
            backgroundRes = R.color.evcc_connected_bg;
        } else if ("connecting".equals(status)) {
            label = "连接中";
            textColorRes = R.color.evcc_connecting_text;
            backgroundRes = R.color.evcc_connecting_bg;
        } else if (authIncomplete) {
            label = "授权未完整";
            textColorRes = R.color.evcc_warning_text;
            backgroundRes = R.color.evcc_warning_bg;
        } else if (needsAttention || "incompatible".equals(status) || "unavailable".equals(status)) {
            // needsAttention takes priority, so an "unavailable" status whose reason mentions the
            // missing authorization shows the unauthorized label, not the unavailable one.
            label = needsAttention ? "未授权"
                    : "incompatible".equals(status) ? "版本不兼容" : "不可用";
            textColorRes = R.color.evcc_error_text;
            backgroundRes = R.color.evcc_error_bg;
        } else {
            label = "未连接";
            textColorRes = R.color.evcc_warning_text;
            backgroundRes = R.color.evcc_warning_bg;
        }
    }

    void applyStyle(TextView target) {
        Context context = ThemeColors.themedContext(target.getContext());
        // The padding is read before setBackground and set again afterwards, so the new badge
        // drawable cannot change the text's spacing.
        int horizontal = target.getPaddingStart();
        int trailing = target.getPaddingEnd();
        int top = target.getPaddingTop();
        int bottom = target.getPaddingBottom();
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(context.getResources().getColor(backgroundRes));
        badge.setCornerRadius(ViewFactory.dpToPx(context, 8));
        target.setBackground(badge);
        target.setPaddingRelative(horizontal, top, trailing, bottom);
        target.setText(label);
        target.setTextColor(context.getResources().getColor(textColorRes));
        target.setTypeface(null, Typeface.BOLD);
    }
}
