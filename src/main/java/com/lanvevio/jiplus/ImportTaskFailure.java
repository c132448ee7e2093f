/*
 * Turns an import exception into a user message on the UI thread.
 */
package com.lanvevio.jiplus;

import java.util.Locale;

    class ImportTaskFailure implements Runnable {
        final ImportTask task;
        final Exception error;

        ImportTaskFailure(ImportTask task, Exception error) {
            this.task = task;
            this.error = error;
        }

        @Override
        public void run() {
            String message = error.getMessage();
            // Lowercasing with Locale.US keeps the "permission" match independent of the device
            // locale. A SecurityException, or any message containing that word, is replaced with
            // storage-permission guidance.
            if (error instanceof SecurityException || (message != null && message.toLowerCase(Locale.US).contains("permission"))) {
                message = "没有所选音频的读取权限。请允许吉+ 读取共享存储后，再从车机目录重新选择。";
            }
            // If the message is null, the exception's simple class name is shown instead.
            task.activity.showMessage("音频没有导入", message == null ? error.getClass().getSimpleName() : message, MainActivity.MessageLevel.ERROR);
        }
    }
