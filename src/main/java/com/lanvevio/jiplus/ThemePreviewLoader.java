/*
 * Picks a vehicle image for a model and drive mode and shows it in an ImageView, taken either from
 * an installed theme package (model prefixed "package:") or from built-in drawables.
 * loadModelImage stores a key in a view tag so it can skip reloading the same image. It
 * cross-fades from the previous image through a second ImageView underneath when one is given and
 * the target view already shows something. resolveDrawableId maps a model and a mode index 0..3 to
 * a drawable, and resolveDriveModeIndex derives that index from mode text or from a binding's
 * mapping. A running fade animator is kept in another tag so a later load or stopAnimations can
 * cancel it.
 */
package com.lanvevio.jiplus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

final class ThemePreviewLoader {
    /**
     * Tag slot on the ImageView that holds the key of the image it currently shows.
     */
    private static final int TAG_MODEL_KEY = R.id.adapter_position_key;
    /**
     * Tag slot that holds the running fade animator, so it can be cancelled and so its end
     * listener can check that it is still current.
     */
    private static final int TAG_ANIMATOR_KEY = R.id.adapter_selected_key;
    private static final int FADE_DURATION_MS = 280;

    private ThemePreviewLoader() {
    }

    /**
     * Passes no companion view, so the image is always swapped directly with no cross-fade.
     */
    static void showImage(ImageView view, Context context, String model, int modeIndex) {
        loadModelImage(view, null, context, model, modeIndex);
    }

    static void loadModelImage(
            final ImageView imageView,
            ImageView oldImageView,
            Context context,
            String model,
            int mode) {

        if (imageView == null || context == null) {
            return;
        }

        // Computed even for theme packages because it is the fallback when the package drawable
        // cannot be loaded.
        final int builtInResId = resolveDrawableId(context, model, mode);

        // For "package:abc" the id "abc" is looked up; if the lookup yields null, the built-in
        // path is used.
        final ThemePackage installedTheme =
                (model != null && model.startsWith("package:"))
                        ? ThemePackageManager.getInstance(context)
                                .getPackage(model.substring("package:".length()))
                        : null;

        // mode % 4 is negative for negative modes, so max clamps those to 0: -3 gives 0, while 6
        // gives 2.
        final int driveMode = Math.max(0, mode % 4);

        // Built-in images are keyed by resource id plus the ResourceLoader install count, so a
        // change in that count forces a reload; theme images are keyed by package id and mode,
        // such as "abc:2".
        final String targetKey =
                installedTheme == null
                        ? builtInResId + ":" + ResourceLoader.getInstance(context).getInstallCount()
                        : installedTheme.packageId + ":" + driveMode;

        final Object currentKey = imageView.getTag(TAG_MODEL_KEY);

        // The same image is already shown, so only its drawable animation is restarted, and the
        // tags and alpha are left as they are.
        if (targetKey.equals(currentKey)) {
            startAnimations(imageView);
            return;
        }

        Drawable loadedDrawable = null;

        if (installedTheme != null) {
            try {
                loadedDrawable = ThemePackageManager.getInstance(context).loadDrawable(
                        installedTheme,
                        "drive" + driveMode);
            } catch (Exception ignored) {
                // Any exception while loading the theme drawable leads to the built-in resource
                // being shown below.
                loadedDrawable = null;
            }
        }

        final Drawable newDrawable = loadedDrawable;

        // Cancels a fade left from an earlier call before the views change, so that fade's end
        // listener cannot later clear the companion view.
        cancelAnimator(imageView);

        // A cross-fade needs an image already shown, a key from an earlier load and a companion
        // view to hold the old image.
        final boolean canCrossFade =
                imageView.getDrawable() != null
                        && currentKey != null
                        && oldImageView != null;

        if (!canCrossFade) {
            stopAnimations(imageView);

            // Without a cross-fade the companion is emptied and hidden so no stale image shows
            // beneath.
            if (oldImageView != null) {
                stopAnimations(oldImageView);
                oldImageView.setImageDrawable(null);
                oldImageView.setAlpha(0F);
            }

            imageView.setAlpha(1F);

            if (newDrawable != null) {
                imageView.setImageDrawable(newDrawable);
            } else {
                ResourceLoader.showImage(imageView, builtInResId);
            }

            // The key is stored after the image is set, so the next call with the same arguments
            // takes the early return.
            imageView.setTag(TAG_MODEL_KEY, targetKey);

            startAnimations(imageView);
            return;
        }

        // 旧图放到下层视图，新图在上层淡入
        stopAnimations(oldImageView);
        // The companion takes over the drawable now on screen at full opacity before the main view
        // receives the new one.
        oldImageView.setImageDrawable(imageView.getDrawable());
        oldImageView.setAlpha(1F);
        startAnimations(oldImageView);

        stopAnimations(imageView);

        if (newDrawable != null) {
            imageView.setImageDrawable(newDrawable);
        } else {
            ResourceLoader.showImage(imageView, builtInResId);
        }

        // The new image starts invisible, and the animator below raises its alpha from 0 to 1 over
        // 280 ms.
        imageView.setAlpha(0F);
        imageView.setTag(TAG_MODEL_KEY, targetKey);

        startAnimations(imageView);

        final ObjectAnimator animator =
                ObjectAnimator.ofFloat(imageView, View.ALPHA, 0F, 1F);

        animator.setDuration(FADE_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        // Tagging the animator lets the end listener confirm it is still current and lets
        // cancelAnimator stop it.
        imageView.setTag(TAG_ANIMATOR_KEY, animator);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If another load has replaced the tagged animator, this end belongs to a stale
                // fade and must not touch the views.
                if (imageView.getTag(TAG_ANIMATOR_KEY) != animation) {
                    return;
                }

                // After the fade the old image is removed from the companion so only the new one
                // remains visible.
                imageView.setAlpha(1F);

                if (oldImageView != null) {
                    stopAnimations(oldImageView);
                    oldImageView.setImageDrawable(null);
                    oldImageView.setAlpha(0F);
                }
            }
        });

        animator.start();
    }

    /**
     * Listeners are removed before cancel because cancel reports an end to them, which would
     * otherwise clear the companion view; the tag is cleared whether or not an animator was found.
     */
    private static void cancelAnimator(ImageView imageView) {
        Object oldAnimator = imageView.getTag(TAG_ANIMATOR_KEY);

        if (oldAnimator instanceof Animator) {
            try {
                ((Animator) oldAnimator).removeAllListeners();
                ((Animator) oldAnimator).cancel();
            } catch (Throwable ignored) {
            }
        }

        imageView.setTag(TAG_ANIMATOR_KEY, null);
    }

    static int resolveDrawableId(Context context, String model, int mode) {
        model = DeviceRepository.normalizeBrandCode(model);
        // Negative modes become 0 and the others wrap into 0..3 (5 gives 1), which keeps ids[mode]
        // in range.
        mode = mode < 0 ? 0 : mode % 4;

        // Models starting with "daily_" look up a drawable named drive_model_<model>_<mode> at
        // runtime; getIdentifier returns 0 when no such drawable exists, and the table is tried
        // next.
        if (context != null && model.startsWith("daily_")) {
            int dailyId =
                    context.getResources().getIdentifier(
                            "drive_model_" + model + "_" + mode,
                            "drawable",
                            context.getPackageName());

            if (dailyId != 0) {
                return dailyId;
            }
        }

        int[] ids = getModelDrawableIds(model);

        // Known models have a four-entry table indexed by mode.
        if (ids != null) {
            return ids[mode];
        }

        // Unknown models fall back to a built-in default set of four images.
        if (mode == 0) {
            return R.drawable.drive_model_lynk08_0;
        }

        if (mode == 1) {
            return R.drawable.drive_model_lynk08_1;
        }

        if (mode == 2) {
            return R.drawable.drive_model_lynk08_2;
        }

        return R.drawable.drive_model_lynk08_3;
    }

    /**
     * A null context skips the "daily_" name lookup, so only table and default images can be
     * returned.
     */
    static int resolveDefaultDrawableId(String model, int mode) {
        return resolveDrawableId(null, model, mode);
    }

    /**
     * A binding counts as a drive-mode binding if any one check matches: action DRIVE_MODE, a
     * property id accepted by DriveModes, a native name containing DRIVE_MODE, or a title
     * containing the Chinese for "drive mode".
     */
    static boolean isDriveMode(FunctionCatalog.Binding entry) {
        if (entry == null) {
            return false;
        }

        if ("DRIVE_MODE".equals(entry.action)) {
            return true;
        }

        if (DriveModes.matchesCurrentMode(entry.propertyId)) {
            return true;
        }

        if (entry.nativeName != null && entry.nativeName.contains("DRIVE_MODE")) {
            return true;
        }

        return entry.title != null && entry.title.contains("驾驶模式");
    }

    /**
     * Keyword groups are checked in a fixed order and the first group that matches wins, so text
     * containing both "pure electric" and "sport" in Chinese gives 1. If no keyword matches, the
     * binding's mapping is searched for an exact match and then a partial one, and the position of
     * the matching entry modulo 4 becomes the index.
     */
    static int resolveDriveModeIndex(
            FunctionCatalog.Binding entry,
            String modeText) {

        if (modeText != null) {
            modeText = modeText.trim();

            if (modeText.contains("纯电")) {
                return 1;
            }

            // Chinese for performance, sport or track maps to 2.
            if (modeText.contains("性能")
                    || modeText.contains("运动")
                    || modeText.contains("赛道")) {
                return 2;
            }

            // Chinese for snow, off-road, custom or sand maps to 3.
            if (modeText.contains("雪")
                    || modeText.contains("越野")
                    || modeText.contains("个性")
                    || modeText.contains("沙地")) {
                return 3;
            }

            // Chinese for eco, hybrid, smart, comfort or standard maps to 0.
            if (modeText.contains("节能")
                    || modeText.contains("混动")
                    || modeText.contains("智能")
                    || modeText.contains("舒适")
                    || modeText.contains("标准")) {
                return 0;
            }
        }

        // No mapping to search, so the result defaults to 0.
        if (entry == null
                || entry.mapping == null
                || entry.mapping.isEmpty()) {
            return 0;
        }

        // Null text becomes empty, which fails the length checks in both loops, so the result is
        // 0.
        String mode =
                modeText == null
                        ? ""
                        : modeText.trim();

        // Both '|' and ';' separate entries, so "1=Eco|2=Sport" splits into two items.
        String[] values =
                entry.mapping.replace('|', ';').split(";");

        for (int i = 0; i < values.length; i++) {
            String item =
                    values[i] == null
                            ? ""
                            : values[i].trim();

            int equalsIndex = item.indexOf('=');

            // For "key=value" items the part after the first '=' is compared; an item without '='
            // is compared whole.
            String value =
                    equalsIndex >= 0
                            ? item.substring(equalsIndex + 1).trim()
                            : item;

            // Exact pass: the text equals the value or the whole item, or the item ends with "="
            // plus the text. With "1=Eco;2=Sport" and text "Sport", position 1 matches and 1 is
            // returned; a fifth entry would wrap to 0.
            if (mode.length() > 0
                    && (mode.equals(value)
                            || mode.equals(item)
                            || item.endsWith("=" + mode))) {
                return i % 4;
            }
        }

        // The partial pass runs only when no exact match was found, and the first value containing
        // the text wins, so "Spo" matches "2=Sport" at position 1.
        for (int i = 0; i < values.length; i++) {
            String item =
                    values[i] == null
                            ? ""
                            : values[i].trim();

            int equalsIndex = item.indexOf('=');

            String value =
                    equalsIndex >= 0
                            ? item.substring(equalsIndex + 1).trim()
                            : item;

            if (mode.length() > 0
                    && value.contains(mode)) {
                return i % 4;
            }
        }

        return 0;
    }

    /**
     * Returns four drawables in mode order 0..3 for a known model code, or null for any other
     * code.
     */
    private static int[] getModelDrawableIds(String model) {
        int drive1;
        int drive2;
        int drive3;
        int drive4;

        if ("laferrari".equals(model)) {
            drive1 = R.drawable.drive_model_laferrari_2;
            drive2 = R.drawable.drive_model_laferrari_3;
            drive3 = R.drawable.drive_model_laferrari_0;
            drive4 = R.drawable.drive_model_laferrari_1;

        } else if ("aventador".equals(model)) {
            drive1 = R.drawable.drive_model_aventador_2;
            drive2 = R.drawable.drive_model_aventador_3;
            drive3 = R.drawable.drive_model_aventador_0;
            drive4 = R.drawable.drive_model_aventador_1;

        } else if ("bugatti".equals(model)) {
            drive1 = R.drawable.drive_model_bugatti_2;
            drive2 = R.drawable.drive_model_bugatti_3;
            drive3 = R.drawable.drive_model_bugatti_0;
            drive4 = R.drawable.drive_model_bugatti_1;

        } else if ("bugatti_show".equals(model)) {
            drive1 = R.drawable.drive_model_bugatti_show_2;
            drive2 = R.drawable.drive_model_bugatti_show_3;
            drive3 = R.drawable.drive_model_bugatti_show_0;
            drive4 = R.drawable.drive_model_bugatti_show_1;

        } else if ("bugatti_muse".equals(model)) {
            drive1 = R.drawable.drive_model_bugatti_muse_2;
            drive2 = R.drawable.drive_model_bugatti_muse_3;
            drive3 = R.drawable.drive_model_bugatti_muse_0;
            drive4 = R.drawable.drive_model_bugatti_muse_1;

        } else if ("bugatti_rouge".equals(model)) {
            drive1 = R.drawable.drive_model_bugatti_rouge_2;
            drive2 = R.drawable.drive_model_bugatti_rouge_3;
            drive3 = R.drawable.drive_model_bugatti_rouge_0;
            drive4 = R.drawable.drive_model_bugatti_rouge_1;

        } else if ("mclaren_p1".equals(model)) {
            drive1 = R.drawable.drive_model_mclaren_p1_2;
            drive2 = R.drawable.drive_model_mclaren_p1_3;
            drive3 = R.drawable.drive_model_mclaren_p1_0;
            drive4 = R.drawable.drive_model_mclaren_p1_1;

        } else if ("porsche_918".equals(model)) {
            drive1 = R.drawable.drive_model_porsche_918_2;
            drive2 = R.drawable.drive_model_porsche_918_3;
            drive3 = R.drawable.drive_model_porsche_918_0;
            drive4 = R.drawable.drive_model_porsche_918_1;

        } else if ("aston_valkyrie".equals(model)) {
            drive1 = R.drawable.drive_model_aston_valkyrie_2;
            drive2 = R.drawable.drive_model_aston_valkyrie_3;
            drive3 = R.drawable.drive_model_aston_valkyrie_0;
            drive4 = R.drawable.drive_model_aston_valkyrie_1;

        } else if ("koenigsegg_jesko".equals(model)) {
            drive1 = R.drawable.drive_model_koenigsegg_jesko_2;
            drive2 = R.drawable.drive_model_koenigsegg_jesko_3;
            drive3 = R.drawable.drive_model_koenigsegg_jesko_0;
            drive4 = R.drawable.drive_model_koenigsegg_jesko_1;

        } else if ("pagani_huayra".equals(model)) {
            drive1 = R.drawable.drive_model_pagani_huayra_2;
            drive2 = R.drawable.drive_model_pagani_huayra_3;
            drive3 = R.drawable.drive_model_pagani_huayra_0;
            drive4 = R.drawable.drive_model_pagani_huayra_1;

        } else if ("national_lynk08".equals(model)) {
            drive1 = R.drawable.drive_model_national_lynk08_2;
            drive2 = R.drawable.drive_model_national_lynk08_3;
            drive3 = R.drawable.drive_model_national_lynk08_0;
            drive4 = R.drawable.drive_model_national_lynk08_1;

        } else if ("national_galaxy_e5".equals(model)) {
            drive1 = R.drawable.drive_model_national_galaxy_e5_2;
            drive2 = R.drawable.drive_model_national_galaxy_e5_3;
            drive3 = R.drawable.drive_model_national_galaxy_e5_0;
            drive4 = R.drawable.drive_model_national_galaxy_e5_1;

        } else if ("national_galaxy_l6".equals(model)) {
            drive1 = R.drawable.drive_model_national_galaxy_l6_2;
            drive2 = R.drawable.drive_model_national_galaxy_l6_3;
            drive3 = R.drawable.drive_model_national_galaxy_l6_0;
            drive4 = R.drawable.drive_model_national_galaxy_l6_1;

        } else if ("national_lynk_z20".equals(model)) {
            drive1 = R.drawable.drive_model_national_lynk_z20_2;
            drive2 = R.drawable.drive_model_national_lynk_z20_3;
            drive3 = R.drawable.drive_model_national_lynk_z20_0;
            drive4 = R.drawable.drive_model_national_lynk_z20_1;

        } else if ("national_galaxy_l7".equals(model)) {
            drive1 = R.drawable.drive_model_national_galaxy_l7_2;
            drive2 = R.drawable.drive_model_national_galaxy_l7_3;
            drive3 = R.drawable.drive_model_national_galaxy_l7_0;
            drive4 = R.drawable.drive_model_national_galaxy_l7_1;

        } else if ("national_galaxy_e8".equals(model)) {
            drive1 = R.drawable.drive_model_national_galaxy_e8_2;
            drive2 = R.drawable.drive_model_national_galaxy_e8_3;
            drive3 = R.drawable.drive_model_national_galaxy_e8_0;
            drive4 = R.drawable.drive_model_national_galaxy_e8_1;

        } else if ("national_lynk_z10".equals(model)) {
            drive1 = R.drawable.drive_model_national_lynk_z10_2;
            drive2 = R.drawable.drive_model_national_lynk_z10_3;
            drive3 = R.drawable.drive_model_national_lynk_z10_0;
            drive4 = R.drawable.drive_model_national_lynk_z10_1;

        } else if ("national_lynk07".equals(model)) {
            drive1 = R.drawable.drive_model_national_lynk07_2;
            drive2 = R.drawable.drive_model_national_lynk07_3;
            drive3 = R.drawable.drive_model_national_lynk07_0;
            drive4 = R.drawable.drive_model_national_lynk07_1;

        } else if ("national_lynk06".equals(model)) {
            drive1 = R.drawable.drive_model_national_lynk06_2;
            drive2 = R.drawable.drive_model_national_lynk06_3;
            drive3 = R.drawable.drive_model_national_lynk06_0;
            drive4 = R.drawable.drive_model_national_lynk06_1;

        } else {
            // A null result sends resolveDrawableId to its default set.
            return null;
        }

        // drive1..drive4 hold the files suffixed _2, _3, _0 and _1, and this order puts the file
        // suffixed _i at index i.
        return new int[] {
            drive3,
            drive4,
            drive1,
            drive2
        };
    }

    /**
     * True only when both arguments are non-null, the repository marks the model as an overlay
     * drive model and the binding passes isDriveMode; short-circuiting keeps a null model away
     * from isOverlayDriveModel.
     */
    static boolean isModelDriveMode(
            DeviceRepository deviceData,
            String model,
            FunctionCatalog.Binding entry) {

        return deviceData != null
                && model != null
                && deviceData.isOverlayDriveModel(model)
                && isDriveMode(entry);
    }

    private static void startAnimations(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();

        // Any Throwable from starting the drawable is swallowed so a failing drawable does not
        // break image loading.
        if (drawable instanceof Animatable) {
            try {
                ((Animatable) drawable).start();
            } catch (Throwable ignored) {
            }
        }

        if (Build.VERSION.SDK_INT >= 28 && drawable != null) {
            try {
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Ignores null, cancels any fade tagged on this view, then stops the drawable's animation if
     * it has one.
     */
    static void stopAnimations(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        cancelAnimator(imageView);

        Drawable drawable = imageView.getDrawable();

        if (drawable instanceof Animatable) {
            try {
                ((Animatable) drawable).stop();
            } catch (Throwable ignored) {
            }
        }
    }
}
