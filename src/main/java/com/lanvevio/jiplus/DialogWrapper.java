/*
 * Gives callers one dismiss and view-lookup interface over either a real AlertDialog, built by
 * wrap, or an inline view hosted under another wrapper, built by create with an anchor view, a
 * dismiss action and a parent. Both kinds of dismissal end in dispatchDismiss, which turns active
 * off and runs the listener chain once; after that, dismiss does nothing and isShowing reports
 * false. Inline wrappers take their window and showing state from the parent.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

final class DialogWrapper implements DialogInterface {
    private final AlertDialog dialog;
    final View anchorView;
    private final Runnable dismissAction;
    private final DialogWrapper parent;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Cleared on the first dismissal; this stops the listeners from running twice.
     */
    private boolean active = true;

    static DialogWrapper create(View anchorView, Runnable dismissAction, DialogWrapper parent) {
        return new DialogWrapper(null, anchorView, dismissAction, parent);
    }

    /**
     * Earlier listeners run before later ones, so adding A and then B runs A and then B.
     */
    private static void chainDismissListeners(DialogInterface.OnDismissListener previous, DialogInterface.OnDismissListener next, DialogInterface dialog) {
        if (previous != null) {
            previous.onDismiss(dialog);
        }
        next.onDismiss(dialog);
    }

    static DialogWrapper wrap(AlertDialog dialog) {
        if (dialog == null) {
            return null;
        }
        DialogWrapper wrapper = new DialogWrapper(dialog, null, null, null);
        // Replaces any dismiss listener already set on the AlertDialog, so a dismissal from
        // outside the wrapper, such as the back key, still reaches dispatchDismiss.
        dialog.setOnDismissListener(dialogInterface -> DialogWrapper.notifyDismiss(wrapper, dialogInterface));
        return wrapper;
    }

    void addDismissListener(DialogInterface.OnDismissListener listener) {
        DialogInterface.OnDismissListener previous = dismissListener;
        dismissListener = dialogInterface -> chainDismissListeners(previous, listener, dialogInterface);
    }

    /**
     * Drops every listener added before.
     */
    void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    private static void notifyDismiss(DialogWrapper wrapper, DialogInterface dialogInterface) {
        wrapper.dispatchDismiss();
    }

    private DialogWrapper(AlertDialog dialog, View anchorView, Runnable dismissAction, DialogWrapper parent) {
        this.dialog = dialog;
        this.anchorView = anchorView;
        this.dismissAction = dismissAction;
        this.parent = parent;
    }

    @SuppressWarnings("unchecked")
    <T extends View> T findViewById(int id) {
        // The decor view is searched with findChildById, which skips tagged subtrees; inline
        // wrappers use the anchor's plain findViewById.
        if (dialog != null) {
            return (T) findChildById(dialog.getWindow().getDecorView(), id);
        }
        return anchorView.findViewById(id);
    }

    Window getWindow() {
        return dialog != null ? dialog.getWindow() : parent.getWindow();
    }

    /**
     * There is no separate cancel path; cancel acts exactly as dismiss.
     */
    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void dismiss() {
        if (!active) {
            return;
        }
        if (dialog != null) {
            // The dismiss listener set in wrap calls dispatchDismiss, so it is not called again
            // here.
            dialog.dismiss();
            return;
        }
        // Inline wrappers run their own teardown first and then notify the listeners.
        if (dismissAction != null) {
            dismissAction.run();
        }
        dispatchDismiss();
    }

    boolean isShowing() {
        if (!active) {
            return false;
        }
        if (dialog != null) {
            return dialog.isShowing();
        }
        return parent != null && parent.isShowing();
    }

    // Notifies the listener only once.
    private void dispatchDismiss() {
        if (!active) {
            return;
        }
        active = false;
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    // Depth-first search that skips subtrees tagged with ChipPanel.TAG_KEY.
    private View findChildById(View root, int id) {
        // The tag is compared by identity, not with equals.
        if (root.getTag() == ChipPanel.TAG_KEY) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findChildById(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        // Inline wrappers ignore the key listener.
        if (dialog != null) {
            dialog.setOnKeyListener(listener);
        }
    }
}
