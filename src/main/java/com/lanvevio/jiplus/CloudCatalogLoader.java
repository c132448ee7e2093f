/*
 * Performs one cloud catalog sync for a car model key and variant by calling
 * CloudCatalog.syncCatalog in run(). It hands the outcome to the UI thread through runOnUiThread:
 * a CloudCatalogResultRunnable on success or a CloudCatalogErrorRunnable on failure. Both
 * runnables read this loader's fields to restore the button and update the screen.
 */
package com.lanvevio.jiplus;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

class CloudCatalogLoader implements Runnable {
        final MainActivity activity;
        final String modelKey;
        final String variant;
        final TextView button;
        /**
         * When null, the sync came from the main screen: the button text and the follow-up after a
         * successful save both depend on this.
         */
        final View pickerView;

        CloudCatalogLoader(MainActivity activity, String modelKey, String variant,
                           TextView button, View pickerView) {
            this.activity = activity;
            this.modelKey = modelKey;
            this.variant = variant;
            this.button = button;
            this.pickerView = pickerView;
        }

        public void run() {
            try {
                JSONObject root = CloudCatalog.syncCatalog(activity.getApplicationContext(), modelKey, variant);
                activity.runOnUiThread(new CloudCatalogResultRunnable(this, root));
            } catch (Exception e) {
                activity.runOnUiThread(new CloudCatalogErrorRunnable(this, e));
            }
        }
    }
