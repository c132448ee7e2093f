/*
 * Receives drag-sort events from a row list. While a drag is active the save button is disabled,
 * and errors go to owner.showToast. saveOrder rebuilds currentSteps from originalSteps using the
 * string indices in indexOrder, then renumbers the matching rows. The indices always refer to
 * positions in originalSteps and stepRows, never in currentSteps.
 */
package com.lanvevio.jiplus;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 拖动排序后按新顺序更新步骤列表并重排编号；拖动期间禁用保存按钮。 */
class StepReorderListener implements BoundDeviceRow.SortCallback {
    @Override
    public void setDragActive(boolean active) {
        // Equal to !active: save is enabled only when no drag is running.
        saveButton.setEnabled(active ^ true);
    }

    @Override
    public void showError(String message) {
        owner.showToast(message);
    }

    @Override
    public void saveOrder(List<String> indexOrder) {
        List<String> reordered = new ArrayList<>();
        for (String index : indexOrder) {
            // E.g. order ["2","0","1"] makes currentSteps [s2, s0, s1].
            reordered.add((String) originalSteps.get(Integer.parseInt(index)));
        }
        currentSteps.clear();
        currentSteps.addAll(reordered);
        for (int index = 0; index < indexOrder.size(); index++) {
            LinearLayout rowView = (LinearLayout) stepRows.get(Integer.parseInt(indexOrder.get(index)));
            // Each row's tag is an int[] whose slot 0 holds the row's current position, updated in
            // place.
            int[] rowHolder = (int[]) rowView.getTag();
            rowHolder[0] = index;
            ((TextView) rowView.getChildAt(0)).setText(String.valueOf(index + 1));
            LinearLayout columnView = (LinearLayout) rowView.getChildAt(1);
            ((TextView) columnView.getChildAt(1)).setText("\u7b2c " + (index + 1) + " \u6b65 \u00b7 \u957f\u6309\u62d6\u52a8\u6392\u5e8f\uff0c\u70b9\u4e00\u4e0b\u4e5f\u53ef\u8c03\u6574");
            rowView.getChildAt(2).setContentDescription("\u957f\u6309\u62d6\u52a8\u7b2c " + (index + 1) + " \u6b65");
        }
    }

    final ActionStore owner;
    final TextView saveButton;

    final List originalSteps;

    final List currentSteps;

    final List stepRows;

    StepReorderListener(ActionStore owner, TextView saveButton, List originalSteps, List currentSteps, List stepRows) {
        this.owner = owner;
        this.saveButton = saveButton;
        this.originalSteps = originalSteps;
        this.currentSteps = currentSteps;
        this.stepRows = stepRows;
    }
}
