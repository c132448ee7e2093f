/*
 * Holds one condition row's widgets and settings, and computes its validation message through
 * VariableEditor.validateCondition only when message() is called. This lets it serve as a
 * ValidationCheck whose check happens later.
 */
package com.lanvevio.jiplus;

import android.widget.EditText;
import android.widget.Spinner;

public final class DeferredMessage implements InputValidator.ValidationCheck {
    public final boolean enabled;
    public final String[] options;
    public final Spinner spinner;
    public final AutomationStore.PropertyRef source;
    public final EditText input;
    public final EditText secondInput;

    public DeferredMessage(boolean enabled, String[] options, Spinner spinner, AutomationStore.PropertyRef source, EditText input, EditText secondInput) {
        this.enabled = enabled;
        this.options = options;
        this.spinner = spinner;
        this.source = source;
        this.input = input;
        this.secondInput = secondInput;
    }

    @Override
    public final String message() {
        return VariableEditor.validateCondition(enabled, options, spinner, source, input, secondInput);
    }
}
