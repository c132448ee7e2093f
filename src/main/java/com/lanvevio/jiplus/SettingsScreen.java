/*
 * Builds and drives the settings page: a rail of five category buttons and a scroll view whose
 * groups are shown one at a time. setup decorates the rail icons and every setting card from
 * parallel tables, hooks the rail's layout listener, and selects the first category. The scroll
 * view's tag holds the selected index and doubles as the marker that setup has already run.
 * selectCategory restyles the rail and swaps the visible group, saveState and restoreState carry
 * the index and scroll offset across recreation, and refreshTheme reapplies colours after a theme
 * change.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class SettingsScreen {
    /**
     * Opaque ARGB tints fed to SettingCard's circle and overlay colour helpers for rail icons and
     * card rows.
     */
    private static final int COLOR_BLUE = 0xFF3B82F6;
    private static final int COLOR_CYAN = 0xFF6366F1;
    private static final int COLOR_GRAY = 0xFF8B5CF6;
    private static final int COLOR_AMBER = 0xFFEC4899;
    private static final int COLOR_SLATE = 0xFF0EA5E9;
    private static final int COLOR_INDIGO = 0xFF14B8A6;
    private static final int COLOR_TEAL = 0xFF10B981;
    private static final int COLOR_ORANGE = 0xFFF59E0B;
    private static final int COLOR_GOLD = 0xFFF97316;
    private static final int COLOR_ROSE = 0xFFEF4444;
    private static final int COLOR_PURPLE = 0xFF64748B;

    /**
     * CATEGORY_IDS, GROUP_IDS, CATEGORY_ICONS and CATEGORY_COLORS are parallel: entry i of each
     * belongs to the same category, so all four must keep the same length and order.
     */
    private static final int[] CATEGORY_IDS = {
            R.id.settings_category_common,
            R.id.settings_category_display,
            R.id.settings_category_devices,
            R.id.settings_category_maintenance,
            R.id.settings_category_help
    };

    private static final int[] GROUP_IDS = {
            R.id.settings_group_common,
            R.id.settings_group_display,
            R.id.settings_group_devices,
            R.id.settings_group_maintenance,
            R.id.settings_group_help
    };

    private static final int[] CATEGORY_ICONS = {
            R.drawable.ic_setting,
            R.drawable.ic_volume,
            R.drawable.ic_bluetooth,
            R.drawable.ic_update_download,
            R.drawable.ic_info
    };

    private static final int[] CATEGORY_COLORS = {
            COLOR_BLUE,
            COLOR_AMBER,
            COLOR_CYAN,
            COLOR_TEAL,
            COLOR_ORANGE
    };

    /**
     * Each row is {view id, icon, tint, subtitle}; setup casts the cells by position, so the types
     * must stay Integer, Integer, Integer, String. A row only takes effect when its view is a
     * SettingCard.
     */
    private static final Object[][] CARD_ROWS = {
            { R.id.settings_stage_shell, R.drawable.ic_stage_grid, COLOR_CYAN, "" },
            { R.id.settings_button_style, R.drawable.ic_set_palette, COLOR_AMBER, "" },
            { R.id.settings_stage_card_style, R.drawable.ic_layers, COLOR_GRAY, "" },
            { R.id.settings_stage_backdrop, R.drawable.ic_set_image, COLOR_SLATE, "" },
            { R.id.settings_stage_plan_icons, R.drawable.ic_set_shapes, COLOR_GRAY, "" },
            { R.id.settings_stage_size, R.drawable.ic_set_aspect, COLOR_INDIGO, "" },
            { R.id.settings_stage_gap, R.drawable.ic_set_spacing, COLOR_TEAL, "" },
            { R.id.settings_stage_font, R.drawable.ic_set_text, COLOR_ORANGE, "" },
            { R.id.settings_eva_size, R.drawable.ic_set_zoom, COLOR_INDIGO, "" },
            { R.id.settings_ui_scale, R.drawable.ic_set_zoom, COLOR_GOLD, "" },
            { R.id.settings_overlay, R.drawable.ic_move, COLOR_BLUE, "菜单和调节条出现的位置" },
            { R.id.settings_media_volume, R.drawable.ic_volume, COLOR_TEAL, "" },
            { R.id.settings_configuration_backup, R.drawable.ic_cloud_upload, COLOR_GOLD, "导出或恢复本机配置" },
            { R.id.btn_voice_announce, R.drawable.ic_volume_up, COLOR_BLUE, "车控操作时从所选通道播报" },
            { R.id.btn_voice_channel, R.drawable.ic_equalizer, COLOR_GRAY, "" },
            { R.id.btn_voice_preview, R.drawable.ic_play, COLOR_TEAL, "用当前通道播一句" },
            { R.id.settings_bluetooth_recovery, R.drawable.ic_bluetooth, COLOR_BLUE, "按键没反应时重启蓝牙" },
            { R.id.settings_selector_display, R.drawable.ic_hud, COLOR_CYAN, "悬浮层显示在哪块屏幕" },
            { R.id.settings_lights_background, R.drawable.ic_light, COLOR_ORANGE, "灯效与后台运行" },
            { R.id.settings_relay, R.drawable.ic_device, COLOR_INDIGO, "" },
            { R.id.settings_diagnostics, R.drawable.ic_shield, COLOR_PURPLE, "连接与运行状态" },
            { R.id.settings_toggle_logs, R.drawable.ic_log, COLOR_PURPLE, "排查问题时查看" },
            { R.id.settings_release_history, R.drawable.ic_log, COLOR_BLUE, "每次更新了什么、从哪里使用" },
            { R.id.settings_help, R.drawable.ic_info, COLOR_BLUE, "" },
            { R.id.settings_license, R.drawable.ic_lock, COLOR_TEAL, "" },
            { R.id.settings_evcc_website, R.drawable.ic_car, COLOR_CYAN, "" },
            { R.id.row_support, R.drawable.ic_heart, COLOR_ROSE, "" }
    };

    /**
     * Each row is {view id, icon, tint} for plain LinearLayout rows that styleCard decorates with
     * an icon bubble during setup.
     */
    private static final Object[][] ROWS = {
            { R.id.row_update, R.drawable.ic_update_download, COLOR_BLUE },
            { R.id.row_save_apk, R.drawable.ic_cloud_download, COLOR_INDIGO },
            { R.id.row_test_updates, R.drawable.ic_double, COLOR_ORANGE },
            { R.id.row_automatic_updates, R.drawable.ic_trigger_clock, COLOR_TEAL },
            { R.id.settings_owner_community, R.drawable.ic_community_add, COLOR_AMBER },
            { R.id.settings_about_card, R.drawable.ic_info, COLOR_PURPLE }
    };

    /**
     * Runs once per view hierarchy: the content scroll's tag is null until selectCategory stores
     * an index in it, and setup ends by selecting category 0, so a later call returns at once.
     */
    static void setup(final Activity activity) {
        final ScrollView scroll = activity.findViewById(R.id.settings_content_scroll);
        if (scroll.getTag() != null) return;
        for (int index = 0; index < CATEGORY_IDS.length; index++) {
            TextView button = activity.findViewById(CATEGORY_IDS[index]);
            button.setCompoundDrawablesRelative(
                    categoryIcon(activity, CATEGORY_ICONS[index], CATEGORY_COLORS[index]), null, null, null);
            // A per-iteration copy, since the lambda needs an effectively final value.
            final int selected = index;
            button.setOnClickListener(v -> onCategoryClicked(activity, scroll, selected, v));
        }
        View rail = activity.findViewById(R.id.settings_category_rail);
        // Recomputes button heights from the rail's new size on every layout pass.
        rail.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> onRailLayoutChanged(
                rail, activity, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        applyRailSizing(activity);
        View title = activity.findViewById(R.id.settings_rail_title);
        if (title != null) {
            title.setVisibility(DrawableFactory.isShellStyled(activity) ? View.GONE : View.VISIBLE);
        }
        for (Object[] item : CARD_ROWS) {
            View view = activity.findViewById((Integer) item[0]);
            if (view instanceof SettingCard) {
                ((SettingCard) view).setCardContent(
                        (Integer) item[1], (Integer) item[2], (String) item[3]);
            }
        }
        for (Object[] item : ROWS) {
            styleCard(activity, activity.findViewById((Integer) item[0]), (Integer) item[1],
                    (Integer) item[2]);
        }
        // These two rows get only the card background, padding and minimum height; icon 0 skips
        // the bubble.
        styleCard(activity, activity.findViewById(R.id.settings_bg_mode_card), 0, 0);
        styleCard(activity, activity.findViewById(R.id.settings_operation_feedback), 0, 0);
        selectCategory(activity, scroll, 0);
    }

    /**
     * Background, padding and the 176dp minimum height are reapplied on every call, which lets
     * refreshTheme switch dark and light fills; the icon bubble is added only when icon is
     * non-zero and the row lacks the marker tag.
     */
    private static void styleCard(Activity activity, View view, int icon, int tint) {
        if (!(view instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) view;
        boolean dark = isDarkMode(activity);
        row.setBackground(cardBackground(
                ViewFactory.dpToPx(activity, 30), dark));
        int pad = ViewFactory.dpToPx(activity, 24);
        row.setPadding(pad, pad, pad, pad);
        row.setMinimumHeight(ViewFactory.dpToPx(activity, 176));
        // The tag marks rows whose icon bubble has already been inserted.
        if (icon == 0 || "decorated".equals(row.getTag(R.id.settings_content_scroll))) return;
        row.setTag(R.id.settings_content_scroll, "decorated");
        FrameLayout bubble = new FrameLayout(activity);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(
                SettingCard.getCircleTintColor(tint, dark));
        bubble.setBackground(background);
        ImageView image = new ImageView(activity);
        image.setImageResource(icon);
        image.setColorFilter(
                SettingCard.getOverlayColor(tint, dark));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int iconSize = ViewFactory.dpToPx(activity, 30);
        int bubbleSize = ViewFactory.dpToPx(activity, 56);
        bubble.addView(image, new FrameLayout.LayoutParams(
                iconSize, iconSize, Gravity.CENTER));
        bubble.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // For a horizontal row whose first child is a LinearLayout, that child holds the labels
        // and gets the bubble on top; otherwise the bubble goes at the start of the row itself.
        LinearLayout labels = row.getOrientation() == LinearLayout.HORIZONTAL
                && row.getChildAt(0) instanceof LinearLayout
                ? (LinearLayout) row.getChildAt(0) : row;
        if (labels == row) {
            row.setGravity(Gravity.START | Gravity.TOP);
        } else {
            row.setGravity(Gravity.TOP);
        }
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(bubbleSize, bubbleSize);
        bubbleParams.bottomMargin = ViewFactory.dpToPx(activity, 16);
        labels.addView(bubble, 0, bubbleParams);
        // Starts at 1 to skip the bubble just inserted: the first text after it becomes a 24sp
        // bold title, later texts 20sp.
        for (int index = 1; index < labels.getChildCount(); index++) {
            View child = labels.getChildAt(index);
            if (!(child instanceof TextView)) continue;
            TextView text = (TextView) child;
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, index == 1 ? 24 : 20);
            text.setLetterSpacing(0.02f);
            if (index == 1) {
                text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            }
        }
    }

    /**
     * Widths from 1 to 1199dp count as compact: 256dp rail, 20sp text, 12dp icon gap and start
     * padding. A width of 0, meaning undefined, or 1200dp and up gives 300dp, 24sp, 18dp and 16dp.
     */
    private static void applyRailSizing(Activity activity) {
        View scroll = activity.findViewById(R.id.settings_rail_scroll);
        if (scroll == null) return;
        int screenWidth = activity.getResources()
                .getConfiguration().screenWidthDp;
        boolean compactMode = screenWidth > 0 && screenWidth < 1200;
        int width = ViewFactory.dpToPx(activity,
                compactMode ? 256 : 300);
        ViewGroup.LayoutParams params = scroll.getLayoutParams();
        // Setting layout params only on change avoids a needless layout request.
        if (params.width != width) {
            params.width = width;
            scroll.setLayoutParams(params);
        }
        for (int buttonId : CATEGORY_IDS) {
            TextView button = activity.findViewById(buttonId);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    compactMode ? 20 : 24);
            button.setCompoundDrawablePadding(
                    ViewFactory.dpToPx(activity,
                            compactMode ? 12 : 18));
            button.setPaddingRelative(
                    ViewFactory.dpToPx(activity,
                            compactMode ? 12 : 16),
                    0,
                    ViewFactory.dpToPx(activity, 8),
                    0);
            button.setMaxLines(1);
        }
    }

    /**
     * The clicked view is unused; selection is by the index captured in setup.
     */
    private static void onCategoryClicked(Activity activity, ScrollView scroll, int index, android.view.View v) {
        selectCategory(activity, scroll, index);
    }

    /**
     * Shares the rail's free height among the five buttons. Example in dp: a 700dp rail with no
     * padding leaves 628 after the 72dp reserve; 628/5 is 125, minus the 8dp gap is 117, clamped
     * to 112. A 500dp rail gives 85 - 8 = 77, raised to 88.
     */
    private static void onRailLayoutChanged(View rail, Activity activity, View view, int left, int top, int right,
            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int total = bottom - top - rail.getPaddingTop() - rail.getPaddingBottom()
                - ViewFactory.dpToPx(activity, 72);
        int minimum = ViewFactory.dpToPx(activity, 88);
        int maximum = ViewFactory.dpToPx(activity, 112);
        int gap = ViewFactory.dpToPx(activity, 8);
        int height = Math.max(minimum,
                Math.min(maximum, total / CATEGORY_IDS.length - gap));
        for (int buttonId : CATEGORY_IDS) {
            TextView button = activity.findViewById(buttonId);
            // Skipping equal values avoids requesting layout again from inside this listener.
            if (button.getMinHeight() != height) button.setMinHeight(height);
        }
    }

    /**
     * Reads the offset saveState stored; 0 when absent.
     */
    private static void restoreScroll(ScrollView scroll, Bundle bundle) {
        scroll.scrollTo(0, bundle.getInt("settingsScroll", 0));
    }

    private static boolean isDarkMode(Activity activity) {
        return (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * A 48dp tinted circle with the icon inset 11dp on each side, leaving a 26dp glyph. mutate
     * keeps the tint off other uses of the same drawable resource; if the icon cannot be loaded
     * only the circle is returned.
     */
    private static Drawable categoryIcon(Activity activity, int icon, int tint) {
        boolean dark = isDarkMode(activity);
        int size = ViewFactory.dpToPx(activity, 48);
        int padding = ViewFactory.dpToPx(activity, 11);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(SettingCard.getCircleTintColor(tint, dark));
        Drawable result = circle;
        Drawable glyph = activity.getDrawable(icon);
        if (glyph != null) {
            glyph = glyph.mutate();
            glyph.setTint(SettingCard.getOverlayColor(tint, dark));
            result = new LayerDrawable(new Drawable[] {
                    circle, new InsetDrawable(glyph, padding)
            });
        }
        // Bounds are required because setCompoundDrawablesRelative draws at the drawable's own
        // bounds rather than its intrinsic size.
        result.setBounds(0, 0, size, size);
        return result;
    }

    /**
     * Reapplies theme-dependent styling without touching the selection; passing icon 0 makes
     * styleCard refresh only backgrounds, padding and heights.
     */
    static void refreshTheme(Activity activity) {
        View title = activity.findViewById(R.id.settings_rail_title);
        if (title != null) {
            title.setVisibility(DrawableFactory.isShellStyled(activity)
                    ? View.GONE : View.VISIBLE);
        }
        for (Object[] item : CARD_ROWS) {
            View view = activity.findViewById((Integer) item[0]);
            if (view instanceof SettingCard) {
                ((SettingCard) view).applyTheme();
            }
        }
        for (Object[] item : ROWS) {
            styleCard(activity, activity.findViewById((Integer) item[0]), 0, 0);
        }
        styleCard(activity, activity.findViewById(R.id.settings_bg_mode_card), 0, 0);
        styleCard(activity, activity.findViewById(R.id.settings_operation_feedback), 0, 0);
    }

    /**
     * Acts only on a bundle written by saveState. The category is clamped to 0 to 4 with five
     * categories, so a saved 7 becomes 4. The scroll offset is posted because selectCategory has
     * just scrolled to the top and the new group is not yet laid out.
     */
    static void restoreState(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState == null
                || !savedInstanceState.containsKey("settingsCategory")) {
            return;
        }
        setup(activity);
        final ScrollView scroll = activity.findViewById(R.id.settings_content_scroll);
        int category = Math.max(0, Math.min(CATEGORY_IDS.length - 1,
                savedInstanceState.getInt("settingsCategory", 0)));
        selectCategory(activity, scroll, category);
        scroll.post(() -> restoreScroll(scroll, savedInstanceState));
    }

    static void saveState(Activity activity, Bundle outState) {
        ScrollView scroll = activity.findViewById(R.id.settings_content_scroll);
        // A non-Integer tag means setup never ran, so nothing is saved and restoreState will later
        // do nothing.
        if (scroll == null || !(scroll.getTag() instanceof Integer)) {
            return;
        }
        outState.putInt("settingsCategory", (Integer) scroll.getTag());
        outState.putInt("settingsScroll", scroll.getScrollY());
    }

    /**
     * Re-selecting the current category returns at once, keeping the scroll position. Otherwise
     * the tag records the new index, every rail button is restyled, only the matching group stays
     * visible, the page scrolls to the top, and the log page is hidden with its toggle label
     * reset.
     */
    private static void selectCategory(Activity activity, ScrollView scroll, int selected) {
        if (Integer.valueOf(selected).equals(scroll.getTag())) return;
        scroll.setTag(selected);
        boolean dark = isDarkMode(activity);
        int textColor = ThemeColors.themedContext(activity).getResources()
                .getColor(R.color.text);
        // The chip follows the page's own colours: light rail text means a dark page, which takes
        // the dark chip, so the selected text stays readable.
        dark = dark || Color.luminance(textColor) > 0.5f;
        for (int index = 0; index < CATEGORY_IDS.length; index++) {
            boolean checked = index == selected;
            TextView button = activity.findViewById(CATEGORY_IDS[index]);
            button.setSelected(checked);
            if (checked) {
                GradientDrawable selectedBackground = new GradientDrawable();
                selectedBackground.setCornerRadius(ViewFactory.dpToPx(activity, 26));
                // Dark chips use a fixed dark fill; light ones are white with a 1px border so they
                // stand out from the rail.
                selectedBackground.setColor(dark ? 0xFF232831 : Color.WHITE);
                if (!dark) {
                    selectedBackground.setStroke(1, DrawableFactory.borderColor(false));
                }
                button.setBackground(selectedBackground);
            } else {
                button.setBackground(null);
            }
            button.setTextColor(textColor);
            button.setTypeface(checked
                    ? android.graphics.Typeface.DEFAULT_BOLD
                    : android.graphics.Typeface.DEFAULT);
            activity.findViewById(GROUP_IDS[index])
                    .setVisibility(checked ? View.VISIBLE : View.GONE);
        }
        scroll.scrollTo(0, 0);
        activity.findViewById(R.id.page_log).setVisibility(View.GONE);
        ((TextView) activity.findViewById(R.id.settings_toggle_logs))
                .setText("查看运行日志");
    }

    /**
     * Radius is in pixels, already converted by callers. Light cards get a 1px border, dark ones
     * rely on the fill alone.
     */
    private static Drawable cardBackground(float radius, boolean dark) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(DrawableFactory.cardFillColor(dark));
        drawable.setCornerRadius(radius);
        if (!dark) {
            drawable.setStroke(1, DrawableFactory.borderColor(false));
        }
        return drawable;
    }
}
