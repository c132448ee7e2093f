/*
 * Rebuilds an icon picker: a row of category chips and, below it, a grid of icon cells six per
 * row, showing only entries of the selected category plus the "auto" entry. Each run() clears both
 * containers and refills them from IconResolver.CATEGORIES and IconResolver.ITEMS, so it can be
 * run repeatedly without duplicating views. The chosen category is read from element 0 of a shared
 * one-element array on every run. Chip and cell clicks go to CategoryClickListener and
 * IconClickListener, which receive this refresher along with the category or entry.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class SceneGridRefresher implements Runnable {
        final MainActivity activity;
        final LinearLayout categoryRow;
        /**
         * Element 0 must be non-null: it is compared with every chip's category and with the
         * category of every non-"auto" entry.
         */
        final String[] selectedCategory;
        final Runnable[] callbacks;
        final LinearLayout iconGrid;
        /**
         * Compared with each visible entry's key; the matching cell gets an accent border and
         * accent label, and a null value would throw.
         */
        final String selectedKey;
        final AlertDialog dialog;
        final MainActivity.MessageCallback callback;

        SceneGridRefresher(MainActivity activity, LinearLayout categoryRow, String[] selectedCategory,
                           Runnable[] callbacks, LinearLayout iconGrid, String selectedKey,
                           AlertDialog dialog, MainActivity.MessageCallback callback) {
            this.activity = activity;
            this.categoryRow = categoryRow;
            this.selectedCategory = selectedCategory;
            this.callbacks = callbacks;
            this.iconGrid = iconGrid;
            this.selectedKey = selectedKey;
            this.dialog = dialog;
            this.callback = callback;
        }

        public void run() {
            // Cleared first so that a repeated run replaces the chips instead of appending a
            // second set.
            categoryRow.removeAllViews();

            for (int i = 0; i < IconResolver.CATEGORIES.length; i++) {
                final String category = IconResolver.CATEGORIES[i];
                TextView chip = new TextView(activity);
                chip.setText(category);
                chip.setGravity(Gravity.CENTER);
                chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.car_text_body));
                chip.setTypeface(null, Typeface.BOLD);
                // Only the chip equal to the selected category gets the accent background and
                // on-accent text; all others use the ghost style.
                boolean active = category.equals(selectedCategory[0]);
                chip.setBackgroundResource(active ? ThemeColors.getButtonBackground(activity) : R.drawable.bg_btn_ghost);
                chip.setTextColor(active ? ThemeColors.getOnAccentColor(activity) : activity.getResources().getColor(R.color.text));
                chip.setPadding(activity.dpToPx(22), activity.dpToPx(12), activity.dpToPx(22), activity.dpToPx(12));
                // A width of -2 is WRAP_CONTENT, so each chip is as wide as its text plus 22dp of
                // padding on each side, while its height is fixed by the button dimension.
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, activity.getPixelSize(R.dimen.car_btn_height));
                // Only chips after the first get a left margin, so the gap appears between chips
                // and not before the first.
                if (i > 0) chipParams.leftMargin = activity.dpToPx(10);
                categoryRow.addView(chip, chipParams);
                chip.setOnClickListener(new CategoryClickListener(this, category));
            }

            iconGrid.removeAllViews();
            LinearLayout currentRow = null;
            int added = 0;
            int gap = activity.dpToPx(12);
            for (int i = 0; i < IconResolver.ITEMS.length; i++) {
                IconResolver.IconEntry entry = IconResolver.ITEMS[i];
                // The "auto" entry is shown under every category.
                boolean visible = "auto".equals(entry.key) || selectedCategory[0].equals(entry.category);
                if (!visible) continue;
                // The column counts visible entries only; for example, the seventh visible entry
                // (added = 6) gets column 0 and starts the second row.
                int column = added % 6;
                if (column == 0) {
                    currentRow = new LinearLayout(activity);
                    currentRow.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // A top margin is added only from the second row on, so the gap sits between
                    // rows.
                    if (added > 0) rowParams.topMargin = gap;
                    iconGrid.addView(currentRow, rowParams);
                }

                // Inflated against the row for its layout params but not attached, because it is
                // added later with weighted params.
                View cell = activity.getLayoutInflater().inflate(R.layout.item_icon_cell, currentRow, false);
                boolean selected = selectedKey.equals(entry.key);
                if (selected) {
                    GradientDrawable selectedBg = new GradientDrawable();
                    selectedBg.setColor(activity.getResources().getColor(R.color.card_inner));
                    selectedBg.setCornerRadius(activity.dpToPx(16));
                    selectedBg.setStroke(activity.dpToPx(3), ThemeColors.getAccentColor(activity));
                    cell.setBackground(selectedBg);
                } else {
                    cell.setBackgroundResource(R.drawable.bg_card_inner);
                }
                FrameLayout well = (FrameLayout) cell.findViewById(R.id.icon_cell_well);
                well.setBackgroundResource(entry.bgRes);
                ImageView iconView = (ImageView) cell.findViewById(R.id.icon_cell_image);
                iconView.setImageResource(entry.iconRes);
                iconView.setColorFilter(Color.WHITE);
                TextView label = (TextView) cell.findViewById(R.id.icon_cell_label);
                label.setText(entry.label);
                label.setTextColor(selected ? ThemeColors.getAccentColor(activity) : activity.getResources().getColor(R.color.text));
                cell.setOnClickListener(new IconClickListener(this, entry));

                // A width of 0 with weight 1 makes every cell an equal share of the row, 124dp
                // tall.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, activity.dpToPx(124), 1f);
                if (column > 0) cellParams.leftMargin = gap;
                currentRow.addView(cell, cellParams);
                added++;
            }

            // Fill the last row with spacers so its cells keep the same width as full rows
            int rest = added % 6;
            // Example: with 8 visible entries, rest is 2 and four spacers fill columns 2 to 5,
            // each with the same gap. currentRow is null only when no entry was visible, and then
            // no spacers are added.
            if (currentRow != null && rest != 0) {
                for (int i = rest; i < 6; i++) {
                    View spacer = new View(activity);
                    LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1f);
                    spacerParams.leftMargin = gap;
                    currentRow.addView(spacer, spacerParams);
                }
            }
        }
    }
