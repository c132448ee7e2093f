/*
 * Applies a synced catalog on the UI thread. If the cloud reply asks for a system version to be
 * chosen, it lists the available versions, marks the one already cached, and lets
 * VersionPickListener start a new sync for the chosen version. Otherwise it saves the catalog,
 * clears the selection and rebuilds the function lists and any open picker. Sync from the main
 * screen then offers new features, while sync from a picker shows a toast.
 */
package com.lanvevio.jiplus;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

class CloudCatalogResultRunnable implements Runnable {
        final CloudCatalogLoader loader;
        final JSONObject result;

        CloudCatalogResultRunnable(CloudCatalogLoader loader, JSONObject result) {
            this.loader = loader;
            this.result = result;
        }

        public void run() {
            // The button is restored before any early return, so it never stays disabled.
            loader.button.setEnabled(true);
            loader.button.setText(loader.pickerView == null ? "添加云端新功能" : "刷新云端目录");
            // The result is dropped if the activity is closing or the current car model changed
            // while the sync ran.
            if (loader.activity.isFinishing() || !loader.modelKey.equals(CarModels.getCurrent().id)) return;
            if (result.optBoolean("requiresVersionSelection", false)) {
                JSONArray versionValues = result.optJSONArray("availableVersions");
                // A missing or empty version list produces a warning and leaves the local catalog
                // untouched.
                if (versionValues == null || versionValues.length() == 0) {
                    loader.activity.showMessage("版本资料不完整", "云端未返回可选车机版本，已保留本地目录。", MainActivity.MessageLevel.WARNING);
                    return;
                }
                String[] versions = new String[versionValues.length()];
                String[] descriptions = new String[versionValues.length()];
                JSONObject cached = CloudCatalog.loadCachedCatalog(loader.activity, loader.modelKey);
                // With no cached catalog the cached version is "", and the length check below
                // keeps an empty version string from ever being marked as cached.
                String cachedVersion = cached == null ? "" : cached.optString("systemVersion", "");
                for (int position = 0; position < versions.length; position++) {
                    versions[position] = versionValues.optString(position);
                    descriptions[position] = versions[position].length() > 0 && versions[position].equals(cachedVersion)
                            ? "当前已缓存此版本" : "点选后拉取该版本目录";
                }
                loader.activity.showChoiceDialog("首次确认本车系统",
                        "这些版本存在不同适配。确认后记住本车选择，之后同步直接使用；可在高级设置重新选择。",
                        versions, descriptions, new VersionPickListener(this, versions));
                return;
            }
            if (!loader.modelKey.equals(CarModels.getCurrent().id)) return;
            try {
                // The catalog is saved before the account store is cleared and refreshed and
                // before the lists are rebuilt.
                CloudCatalog.saveCatalog(loader.activity, loader.modelKey, result);
                loader.activity.accountStore.clear();
                loader.activity.accountStore.refreshCatalog(loader.activity.functionStore);
                loader.activity.showListPanel();
                if (loader.activity.knobService != null) loader.activity.knobService.applyRules();
                // The current item, action and label are reset so nothing selected from the
                // previous catalog remains.
                loader.activity.currentItem = null;
                loader.activity.selectedAction = null;
                loader.activity.currentLabel = "";
                loader.activity.rebuildFunctionList();
                if (loader.pickerView == null) {
                    loader.activity.refreshValueLabels();
                }
                // The picker is rebuilt only if it is still open and is the same view that started
                // this sync.
                if (loader.activity.actionPickerOpen && loader.pickerView == loader.activity.pickerView) {
                    loader.activity.buildCategoryRail(loader.pickerView);
                    loader.activity.refreshPickerGrid(loader.pickerView);
                }
                if (loader.pickerView == null) {
                    // After the user responds to the new-feature offer, everything is refreshed.
                    CloudSync.offerNewFeatures(loader.activity, loader.activity.functionStore,
                            loader.activity.settings, loader.activity.accountStore,
                            () -> loader.activity.refreshAll());
                } else {
                    Toast.makeText(loader.activity, "云端目录已更新", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // A failure in any step above shows an error with the exception message; by this
                // point the button has already been restored.
                loader.activity.showMessage("目录更新失败", e.getMessage(), MainActivity.MessageLevel.ERROR);
            }
        }
    }
