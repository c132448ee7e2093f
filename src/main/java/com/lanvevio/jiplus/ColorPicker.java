/*
 * Keeps the update channel (stable or test) and the automatic-check switch in a preference ledger,
 * and gives each its own revision counter that every change bumps. getState seeds the channel from
 * the manifest metadata on first read. UpdateState.writeTo stamps channel and revision onto an
 * Intent, and isUpdateAllowed later checks those stamps, plus any automaticRevision extra, against
 * the ledger. Work queued before setChannel or setAutomatic changed a revision is therefore
 * refused.
 */
package com.lanvevio.jiplus;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class ColorPicker {
    public static final String CHANNEL_OWNER = "owner";
    public static final String CHANNEL_STABLE = "stable";
    public static final String CHANNEL_TEST = "test";

    public static final String MANIFEST_PATH = "/ota/owner/manifest.json";
    public static final String RELEASE_CHANNEL_KEY = "com.lanvevio.jiplus.RELEASE_CHANNEL";

    private ColorPicker() {}

    /**
     * The constructor folds every channel except test into stable, so owner or null becomes
     * stable.
     */
    public static final class UpdateState {
        public final String channel;
        public final long revision;

        public UpdateState(String channel, long revision) {
            this.channel = normalizeChannel(channel);
            this.revision = revision;
        }

        public void writeTo(Intent intent) {
            intent.putExtra("updateChannel", channel);
            intent.putExtra("updateRevision", revision);
        }

        public boolean isCurrent(Context context) {
            return sameAs(getState(context));
        }

        public boolean sameAs(UpdateState state) {
            return state != null && channel.equals(state.channel) && revision == state.revision;
        }

        public String getManifestPath() {
            return "/ota/" + channel + "/manifest.json";
        }
    }

    public static boolean isAutomatic(Context context) {
        return getPrefs(context).getBoolean("automatic", true);
    }

    /**
     * A job stamped 2 is rejected once a toggle has moved the ledger to 3, and any job is rejected
     * while automatic checks are off.
     */
    public static boolean isAutomaticRevisionCurrent(Context context, long revision) {
        return isAutomatic(context) && revision == getAutomaticRevision(context);
    }

    /**
     * 手动检查或下载拥有主动意图；automaticRevision 必须同时匹配开启时的账本修订。
     */
    public static boolean isUpdateAllowed(Context context, Intent intent) {
        // The revision check is skipped when fromUser is true, but the channel check below still
        // applies.
        if (intent.hasExtra("automaticRevision")) {
            boolean manual = intent.getBooleanExtra("fromUser", false);
            if (!manual && !isAutomaticRevisionCurrent(context, intent.getLongExtra("automaticRevision", -1L))) {
                return false;
            }
        }
        if (!intent.hasExtra("updateChannel")) return true;
        String channel = intent.getStringExtra("updateChannel");
        long revision = intent.getLongExtra("updateRevision", -1L);
        // Only explicit test or stable stamps pass, because the constructor would otherwise turn
        // an owner stamp into stable. Example: stamp test/5 passes against ledger test/5 and fails
        // against test/6.
        boolean known = CHANNEL_TEST.equals(channel) || CHANNEL_STABLE.equals(channel);
        return known && new UpdateState(channel, revision).isCurrent(context);
    }

    public static long getAutomaticRevision(Context context) {
        return getPrefs(context).getLong("automaticRevision", 0L);
    }

    public static String getReleaseChannel(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            // Missing metadata, a missing key and any lookup exception all yield stable.
            return normalizeChannel(info.metaData == null
                ? null : info.metaData.getString(RELEASE_CHANNEL_KEY));
        } catch (Exception e) {
            return CHANNEL_STABLE;
        }
    }

    private static void cancelNotification(Context context) {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(2);
    }

    public static String channelLabel(String channel) {
        if (CHANNEL_OWNER.equals(channel)) return "车主专属";
        // Any value other than owner or stable, including null, gets the public test label.
        return CHANNEL_STABLE.equals(channel) ? "稳定版" : "公开测试版";
    }

    public static synchronized UpdateState getState(Context context) {
        return readState(getPrefs(context), getReleaseChannel(context));
    }

    /** 版本选择是显式账本事务；成功后后台通知不再有效。 */
    public static synchronized boolean setChannel(Context context, boolean test) {
        UpdateState old = getState(context);
        String next = test ? CHANNEL_TEST : CHANNEL_STABLE;
        // Re-selecting the current channel succeeds without bumping the revision, so existing
        // stamps stay valid.
        if (old.channel.equals(next)) return true;
        // commit writes synchronously, so the notification is cancelled only after the change is
        // persisted.
        boolean ok = getPrefs(context).edit()
            .putString("channel", next)
            .putLong("revision", old.revision + 1L)
            .commit();
        if (ok) cancelNotification(context);
        return ok;
    }

    /** 自动检查开关也进入新账本；关闭后仅撤销后台释放通知。 */
    public static synchronized boolean setAutomatic(Context context, boolean enabled) {
        if (isAutomatic(context) == enabled) return true;
        boolean ok = getPrefs(context).edit()
            .putBoolean("automatic", enabled)
            .putLong("automaticRevision", getAutomaticRevision(context) + 1L)
            .commit();
        // Only disabling revokes the notification; enabling leaves it in place.
        if (ok && !enabled) cancelNotification(context);
        return ok;
    }

    public static SharedPreferences getPrefs(Context context) {
        Context app = context.getApplicationContext();
        // On API 24+ the ledger lives in device-protected storage, which can be read before the
        // user unlocks; if that context can't be created, the ordinary app context is used.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                app = app.createDeviceProtectedStorageContext();
            } catch (RuntimeException ignored) {
            }
        }
        return app.getSharedPreferences("startx_updates", Context.MODE_PRIVATE);
    }

    public static String normalizeChannel(String channel) {
        return CHANNEL_TEST.equals(channel) ? CHANNEL_TEST : CHANNEL_STABLE;
    }

    static UpdateState readState(SharedPreferences prefs, String initialChannel) {
        long revision = prefs.getLong("revision", 0L);
        String stored = prefs.getString("channel", "");
        String channel = prefs.getInt("channelSchema", 0) == 1
            ? normalizeChannel(stored) : normalizeChannel(initialChannel);
        // Writes when the schema is new or the stored channel isn't normalised, and bumps the
        // revision. Example: empty prefs with test metadata give test/1 and schema 1, and the next
        // read returns test/1 without writing.
        if (prefs.getInt("channelSchema", 0) != 1 || !channel.equals(stored)) {
            revision++;
            prefs.edit()
                .putString("channel", channel)
                .putLong("revision", revision)
                .putInt("channelSchema", 1)
                .commit();
        }
        return new UpdateState(channel, revision);
    }
}
