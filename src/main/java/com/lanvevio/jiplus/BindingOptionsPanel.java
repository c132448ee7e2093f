/*
 * Builds a column with a bold title, two checkboxes for button use and rotary use, a fixed note
 * and a red validation line, preset from a stored mode string. Callers read the choice back
 * through currentSelection and call updateHint to show or clear the error; the panel never stores
 * the mode itself.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Checkboxes choosing whether a function suits buttons, rotary knobs or both, plus validation. */
final class BindingOptionsPanel {
    final LinearLayout container;
    private final CheckBox physicalButtons;
    private final CheckBox rotaryNavigation;
    private final TextView validationText;

    BindingOptionsPanel(Activity activity, String mode) {
        // Normalized first so the substring checks below work on a canonical form.
        mode = FunctionCatalog.normalizeInputModes(mode);
        container = ViewFactory.createColumn(activity);
        TextView title = ViewFactory.createBodyText(activity, "这个功能适合怎么用");
        title.setTypeface(null, Typeface.BOLD);
        container.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A mode containing "button" checks the first box and one containing "rotary" checks the
        // second; both can be checked at once.
        physicalButtons = createOption(
                activity, "按键适用 · 可直接绑定单击、双击或长按", mode.contains("button"));
        rotaryNavigation = createOption(
                activity, "旋钮适用 · 适合菜单选择、档位或旋转调节", mode.contains("rotary"));
        // Both options get fixed 68dp rows.
        container.addView(physicalButtons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 68)));
        container.addView(rotaryNavigation, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 68)));
        container.addView(ViewFactory.createSecondaryText(activity,
                        "可以同时选择。只决定标签和筛选位置，不会改变控制方式、动作参数或执行结果。"),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starts empty; only updateHint fills or clears it.
        validationText = ViewFactory.createSecondaryText(activity, "");
        validationText.setTextColor(activity.getResources().getColor(R.color.danger));
        container.addView(validationText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static CheckBox createOption(Activity activity, String text, boolean selected) {
        // Created with ThemeColors.themedContext(activity) rather than the activity itself, while text
        // color and size still come from the activity's resources.
        CheckBox option = new CheckBox(ThemeColors.themedContext(activity));
        option.setText(text);
        option.setChecked(selected);
        option.setTextColor(activity.getResources().getColor(R.color.text));
        option.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.car_text_body));
        option.setPadding(ViewFactory.dpToPx(activity, 8), 0, 0, 0);
        return option;
    }

    /**
     * Returns false and shows the message when buildMode yields an empty string, which means no
     * box is checked; otherwise it clears the message and returns true.
     */
    boolean updateHint() {
        boolean valid = !currentSelection().isEmpty();
        validationText.setText(valid ? "" : "至少选择“按键适用”或“旋钮适用”；同一功能可以两个都选。");
        return valid;
    }

    String currentSelection() {
        // The mode is rebuilt from the current checkbox states on every call, never cached.
        return FunctionCatalog.inputModesOf(
                physicalButtons.isChecked(), rotaryNavigation.isChecked());
    }
}
