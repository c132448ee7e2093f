package com.lanvevio.jiplus;

import android.app.NotificationChannel;

public final class NotificationChannels {
    /**
     * Only constructs the channel. Registering it with NotificationManager is left to the caller.
     */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
