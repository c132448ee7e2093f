package com.lanvevio.jiplus;

import android.widget.TextView;

import java.math.BigDecimal;

/** Shows a numeric reading on a value view, as the selector's value panel and dial do. */
final class ValueTextBinder {
    private ValueTextBinder() {
    }

    /**
     * A null or non-finite value shows "--". Whole numbers show without decimals and others keep
     * at most two, without trailing zeros: 22.0 gives "22", 22.456 gives "22.46".
     */
    static void bind(TextView view, Double value) {
        if (view == null) return;
        String text = format(value);
        view.setText(text);
        view.setContentDescription("当前值：" + text);
    }

    static String format(Double value) {
        if (value == null || value.isNaN() || value.isInfinite()) return "--";
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(2, java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros();
        return rounded.scale() < 0 ? rounded.setScale(0).toPlainString() : rounded.toPlainString();
    }
}
