/*
 * Defers focusing a dialog's EditText and showing the soft keyboard until the view is attached,
 * shown, laid out with a nonzero size and its window has focus. attach registers the instance as
 * an attach-state listener and a dialog-dismiss listener. Attaching adds global-layout and
 * window-focus listeners, and each of their events posts one run() on the EditText. run() returns
 * quietly until every condition holds, then focuses once. detach() then removes the listeners, so
 * it never fires again.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

// 等对话框布局稳定、窗口获得焦点后，再让输入框取得焦点并显示输入法。
final class SoftInputFocuser implements Runnable,
        ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnWindowFocusChangeListener,
        View.OnAttachStateChangeListener {
    private final DialogWrapper host;
    private final EditText editText;
    private ViewTreeObserver observer;
    private boolean detached;

    /**
     * If the view is already attached, its attach callback has already passed, so it is invoked by
     * hand.
     */
    static void attach(DialogWrapper dialog, EditText editText) {
        SoftInputFocuser controller = new SoftInputFocuser(dialog, editText);
        editText.addOnAttachStateChangeListener(controller);
        dialog.addDismissListener(di -> onDialogDismissed(controller, di));
        if (editText.isAttachedToWindow()) {
            controller.onViewAttachedToWindow(editText);
        }
    }

    private static void onDialogDismissed(SoftInputFocuser controller, DialogInterface di) {
        controller.detach();
    }

    private SoftInputFocuser(DialogWrapper host, EditText editText) {
        this.host = host;
        this.editText = editText;
    }

    @Override
    public void onGlobalLayout() {
        scheduleFocus();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        observer = editText.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(this);
        observer.addOnWindowFocusChangeListener(this);
        scheduleFocus();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        detach();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            scheduleFocus();
        }
    }

    @Override
    public void run() {
        if (detached) {
            return;
        }
        if (!host.isShowing()) {
            detach();
            return;
        }
        // Not ready yet: return without detaching and wait for the next layout or focus event to
        // post again.
        if (!editText.isAttachedToWindow()
                || !editText.isShown()
                || !editText.hasWindowFocus()
                || editText.isLayoutRequested()
                || editText.getWidth() <= 0
                || editText.getHeight() <= 0) {
            return;
        }
        if (!editText.requestFocus()) {
            return;
        }
        // Places the caret after the existing text.
        editText.setSelection(editText.length());
        detach();
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Restarting input first makes the input method take this field as its current editor
            // before the keyboard is requested.
            imm.restartInput(editText);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Removing before posting collapses a burst of layout and focus events into a single pending
     * run().
     */
    private void scheduleFocus() {
        if (detached) {
            return;
        }
        editText.removeCallbacks(this);
        editText.post(this);
    }

    /**
     * Idempotent, since the dismiss listener, the detach callback and a successful run() can each
     * call it.
     */
    private void detach() {
        if (detached) {
            return;
        }
        detached = true;
        editText.removeCallbacks(this);
        editText.removeOnAttachStateChangeListener(this);
        // Removing listeners from a ViewTreeObserver that is no longer alive throws, hence the
        // isAlive check.
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
            observer.removeOnWindowFocusChangeListener(this);
        }
    }
}
