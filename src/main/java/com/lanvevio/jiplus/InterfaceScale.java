/*
 * Stores an interface scale for each vehicle profile in the settings_ui preferences and turns it
 * into a Configuration with scaled density and dp sizes. setPendingScale applies a new scale on
 * trial: for 20 seconds getScale returns it for that profile without saving, and commitPending
 * saves it only while it is still pending and unexpired, discarding it otherwise. The pending
 * state is static and holds one profile at a time.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.math.BigDecimal;

/** 界面缩放配置和真实设备密度换算。 */
final class InterfaceScale {
    /**
     * Every preset lies within the 0.3 to 3.0 range that isValidScale accepts.
     */
    static final float[] SCALE_PRESETS = new float[]{0.5F, 0.8F, 1.0F, 1.2F, 1.4F, 1.6F, 1.8F, 2.0F, 2.5F};
    static final long TIMEOUT_MS = 20_000L;
    private static String pendingKey;
    private static float pendingScale;
    private static long pendingExpiry;

    private InterfaceScale() {
    }

    static void setPendingScale(Context context, float scale) {
        if (!isValidScale(scale)) {
            throw new IllegalArgumentException();
        }
        // Replaces any earlier pending scale, even one for another profile, and restarts the
        // 20-second window.
        pendingKey = getContextKey(context);
        pendingScale = scale;
        // elapsedRealtime is unaffected by wall-clock changes, so the window cannot be stretched
        // or cut short by them.
        pendingExpiry = SystemClock.elapsedRealtime() + TIMEOUT_MS;
    }

    static long getPendingRemainingMs() {
        // Returns 0 once expired or after clearPending, which sets the expiry to 0.
        return Math.max(0, pendingExpiry - SystemClock.elapsedRealtime());
    }

    static boolean hasPendingFor(Context context) {
        return getContextKey(context).equals(pendingKey);
    }

    static void clearPending() {
        pendingKey = null;
        pendingExpiry = 0;
    }

    static boolean commitPending(Context context) {
        // A pending scale that is expired or belongs to another profile is cleared too, so a later
        // commit cannot revive it.
        if (!hasPendingFor(context) || getPendingRemainingMs() == 0) {
            clearPending();
            return false;
        }
        saveScale(context, pendingKey, pendingScale);
        clearPending();
        return true;
    }

    /**
     * Prefers the display's real metrics; a zero density or a runtime failure falls back to the
     * application resources.
     */
    static int getDensityDpi(Context context) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(metrics);
            if (metrics.densityDpi > 0) {
                return metrics.densityDpi;
            }
        } catch (RuntimeException ignored) {
            // 读取失败时回退到应用上下文的显示指标。
        }
        return context.getApplicationContext().getResources().getDisplayMetrics().densityDpi;
    }

    static float getScale(Context context) {
        String key = getContextKey(context);
        if (key.equals(pendingKey) && getPendingRemainingMs() > 0) {
            return pendingScale;
        }
        return loadScale(context, key);
    }

    static String formatScale(float scale) {
        // Going through Float.toString keeps the short decimal form, so 1.2F gives "1.2×" rather
        // than a long binary expansion, and 2.0F gives "2×" after trailing zeros are stripped.
        BigDecimal decimal = new BigDecimal(Float.toString(scale)).stripTrailingZeros();
        return decimal.toPlainString() + "×";
    }

    static Configuration getScaledConfiguration(Context context) {
        // The theme override may be null; at scale 1 it is returned unchanged.
        Configuration config = ThemeColors.getBackgroundOverride(context);
        float scale = getScale(context);
        if (scale == 1.0F) {
            return config;
        }
        if (config == null) {
            config = new Configuration();
        }
        Configuration current = context.getResources().getConfiguration();
        float baseDensity = current.densityDpi > 0 ? current.densityDpi :
            context.getResources().getDisplayMetrics().densityDpi;
        // Example: a 440 dpi base at scale 1.2 gives densityDpi 528 and ratio 1.2, so a 400dp
        // width becomes round(400 / 1.2) = 333dp, covering about the same pixels at the larger
        // density. The ratio uses the rounded density so dp sizes agree with the density actually
        // applied, and Math.max keeps each value at least 1.
        config.densityDpi = Math.max(1, Math.round(baseDensity * scale));
        float ratio = config.densityDpi / baseDensity;
        config.screenWidthDp = Math.max(1, Math.round(current.screenWidthDp / ratio));
        config.screenHeightDp = Math.max(1, Math.round(current.screenHeightDp / ratio));
        config.smallestScreenWidthDp = Math.max(1, Math.round(current.smallestScreenWidthDp / ratio));
        return config;
    }

    /**
     * Surrounding whitespace is accepted. A null or non-numeric input gets the "enter a number"
     * message, while NaN or out-of-range values get the range message.
     */
    static float parseScale(String value) {
        float scale;
        try {
            scale = Float.parseFloat(value.trim());
        } catch (Exception ignored) {
            throw new IllegalArgumentException("请输入 0.3～3.0 之间的数字");
        }
        if (!isValidScale(scale)) {
            throw new IllegalArgumentException("缩放范围为 0.3～3.0 倍");
        }
        return scale;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("settings_ui", Context.MODE_PRIVATE);
    }

    static void saveScale(Context context, String contextKey, float scale) {
        if (!isValidScale(scale)) {
            throw new IllegalArgumentException("缩放范围为 0.3～3.0 倍");
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Scale 1 is stored as the absence of the key, which loadScale reads back as its default
        // of 1.
        if (scale == 1.0F) {
            editor.remove("interface_scale/" + contextKey);
        } else {
            editor.putFloat("interface_scale/" + contextKey, scale);
        }
        // commit writes synchronously, so a failed write surfaces to the caller as an exception.
        if (!editor.commit()) {
            throw new IllegalStateException("缩放保存失败，请重试");
        }
    }

    static float loadScale(Context context, String contextKey) {
        try {
            float scale = getPrefs(context).getFloat("interface_scale/" + contextKey, 1.0F);
            return isValidScale(scale) ? scale : 1.0F;
        } catch (ClassCastException ignored) {
            return 1.0F;
        }
    }

    static boolean isValidScale(float scale) {
        // NaN and infinities are rejected explicitly, in addition to the range bounds.
        return !Float.isNaN(scale) && !Float.isInfinite(scale) && scale >= 0.3F && scale <= 3.0F;
    }

    static String getContextKey(Context context) {
        return DeviceRepository.getVehicleProfileId(context);
    }
}
