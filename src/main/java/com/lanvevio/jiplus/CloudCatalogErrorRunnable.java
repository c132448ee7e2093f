/*
 * Posted to the UI thread when a catalog sync throws. It re-enables the loader's button and
 * restores its label, and the label depends on whether a picker view was supplied. It then shows
 * an error that keeps the local catalog and includes the exception message.
 */
package com.lanvevio.jiplus;

class CloudCatalogErrorRunnable implements Runnable {
        final CloudCatalogLoader loader;
        final Exception error;

        CloudCatalogErrorRunnable(CloudCatalogLoader loader, Exception error) {
            this.loader = loader;
            this.error = error;
        }

        public void run() {
            loader.button.setEnabled(true);
            loader.button.setText(loader.pickerView == null ? "添加云端新功能" : "刷新云端目录");
            // No dialog is shown once the activity is finishing.
            if (!loader.activity.isFinishing()) {
                loader.activity.showMessage("云端目录读取失败", "已保留本地目录。\n" + error.getMessage(), MainActivity.MessageLevel.ERROR);
            }
        }
    }
