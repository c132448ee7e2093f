/*
 * Once the dialog is shown, it is styled, its text is centered, and the window background and
 * width are set. A 5-second countdown is then started and stored on the activity.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

    class ReadDialogShow implements DialogInterface.OnShowListener {
        final MainActivity activity;
        final AlertDialog dialog;
        final TextView button;
        final TextView note;

        ReadDialogShow(MainActivity activity, AlertDialog dialog, TextView button, TextView note) {
            this.activity = activity;
            this.dialog = dialog;
            this.button = button;
            this.note = note;
        }

        @Override
        public void onShow(DialogInterface ignored) {
            DialogUtils.styleDialog(activity, dialog);
            DialogUtils.centerText(button);
            DialogUtils.centerText(note);
            // getWindow can return null, so the background and size are only applied when a window
            // exists.
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawableResource(R.drawable.bg_dialog);
                // The width is 780 dp converted to pixels; the height wraps the content.
                w.setLayout(activity.dpToPx(780), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Runs for 5000 ms with a tick every 1000 ms; ReadDialogShowCountdown updates the
            // button text on each tick.
            activity.disclaimerTimer = new ReadDialogShowCountdown(this, 5000L, 1000L);
            activity.disclaimerTimer.start();
        }
    }
