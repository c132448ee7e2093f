/*
 * Creates and styles rows, columns, text, fields, buttons, switches and menu-row cards, taking
 * sizes from dimension resources, and routes dialog requests to MainActivity. The creators wrap
 * the given context with themedContext before building a view, so colours, drawables and
 * dimensions come from ThemeColors. A menu row is inflated by inflateMenuRow, added with spacing
 * by addMenuRow, and later restyled in place by setMenuRowSelected. The dialog helpers do nothing,
 * or return null, when the activity is not a MainActivity, except showAlert.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Builds and styles views through the themed context, so colours and sizes follow the current
 * ThemeColors theme.
 */
final class ViewFactory {
    /**
     * Never instantiated, since every member is static.
     */
    private ViewFactory() {
    }

    static Context themedContext(Context context) {
        return ThemeColors.themedContext(context);
    }

    /**
     * Rounds dp times display density. For example, 84 dp gives 168 px at density 2.0 and 126 px
     * at density 1.5.
     */
    static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Resolving through the themed context means dimensions overridden by the current theme are
     * the ones returned.
     */
    static int getDimenPixelSize(Context context, int resId) {
        return themedContext(context).getResources().getDimensionPixelSize(resId);
    }


    static LinearLayout createRow(Context context) {
        LinearLayout row = new LinearLayout(themedContext(context));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        return row;
    }

    static LinearLayout createColumn(Context context) {
        LinearLayout column = new LinearLayout(themedContext(context));
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    static LinearLayout.LayoutParams createItemParams(Context context, boolean first) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 84));
        if (!first) {
            params.topMargin = dpToPx(context, 10);
        }
        return params;
    }

    static TextView createDialogTitle(Context context, String text) {
        Context themed = themedContext(context);
        TextView title = new TextView(themed);
        title.setText(text);
        title.setTextColor(themed.getResources().getColor(R.color.text));
        // getDimension already returns pixels, so the size is set with COMPLEX_UNIT_PX. The
        // default sp unit would scale it a second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                themed.getResources().getDimension(R.dimen.car_text_dialog_title));
        title.setTypeface(null, Typeface.BOLD);
        return title;
    }

    static TextView createBodyText(Context context, String text) {
        Context themed = themedContext(context);
        TextView textView = new TextView(themed);
        textView.setText(text);
        textView.setTextColor(themed.getResources().getColor(R.color.text));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                themed.getResources().getDimension(R.dimen.car_text_body));
        textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
        return textView;
    }

    static TextView createSecondaryText(Context context, String text) {
        Context themed = themedContext(context);
        TextView textView = new TextView(themed);
        textView.setText(text);
        textView.setTextColor(themed.getResources().getColor(R.color.text_secondary));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                themed.getResources().getDimension(R.dimen.car_text_secondary));
        return textView;
    }

    static EditText createTextField(Context context, String hint) {
        Context themed = themedContext(context);
        // Uses ClearableEditText rather than a plain EditText. Horizontal padding comes from a
        // dimension resource, while vertical padding is a fixed 14 dp.
        EditText field = new ClearableEditText(themed);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setTextColor(themed.getResources().getColor(R.color.text));
        field.setHintTextColor(themed.getResources().getColor(R.color.text_hint));
        field.setBackgroundResource(R.drawable.bg_card_inner);
        int padH = getDimenPixelSize(themed, R.dimen.car_field_padding_h);
        field.setPadding(padH, dpToPx(themed, 14), padH, dpToPx(themed, 14));
        field.setMinHeight(getDimenPixelSize(themed, R.dimen.car_field_height));
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                themed.getResources().getDimension(R.dimen.car_text_body));
        return field;
    }

    static TextView createButton(Context context, String text, boolean primary) {
        Context themed = themedContext(context);
        TextView button = new TextView(themed);
        button.setText(text);
        DialogUtils.centerText(button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                themed.getResources().getDimension(R.dimen.car_text_body));
        button.setTypeface(null, Typeface.BOLD);
        button.setMinHeight(getDimenPixelSize(themed, R.dimen.car_btn_height));
        button.setClickable(true);
        button.setFocusable(true);
        // A primary button takes its background and text colour from ThemeColors, so it changes
        // with the theme. A secondary button uses the ghost drawable and the normal text colour.
        if (primary) {
            button.setBackgroundResource(ThemeColors.getButtonBackground(themed));
            button.setTextColor(ThemeColors.getOnAccentColor(themed));
        } else {
            button.setBackgroundResource(R.drawable.bg_btn_ghost);
            button.setTextColor(themed.getResources().getColor(R.color.text));
        }
        return button;
    }

    /**
     * Restyles an inflated menu row in place: it swaps the card background through styleCard, then
     * switches the icon well between blue and gray tiles. The view with id fn_menu_icon is hidden
     * with INVISIBLE rather than GONE, so it keeps its space and the row layout does not shift.
     * Both lookups tolerate rows that lack these views.
     */
    static void setMenuRowSelected(View row, boolean selected) {
        styleCard(row, selected);
        View icon = row.findViewById(R.id.fn_menu_icon_well);
        if (icon != null) {
            icon.setBackgroundResource(selected ? R.drawable.bg_tile_blue
                    : R.drawable.bg_tile_gray);
        }
        ImageView checkBadge = row.findViewById(R.id.fn_menu_icon);
        if (checkBadge != null) {
            checkBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
            checkBadge.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    static View inflateMenuRow(Activity activity, int accentRes, int iconRes,
            String title, String caption) {
        LayoutInflater inflater = ThemeColors.getThemedInflater(activity);
        // Inflating with a null parent means layout_* attributes on the layout root are ignored.
        // addMenuRow supplies the layout params instead.
        View view = inflater.inflate(R.layout.item_function_menu_row, null);
        styleCard(view, false);
        View icon = view.findViewById(R.id.fn_menu_icon_well);
        icon.setBackgroundResource(accentRes);
        ImageView iconView = view.findViewById(R.id.fn_menu_icon);
        iconView.setImageResource(iconRes);
        // Tints the icon opaque white so it stands out on the accent tile.
        iconView.setColorFilter(0xffffffff);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setVisibility(View.VISIBLE);
        TextView titleView = view.findViewById(R.id.fn_menu_row_title);
        titleView.setText(title);
        TextView captionView = view.findViewById(R.id.fn_menu_row_hint);
        captionView.setText(caption == null ? "" : caption);
        // A null or empty caption is cleared and set to GONE, so it takes no space in the row.
        captionView.setVisibility(caption == null || caption.length() == 0
                ? View.GONE : View.VISIBLE);
        return view;
    }

    static View addMenuRow(Activity activity, LinearLayout container, int accentRes,
            int iconRes, String title, String caption, View.OnClickListener listener) {
        View view = inflateMenuRow(activity, accentRes, iconRes, title, caption);
        // Whether this is the first row is decided from the child count before the add. Only a row
        // added to an empty container skips the top margin.
        container.addView(view, createItemParams(activity, container.getChildCount() == 0));
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * Resets the background and padding on every call, so padding set elsewhere is overwritten
     * with 20 dp horizontal and 8 dp vertical. Clipping is turned off on the card and its icon
     * well, so children that draw past their bounds stay visible. A null view is ignored.
     */
    static void styleCard(View view, boolean selected) {
        if (view == null) return;
        Context context = view.getContext();
        view.setBackgroundResource(selected ? R.drawable.bg_icon_cell_on
                : R.drawable.bg_card_inner);
        int pad = dpToPx(context, 20);
        int padY = dpToPx(context, 8);
        view.setPaddingRelative(pad, padY, pad, padY);
        view.setClipToOutline(false);
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipChildren(false);
            ((ViewGroup) view).setClipToPadding(false);
        }
        View icon = view.findViewById(R.id.fn_menu_icon_well);
        if (icon != null) {
            icon.setClipToOutline(false);
            if (icon instanceof ViewGroup) {
                ((ViewGroup) icon).setClipChildren(false);
                ((ViewGroup) icon).setClipToPadding(false);
            }
        }
    }

    static void styleSeekBar(SeekBar seekBar) {
        if (seekBar == null) return;
        Context themed = themedContext(seekBar.getContext());
        int height = getDimenPixelSize(themed, R.dimen.car_seek_height);
        // ProgressBar.setMinHeight exists only from API 29. Earlier versions fall back to
        // View.setMinimumHeight.
        if (Build.VERSION.SDK_INT >= 29) {
            seekBar.setMinHeight(height);
        } else {
            seekBar.setMinimumHeight(height);
        }
        int padLr = dpToPx(themed, 18);
        // Only horizontal padding is set, 18 dp on each side; vertical padding is zero so the
        // track height comes from the minimum height.
        seekBar.setPadding(padLr, 0, padLr, 0);
        seekBar.setThumb(themed.getResources().getDrawable(R.drawable.seekbar_thumb));
        seekBar.setProgressDrawable(themed.getResources().getDrawable(R.drawable.seekbar_track));
        // Turning off split track draws the track as one continuous line under the thumb instead
        // of leaving a gap around it.
        seekBar.setSplitTrack(false);
    }

    static void styleSwitch(Switch sw) {
        if (sw == null) return;
        Context themed = themedContext(sw.getContext());
        // Hiding the text and clearing the on and off labels leaves the track unlabelled.
        sw.setShowText(false);
        sw.setTextOn("");
        sw.setTextOff("");
        sw.setTextColor(themed.getResources().getColor(R.color.text));
        sw.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                themed.getResources().getDimension(R.dimen.car_text_body));
        sw.setMinHeight(getDimenPixelSize(themed, R.dimen.car_switch_height));
        sw.setSwitchMinWidth(dpToPx(themed, 84));
        sw.setThumbResource(R.drawable.switch_thumb);
        // The gold theme gets its own track drawable, and every other theme shares the default
        // one.
        sw.setTrackResource(ThemeColors.isGoldTheme(themed)
                ? R.drawable.switch_track_gold : R.drawable.switch_track);
        ThemeColors.applyThemeToView(sw);
    }

    static Switch createSwitch(Context context, String text, boolean checked) {
        Context themed = themedContext(context);
        Switch sw = new Switch(themed);
        // Styling is applied before the label and checked state are set, so both are set on an
        // already styled switch.
        styleSwitch(sw);
        sw.setText(text);
        sw.setChecked(checked);
        sw.setClickable(true);
        sw.setFocusable(true);
        return sw;
    }

    static Switch createCardSwitch(Context context, String text, boolean checked) {
        // Builds the switch through createSwitch, then overwrites its background and padding with
        // the same values styleCard uses for an unselected card, so it lines up with menu-row
        // cards.
        Switch sw = createSwitch(context, text, checked);
        Context themed = themedContext(context);
        sw.setBackgroundResource(R.drawable.bg_card_inner);
        int pad = dpToPx(themed, 20);
        int padY = dpToPx(themed, 8);
        sw.setPaddingRelative(pad, padY, pad, padY);
        // The minimum height is applied again after the background change, using the same
        // switch-height dimension.
        sw.setMinHeight(getDimenPixelSize(themed, R.dimen.car_switch_height));
        return sw;
    }

    static MainActivity asMainActivity(Activity activity) {
        // Returns null for any other activity. The helpers below treat null as nothing to show.
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    static AlertDialog showDialog(Activity activity, String title, String message,
            View content, String positiveButton, String negativeButton,
            MainActivity.Condition callback) {
        MainActivity main = asMainActivity(activity);
        // Outside MainActivity no dialog is built, and callers get null.
        if (main == null) {
            return null;
        }
        return main.buildFormDialog(title, message, content, positiveButton, negativeButton, callback);
    }

    static void showConfirmDialog(Activity activity, String title, String message,
            String positiveButton, String negativeButton, boolean destructive, Runnable callback) {
        MainActivity main = asMainActivity(activity);
        if (main == null) {
            return;
        }
        main.showAlertDialog(title, message, positiveButton, negativeButton, null, destructive, 0, callback);
    }

    static void showListDialog(Activity activity, String title, String message,
            String[] labels, String[] hints,
            DialogInterface.OnClickListener callback) {
        MainActivity main = asMainActivity(activity);
        if (main == null) {
            return;
        }
        main.showChoiceDialog(title, message, labels, hints, callback);
    }

    static void showChoiceDialog(Activity activity, String title, String message,
            String[] labels, DialogInterface.OnClickListener callback) {
        // Same as showListDialog without per-item hints.
        showListDialog(activity, title, message, labels, null, callback);
    }

    static void registerDialog(Activity activity, AlertDialog dialog) {
        MainActivity main = asMainActivity(activity);
        if (main == null) {
            return;
        }
        // Outside MainActivity the dialog is left as it is.
        main.relayoutDialog(dialog);
    }

    /**
     * Unlike showDialog, this falls back to AppDialogs outside MainActivity, so a dialog is
     * always attempted.
     */
    static AlertDialog showAlert(Activity activity, String title, String message,
            View extraView, String positiveButton, String negativeButton,
            MainActivity.Condition callback) {
        MainActivity main = asMainActivity(activity);
        return main == null
                ? AppDialogs.showFormDialog(activity, title, message,
                        extraView, positiveButton, negativeButton, callback, null)
                : main.showFormDialog(title, message,
                        extraView, positiveButton, negativeButton, callback);
    }
}
