/*
 * Maps a plan key and the user's chosen icon style to a drawable resource ID. The style is read
 * from the "stage_plan_icons" preference through DeviceRepository and normalized to one of five
 * keys, with glaze as the fallback. Each icon array is parallel to planNames. Frost and line have
 * dark-readable variants chosen by a flag, while glaze, gold and art have one set each. styleKeys
 * and styleLabels form a parallel pair used to show a label for each style.
 */
package com.lanvevio.jiplus;

import android.content.Context;

final class StagePlanIcons {
    static final String prefKey = "stage_plan_icons";
    static final String styleGlaze = "glaze";
    static final String styleFrost = "frost";
    static final String styleLine = "line";
    static final String styleGold = "gold";
    static final String styleArt = "art";
    /**
     * Position i here must match position i in styleLabels, since labelFor looks up a label by the
     * key's index.
     */
    static final String[] styleKeys = {styleGlaze, styleFrost, styleLine, styleGold, styleArt};
    static final String[] styleLabels = {"釉光", "雾玻璃", "线条", "黑金", "插画"};

    /**
     * The index of each name here fixes the position of its icon in every icon array below.
     */
    private static final String[] planNames = {
            "ac_direct", "drive_direct", "music_direct", "daily", "image_direct",
            "ac_menu", "car_menu", "summer", "winter", "seat", "passenger", "combine", "more", "talk"};

    /**
     * Every icon array holds 14 entries in planNames order. Adding a plan means inserting into all
     * seven arrays at the same position; otherwise an icon is wrong or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private static final int[] glazeIcons = {
            R.drawable.plan_glaze_ac_direct, R.drawable.plan_glaze_drive_direct,
            R.drawable.plan_glaze_music_direct, R.drawable.plan_glaze_daily,
            R.drawable.plan_glaze_image_direct, R.drawable.plan_glaze_ac_menu,
            R.drawable.plan_glaze_car_menu, R.drawable.plan_glaze_summer,
            R.drawable.plan_glaze_winter, R.drawable.plan_glaze_seat,
            R.drawable.plan_glaze_passenger, R.drawable.plan_glaze_combine,
            R.drawable.plan_glaze_more, R.drawable.plan_glaze_talk};

    private static final int[] frostIcons = {
            R.drawable.plan_frost_ac_direct, R.drawable.plan_frost_drive_direct,
            R.drawable.plan_frost_music_direct, R.drawable.plan_frost_daily,
            R.drawable.plan_frost_image_direct, R.drawable.plan_frost_ac_menu,
            R.drawable.plan_frost_car_menu, R.drawable.plan_frost_summer,
            R.drawable.plan_frost_winter, R.drawable.plan_frost_seat,
            R.drawable.plan_frost_passenger, R.drawable.plan_frost_combine,
            R.drawable.plan_frost_more, R.drawable.plan_frost_talk};
    /**
     * Dark-readable variants, chosen in place of frostIcons when resolveIcon gets darkReadable
     * true.
     */
    private static final int[] frostDarkIcons = {
            R.drawable.plan_frost_ac_direct_dark, R.drawable.plan_frost_drive_direct_dark,
            R.drawable.plan_frost_music_direct_dark, R.drawable.plan_frost_daily_dark,
            R.drawable.plan_frost_image_direct_dark, R.drawable.plan_frost_ac_menu_dark,
            R.drawable.plan_frost_car_menu_dark, R.drawable.plan_frost_summer_dark,
            R.drawable.plan_frost_winter_dark, R.drawable.plan_frost_seat_dark,
            R.drawable.plan_frost_passenger_dark, R.drawable.plan_frost_combine_dark,
            R.drawable.plan_frost_more_dark, R.drawable.plan_frost_talk_dark};

    private static final int[] lineIcons = {
            R.drawable.plan_line_ac_direct, R.drawable.plan_line_drive_direct,
            R.drawable.plan_line_music_direct, R.drawable.plan_line_daily,
            R.drawable.plan_line_image_direct, R.drawable.plan_line_ac_menu,
            R.drawable.plan_line_car_menu, R.drawable.plan_line_summer,
            R.drawable.plan_line_winter, R.drawable.plan_line_seat,
            R.drawable.plan_line_passenger, R.drawable.plan_line_combine,
            R.drawable.plan_line_more, R.drawable.plan_line_talk};
    private static final int[] lineDarkIcons = {
            R.drawable.plan_line_ac_direct_dark, R.drawable.plan_line_drive_direct_dark,
            R.drawable.plan_line_music_direct_dark, R.drawable.plan_line_daily_dark,
            R.drawable.plan_line_image_direct_dark, R.drawable.plan_line_ac_menu_dark,
            R.drawable.plan_line_car_menu_dark, R.drawable.plan_line_summer_dark,
            R.drawable.plan_line_winter_dark, R.drawable.plan_line_seat_dark,
            R.drawable.plan_line_passenger_dark, R.drawable.plan_line_combine_dark,
            R.drawable.plan_line_more_dark, R.drawable.plan_line_talk_dark};

    private static final int[] goldIcons = {
            R.drawable.plan_gold_ac_direct, R.drawable.plan_gold_drive_direct,
            R.drawable.plan_gold_music_direct, R.drawable.plan_gold_daily,
            R.drawable.plan_gold_image_direct, R.drawable.plan_gold_ac_menu,
            R.drawable.plan_gold_car_menu, R.drawable.plan_gold_summer,
            R.drawable.plan_gold_winter, R.drawable.plan_gold_seat,
            R.drawable.plan_gold_passenger, R.drawable.plan_gold_combine,
            R.drawable.plan_gold_more, R.drawable.plan_gold_talk};

    private static final int[] artIcons = {
            R.drawable.stage_art_ac_direct, R.drawable.stage_art_drive_direct,
            R.drawable.stage_art_music_direct, R.drawable.stage_art_daily,
            R.drawable.stage_art_image_direct, R.drawable.stage_art_ac_menu,
            R.drawable.stage_art_car_menu, R.drawable.stage_art_summer,
            R.drawable.stage_art_winter, R.drawable.stage_art_seat,
            R.drawable.stage_art_passenger, R.drawable.stage_art_combine,
            R.drawable.stage_art_more, R.drawable.stage_art_talk};

    private StagePlanIcons() {
    }

    /**
     * Example: "summer" is index 7, so style line with darkReadable true returns lineDarkIcons[7].
     * An unknown key such as "foo" resolves as "combine", index 11.
     */
    static int resolveIcon(Context context, String planKey, boolean darkReadable) {
        int index = indexOfPlan(planKey);
        // "combine" is in planNames, so the index is valid for every array after this line.
        if (index < 0) index = indexOfPlan("combine");
        String style = currentStyle(context);
        // currentStyle always returns one of the five keys, so the switch never sees null; default
        // only covers styleGlaze's own case.
        switch (style) {
            case styleFrost:
                return (darkReadable ? frostDarkIcons : frostIcons)[index];
            case styleLine:
                return (darkReadable ? lineDarkIcons : lineIcons)[index];
            // Gold and art have no dark sets, so darkReadable has no effect on them.
            case styleGold:
                return goldIcons[index];
            case styleArt:
                return artIcons[index];
            case styleGlaze:
            default:
                return glazeIcons[index];
        }
    }

    /**
     * Calls equals on the array element, so a null planKey returns -1 rather than throwing and
     * then falls back to "combine".
     */
    private static int indexOfPlan(String planKey) {
        for (int i = 0; i < planNames.length; i++) {
            if (planNames[i].equals(planKey)) return i;
        }
        return -1;
    }

    /**
     * Normalizing first means null or unknown styles get the glaze label. For example, "frost"
     * returns styleLabels[1].
     */
    static String labelFor(String style) {
        String key = normalizeStyle(style);
        for (int i = 0; i < styleKeys.length; i++) {
            if (styleKeys[i].equals(key)) return styleLabels[i];
        }
        return styleLabels[0];
    }

    /**
     * Matching is exact and case-sensitive, so "Frost" or null becomes styleGlaze.
     */
    static String normalizeStyle(String style) {
        for (String key : styleKeys) {
            if (key.equals(style)) return key;
        }
        return styleGlaze;
    }

    /**
     * A null context skips the preference read and yields glaze. A stored value that is not one of
     * the keys also yields glaze.
     */
    static String currentStyle(Context context) {
        return context == null ? styleGlaze
                : normalizeStyle(DeviceRepository.getStartxString(context, prefKey, styleGlaze));
    }
}
