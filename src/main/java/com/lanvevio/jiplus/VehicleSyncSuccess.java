/*
 * Applies a finished vehicle sync on the UI thread: it refreshes the model, clears the account
 * store, shows the list panel, rebuilds an open action picker and updates the status text.
 */
package com.lanvevio.jiplus;

import android.widget.TextView;

    class VehicleSyncSuccess implements Runnable {
        final VehicleSync sync;

        VehicleSyncSuccess(VehicleSync sync) {
            this.sync = sync;
        }

        @Override
        public void run() {
            MainActivity activity = sync.activity;
            if (activity.isFinishing()) return;
            // onDone runs only while the dialog is still open, but the model refresh and the later
            // steps run either way.
            if (sync.dialog.isShowing()) sync.onDone.run();
            activity.refreshVehicleModel();
            if (activity.accountStore != null) activity.accountStore.clear();
            activity.showListPanel();
            // An open picker is rebuilt for the current model. The category is reset to the
            // default profile before the rail and grid are rebuilt, so that they use it.
            if (activity.actionPickerOpen && activity.pickerView != null) {
                TextView title = (TextView) activity.pickerView.findViewById(R.id.picker_title);
                // The title shows the current model's name, marked "（云端已删除）" when that model is
                // hidden.
                if (title != null) title.setText("点选车控 · " + CarModels.getCurrent().name + (CarModels.getCurrent().hidden ? "（云端已删除）" : "") + " ▾");
                activity.selectedCategory = CarFeatureUtils.defaultProfileName();
                activity.buildCategoryRail(activity.pickerView);
                activity.refreshPickerGrid(activity.pickerView);
            }
            sync.statusText.setText(CarModels.getCurrent().hidden ? "当前车型已在云端删除，已有配置保留；请选择其他车型" : "车型已同步；选定车型后，在点选车控中刷新云端功能目录");
            // The dialog is resized only if it is still showing, since the status text may have
            // changed its height.
            if (sync.dialog.isShowing()) activity.sizeDialog(sync.dialog, sync.anchor, 720);
        }
    }
