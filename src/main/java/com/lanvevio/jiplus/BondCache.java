/*
 * Keeps relay pairing state in the private "jiplus_relay" preferences: the current board address,
 * device info tied to a board, an enabled flag and a generated 8-byte identity. Device info is
 * stored together with the board it came from and is returned only while that board is still
 * current. Changing the board clears the stored info.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class BondCache {
    private final SharedPreferences prefs;

    public String getBoard() {
        return prefs.getString("board", "");
    }

    public void setBoard(String board) {
        SharedPreferences.Editor editor = prefs.edit().putString("board", board);
        // getBoard still returns the old value here because the edit is not yet applied. A
        // different board in any letter case clears the device info, while the same board in
        // another case keeps it.
        if (!board.equalsIgnoreCase(getBoard())) {
            editor.remove("device_info")
                    .remove("device_info_mac");
        }
        editor.apply();
    }

    /**
     * Returns null when no board is set or when the stored info belongs to another board.
     */
    public BoardVersion getDeviceInfo() {
        return getBoard().isEmpty() || !getBoard().equalsIgnoreCase(prefs.getString("device_info_mac", ""))
                ? null : BoardVersion.fromHex(prefs.getString("device_info", ""));
    }

    public void setDeviceInfo(String board, BoardVersion deviceInfo) {
        // Info is saved only for the current board; a null value or an empty board is dropped
        // silently.
        if (deviceInfo == null || board.isEmpty() || !board.equalsIgnoreCase(getBoard())) return;
        prefs.edit()
                .putString("device_info_mac", board)
                .putString("device_info", deviceInfo.toHex())
                .apply();
    }

    public void setEnabled(boolean value) {
        prefs.edit().putBoolean("enabled", value).apply();
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    public byte[] getIdentity() {
        String identity = prefs.getString("identity", "");
        if (identity.length() != 16) {
            // A stored value whose length is not 16 is replaced by the first 16 hex characters of
            // a random UUID and saved.
            identity = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("identity", identity).apply();
        }

        byte[] bytes = new byte[8];
        for (int index = 0; index < bytes.length; index++) {
            // Each pair of hex characters becomes one byte, e.g. "0a" becomes 10, and "ff" becomes
            // -1 after the byte cast.
            bytes[index] = (byte) Integer.parseInt(identity.substring(index * 2, index * 2 + 2), 16);
        }
        return bytes;
    }

    public BondCache(Context context) {
        prefs = context.getSharedPreferences("jiplus_relay", Context.MODE_PRIVATE);
    }
}
