/*
 * Applies the result of a choice binding's status read on the main thread. A result is dropped
 * when the selector has moved to another binding, or when the current car model's id no longer
 * equals the session key captured at request time. Otherwise the read value is mapped to a choice
 * index and offered to choiceGuard with its generation. A committed result updates selectedIndex
 * and redraws the choices. An uncommitted one shows the chosen label beside the car's current
 * value. onStatusRead runs whenever the binding and session checks pass.
 */
package com.lanvevio.jiplus;

import android.widget.TextView;

class ChoiceUpdateTask implements Runnable {
    private final ChoiceUpdateCallback callback;
    private final String error;
    private final String value;

    ChoiceUpdateTask(ChoiceUpdateCallback callback, String error, String value) {
        this.callback = callback;
        this.error = error;
        this.value = value;
    }

    @Override
    public void run() {
        FloatingSelector selector = this.callback.selector;
        if (selector.currentBinding == this.callback.binding && this.callback.sessionKey.equals(CarModels.getCurrent().id)) {
            int index;
            // Under strictStatus, a read error forces index -1 instead of looking up the value.
            if (selector.strictStatus && this.error != null) {
                index = -1;
            } else {
                index = selector.indexOfValue(this.value);
            }

            GenerationGuard guard = selector.choiceGuard;
            // The second argument is true only when the read value maps to the index already
            // selected; for example, selectedIndex 2 and a value found at index 2 gives true,
            // while index -1 always gives false.
            boolean committed = guard.tryCommit(this.callback.generation, index >= 0 && index == selector.selectedIndex);
            String unknown = "未知";
            String status = "状态不可读";
            if (!committed) {
                // When the result is not committed but the generation is still current and the
                // binding has a property id, the line combines the selected label with the
                // formatted current value, or with the unreadable text on error, and is mirrored
                // to the panel if it is active.
                if (selector.choiceGuard.matchesGeneration(this.callback.generation) && PropertyStateHelper.hasPropertyId(this.callback.binding)) {
                    if (this.error == null) {
                        status = "当前：" + FloatingSelector.formatValue(this.callback.binding, this.value, FloatingSelector.parseValue(this.value));
                    }

                    String text = "已选：" + selector.selectedLabel() + " · " + status;
                    if (selector.choiceText != null) {
                        selector.choiceText.setText(text);
                    }

                    if (selector.isPanelActive()) {
                        selector.panel.showStatus(text, -1);
                    }
                } else if (selector.choiceGuard.matchesGeneration(this.callback.generation) && selector.choiceText != null) {
                    TextView view = selector.choiceText;
                    StringBuilder builder = new StringBuilder().append(selector.selectedLabel()).append(" · 车辆当前值 ");
                    String current;
                    if (this.error != null) {
                        current = "状态不可读";
                    } else if (this.value != null) {
                        current = this.value;
                    } else {
                        current = unknown;
                    }

                    view.setText(builder.append(current).toString());
                }
            } else {
                // When the result is committed, index -1 means the value matched no choice;
                // currentValueText then reports the raw value as unmapped, or keeps the unreadable
                // text when a non-empty error is present.
                selector.selectedIndex = index;
                if (index < 0) {
                    if (this.error == null || this.error.length() <= 0) {
                        status = "当前值 " + (this.value != null ? this.value : unknown) + "（未映射）";
                    }

                    selector.currentValueText = status;
                }

                selector.refreshChoices();
            }

            selector.onStatusRead(this.callback.binding);
        }
    }
}
