/*
 * Forwards ChipPanel visibility changes to the static ActionStore.delegateMk. It holds the editor
 * objects passed at construction in final fields, so every call gets the same references along
 * with the new visibility flag.
 */
package com.lanvevio.jiplus;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Captures the editor's views and rule and forwards every ChipPanel visibility change to
 * ActionStore.delegateMk, passing them all together with the new visibility flag.
 */
public final class RuleDialogCallback implements ChipPanel.VisibilityListener {
    public final ActionStore dialog;

    public final DialogBuilder settings;

    public final DialogWrapper[] buttons;

    public final LinearLayout container;

    public final TextView statusView;

    public final AutomationStore.Rule rule;

    public final EditText inputField;

    public final Runnable onDone;

    public RuleDialogCallback(ActionStore dialog, DialogBuilder settings,
                       DialogWrapper[] buttons, LinearLayout container, TextView statusView,
                       AutomationStore.Rule rule,
                       EditText inputField, Runnable onDone) {
        this.dialog = dialog;
        this.settings = settings;
        this.buttons = buttons;
        this.container = container;
        this.statusView = statusView;
        this.rule = rule;
        this.inputField = inputField;
        this.onDone = onDone;
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        // Each call passes the current visibility together with the objects captured at
        // construction. Any per-visibility handling happens in delegateMk.
        ActionStore.delegateMk(dialog, settings, buttons, container, statusView, rule,
                inputField, onDone, visible);
    }
}
