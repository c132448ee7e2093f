/*
 * Keeps pairing state for scanner devices. tryPair writes profiles through DeviceRepository. The
 * other methods keep per-device strings in SharedPreferences under three keys: the bare key, and
 * the "identity|" and "discovery|" prefixes. saveDevice checks a new address and identity with
 * AddressFilter and isConflicting before it commits them.
 */
package com.lanvevio.jiplus;

import android.content.SharedPreferences;

/** Package-visible entry point for scanner pairing profiles. */
final class DeviceRegistry {
    private final SharedPreferences prefs;
    private final DeviceRepository deviceStore;

    DeviceRegistry(SharedPreferences prefs, DeviceRepository deviceStore) {
        this.prefs = prefs;
        this.deviceStore = deviceStore;
    }

    /**
     * Returns true at once for a known device. In restricted mode, only devices the repository
     * already lists may pair. The unrestricted path also sets an alias and a direct-mode binding;
     * if saving that binding fails, the binding revision is bumped and the pairing reports
     * failure. The result is read back from the repository.
     */
    boolean tryPair(String mac, boolean restricted) {
        if (deviceStore.hasDevice(mac)) return true;
        if (restricted && !deviceStore.listUlanziDevices().contains(mac)) return false;
        deviceStore.saveDeviceProfile(mac, "Ulanzi Dial", "knob",
                "D100H 协议已核对", "ulanzi");
        if (!restricted) {
            deviceStore.setDeviceAlias(mac, "优篮子 D100H");
            ActionConfig operation = deviceStore.getDeviceOperation(mac);
            operation.mode = "direct";
            if (!deviceStore.saveBinding(mac, operation)) {
                deviceStore.bumpBindingRevision(mac);
                return false;
            }
        }
        if (!deviceStore.hasCurrentDevice()) {
            deviceStore.saveDeviceRecord(mac, "Ulanzi Dial", "knob",
                    "D100H 协议已核对", "ulanzi");
        }
        return deviceStore.hasDevice(mac);
    }

    String getStoredValue(String mac) {
        return prefs.getString(mac, "");
    }

    /**
     * Another device clashes if it passes the name check and either has the same stored address or
     * shares a hashed identity. The device's own entry is skipped, so saving its current values
     * again is allowed.
     */
    boolean isConflicting(String mac, String address, String identity) {
        for (DeviceRepository.DeviceInfo device : deviceStore.loadProfiles()) {
            if (!DeviceConstants.isUlanziName(device.mac) || device.mac.equals(mac)) {
                continue;
            }
            if (address.equals(getStoredValue(device.mac))
                    || (AddressFilter.isHashedId(identity) && identity.equals(getIdentity(device.mac)))) {
                return true;
            }
        }
        return false;
    }

    String getDiscoveryInfo(String mac) {
        String address = getStoredValue(mac);
        if (AddressFilter.isMacAddress(address)) return address;
        // A stored value that is not a MAC address leads to the discovery key only when the device
        // has a hashed identity. Otherwise the result is empty.
        return AddressFilter.isHashedId(getIdentity(mac)) ? prefs.getString("discovery|" + mac, "") : "";
    }

    void migrateDiscovery(String mac) {
        String stored = getStoredValue(mac);
        // The removal and the discovery copy go into one editor, so both are applied together.
        SharedPreferences.Editor editor = prefs.edit().remove(mac);
        if (AddressFilter.isMacAddress(stored)) editor.putString("discovery|" + mac, stored);
        editor.apply();
    }

    String getIdentity(String mac) {
        return prefs.getString("identity|" + mac, "");
    }

    boolean saveDevice(String mac, String address, String identity,
                       String serviceUuid, String manufacturerId, boolean encrypted) {
        if (!DeviceConstants.isUlanziName(mac)) return false;
        AddressFilter filter = new AddressFilter(serviceUuid, manufacturerId, encrypted);
        if (!filter.matchesDevice(address, identity) || (!identity.isEmpty() && !AddressFilter.isHashedId(identity))
                || isConflicting(mac, address, identity)) {
            return false;
        }
        String oldAddress = getStoredValue(mac);
        String oldIdentity = getIdentity(mac);
        // commit() writes synchronously and reports failure. On failure the previous address and
        // identity are written back, and the result of that restore is ignored.
        if (prefs.edit().putString(mac, address).putString("identity|" + mac, identity).commit()) {
            return true;
        }
        prefs.edit().putString(mac, oldAddress).putString("identity|" + mac, oldIdentity).commit();
        return false;
    }
}
