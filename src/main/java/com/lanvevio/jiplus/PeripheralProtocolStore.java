/*
 * Stores per-device protocol settings in SharedPreferences: a model preset, a key as hex and an
 * angle flag, plus one global universal flag. Per-device keys are a prefix, a colon and the
 * normalized address. On API 24 and later it uses device-protected storage, which can be read
 * before the user first unlocks the device.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class PeripheralProtocolStore {
    private final SharedPreferences prefs;

    public PeripheralProtocolStore(Context context) {
        Context storage = Build.VERSION.SDK_INT >= 24
                ? context.createDeviceProtectedStorageContext() : context;
        prefs = storage.getSharedPreferences("peripheral_protocols", Context.MODE_PRIVATE);
    }

    public void saveDevice(String address, String modelId, String keyHex, boolean angleRequired) {
        // Unsupported models and unparsable keys are rejected, so a saved key parses again in
        // getKey.
        if (!DeviceNameFormatter.isSupportedModel(modelId) || DeviceNameFormatter.hexToBytes(keyHex) == null) {
            throw new IllegalArgumentException("protocol configuration");
        }
        prefs.edit().putString("preset" + scopedKey(address), modelId)
                .putString("key" + scopedKey(address), keyHex.trim())
                .putBoolean("angle" + scopedKey(address), angleRequired).apply();
    }

    private String scopedKey(String address) { return ":" + DeviceRepository.normalizeKey(address); }

    public void removeDevice(String address) {
        prefs.edit().remove("preset" + scopedKey(address)).remove("key" + scopedKey(address))
                .remove("angle" + scopedKey(address)).apply();
    }

    public void setUniversal(boolean enabled) { prefs.edit().putBoolean("universal", enabled).apply(); }
    public boolean isUniversal() { return prefs.getBoolean("universal", false); }

    public String getPreset(String address) {
        // Addresses passing DeviceConstants.isUlanziName always get the fixed preset, ignoring any
        // stored value.
        return DeviceConstants.isUlanziName(address)
                ? "ulanzi_d100h"
                : prefs.getString("preset" + scopedKey(address), "");
    }

    public byte[] getKey(String address) {
        return DeviceNameFormatter.hexToBytes(prefs.getString("key" + scopedKey(address), ""));
    }

    public boolean isAngleEnabled(String address) {
        return prefs.getBoolean("angle" + scopedKey(address), false);
    }
    boolean useMagneticPreset(String address) {
        return trySetPreset(address, "xiaomi_magnetic_o635yz");
    }

    boolean trySetPreset(String address, String modelId) {
        // Switches only to a remote model that differs from the current preset and only when a key
        // is stored. The switch clears the angle flag, and the return value tells whether anything
        // changed.
        if (!DeviceNameFormatter.isRemoteModel(modelId) || modelId.equals(getPreset(address))
                || getKey(address) == null) return false;
        prefs.edit().putString("preset" + scopedKey(address), modelId)
                .putBoolean("angle" + scopedKey(address), false).apply();
        return true;
    }
}
