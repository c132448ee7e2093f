/*
 * Imports the audio at uri off the UI thread using an ActionNames built on the application
 * context. It then posts ImportTaskSuccess with the new entry, or ImportTaskFailure with the
 * exception, back to the UI thread. The callback and key are not used here; they are only carried
 * to the success step.
 */
package com.lanvevio.jiplus;

import android.net.Uri;

    class ImportTask implements Runnable {
        final MainActivity activity;
        final Uri uri;
        final MainActivity.ImportCallback callback;
        final String key;

        ImportTask(MainActivity activity, Uri uri, MainActivity.ImportCallback callback, String key) {
            this.activity = activity;
            this.uri = uri;
            this.callback = callback;
            this.key = key;
        }

        @Override
        public void run() {
            try {
                ActionNames.AudioEntry entry = new ActionNames(activity.getApplicationContext()).importAudio(uri);
                activity.runOnUiThread(new ImportTaskSuccess(this, entry));
            } catch (Exception error) {
                activity.runOnUiThread(new ImportTaskFailure(this, error));
            }
        }
    }
