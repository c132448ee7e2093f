/*
 * Adapts one condition editor to MainActivity.Condition: the constructor stores the option list,
 * the widgets, the target property reference and the callback, and check() hands all of them to
 * VariableEditor.saveCondition and returns its boolean unchanged. The class adds no logic of its
 * own, and because every field is final and public, the widgets it validates are fixed when the
 * listener is created.
 */
package com.lanvevio.jiplus;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;

public final class ConditionListener implements MainActivity.Condition {
    public final String[] options;
    public final Spinner spinner;
    public final boolean required;
    public final Switch toggle;
    public final AutomationStore.PropertyRef container;
    public final EditText minInput;
    public final EditText maxInput;
    /**
     * Raw Consumer type, passed unchanged to saveCondition.
     */
    public final Consumer callback;
    public final TextView messageView;

    public ConditionListener(String[] options, Spinner spinner, boolean required, Switch toggle, AutomationStore.PropertyRef container, EditText minInput, EditText maxInput, Consumer callback, TextView messageView) {
        this.options = options;
        this.spinner = spinner;
        this.required = required;
        this.toggle = toggle;
        this.container = container;
        this.minInput = minInput;
        this.maxInput = maxInput;
        this.callback = callback;
        this.messageView = messageView;
    }

    @Override
    public final boolean check() {
        return VariableEditor.saveCondition(options, spinner, required, toggle, container, minInput, maxInput, callback, messageView);
    }
}
