/*
 * Wraps a deferred call: the constructor captures an ActionStore, CanvasView, rule, EditText and
 * DialogWrapper array, and run passes them unchanged to ActionStore.confirmAndCheck, so the call
 * can be posted as a Runnable.
 */
package com.lanvevio.jiplus;

import android.widget.EditText;

public final class EditorApplyTask implements Runnable {
    public final ActionStore owner;
    public final CanvasView helper;
    public final AutomationStore.Rule action;
    public final EditText editor;
    public final DialogWrapper[] items;
    public EditorApplyTask(ActionStore owner, CanvasView helper, AutomationStore.Rule action, EditText editor, DialogWrapper[] items) {
        this.owner = owner; this.helper = helper; this.action = action; this.editor = editor; this.items = items;
    }
    @Override public final void run() { ActionStore.confirmAndCheck(owner, helper, action, editor, items); }
}
