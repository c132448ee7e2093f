package com.lanvevio.jiplus;

import android.content.Context;

/**
 * The app-wide values the EVA link reads: whether the app's background service is up, the VIN the
 * licence layer currently trusts and the key of the car model chosen in the app.
 */
final class AppPreferences {
    private final Context context;

    AppPreferences(Context context) {
        this.context = context;
    }

    boolean isServiceEnabled() {
        return KnobService.isServiceReady();
    }

    /** Empty when no VIN is usable. */
    String getVin() {
        return LicenseManager.getInstance(context).getCurrentVin();
    }

    String getVehicleType() {
        return CarModels.getCurrent().id;
    }
}
