/*
 * Builds a shell command that grants this package WRITE_SECURE_SETTINGS for the user owning an app
 * UID; for example, 1010123 gives user 10.
 */
package com.lanvevio.jiplus;

final class PermissionGrant {
    static String buildGrantCommand(int uid) {
        if (uid < 10000 || uid % 100000 < 10000) {
            throw new IllegalArgumentException("Application UID required");
        }
        int userId = uid / 100000;
        return "pm grant --user " + userId
                + " com.lanvevio.jiplus android.permission.WRITE_SECURE_SETTINGS";
    }
}
