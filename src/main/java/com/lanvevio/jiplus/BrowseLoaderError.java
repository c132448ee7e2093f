/*
 * Runs on the UI thread when BrowseLoader's listing throws: if its dialog is still the shown
 * browse dialog, it shows the unreadable-directory text, adds the storage hint and relayouts.
 */
package com.lanvevio.jiplus;

    class BrowseLoaderError implements Runnable {
        final BrowseLoader browse;

        BrowseLoaderError(BrowseLoader browse) {
            this.browse = browse;
        }

        @Override
        public void run() {
            // Same check as Populate, so a stale read error is dropped.
            if (browse.activity.browseDialog != browse.dialog || browse.dialog == null || !browse.dialog.isShowing()) return;
            browse.statusText.setText("此目录无法读取。请允许吉+ 读取共享存储，或返回选择其他车机目录。");
            browse.activity.addStoragePermissionHint(browse.rowLayout);
            browse.activity.relayoutDialog(browse.dialog);
        }
    }
