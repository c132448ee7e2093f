package com.lanvevio.jiplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class NotificationChannels {
    /**
     * Only constructs the channel. Registering it with NotificationManager is left to the caller.
     */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /** A builder posting to the given channel, which the caller has registered (API 26+). */
    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
