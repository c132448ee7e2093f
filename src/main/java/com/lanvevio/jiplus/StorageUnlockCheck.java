/*
 * Reports whether the current user's credential-encrypted storage is available, using UserManager
 * from Android 7 on.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * 检查当前用户的凭据加密存储是否已解锁。
 */
final class StorageUnlockCheck {
    /** Android 7 以下直接视为已解锁；查询抛出异常时按未解锁处理。 */
    static boolean isUserUnlocked(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return true;
        try {
            UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // A missing UserManager service is treated as unlocked.
            return manager == null || manager.isUserUnlocked();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private StorageUnlockCheck() {}
}
