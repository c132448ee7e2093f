/*
 * Reports a failed vehicle sync in the dialog's status text and resizes the dialog.
 */
package com.lanvevio.jiplus;

    class VehicleSyncFailure implements Runnable {
        final VehicleSync sync;

        VehicleSyncFailure(VehicleSync sync) {
            this.sync = sync;
        }

        @Override
        public void run() {
            // Does nothing if the activity is finishing or the dialog has closed, so a closed
            // dialog is never touched.
            if (sync.activity.isFinishing() || !sync.dialog.isShowing()) return;
            sync.statusText.setText("云端车型同步失败，仍可选择已缓存车型；重新打开可重试");
            sync.activity.sizeDialog(sync.dialog, sync.anchor, 720);
        }
    }
