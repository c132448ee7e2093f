/*
 * Handles a tapped browser row. A folder reloads the browser at page 0. A file closes the dialog
 * and imports that file, together with the activity's pending lastInput key.
 */
package com.lanvevio.jiplus;

import android.net.Uri;

import java.io.File;

    class BrowseLoaderPopulateItem implements Runnable {
        final BrowseLoaderPopulate populate;
        final boolean isDirectory;
        final File file;

        BrowseLoaderPopulateItem(BrowseLoaderPopulate populate, boolean isDirectory, File file) {
            this.populate = populate;
            this.isDirectory = isDirectory;
            this.file = file;
        }

        @Override
        public void run() {
            BrowseLoader browse = populate.browse;
            if (isDirectory) {
                // Passes the tapped folder and page 0, so paging always starts at the first page
                // of a newly opened folder.
                browse.activity.browseDirectory(browse.dir, file, 0);
            } else {
                if (browse.dialog.isShowing()) browse.dialog.dismiss();
                String key = browse.activity.lastInput;
                // The key is read and then cleared, so a later import cannot reuse it.
                browse.activity.lastInput = "";
                browse.activity.importOutsideAudio(Uri.fromFile(file), key);
            }
        }
    }
