/*
 * Applies a theme's card styling to a LinearLayout in two steps: bindCard records the theme on the
 * view, and applyStyle later draws it. The theme and the background and icon drawables built from
 * it live in view tags, so they stay with a reused card and are rebuilt only after bindCard sees a
 * different theme object. applyStyle does nothing until a ThemePackage is bound and
 * ThemePackageManager reports it unlocked.
 */
package com.lanvevio.jiplus;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class CardStyler {
    /**
     * Keys for the view tags holding the bound theme, the cached background and the cached icon.
     */
    private static final int STYLE_TAG_KEY = 2131562529;
    private static final int BACKGROUND_TAG_KEY = 2131562530;
    private static final int ICON_TAG_KEY = 2131562531;

    private CardStyler() {
    }

    /**
     * Only stores the theme and drops cached drawables when the theme changes. Nothing is drawn
     * until applyStyle runs.
     */
    static void bindCard(LinearLayout card, ThemePackage theme) {
        // Identity comparison: binding the same theme object again keeps the cached drawables, and
        // any other object discards them so applyStyle rebuilds them.
        if (card.getTag(STYLE_TAG_KEY) != theme) {
            card.setTag(BACKGROUND_TAG_KEY, null);
            card.setTag(ICON_TAG_KEY, null);
        }
        card.setTag(STYLE_TAG_KEY, theme);
    }

    static void applyStyle(LinearLayout card) {
        Object tag = card.getTag(STYLE_TAG_KEY);
        if (!(tag instanceof ThemePackage)) return;
        ThemePackage theme = (ThemePackage) tag;
        ThemePackageManager tpm = ThemePackageManager.getInstance(card.getContext());
        if (!tpm.isUnlocked(theme)) return;
        try {
            JSONObject style = theme.manifest.optJSONObject("style");
            // Text colour is parsed first, so a bad textColor string makes Color.parseColor throw
            // before the card is changed. Without a style object, each colour falls back to its
            // hard-coded default.
            int textColor = style == null ? 0xFFFFFFFF : Color.parseColor(style.optString("textColor", "#FFFFFF"));
            Drawable background = (Drawable) card.getTag(BACKGROUND_TAG_KEY);
            if (background == null) {
                int top = style == null ? 0xFF29B6F6 : Color.parseColor(style.optString("topColor", "#29B6F6"));
                int bottom = style == null ? 0xFF0277BD : Color.parseColor(style.optString("bottomColor", "#0277BD"));
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
                // The view's plain tag may carry a Float corner radius in pixels; anything else,
                // including no tag, gives 64.
                Object radiusTag = card.getTag();
                gradient.setCornerRadius(radiusTag instanceof Float ? ((Float) radiusTag).floatValue() : 64f);
                Drawable overlay = tpm.loadDrawable(theme, "card");
                background = overlay == null ? gradient : new LayerDrawable(new Drawable[]{gradient, overlay});
                // The background is cached only once it is fully built, so a bad topColor or
                // bottomColor throws before this line and the next call tries again.
                card.setTag(BACKGROUND_TAG_KEY, background);
            }
            card.setBackground(background);
            card.setClipToOutline(true);
            if (background instanceof Animatable) ((Animatable) background).start();

            TextView title = card.findViewById(android.R.id.text1);
            TextView subtitle = card.findViewById(android.R.id.text2);
            title.setTextColor(textColor);
            subtitle.setTextColor(textColor);

            ImageView icon = card.findViewById(android.R.id.icon);
            Drawable iconDrawable = (Drawable) card.getTag(ICON_TAG_KEY);
            if (iconDrawable == null) {
                iconDrawable = tpm.loadDrawable(theme, "icon");
                // A missing icon is not cached, so loadDrawable is asked again on every call;
                // meanwhile the existing icon is tinted with the text colour.
                if (iconDrawable != null) card.setTag(ICON_TAG_KEY, iconDrawable);
            }
            if (iconDrawable != null) {
                icon.clearColorFilter();
                icon.setImageDrawable(iconDrawable);
            } else {
                icon.setColorFilter(textColor);
            }
        } catch (Exception ignored) {
            // Keep the default card rendering if the style fields are invalid.
        }
    }
}
