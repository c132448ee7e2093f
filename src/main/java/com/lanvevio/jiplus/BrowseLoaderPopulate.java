/*
 * Fills the row layout on the UI thread with one page of entries, then adds previous and next rows
 * where they apply and a storage permission hint, and finally relayouts the dialog.
 */
package com.lanvevio.jiplus;

import java.io.File;

    class BrowseLoaderPopulate implements Runnable {
        final BrowseLoader browse;
        final File[] allFiles;
        final File[] pageEntries;

        BrowseLoaderPopulate(BrowseLoader browse, File[] allFiles, File[] pageEntries) {
            this.browse = browse;
            this.allFiles = allFiles;
            this.pageEntries = pageEntries;
        }

        @Override
        public void run() {
            // Drops a stale result if the activity has since opened a different browse dialog, or
            // if this one is null or closed, so rows are never added to a dead dialog.
            if (browse.activity.browseDialog != browse.dialog || browse.dialog == null || !browse.dialog.isShowing()) return;
            // The message depends on the unfiltered list, so folder mode with audio files but no
            // subfolders still shows the copy message.
            browse.statusText.setText(allFiles.length == 0 ? "这里没有可选的 MP3、WAV、M4A、AAC、OGG 或 FLAC 音频。"
                    : browse.callback == null ? "只会读取你点选的音频，原文件不会被修改。" : "将复制所选文件夹内的短音频到吉+，重复内容自动跳过。");
            // Entries are shown in pages of 50.
            int start = browse.page * 50;
            // For example, 120 entries on page 2 give start 100 and end min(120, 150) = 120, so 20
            // rows are shown and no next row is added.
            int end = Math.min(pageEntries.length, start + 50);
            for (int i = start; i < end; i++) {
                File child = pageEntries[i];
                boolean directory = child.isDirectory();
                browse.activity.addRowItem(browse.rowLayout, (directory ? "文件夹 · " : "音频 · ") + child.getName(), new BrowseLoaderPopulateItem(this, directory, child));
            }
            if (browse.page > 0) browse.activity.addRowItem(browse.rowLayout, "上一页", new BrowseLoaderPopulatePrev(this));
            // A next row appears only while entries remain after this page.
            if (end < pageEntries.length) browse.activity.addRowItem(browse.rowLayout, "下一页", new BrowseLoaderPopulateNext(this));
            browse.activity.addStoragePermissionHint(browse.rowLayout);
            browse.activity.relayoutDialog(browse.dialog);
        }
    }
