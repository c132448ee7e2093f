/*
 * Turns the stored theme (blue, gold, orange, pink) and background mode (auto, light, dark) into
 * colors, drawables, contexts and window flags, and applies them to Android views. getThemeName
 * feeds every accent lookup. applyThemeToView walks a view tree and recolors accent text, known
 * action buttons, switches and seek bars. getBackgroundOverride and themedContext force light or
 * dark resources when the mode is not auto. getThemedInflater and applyTheme build on them, and
 * applyTheme sets the bar colors before applySystemBarFlags sets the bar flags, with immersive
 * mode for E8 profiles. The battery helpers color the label text and a battery icon by charge
 * level, and hide the label for devices that isDeviceVisible rejects.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public final class ThemeColors {
    private ThemeColors() {
    }

    private static final String TAG = "StartXUi";

    public static String getThemeName(Context ctx) {
        // Any stored value other than the three named themes, including unknown strings, falls
        // back to blue.
        String name = DeviceRepository.getStartxString(ctx, "theme", "blue");
        if ("gold".equals(name) || "orange".equals(name) || "pink".equals(name)) {
            return name;
        }
        return "blue";
    }

    public static boolean isGoldTheme(Context ctx) {
        return "gold".equals(getThemeName(ctx));
    }

    public static boolean isOrangeTheme(Context ctx) {
        return "orange".equals(getThemeName(ctx));
    }

    public static boolean isPinkTheme(Context ctx) {
        return "pink".equals(getThemeName(ctx));
    }

    /**
     * Each is-check reads the stored theme again, so one lookup may read it up to three times. The
     * order is gold, orange, pink, then the blue default.
     */
    public static int getAccentColor(Context ctx) {
        return isGoldTheme(ctx)
                ? ctx.getResources().getColor(R.color.accent_gold)
                : isOrangeTheme(ctx)
                ? ctx.getResources().getColor(R.color.accent_orange)
                : isPinkTheme(ctx)
                ? ctx.getResources().getColor(R.color.accent_pink)
                : ctx.getResources().getColor(R.color.accent);
    }

    public static int getOnAccentColor(Context ctx) {
        return isGoldTheme(ctx)
                ? ctx.getResources().getColor(R.color.on_accent_gold)
                : isOrangeTheme(ctx)
                ? ctx.getResources().getColor(R.color.on_accent_orange)
                : isPinkTheme(ctx)
                ? ctx.getResources().getColor(R.color.on_accent_pink)
                : ctx.getResources().getColor(R.color.white);
    }

    public static int getButtonBackground(Context ctx) {
        return isGoldTheme(ctx)
                ? R.drawable.bg_btn_accent_gold
                : isOrangeTheme(ctx)
                ? R.drawable.bg_btn_accent_orange
                : isPinkTheme(ctx)
                ? R.drawable.bg_btn_accent_pink
                : R.drawable.bg_btn_gold;
    }

    /**
     * The pill, avatar and chip resources follow the same theme order as the button background,
     * with the unsuffixed resource as the blue default.
     */
    public static int getPillBackground(Context ctx) {
        return isGoldTheme(ctx) ? R.drawable.bg_pill_gold
                : isOrangeTheme(ctx) ? R.drawable.bg_pill_orange
                : isPinkTheme(ctx) ? R.drawable.bg_pill_pink
                : R.drawable.bg_pill;
    }

    public static int getAvatarBackground(Context ctx) {
        return isGoldTheme(ctx) ? R.drawable.bg_avatar_gold
                : isOrangeTheme(ctx) ? R.drawable.bg_avatar_orange
                : isPinkTheme(ctx) ? R.drawable.bg_avatar_pink
                : R.drawable.bg_avatar;
    }

    public static int getChipBackground(Context ctx) {
        return isGoldTheme(ctx) ? R.drawable.bg_chip_on_gold
                : isOrangeTheme(ctx) ? R.drawable.bg_chip_on_orange
                : isPinkTheme(ctx) ? R.drawable.bg_chip_on_pink
                : R.drawable.bg_selector_chip_on;
    }

    public static GradientDrawable createChipBackground(Context ctx, int cornerDp) {
        GradientDrawable d = new GradientDrawable();
        int accent = getAccentColor(ctx);
        // Keeps the accent's RGB and replaces its alpha with 0x33, about 20% opacity. For example,
        // 0xFF2F6BFF becomes 0x332F6BFF.
        d.setColor((accent & 0xFFFFFF) | 0x33000000);
        // The dp radius is scaled by display density, so 12dp at density 2 gives 24px.
        d.setCornerRadius(cornerDp * ctx.getResources().getDisplayMetrics().density);
        return d;
    }

    // Walks the view tree and rewrites accent usages in place:
    //   - TextViews whose plain text color is the default accent
    //   - Known action button ids (themed background + on-accent text)
    //   - Switch tracks
    //   - SeekBar progress + thumb
    public static void applyThemeToView(View view) {
        if (view == null) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Compares against the default blue accent, so only text still showing that color is
            // recolored.
            int color = tv.getResources().getColor(R.color.accent);
            int target = getAccentColor(tv.getContext());
            // Stateful color lists are skipped because getCurrentTextColor reflects only one
            // state. Under the blue theme color equals target, so nothing is rewritten.
            if (!tv.getTextColors().isStateful() && tv.getCurrentTextColor() == color && color != target) {
                tv.setTextColor(target);
            }
            // Runs after the text check, so for these ids the on-accent color overrides any accent
            // text color set just above.
            if (isThemedButtonId(tv.getId())) {
                applyButtonTheme(tv.getContext(), tv);
            }
        }
        // Switch is itself a TextView subclass, so a switch gets both the text check above and the
        // track tint.
        if (view instanceof Switch) tintSwitch((Switch) view);
        if (view instanceof SeekBar) tintSeekBar((SeekBar) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses depth-first into every child, so calling it on a root view themes the whole
            // tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                applyThemeToView(group.getChildAt(i));
            }
        }
    }

    private static boolean isThemedButtonId(int id) {
        // Only these ids get the themed background and text color. A new accent button needs its
        // id added here.
        return id == R.id.btn_add_fn || id == R.id.btn_scan || id == R.id.btn_gatt || id == R.id.btn_upload_logs || id == R.id.btn_evcc_empty_authorize || id == R.id.btn_refresh_diagnostics || id == R.id.sidande_scan || id == R.id.sidande_pairing_retry || id == R.id.btn_light_apply || id == R.id.btn_selector_preview || id == R.id.btn_selector_control_preview || id == R.id.preset_apply || id == R.id.editor_save || id == R.id.picker_add_button || id == R.id.full_page_ok || id == R.id.btn_copy_install_id || id == R.id.message_ok || id == R.id.prompt_ok || id == R.id.form_ok || id == R.id.qr_btn || id == R.id.upload_dialog_btn;
    }

    public static void applyButtonTheme(Context ctx, TextView button) {
        if (ctx == null || button == null) {
            return;
        }
        button.setBackgroundResource(getButtonBackground(ctx));
        button.setTextColor(getOnAccentColor(ctx));
    }

    public static LayoutInflater getThemedInflater(Context ctx) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        Context themed = themedContext(ctx);
        // themedContext returns the same object when no override applies, so the plain inflater is
        // reused.
        if (themed == ctx) {
            return inflater;
        }
        try {
            // The cloned inflater resolves resources through the themed context, so inflated views
            // pick up the forced light or dark mode.
            return inflater.cloneInContext(themed);
        } catch (Throwable t) {
            Log.e(TAG, "inflater clone failed", t);
            return inflater;
        }
    }

    // Apply system background theme (auto/light/dark) to the system bar colors and flags
    public static void applyTheme(Activity activity) {
        Context themed = themedContext(activity);
        // The bar color is read from the themed context so it matches the forced mode, not only
        // the system mode.
        int bg = themed.getResources().getColor(R.color.bg);

        int uiMode = themed.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // True whenever the resolved mode is not night. It turns on the LIGHT_STATUS_BAR and
        // LIGHT_NAVIGATION_BAR flags, which request dark icons on a light bar.
        boolean useLightIcons = uiMode != Configuration.UI_MODE_NIGHT_YES;

        Window window = activity.getWindow();

        window.setStatusBarColor(bg);
        window.setNavigationBarColor(bg);

        applySystemBarFlags(activity, window, useLightIcons);
    }

    static void applySystemBarFlags(Context ctx, Window window, boolean useLightIcons) {
        String model = DeviceRepository.getVehicleProfileId(ctx);
        // Only E8 profiles get fullscreen immersive bars. Other models have FLAG_FULLSCREEN
        // cleared, so switching profiles undoes it.
        boolean e8Immersive = CarScreenConfig.isE8Model(model);

        if (e8Immersive) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        View decor = window.getDecorView();
        // computeSystemUiVisibility strips every fullscreen and immersive bit, so the E8 branch
        // below adds them back afterwards.
        int flags = computeSystemUiVisibility(decor.getSystemUiVisibility(), useLightIcons, Build.VERSION.SDK_INT);
        if (e8Immersive) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decor.setSystemUiVisibility(flags);

        // setDecorFitsSystemWindows and getInsetsController exist only from API 30. Older SDKs
        // rely on the legacy flags alone.
        if (e8Immersive && Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(true);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        }
    }

    static int computeSystemUiVisibility(int flags, boolean useLightIcons, int sdkInt) {
        // Clearing these bits first means non-E8 windows drop any immersive state left from an
        // earlier call.
        flags &= ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The status-bar bit is available from API 23 and the navigation-bar bit from API 26. On
        // older SDKs the bits are left unchanged. For example, at SDK 24 with light icons only the
        // status bit is set.
        if (sdkInt >= 23) {
            if (useLightIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }
        if (sdkInt >= 26) {
            if (useLightIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        return flags;
    }

    public static Context themedContext(Context ctx) {
        // Null returns null. With no override, meaning auto mode, the same ctx is returned, and
        // getThemedInflater relies on that identity.
        if (ctx == null) return ctx;
        Configuration override = getBackgroundOverride(ctx);
        if (override == null) return ctx;
        try {
            // applyOverrideConfiguration throws if the wrapper's resources were already used,
            // which is why the catch falls back to a configuration context.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(ctx, R.style.StartXTheme);
            wrapper.applyOverrideConfiguration(override);
            return wrapper;
        } catch (Throwable t) {
            Log.e(TAG, "themed wrapper failed, trying configuration context", t);
        }
        try {
            // The fallback copies the full resource configuration and swaps only uiMode, then
            // wraps the result with the same style.
            Configuration resourceConfig = new Configuration(ctx.getResources().getConfiguration());
            resourceConfig.uiMode = override.uiMode;
            Context configContext = ctx.createConfigurationContext(resourceConfig);
            return new ContextThemeWrapper(configContext, R.style.StartXTheme);
        } catch (Throwable t) {
            Log.e(TAG, "themed fallback failed", t);
            return ctx;
        }
    }

    private static void tintSwitch(Switch view) {
        int accent = getAccentColor(view.getContext());
        int surface = view.getResources().getColor(R.color.card_inner);
        int line = view.getResources().getColor(R.color.line);
        float density = view.getResources().getDisplayMetrics().density;
        StateListDrawable track = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so order matters. Checked and
        // enabled gets the full accent. Checked but disabled gets the accent at alpha 0x55. All
        // other states get the surface fill with a line stroke.
        track.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, createSwitchTrack(accent, 0, density));
        track.addState(new int[]{android.R.attr.state_checked}, createSwitchTrack((accent & 0x00FFFFFF) | 0x55000000, 0, density));
        track.addState(new int[]{-android.R.attr.state_enabled}, createSwitchTrack(surface, line, density));
        // The empty state set matches everything and must stay last, or it would hide the entries
        // above it.
        track.addState(new int[]{}, createSwitchTrack(surface, line, density));
        view.setTrackDrawable(track);
    }

    // 84x44dp track; corner radius is half the height (pill shape).
    private static GradientDrawable createSwitchTrack(int fill, int strokeColor, float density) {
        GradientDrawable d = new GradientDrawable();
        // A 22dp radius is half of the 44dp height set below, which gives the pill shape.
        d.setCornerRadius(22 * density);
        d.setColor(fill);
        d.setSize(Math.round(84 * density), Math.round(44 * density));
        // A stroke color of 0 means no stroke, which the checked tracks pass. Otherwise the width
        // is 1.5dp and at least 1px, so density 2 gives 3px.
        if (strokeColor != 0) d.setStroke(Math.max(1, Math.round(1.5f * density)), strokeColor);
        return d;
    }

    private static void tintSeekBar(SeekBar view) {
        int accent = getAccentColor(view.getContext());
        Drawable progress = view.getProgressDrawable();
        if (progress instanceof LayerDrawable) {
            // mutate() is called so the tint does not change drawables shared through the same
            // constant state.
            LayerDrawable layered = (LayerDrawable) progress.mutate();
            tintLayer(layered, android.R.id.progress, accent);
            tintLayer(layered, android.R.id.secondaryProgress, (accent & 0x00FFFFFF) | 0x55000000);
            view.setProgressDrawable(layered);
        }
        Drawable thumb = view.getThumb();
        // The new thumb reuses the old thumb's larger intrinsic side. A missing or sizeless thumb
        // falls back to 32dp, so density 1.5 gives 48px.
        int size = thumb == null ? 0 : Math.max(thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
        if (size <= 0) size = Math.round(16 * 2f * view.getResources().getDisplayMetrics().density);
        GradientDrawable fresh = new GradientDrawable();
        fresh.setShape(GradientDrawable.OVAL);
        fresh.setColor(view.getResources().getColor(R.color.white));
        // The outline is 2dp wide and never less than 2px.
        fresh.setStroke(Math.max(2, Math.round(2 * view.getResources().getDisplayMetrics().density)), accent);
        fresh.setSize(size, size);
        view.setThumb(fresh);
    }

    private static void tintLayer(LayerDrawable layered, int id, int color) {
        Drawable layer = layered.findDrawableByLayerId(id);
        // SRC_IN keeps the layer's shape and paints it with the given color. A missing layer id is
        // skipped.
        if (layer != null) layer.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // 電量 % 文字顏色依百分比變化：
    //   >30 綠 (充足)
    //  16~30 橘 (偏低)
    //   ≤15 紅 (危險)
    //    <0 灰
    // 讀不到顏色資源時改用固定色值。
    public static int getBatteryColor(Context ctx, int percent) {
        // A null context returns the same grey constant used below for a negative percent.
        if (ctx == null) return 0xFF8A94A3;
        try {
            if (percent < 0) return ctx.getResources().getColor(R.color.text_secondary);
            if (percent <= 15) return ctx.getResources().getColor(R.color.danger);
            if (percent <= 30) return ctx.getResources().getColor(R.color.warn);
            return ctx.getResources().getColor(R.color.ok);
        } catch (Throwable t) {
            if (percent < 0) return 0xFF8A94A3;
            if (percent <= 15) return 0xFFDC2626;
            if (percent <= 30) return 0xFFD97706;
            return 0xFF18A058;
        }
    }

    static boolean isDeviceVisible(Context ctx, String roleOrId) {
        // Simulated ids and the one excluded address are hidden before any lookup. With a null ctx
        // every other id counts as visible.
        if (!isRealDeviceAddress(roleOrId)) return false;
        if (ctx == null) return true;
        try {
            DeviceRepository repo = new DeviceRepository(ctx);
            // Profiles of kind "mi" and brands accepted by DeviceNameFormatter.isSupportedModel
            // are hidden. Any exception during the lookup is swallowed and leaves the label
            // visible.
            DeviceRepository.DeviceInfo device = repo.findProfile(roleOrId);
            if (device != null && "mi".equals(device.kind)) return false;
            if (DeviceNameFormatter.isSupportedModel(repo.resolveBrand(roleOrId))) return false;
        } catch (Throwable ignored) {
        }
        return true;
    }

    static boolean isRealDeviceAddress(String roleOrId) {
        if (SimulatedDevices.isSimulatedId(roleOrId)) return false;
        // The id is passed through DeviceRepository.normalizeKey before it is compared with the
        // one excluded address.
        return !"02:45:56:43:43:01".equals(DeviceRepository.normalizeKey(roleOrId));
    }

    public static void clearDrawables(TextView tv) {
        if (tv == null) return;
        try { tv.setCompoundDrawables(null, null, null, null); } catch (Throwable ignored) {}
    }

    public static void bindOptionalBatteryLabel(TextView tv, Context ctx, String roleOrId, int percent, String label, int iconDp) {
        if (tv == null) return;
        boolean visible = isDeviceVisible(ctx, roleOrId);
        // A hidden label is also cleared of its text and icon, not only collapsed.
        tv.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            tv.setText("");
            clearDrawables(tv);
            return;
        }
        bindBatteryLabelSized(tv, ctx, percent, label, iconDp);
    }

    // Battery label: color tv's text by percentage + tint & prepend a battery
    // glyph to it via compound drawable. label 帶 prefix 如「电量 」或空字串。
    // percent <0 時文字顯示「--%」。
    public static void bindBatteryLabel(TextView tv, Context ctx, int percent, String label) {
        // Uses a 30dp icon.
        bindBatteryLabelSized(tv, ctx, percent, label, 30);
    }

    // 跟 bindBatteryLabel 一樣但 icon 大小由 iconDp 指定（最小 24dp）。
    public static void bindBatteryLabelSized(TextView tv, Context ctx, int percent, String label, int iconDp) {
        if (tv == null) return;
        if (label == null) label = "";
        try {
            // With percent 80 and label "电量 " the text is "电量 80%". With -1 and an empty label it
            // is "--%". The next line turns -1 with "电量 " into "电量 --" without the percent sign.
            String txt = percent < 0 ? (label + "--%") : (label + percent + "%");
            if (percent < 0 && "电量 ".equals(label)) txt = "电量 --";
            tv.setText(txt);

            int color = getBatteryColor(ctx, percent);
            tv.setTextColor(color);

            // A null ctx throws here, after the text has been set, and sends control to the catch.
            Drawable d = ctx.getResources().getDrawable(R.drawable.ic_battery).mutate();
            d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            float dp = ctx.getResources().getDisplayMetrics().density;
            // The icon is at least 24dp and is rounded to whole pixels. iconDp 30 at density 1.5
            // gives 45px, and iconDp 20 is raised to 24dp, which gives 36px.
            int size = (int) (Math.max(24, iconDp) * dp + 0.5f);
            d.setBounds(0, 0, size, size);
            tv.setCompoundDrawables(d, null, null, null);
            tv.setCompoundDrawablePadding((int) (8 * dp + 0.5f));
            tv.setGravity(android.view.Gravity.CENTER_VERTICAL);
        } catch (Throwable t) {
            Log.w(TAG, "bindBatteryLabel failed", t);
            // 退化：至少把原字串設上去、不要留空
            if (label == null) label = "";
            try {
                // In this fallback a negative percent shows the label plus "--" with no percent
                // sign.
                String txt = percent < 0 ? (label + "--") : (label + percent + "%");
                tv.setText(txt);
            } catch (Throwable ignored) {}
        }
    }

    public static Configuration getBackgroundOverride(Context ctx) {
        if (ctx == null) return null;
        try {
            String mode = DeviceRepository.getStartxString(ctx, "bg_mode", "auto");
            // Auto returns null, which tells themedContext and getThemedInflater to keep the plain
            // context.
            if ("auto".equals(mode)) return null;
            // Any mode other than "auto" or "dark", including unknown strings, forces light.
            int targetUi = "dark".equals(mode)
                    ? Configuration.UI_MODE_NIGHT_YES
                    : Configuration.UI_MODE_NIGHT_NO;
            int cur = ctx.getResources().getConfiguration().uiMode;
            Configuration out = new Configuration();
            // Only the night bits are replaced and the other uiMode bits are kept. For example, a
            // night device with mode "light" keeps its type bits and gets UI_MODE_NIGHT_NO.
            out.uiMode = (cur & ~Configuration.UI_MODE_NIGHT_MASK) | targetUi;
            return out;
        } catch (Throwable t) {
            Log.e(TAG, "bgOverride failed", t);
            return null;
        }
    }
}
