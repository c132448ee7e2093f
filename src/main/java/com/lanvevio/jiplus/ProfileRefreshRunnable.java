/*
 * Recomputes the mode-dependent parts of the navigation profile dialog from the shared ButtonSpec.
 * These are the header text, which of the cycle and gesture sections shows, and whether the
 * double-return switch shows. Edits that can change these run it again, and once the dialog exists
 * each run also schedules DialogShowRunnable.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

class ProfileRefreshRunnable implements Runnable {
    final TextView header;
    final ButtonSpec knob;
    final DeviceRepository settings;
    final FunctionCatalog catalog;
    final LinearLayout cycleLayout;
    final LinearLayout gestureLayout;
    final Switch doubleReturnSwitch;
    final AlertDialog[] dialogHolder;
    final LinearLayout rootLayout;
    final Activity activity;

    ProfileRefreshRunnable(TextView header, ButtonSpec knob, DeviceRepository settings, FunctionCatalog catalog,
                           LinearLayout cycleLayout, LinearLayout gestureLayout, Switch doubleReturnSwitch,
                           AlertDialog[] dialogHolder, LinearLayout rootLayout, Activity activity) {
        this.header = header;
        this.knob = knob;
        this.settings = settings;
        this.catalog = catalog;
        this.cycleLayout = cycleLayout;
        this.gestureLayout = gestureLayout;
        this.doubleReturnSwitch = doubleReturnSwitch;
        this.dialogHolder = dialogHolder;
        this.rootLayout = rootLayout;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The bindings summary is appended on a new line only in gesture mode; other modes show
        // the mode description alone.
        header.setText(knob.describeMode()
                + ("gesture".equals(knob.mode) ? "\n" + knob.describeBindings(settings, catalog) : ""));
        cycleLayout.setVisibility("cycle".equals(knob.mode) ? View.VISIBLE : View.GONE);
        gestureLayout.setVisibility("gesture".equals(knob.mode) ? View.VISIBLE : View.GONE);
        // Hidden only in locked mode; cycle, gesture and any other mode string show it.
        doubleReturnSwitch.setVisibility("locked".equals(knob.mode) ? View.GONE : View.VISIBLE);
        // post queues the registration on the root view's UI thread to run after this call
        // returns; before the dialog is stored in the holder, nothing is posted.
        if (dialogHolder[0] != null) rootLayout.post(new DialogShowRunnable(this));
    }

}
