/*
 * Builds and restyles the Android views for page mode, which is on only when the activity is a
 * MainActivity whose hasFeature() is true, and otherwise falls back to ViewFactory defaults.
 * Sizes, fonts and gaps start as dp, go through dpToPx, and are then multiplied by a factor from
 * pickStageScale. That method reads a level from MainActivity.getDeviceStatus under the keys
 * "stage_fit_size", "stage_fit_font" or "stage_fit_gap" and uses level 2 (factor 1.0) when none
 * applies. Dialog helpers look up fixed ids such as full_page_root, full_page_actions and
 * full_page_ok in the shown dialog and quietly skip any view that is missing. Row and card
 * builders add a new view to a caller's LinearLayout or return one for the caller to add. Dark
 * mode comes from the current configuration's night flag.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * 页面模式布局增强助手。
 * <p>
 * 这个类不直接参与业务决策，主要负责：
 * <ul>
 *   <li>判断当前是否运行在页面模式；</li>
 *   <li>为弹窗、列表和封装型卡片套页面模式样式；</li>
 *   <li>对需要兜底显示的对话框做统一美化。</li>
 * </ul>
 */
final class PageModeViews {
    /**
     * 构建菜单卡片。
     */
    static View createMenuTile(Activity activity, int accentRes, int iconRes, String title, String detail) {
        // Inflates the normal menu row first; the page-mode styling below then changes that view
        // in place, so the same instance is returned in both modes.
        View card = ViewFactory.inflateMenuRow(activity, accentRes, iconRes, title, detail);
        if (usesFullPageLayout(activity)) {
            decorateMenuRow(activity, card, false);
        }
        return card;
    }

    /**
     * Same as layoutDialogActions with no sub-labels, so every icon tile shows only its main
     * label.
     */
    static void setupDialogButtons(Activity activity, AlertDialog dialog, int[] icons, String[] labels, View.OnClickListener[] listeners) {
        layoutDialogActions(activity, dialog, icons, labels, null, listeners);
    }

    /**
     * 重新排布 AlertDialog 底部按钮区，在确认按钮左侧加入按屏幕尺寸缩放的图标卡片。
     */
    static void layoutDialogActions(Activity activity, AlertDialog dialog, int[] icons, String[] labels, String[] subLabels,
                                     View.OnClickListener[] listeners) {
        // Any missing array or dialog ends the call before the dialog is touched. The three arrays
        // are read in parallel by index, and only the shortest length counts: with 4 icons, 3
        // labels and 4 listeners, just indexes 0 to 2 are looked at.
        if (dialog == null || icons == null || labels == null || listeners == null) return;
        LinearLayout wall = dialog.findViewById(R.id.full_page_actions);
        TextView output = dialog.findViewById(R.id.full_page_ok);
        // Both the action bar and the OK button must exist, because the tile row goes at the start
        // of the bar and the spacer goes just before the OK button.
        if (wall == null || output == null) return;

        wall.setGravity(Gravity.CENTER_VERTICAL);
        int len = Math.min(icons.length, Math.min(labels.length, listeners.length));
        // Counts only non-empty labels, because a null or empty label makes no tile. The count is
        // the divisor for tile width and decides which tile is last.
        int tileCount = 0;
        for (int i = 0; i < len; i++) {
            if (labels[i] != null && labels[i].length() > 0) {
                tileCount++;
            }
        }
        // With no tile to show, the bar is left exactly as it was, with no spacer and no resizing.
        if (tileCount == 0) return;

        int screenW = Math.max(1, ScreenUtils.getUsableWidth(activity));
        Rect rect = ScreenUtils.computeVisibleFrame(activity, activity.getWindow());
        // The height used for tile size is the visible frame height, or the display height when
        // the frame is empty, capped by the usable width so a portrait screen sizes tiles from its
        // width. It is kept at least 1.
        int screenH = Math.max(1, Math.min(screenW, rect.height() > 0 ? rect.height() : activity.getResources().getDisplayMetrics().heightPixels));
        float scale = getStageFitSize(activity);
        // clamp keeps a ninth of that height between 88dp and 120dp, and the size factor scales
        // all three values. Example at density 1 and factor 1.0 with height 1080: 1080/9 = 120,
        // which is inside the range, so tiles are 120px tall.
        int tileSize = clamp(Math.round(screenH / 9f * scale), Math.round(dpToPx(activity, 88) * scale), Math.round(dpToPx(activity, 120) * scale));
        // The OK button width is an eighth of the screen width, held between 180dp and 240dp. With
        // width 1920 at density 1, 240 is used; with width 900, 113 is raised to 180.
        int okSize = clamp(Math.round(screenW / 8f * scale), Math.round(dpToPx(activity, 180) * scale), Math.round(dpToPx(activity, 240) * scale));
        int gap = scaleGap(activity, 14);
        // Horizontal padding is 36dp on each side, matching the setPadding call on the bar below.
        int pad = dpToPx(activity, 36) * 2;
        int avail = screenW - pad - okSize;
        // Shares the space left beside the OK button among the tiles, after taking out one gap per
        // tile. Example with width 900, OK 180, pad 72, gap 14 and 4 tiles: avail = 648, and (648
        // - 14 - 42) / 4 = 148.
        int aW = (avail - gap - gap * Math.max(0, tileCount - 1)) / tileCount;
        aW = clamp(aW, Math.round(dpToPx(activity, 148) * scale), Math.round(dpToPx(activity, 240) * scale));
        // The lower clamp of 148dp can push the row past the screen width. In that case the width
        // drops to an even share with no lower clamp, but never below 120dp. Example with 5 tiles
        // and the numbers above: 148·5 + 56 + 180 + 72 = 1048 > 900, so aW becomes max(120, (648 -
        // 70) / 5 = 115) = 120.
        if (aW * tileCount + gap * Math.max(0, tileCount - 1) + okSize + pad > screenW) {
            aW = Math.max(Math.round(dpToPx(activity, 120) * scale), (avail - gap * tileCount) / tileCount);
        }

        android.view.ViewGroup.LayoutParams wallLp = wall.getLayoutParams();
        if (wallLp != null) {
            wallLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            wall.setLayoutParams(wallLp);
        }
        // The minimum height is the tile height plus 28dp, which is the 16dp top and bottom
        // padding set next rounded down a little, so the padded tiles are not cut off.
        wall.setMinimumHeight(dpToPx(activity, 28) + tileSize);
        wall.setPadding(dpToPx(activity, 36), dpToPx(activity, 16), dpToPx(activity, 36), dpToPx(activity, 16));

        // The OK button is resized only when its params are LinearLayout params. Weight 0 makes
        // its fixed okSize width hold instead of sharing the free space.
        if (output.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams q = (LinearLayout.LayoutParams) output.getLayoutParams();
            q.width = okSize;
            q.height = tileSize;
            q.weight = 0;
            output.setLayoutParams(q);
        }

        // Each call builds and inserts a new tile row and a new spacer; nothing added earlier is
        // taken out.
        LinearLayout tileRow = new LinearLayout(activity);
        tileRow.setOrientation(LinearLayout.HORIZONTAL);
        tileRow.setGravity(Gravity.CENTER_VERTICAL);
        int idx = 0;
        for (int i = 0; i < len; i++) {
            if (labels[i] == null || labels[i].length() == 0) continue;
            idx++;
            // Sub-labels are optional and may be shorter than the other arrays. Any index past the
            // end of subLabels gives no sub-label.
            String subLabel = subLabels != null && i < subLabels.length ? subLabels[i] : null;
            // idx counts only the tiles made so far, so every tile but the last gets a right
            // margin of gap and the last sits flush. The two counting loops must skip the same
            // empty labels, or the last-tile check goes wrong.
            View tile = createIconTile(activity, icons[i], labels[i], subLabel, listeners[i], aW, tileSize, idx < tileCount ? gap : 0);
            tileRow.addView(tile);
        }

        // Index 0 puts the tile row at the left of the bar, before any view that was already
        // there.
        wall.addView(tileRow, 0);
        View pub = new View(activity);
        // A zero-width spacer with weight 1, placed just before the OK button, takes all free
        // width so the OK button is pushed to the right edge.
        wall.addView(pub, wall.indexOfChild(output), new LinearLayout.LayoutParams(0, 1, 1));
    }

    private static boolean isDarkMode(Activity activity) {
        // True only when the night bits of uiMode are set to "yes"; an undefined night mode counts
        // as light.
        return (activity.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Makes a hairline between stacked rows. Its height is at least 1px, and because scaleGap has
     * a 6dp floor, its margins never drop below 6dp whatever the gap level.
     */
    private static View createDivider(Activity activity) {
        boolean dark = isDarkMode(activity);
        View divider = new View(activity);
        divider.setBackgroundColor(dark ? 0x22FFFFFF : 0x14000000);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dpToPx(activity, 1)));
        params.leftMargin = scaleGap(activity, 20);
        params.rightMargin = scaleGap(activity, 20);
        params.topMargin = scaleGap(activity, 8);
        params.bottomMargin = scaleGap(activity, 8);
        divider.setLayoutParams(params);
        return divider;
    }

    /**
     * 构建底部按钮区的图标卡片。
     */
    private static View createIconTile(Activity activity, int iconRes, String label, String subLabel,
                                       View.OnClickListener listener, int order, int click, int rightMargin) {
        // The sixth argument is the tile width, the seventh (click) its height, and the eighth
        // (rightMargin) its right margin. Padding and icon size grow with the height: at density 1 and a
        // height of 120px, the padding is max(10, 12) = 12 and the icon is max(28, 30) = 30 pixels
        // square.
        boolean dark = isDarkMode(activity);
        LinearLayout tile = new LinearLayout(activity);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        int pad = Math.max(dpToPx(activity, 10), click / 10);
        tile.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(activity, 28));
        // The tile shares the card fill and border rule of applyCardBackground, with a 28dp corner
        // radius.
        applyCardBackground(activity, bg);
        tile.setBackground(bg);

        int iconSize = Math.max(dpToPx(activity, 28), click / 4);
        ImageView iconView = new ImageView(activity);
        iconView.setImageResource(iconRes);
        iconView.setColorFilter(dark ? 0xFFE7EDF5 : 0xFF243044);
        tile.addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView labelView = new TextView(activity);
        labelView.setText(label != null ? label : "");
        labelView.setTextColor(activity.getResources().getColor(R.color.text));
        // Labels grow to 18sp only when the tile height reaches 150dp. That size is then scaled by
        // the font factor.
        float labelSize = click >= dpToPx(activity, 150) ? 18f : 16f;
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, labelSize));
        labelView.setPadding(0, scaleSize(activity, 10), 0, 0);
        labelView.setGravity(Gravity.CENTER);
        labelView.setMaxLines(1);
        tile.addView(labelView);

        // The second text line is added only for a non-empty sub-label, so tiles without one hold
        // just the icon and label.
        if (subLabel != null && subLabel.length() > 0) {
            TextView subLabelView = new TextView(activity);
            subLabelView.setText(subLabel);
            subLabelView.setTextColor(activity.getResources().getColor(R.color.text_secondary));
            subLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 13f));
            subLabelView.setGravity(Gravity.CENTER);
            subLabelView.setMaxLines(1);
            subLabelView.setPadding(0, dpToPx(activity, 2), 0, 0);
            tile.addView(subLabelView);
        }

        tile.setOnClickListener(listener);
        // The params are set on the tile itself, so the row that adds it later keeps this width,
        // height and margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(order, click);
        lp.rightMargin = rightMargin;
        tile.setLayoutParams(lp);
        return tile;
    }

    /**
     * The ViewFactory card style is applied first. styleMenuRow runs second and, in page mode
     * only, sets the background, padding and minimum height that remain.
     */
    static void decorateMenuRow(Activity activity, View row, boolean selected) {
        ViewFactory.styleCard(row, selected);
        styleMenuRow(activity, row, selected);
    }

    static void styleFullPageDialog(Activity activity, AlertDialog dialog, boolean hasCancel) {
        if (dialog == null) return;

        // The wave background goes on the root before its first child is made transparent, so the
        // wave shows through.
        applyDialogBackground(dialog);

        View root = dialog.findViewById(R.id.full_page_root);
        if (root instanceof ViewGroup) {
            ViewGroup rootGroup = (ViewGroup) root;
            if (rootGroup.getChildCount() > 0) {
                View child = rootGroup.getChildAt(0);
                child.setBackgroundColor(Color.TRANSPARENT);
                // The root clips its children, while its first child does not clip its own, so
                // content may draw past that child's bounds but never past the root.
                rootGroup.setClipChildren(true);
                rootGroup.setClipToPadding(true);
                if (child instanceof ViewGroup) {
                    ((ViewGroup) child).setClipChildren(false);
                    ((ViewGroup) child).setClipToPadding(false);
                }
            }
        }

        TextView titleView = dialog.findViewById(R.id.full_page_title);
        if (titleView != null) {
            // Title, subtitle and back text get fixed sizes of 28, 16 and 20sp, scaled by the font
            // factor. A missing id skips only that one view.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 28f));
        }
        TextView subtitleView = dialog.findViewById(R.id.full_page_subtitle);
        if (subtitleView != null) {
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 16f));
        }
        TextView backView = dialog.findViewById(R.id.full_page_back);
        if (backView != null) {
            backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 20f));
        }

        LinearLayout actionsBar = dialog.findViewById(R.id.full_page_actions);
        if (actionsBar != null) {
            actionsBar.setBackgroundColor(Color.TRANSPARENT);
        }

        TextView output1 = dialog.findViewById(R.id.full_page_ok);
        if (output1 != null) {
            int accent = ThemeColors.getAccentColor(activity);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(accent);
            gd.setCornerRadius(dpToPx(activity, 22));
            output1.setBackground(gd);
            output1.setTextColor(ThemeColors.getOnAccentColor(activity));
            android.view.ViewGroup.LayoutParams lp = output1.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams ah = (LinearLayout.LayoutParams) lp;
                // These fixed 196 by 72dp sizes are not scaled by the stage factor. If
                // layoutDialogActions runs afterwards, it replaces them with okSize and tileSize,
                // so call order decides which sizes win.
                ah.width = dpToPx(activity, 196);
                ah.height = dpToPx(activity, 72);
                output1.setLayoutParams(ah);
            }
        }
    }

    /**
     * The first row (set true) gets no top margin in page mode and later rows get a scaled 16dp
     * gap. Outside page mode the ViewFactory params are returned as they are.
     */
    static LinearLayout.LayoutParams buildRowLayoutParams(Activity activity, boolean set) {
        LinearLayout.LayoutParams lp = ViewFactory.createItemParams(activity, set);
        if (usesFullPageLayout(activity)) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.topMargin = set ? 0 : scaleGap(activity, 16);
        }
        return lp;
    }

    // 页面模式下改用整页弹窗，隐藏取消按钮并换上页面背景。
    static AlertDialog showFullPageDialog(Activity activity, String title, String message, View body, String positiveButton, String negativeButton, MainActivity.Condition callback) {
        // Outside page mode, all arguments go straight to ViewFactory.showDialog unchanged.
        if (!usesFullPageLayout(activity)) return ViewFactory.showDialog(activity, title, message, body, positiveButton, negativeButton, callback);
        if (body instanceof ListView) {
            // A ListView body is given a fixed 920dp height instead of the params it came with;
            // other body views keep theirs.
            body.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 920)));
        }
        AlertDialog dialog = ViewFactory.showAlert(activity, title, message, body, positiveButton, negativeButton, callback);
        if (dialog != null) {
            // In page mode the view with id full_page_cancel is hidden, whatever negativeButton holds.
            View cancelView = dialog.findViewById(R.id.full_page_cancel);
            if (cancelView != null) cancelView.setVisibility(View.GONE);
            applyDialogBackground(dialog);
        }
        return dialog;
    }

    static void applyDialogBackground(AlertDialog dialog) {
        if (dialog == null) return;
        // Does nothing when the dialog or its full_page_root view is missing; dialogs without that
        // id keep their own background.
        View root = dialog.findViewById(R.id.full_page_root);
        if (root == null) return;
        root.setBackground(DrawableFactory.createStageBackground(root.getContext()));
    }

    static LinearLayout createLabelValueRow(Activity activity, String title, String detail, View.OnClickListener listener) {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setGravity(Gravity.CENTER_VERTICAL);
        // A label always goes into the row. It has weight 1, so it fills the width and pushes the
        // optional value to the right end.
        int pad = scaleSize(activity, 4);
        result.setPadding(pad, 0, pad, 0);

        TextView label = new TextView(activity);
        label.setText(title != null ? title : "");
        label.setTextColor(activity.getResources().getColor(R.color.text_secondary));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 17f));
        label.setTypeface(null, Typeface.BOLD);
        result.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (detail != null && !detail.isEmpty()) {
            TextView valueView = new TextView(activity);
            valueView.setText(detail);
            valueView.setTextColor(activity.getResources().getColor(R.color.text));
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 17f));
            valueView.setGravity(Gravity.END);
            // Only the value text is clickable; the label and the row itself take no clicks.
            if (listener != null) {
                valueView.setOnClickListener(listener);
                valueView.setClickable(true);
            }
            result.addView(valueView);
        }

        LinearLayout.LayoutParams out = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        out.topMargin = scaleGap(activity, 20);
        out.bottomMargin = scaleGap(activity, 12);
        result.setLayoutParams(out);
        return result;
    }

    static void styleActionButton(Activity activity, TextView output) {
        // Outside page mode the button is left as it is. In page mode its layout params are
        // replaced by full-width params with fixed 8dp and 16dp margins.
        if (!usesFullPageLayout(activity) || output == null) return;
        output.setBackgroundResource(ThemeColors.getButtonBackground(activity));
        output.setTextColor(ThemeColors.getOnAccentColor(activity));
        output.setMinHeight(scaleSize(activity, 104));
        output.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 22f));
        output.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dpToPx(activity, 8);
        lp.bottomMargin = dpToPx(activity, 16);
        output.setLayoutParams(lp);
    }

    /**
     * Multiplies an sp size by the font factor. At level 4, 20sp becomes 23.2sp; at level 0, 0.88
     * times.
     */
    static float scaleFont(Activity activity, float sp) {
        return sp * pickStageScale(activity, "stage_fit_font", new float[]{0.88f, 0.94f, 1.0f, 1.08f, 1.16f});
    }

    /**
     * Turns dp into px first and then applies the size factor, rounding once at the end. Example
     * at density 2 and level 0: 96dp becomes 192px, times 0.86 is 165.12, so 165.
     */
    static int scaleSize(Activity activity, int dp) {
        return Math.round(dpToPx(activity, dp) * getStageFitSize(activity));
    }

    static View createDeviceInfoCard(Activity activity,
                                     String titleText,
                                     String subtitleText,
                                     String statusText,
                                     boolean statusOk,
                                     int batteryPercent,
                                     int imageRes) {
        LinearLayout output = new LinearLayout(activity);
        output.setOrientation(LinearLayout.HORIZONTAL);
        output.setGravity(Gravity.CENTER_VERTICAL);
        int pad = scaleSize(activity, 8);
        output.setMinimumHeight(0);
        output.setPadding(pad, scaleSize(activity, 8), pad, scaleSize(activity, 12));

        // The image is center-cropped into a square whose side is 120dp times the size factor, and
        // clipped to a rounded outline.
        ImageView status = new ImageView(activity);
        status.setScaleType(ImageView.ScaleType.CENTER_CROP);
        status.setImageResource(imageRes);
        int scale = scaleSize(activity, 120);
        status.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The radius is worked out again each time the outline is asked for, from the same
                // size factor as the square.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), scaleSize(activity, 32));
            }
        });
        status.setClipToOutline(true);
        output.addView(status, new LinearLayout.LayoutParams(scale, scale));

        LinearLayout textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setPadding(scaleGap(activity, 20), 0, 0, 0);

        TextView title = new TextView(activity);
        title.setText(titleText != null ? titleText : "");
        title.setTextColor(activity.getResources().getColor(R.color.text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 26f));
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(1);
        textColumn.addView(title);

        TextView subtitle = new TextView(activity);
        subtitle.setText(subtitleText != null ? subtitleText : "");
        subtitle.setTextColor(activity.getResources().getColor(R.color.text_secondary));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 18f));
        subtitle.setPadding(0, scaleSize(activity, 8), 0, 0);
        textColumn.addView(subtitle);

        TextView statusLine = new TextView(activity);
        statusLine.setText(statusText != null ? statusText : "");
        // The statusOk flag picks the ok color over the hint color for the third line.
        statusLine.setTextColor(activity.getResources().getColor(statusOk ? R.color.ok : R.color.text_hint));
        statusLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 17f));
        statusLine.setPadding(0, scaleSize(activity, 10), 0, 0);
        textColumn.addView(statusLine);

        TextView battery = new TextView(activity);
        // A negative level shows the "--" placeholder in place of a percentage.
        battery.setText(batteryPercent < 0 ? "电量  --" : "电量  " + batteryPercent + "%");
        battery.setTextColor(ThemeColors.getAccentColor(activity));
        battery.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 20f));
        battery.setTypeface(null, Typeface.BOLD);
        battery.setPadding(0, scaleSize(activity, 10), 0, 0);
        textColumn.addView(battery);

        output.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = scaleGap(activity, 16);
        output.setLayoutParams(lp);
        return output;
    }

    static View addSettingItem(Activity activity,
                               LinearLayout parent,
                               int iconRes,
                               String title,
                               String value,
                               boolean card,
                               View.OnClickListener listener) {
        // In flat mode (card false), a divider goes before every row except the first in the
        // parent. Card rows (card true) are split by their bottom margin instead.
        if (!card && parent.getChildCount() > 0) {
            parent.addView(createDivider(activity));
        }

        // null, empty, and the literal "未绑定" all count as empty. They show "未绑定" in hint color, so
        // callers cannot tell those three inputs apart on screen.
        boolean isEmpty = value == null || value.isEmpty() || "未绑定".equals(value);
        boolean dark = isDarkMode(activity);

        LinearLayout center = new LinearLayout(activity);
        center.setOrientation(LinearLayout.HORIZONTAL);
        center.setGravity(Gravity.CENTER_VERTICAL);
        int pad = scaleSize(activity, card ? 18 : 20);
        center.setPadding(pad, scaleSize(activity, 8), pad, scaleSize(activity, 8));
        center.setMinimumHeight(scaleSize(activity, card ? 84 : 80));
        // Only card rows get a rounded backplate of their own; flat rows show the parent's
        // background.
        if (card) {
            GradientDrawable backplate = new GradientDrawable();
            backplate.setCornerRadius(dpToPx(activity, 18));
            applyCardBackground(activity, backplate);
            center.setBackground(backplate);
        }

        // An icon resource of 0 means no icon. The title then gets no left padding, so it lines up
        // with the row padding.
        if (iconRes != 0) {
            ImageView axisY = new ImageView(activity);
            axisY.setImageResource(iconRes);
            axisY.setColorFilter(dark ? 0xFFE7EDF5 : 0xFF243044);
            int icon2 = scaleSize(activity, 28);
            center.addView(axisY, new LinearLayout.LayoutParams(icon2, icon2));
        }

        TextView titleView = new TextView(activity);
        titleView.setText(title != null ? title : "");
        titleView.setTextColor(activity.getResources().getColor(R.color.text));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 18f));
        titleView.setMaxLines(1);
        titleView.setPadding(scaleSize(activity, iconRes == 0 ? 0 : 14), 0, 0, 0);
        center.addView(titleView);

        TextView detail = new TextView(activity);
        detail.setText(isEmpty ? "未绑定" : value);
        detail.setTextColor(activity.getResources().getColor(isEmpty ? R.color.text_hint : R.color.text_secondary));
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 16f));
        detail.setGravity(Gravity.END);
        detail.setMaxLines(1);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        // The value has weight 1 with right gravity and one ellipsized line, so a long value is
        // cut off before it can push the chevron out of the row.
        center.addView(detail, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // A chevron and a click on the whole row are added only when a listener is given; without
        // one the row is not clickable.
        if (listener != null) {
            TextView chevron = new TextView(activity);
            chevron.setText("›");
            chevron.setTextColor(activity.getResources().getColor(R.color.text_hint));
            chevron.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 22f));
            int chevronPad = scaleSize(activity, 10);
            chevron.setPadding(chevronPad, 0, 0, 0);
            center.addView(chevron);
            center.setOnClickListener(listener);
            center.setClickable(true);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int gap = card ? scaleGap(activity, 18) : 0;
        lp.bottomMargin = gap;
        parent.addView(center, lp);
        return center;
    }

    static View addTileItem(Activity activity, LinearLayout parent, int accentRes, int iconRes, String title, String detail, View.OnClickListener listener) {
        // addMenuRow gets the parent and the listener. Page-mode spacing and styling are then
        // applied to the row it returns.
        View row = ViewFactory.addMenuRow(activity, parent, accentRes, iconRes, title, detail, listener);
        if (usesFullPageLayout(activity)) {
            // A child count of exactly 1 is taken to mean the first row, which gets no top margin;
            // later rows get a scaled 12dp gap.
            applyRowTopMargin(activity, row, parent.getChildCount() == 1);
            decorateMenuRow(activity, row, false);
        }
        return row;
    }

    static float getStageFitSize(Activity activity) {
        // Size factors for levels 0 to 4: 0.86, 0.93, 1.0, 1.08 and 1.16.
        return pickStageScale(activity, "stage_fit_size", new float[]{0.86f, 0.93f, 1.0f, 1.08f, 1.16f});
    }

    static float getStageFitGap(Activity activity) {
        // The gap factors spread wider than the size or font ones, from 0.64 to 1.42, so spacing
        // changes more than content between levels.
        return pickStageScale(activity, "stage_fit_gap", new float[]{0.64f, 0.82f, 1.0f, 1.22f, 1.42f});
    }

    // 按 MainActivity 中保存的档位选择缩放系数，档位越界时回退到中间档。
    private static float pickStageScale(Activity activity, String key, float[] factors) {
        // Any activity other than MainActivity always gets level 2.
        int level = activity instanceof MainActivity ?
                ((MainActivity) activity).getDeviceStatus(key) : 2;
        // A stored level below 0 or past the end of the table also falls back to index 2. With
        // these five-entry tables, level 7 gives the 1.0 factor.
        int index = level >= 0 && level < factors.length ? level : 2;
        return factors[index];
    }

    static void showSelectionDialog(Activity activity, String title, String message, String[] options, DialogInterface.OnClickListener listener) {
        // The page-mode path runs only when options are given; a null array goes to
        // ViewFactory.showChoiceDialog.
        if (usesFullPageLayout(activity) && options != null) {
            ViewGroup content = ViewFactory.createColumn(activity);
            // A one-slot array lets the click lambdas reach the dialog, which exists only after
            // showFullPageDialog returns below. A click before that finds null there.
            AlertDialog[] dialogHolder = new AlertDialog[1];
            for (int i = 0; i < options.length; i++) {
                // A null option shows as an empty label but keeps its index, so the listener still
                // gets the original position.
                String label = options[i] != null ? options[i] : "";
                View row = createMenuTile(activity, R.drawable.bg_tile_blue, R.drawable.ic_layers, label, "");
                // Copies the loop index into a local so each lambda keeps its own position.
                int index = i;
                LinearLayout.LayoutParams frame = buildRowLayoutParams(activity, i == 0);
                content.addView(row, frame);
                decorateMenuRow(activity, row, false);
                row.setOnClickListener(clicked -> dismissAndNotify(dialogHolder, listener, index, clicked));
            }
            // "返回" is the back label and the cancel label is empty. The condition always returns
            // true.
            dialogHolder[0] = showFullPageDialog(activity, title, message, content, "", "返回", () -> true);
            return;
        }
        ViewFactory.showChoiceDialog(activity, title, message, options, listener);
    }

    static LinearLayout createLabelValueRowWithDivider(Activity activity, String title, String detail, View.OnClickListener listener, boolean withAccentBar) {
        LinearLayout result = createLabelValueRow(activity, title, detail, listener);

        // The accent bar goes at index 0, before the label, with a scaled 10dp gap after it.
        if (withAccentBar && result.getChildCount() != 0) {
            View bar = new View(activity);
            GradientDrawable barBackground = new GradientDrawable();
            barBackground.setCornerRadius(dpToPx(activity, 2));
            barBackground.setColor(ThemeColors.getAccentColor(activity));
            bar.setBackground(barBackground);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(scaleSize(activity, 5), scaleSize(activity, 20));
            lp.rightMargin = scaleSize(activity, 10);
            result.addView(bar, 0, lp);
        }
        return result;
    }

    static LinearLayout createSimpleSegmentedChoice(Activity activity, String firstLabel, String secondLabel, int selected, View.OnClickListener onFirst, View.OnClickListener onSecond) {
        // Makes two segments with no icons and the action flag off. selected picks which segment is
        // drawn selected: 0 the first, 1 the second, anything else neither.
        return createSegmentedChoice(activity, firstLabel, secondLabel, 0, 0, selected, false, onFirst, onSecond);
    }

    static boolean usesFullPageLayout(Activity activity) {
        // Every page-mode check in this class goes through here, so a non-MainActivity activity
        // always gets the plain ViewFactory layout.
        return activity instanceof MainActivity && ((MainActivity) activity).hasFeature();
    }

    private static void applyRowTopMargin(Activity activity, View column, boolean first) {
        android.view.ViewGroup.LayoutParams lp = column.getLayoutParams();
        // Rows whose params are not LinearLayout params are left untouched, including their
        // height.
        if (!(lp instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) lp;
        lp2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp2.topMargin = first ? 0 : scaleGap(activity, 12);
        column.setLayoutParams(lp2);
    }

    // 针对页面模式卡片调整背景、内边距和字号。
    private static void styleMenuRow(Activity activity, View row, boolean selected) {
        // Does nothing outside page mode or for a null row. selected picks a 3dp accent border in
        // place of a 1dp faint one, marking that row.
        if (!usesFullPageLayout(activity) || row == null) return;
        boolean dark = isDarkMode(activity);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(activity, 28));
        bg.setColor(dark ? 0xE61A2433 : 0xF7FFFFFF);
        bg.setStroke(dpToPx(activity, selected ? 3 : 1),
                selected ? ThemeColors.getAccentColor(activity)
                        : (dark ? 0x33FFFFFF : 0x14000000));
        row.setBackground(bg);
        row.setMinimumHeight(scaleSize(activity, 96));
        int p = scaleSize(activity, 16);
        row.setPadding(p, scaleSize(activity, 12), p, scaleSize(activity, 12));

        // Title and hint are found by their fixed ids. Rows built without those ids keep their
        // text size, and the hint may wrap to two lines.
        TextView titleView = row.findViewById(R.id.fn_menu_row_title);
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 20f));
        }
        TextView hintView = row.findViewById(R.id.fn_menu_row_hint);
        if (hintView != null) {
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 16f));
            hintView.setMaxLines(2);
        }
    }

    /**
     * Like decorateMenuRow, but the first step marks selection through
     * ViewFactory.setMenuRowSelected instead of styleCard.
     */
    static void decorateCompactRow(Activity activity, View row, boolean selected) {
        ViewFactory.setMenuRowSelected(row, selected);
        styleMenuRow(activity, row, selected);
    }

    static int scaleGap(Activity activity, int dp) {
        // Zero or negative input gives no gap at all. Any positive input gets at least 6dp.
        // Example at density 1 and level 0: 4dp times 0.64 rounds to 3, which is raised to 6.
        if (dp <= 0) return 0;
        int scaled = Math.round(dpToPx(activity, dp) * getStageFitGap(activity));
        return Math.max(dpToPx(activity, 6), scaled);
    }

    private static void dismissAndNotify(AlertDialog[] dialogHolder, DialogInterface.OnClickListener listener, int i, View clicked) {
        // The dialog is dismissed before the listener runs, and the listener gets the same
        // (possibly null) dialog along with the chosen index.
        Dialog dialog = dialogHolder[0];
        if (dialog != null) {
            dialog.dismiss();
        }
        if (listener != null) {
            listener.onClick(dialogHolder[0], i);
        }
    }

    static int dpToPx(Activity activity, int dp) {
        return ViewFactory.dpToPx(activity, dp);
    }

    static int scaleFontPx(Activity activity, int dp) {
        // Uses the same five font factors as scaleFont but returns rounded pixels, so the two
        // tables must stay equal for px and sp text to match.
        float factor = pickStageScale(activity, "stage_fit_font", new float[]{0.88f, 0.94f, 1.0f, 1.08f, 1.16f});
        return Math.round(dpToPx(activity, dp) * factor);
    }

    private static int clamp(int value, int min, int max) {
        // The second argument is the lower bound and the third the upper bound. If the lower bound
        // is larger, it wins: clamp(50, 60, 40) gives 60.
        return Math.max(min, Math.min(max, value));
    }

    static LinearLayout createSegmentedChoice(Activity activity, String firstLabel, String secondLabel, int firstIcon, int secondIcon, int selected, boolean action, View.OnClickListener onFirst, View.OnClickListener onSecond) {
        LinearLayout data = new LinearLayout(activity);
        data.setOrientation(LinearLayout.HORIZONTAL);
        data.setPadding(scaleSize(activity, 8), scaleSize(activity, 8), scaleSize(activity, 8), scaleSize(activity, 8));
        data.setBackground(DrawableFactory.createFlatRoundDrawable(dpToPx(activity, 24), isDarkMode(activity)));

        // Segment 0 is selected when selected is 0 and segment 1 when it is 1. Each segment's
        // icon comes from its own argument, with 0 meaning none.
        View first = createSegmentButton(activity, firstLabel, firstIcon, selected == 0, action);
        data.addView(first, createSegmentParams(activity, false));

        View second = createSegmentButton(activity, secondLabel, secondIcon, selected == 1, action);
        data.addView(second, createSegmentParams(activity, true));

        // The row holds only the two segments, so children 0 and 1 are the first and second
        // buttons, each with its own listener.
        data.getChildAt(0).setOnClickListener(onFirst);
        data.getChildAt(1).setOnClickListener(onSecond);

        LinearLayout.LayoutParams center = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        center.bottomMargin = scaleGap(activity, 16);
        data.setLayoutParams(center);
        return data;
    }

    private static LinearLayout.LayoutParams createSegmentParams(Activity activity, boolean second) {
        // Both segments have weight 1 and width 0, so they split the width evenly. Only the second
        // gets a left margin, giving a single gap between them.
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (second) {
            right.leftMargin = scaleSize(activity, 8);
        }
        return right;
    }

    private static View createSegmentButton(Activity activity, String label, int iconRes, boolean selected, boolean action) {
        LinearLayout button = new LinearLayout(activity);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(scaleSize(activity, 68));

        boolean dark = isDarkMode(activity);
        // A selected segment is drawn with the surface color on a solid rounded background; an
        // unselected one has no background and uses the text color. The icon and label share that
        // color.
        int tint = selected
                ? DrawableFactory.surfaceColor(dark)
                : DrawableFactory.textColor(dark);
        if (selected) {
            button.setBackground(DrawableFactory.createSolidRoundDrawable(activity, dpToPx(activity, 18), dark));
        }

        if (iconRes != 0) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(iconRes);
            icon.setColorFilter(tint);
            LinearLayout.LayoutParams out = new LinearLayout.LayoutParams(
                    scaleSize(activity, 22),
                    scaleSize(activity, 22));
            out.rightMargin = scaleSize(activity, 10);
            button.addView(icon, out);
        }

        TextView labelView = new TextView(activity);
        labelView.setText(label);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 20f));
        labelView.setTypeface(null, Typeface.BOLD);
        labelView.setTextColor(tint);
        button.addView(labelView);
        return button;
    }

    static LinearLayout createCardLayout(Activity activity) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(activity, 32));
        applyCardBackground(activity, bg);
        col.setBackground(bg);
        int p = scaleSize(activity, 10);
        col.setPadding(p, p, p, p);
        return col;
    }

    /**
     * In dark mode the card gets only its fill color. In light mode it also gets a border at least
     * 1px wide.
     */
    static void applyCardBackground(Activity activity, GradientDrawable bg) {
        boolean dark = isDarkMode(activity);
        bg.setColor(DrawableFactory.cardFillColor(dark));
        if (!dark) {
            bg.setStroke(Math.max(1, dpToPx(activity, 1)), DrawableFactory.borderColor(false));
        }
    }

    static void addNoteText(Activity activity, LinearLayout parent, String note) {
        // A divider goes in only when the parent already has children, so the first entry has none
        // above it.
        if (parent.getChildCount() > 0) {
            parent.addView(createDivider(activity));
        }
        TextView view = new TextView(activity);
        view.setText(note != null ? note : "");
        view.setTextColor(activity.getResources().getColor(R.color.text_secondary));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 16f));
        int p = scaleSize(activity, 24);
        view.setPadding(p, scaleSize(activity, 18), p, scaleSize(activity, 20));
        parent.addView(view);
    }

    static View createMenuRow(Activity activity, LinearLayout parent, String title, String value, View.OnClickListener listener) {
        if (parent.getChildCount() > 0) {
            parent.addView(createDivider(activity));
        }
        // Uses the same empty rule as addSettingItem: null, empty or "未绑定" shows "未绑定" in hint
        // color.
        boolean isEmpty = value == null || value.isEmpty() || "未绑定".equals(value);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.HORIZONTAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        int p = scaleSize(activity, 24);
        col.setPadding(p, scaleSize(activity, 16), p, scaleSize(activity, 16));
        col.setMinimumHeight(scaleSize(activity, 104));

        TextView titleView = new TextView(activity);
        titleView.setText(title != null ? title : "");
        titleView.setTextColor(activity.getResources().getColor(R.color.text));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 22f));
        titleView.setMaxLines(1);
        // The title column is fixed at 196dp times the size factor, so values line up across rows.
        // Longer titles are held to one line.
        col.addView(titleView, new LinearLayout.LayoutParams(scaleSize(activity, 196), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView detail = new TextView(activity);
        detail.setText(isEmpty ? "未绑定" : value);
        detail.setTextColor(activity.getResources().getColor(isEmpty ? R.color.text_hint : R.color.text));
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 18f));
        detail.setGravity(Gravity.END);
        detail.setMaxLines(1);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(detail, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Without a listener, the row has no chevron and takes no clicks.
        if (listener != null) {
            TextView chevron = new TextView(activity);
            chevron.setText("›");
            chevron.setTextColor(activity.getResources().getColor(R.color.text_secondary));
            chevron.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 26f));
            int m = scaleSize(activity, 16);
            chevron.setPadding(m, 0, 0, 0);
            col.addView(chevron);
            col.setOnClickListener(listener);
            col.setClickable(true);
        }

        parent.addView(col);
        return col;
    }

    static View createStatusCard(Activity activity, String title, String detail, View.OnClickListener listener) {
        boolean dark = isDarkMode(activity);
        // Unlike the rows above, an empty detail is shown as it is (blank for null or empty) and
        // only its color switches to hint.
        boolean isEmpty = detail == null || detail.isEmpty() || "未绑定".equals(detail);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        int pad = scaleSize(activity, 16);
        column.setPadding(pad, pad, pad, pad);
        column.setMinimumHeight(scaleSize(activity, 148));

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(activity, 28));
        bg.setColor(dark ? 0xE61A2433 : 0xF7FFFFFF);
        bg.setStroke(dpToPx(activity, 1), dark ? 0x33FFFFFF : 0x14000000);
        column.setBackground(bg);

        TextView titleView = new TextView(activity);
        titleView.setText(title != null ? title : "");
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(activity.getResources().getColor(R.color.text));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 20f));
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        column.addView(titleView);

        TextView detailView = new TextView(activity);
        detailView.setText(detail != null ? detail : "");
        detailView.setGravity(Gravity.CENTER);
        detailView.setTextColor(activity.getResources().getColor(isEmpty ? R.color.text_hint : R.color.text_secondary));
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFont(activity, 16f));
        // Detail text may take up to three lines before it is ellipsized, while the title stays on
        // one line.
        detailView.setMaxLines(3);
        detailView.setEllipsize(TextUtils.TruncateAt.END);
        detailView.setPadding(0, scaleSize(activity, 12), 0, 0);
        column.addView(detailView);

        if (listener != null) {
            column.setOnClickListener(listener);
            column.setClickable(true);
        }
        return column;
    }

    // 按列数把卡片排成网格，最后一行不足时用不参与无障碍的空白占位。
    static View createGrid(Activity activity, List<View> views, int columnCount) {
        // A column count below 1 is treated as 1, and a null list gives an empty container.
        // Example with 5 views and 2 columns: three rows are made, and the last holds view 4 plus
        // one blank filler, so every cell keeps the same width.
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        int count = views == null ? 0 : views.size();
        int columns = Math.max(1, columnCount);
        for (int i = 0; i < count; i += columns) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int o = 0; o < columns; o++) {
                // Each cell has weight 1 and width 0, so all cells in a row share the width
                // equally, with a scaled 10dp margin on every side.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                int m = scaleGap(activity, 10);
                lp.setMargins(m, m, m, m);
                View cell;
                if (i + o < count) {
                    // Views are added as they are, and Android's addView throws if a view already
                    // has a parent, so the listed views must not be attached anywhere else.
                    cell = views.get(i + o);
                } else {
                    cell = new View(activity);
                    cell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                row.addView(cell, lp);
            }
            grid.addView(row);
        }
        return grid;
    }

    /**
     * Only static helpers are offered; the private constructor stops any instance from being made.
     */
    private PageModeViews() {}
}
