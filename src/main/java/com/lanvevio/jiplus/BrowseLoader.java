/*
 * Lists the audio children of dir (with root passed along) off the UI thread, then posts the
 * result back to the UI thread. BrowseLoaderPopulate gets the listing and BrowseLoaderError gets
 * any failure. The dialog, status text, row layout and page number are carried only so those UI
 * steps can fill in the right dialog.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

    class BrowseLoader implements Runnable {
        final MainActivity activity;
        final File dir;
        final File root;
        final MainActivity.FolderCallback callback;
        final AlertDialog dialog;
        final TextView statusText;
        /**
         * Zero-based page index into the filtered entries; each page holds 50 rows.
         */
        final int page;
        final LinearLayout rowLayout;

        BrowseLoader(MainActivity activity, File dir, File root, MainActivity.FolderCallback callback,
                AlertDialog dialog, TextView statusText, int page, LinearLayout rowLayout) {
            this.activity = activity;
            this.dir = dir;
            this.root = root;
            this.callback = callback;
            this.dialog = dialog;
            this.statusText = statusText;
            this.page = page;
            this.rowLayout = rowLayout;
        }

        @Override
        public void run() {
            try {
                File[] entries = AudioFileScanner.listAudioChildren(dir, root);
                // In folder mode only directories can be picked.
                File[] pageEntries = callback == null ? entries : Arrays.stream(entries).filter(File::isDirectory).toArray(File[]::new);
                activity.runOnUiThread(new BrowseLoaderPopulate(this, entries, pageEntries));
            } catch (Exception ex) {
                // Any exception, including one from the directory filter, ends in the error
                // runnable, because views may only be touched on the UI thread.
                activity.runOnUiThread(new BrowseLoaderError(this));
            }
        }
    }
