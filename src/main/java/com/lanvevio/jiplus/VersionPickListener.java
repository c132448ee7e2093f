/*
 * Handles the choice of a system version from the list shown by CloudCatalogResultRunnable. It
 * starts a new catalog refresh for that version, reusing the original loader's button and picker
 * view.
 */
package com.lanvevio.jiplus;

import android.content.DialogInterface;

class VersionPickListener implements DialogInterface.OnClickListener {
        final CloudCatalogResultRunnable resultRunnable;
        final String[] versions;

        VersionPickListener(CloudCatalogResultRunnable resultRunnable, String[] versions) {
            this.resultRunnable = resultRunnable;
            this.versions = versions;
        }

        public void onClick(DialogInterface dialog, int which) {
            // The choice is ignored if the current car model changed while the dialog was open, so
            // the version is never fetched for the wrong model.
            if (resultRunnable.loader.modelKey.equals(CarModels.getCurrent().id)) {
                CloudCatalogLoader loader = resultRunnable.loader;
                loader.activity.refreshCatalog(loader.button, loader.pickerView, versions[which]);
            }
        }
    }
