/*
 * Fetches the vehicle directory off the UI thread and saves it to the cache. It then posts
 * VehicleSyncSuccess or VehicleSyncFailure to the UI thread. The dialog, status text, anchor and
 * onDone are only used by those two UI steps.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

    class VehicleSync implements Runnable {
        final MainActivity activity;
        final AlertDialog dialog;
        final Runnable onDone;
        final TextView statusText;
        final View anchor;

        VehicleSync(MainActivity activity, AlertDialog dialog, Runnable onDone, TextView statusText, View anchor) {
            this.activity = activity;
            this.dialog = dialog;
            this.onDone = onDone;
            this.statusText = statusText;
            this.anchor = anchor;
        }

        @Override
        public void run() {
            try {
                JSONObject result = VehicleCatalogCache.fetchVehicleDirectory(activity.getApplicationContext());
                // Saving only happens after a fetch that did not throw, so a failed fetch leaves
                // the cache unchanged.
                VehicleCatalogCache.saveVehicles(activity.getApplicationContext(), result);
                activity.runOnUiThread(new VehicleSyncSuccess(this));
            } catch (Exception ex) {
                // Any exception from either the fetch or the save ends in the failure runnable.
                activity.runOnUiThread(new VehicleSyncFailure(this));
            }
        }
    }
