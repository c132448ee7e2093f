/*
 * Shows the result of the diagnostic export on the UI thread. Slot 0 of the result array is shared
 * with DiagExport: a null or empty value means success, and anything else is shown as the error
 * text.
 */
package com.lanvevio.jiplus;

    class DiagExportDone implements Runnable {
        final DiagExport export;

        DiagExportDone(DiagExport export) {
            this.export = export;
        }

        @Override
        public void run() {
            if (export.result[0] == null || export.result[0].length() == 0) {
                export.activity.showMessage("诊断已导出", "JSONL 日志已保存，可直接发给 EVCC 开发者。", MainActivity.MessageLevel.SUCCESS);
            } else {
                export.activity.showMessage("诊断导出失败", export.result[0], MainActivity.MessageLevel.ERROR);
            }
        }
    }
