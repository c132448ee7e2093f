/*
 * Copies the app's shared-preference XML files and two optional EVCC JSON files into a private
 * no-backup folder, through BackupArchiver, for both device-protected and credential-protected
 * storage. runStartupBackup makes one startup backup per installed version code and process, and
 * may leave the preference set empty. createBackup makes a uniquely named backup before an
 * install, after forcing pending preference writes to disk. Both entry points are synchronized on
 * the class, and so is the completedBackups set.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Creates private backups of shared preferences and selected data files.
 */
final class UpgradeBackupManager {
    /**
     * Holds directory-plus-id identities of startup backups finished in this process. It is only
     * touched from backupOnce, which runs under the class lock.
     */
    private static final Set<String> completedBackups = new HashSet<>();

    private UpgradeBackupManager() {}

    /** Backs up at startup; returns false when the backup could not be completed. */
    static synchronized boolean runStartupBackup(Context base) {
        try {
            // The device-protected scope is backed up even while the user is locked; the
            // credential scope is skipped and false is returned.
            if (Build.VERSION.SDK_INT >= 24) {
                backupOnce(base.createDeviceProtectedStorageContext(), "de");
            }
            if (!StorageUnlockCheck.isUserUnlocked(base)) return false;
            backupOnce(protectedContext(base), "ce");
            return true;
        } catch (Exception e) {
            // Only the exception class name is logged, not its message.
            Log.e("StartXBackup", "自动备份未完成，暂停配置构造器迁移: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /** Backs up before an install; throws when storage is locked or the backup fails. */
    static synchronized void createBackup(Context base) throws Exception {
        if (!StorageUnlockCheck.isUserUnlocked(base)) throw new IOException("storage locked");
        // Time plus a random UUID gives each call a new id; both scopes share it.
        String backupId = "ota-" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString();
        if (Build.VERSION.SDK_INT >= 24) {
            writeBackup(base.createDeviceProtectedStorageContext(), "de", backupId, false, true);
        }
        writeBackup(protectedContext(base), "ce", backupId, false, true);
    }

    private static Context protectedContext(Context base) throws IOException {
        Context app = base.getApplicationContext();
        if (app != null) base = app;
        // A device-protected context would read the wrong storage for the credential scope, so it
        // is rejected.
        if (Build.VERSION.SDK_INT >= 24 && base.isDeviceProtectedStorage()) {
            throw new IOException("credential context unavailable");
        }
        return base;
    }

    private static File backupDirectory(Context base) {
        return new File(base.getNoBackupFilesDir(), "upgrade-backups");
    }

    /** Collects preference files and selected data files and hands them to the archiver. */
    private static void writeBackup(Context base, String scopeName, String backupId,
                                    boolean allowEmpty, boolean flushBeforeSnapshot)
            throws Exception {
        File prefsRoot = new File(base.getFilesDir().getParentFile(), "shared_prefs");
        if (flushBeforeSnapshot && prefsRoot.isDirectory()) {
            File[] prefs = prefsRoot.listFiles();
            if (prefs == null) throw new IOException("cannot list preferences");
            for (File pref : prefs) {
                String name = pref.getName();
                if (!name.endsWith(".xml") && !name.endsWith(".xml.bak")) continue;
                // indexOf(".xml") strips both suffixes: "settings.xml.bak" becomes "settings".
                String preferenceName = name.substring(0, name.indexOf(".xml"));
                // Committing an empty edit writes pending in-memory changes to the XML file before
                // it is copied.
                if (!base.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                        .edit().commit()) {
                    throw new IOException("cannot flush preferences");
                }
            }
        }
        // TreeMap keeps archive entries sorted by path.
        Map<String, File> sources = new TreeMap<>();
        if (prefsRoot.exists()) {
            File[] prefs = prefsRoot.listFiles();
            if (prefs == null) throw new IOException("cannot list preferences");
            for (File pref : prefs) {
                if (!pref.isFile()
                        || (!pref.getName().endsWith(".xml")
                        && !pref.getName().endsWith(".xml.bak"))) continue;
                // Rejects entries whose canonical path leaves the preferences folder, such as
                // symlinks.
                if (!pref.getCanonicalFile().getParentFile().equals(prefsRoot.getCanonicalFile())) {
                    throw new IOException("preference path");
                }
                sources.put("shared_prefs/" + pref.getName(), pref);
            }
        }
        for (String local : new String[] {"evcc_aidl.json", "evcc_picker_cache.json"}) {
            File file = new File(base.getFilesDir(), local);
            if (file.isFile()) sources.put("files/" + local, file);
        }
        PackageInfo info = base.getPackageManager()
                .getPackageInfo(base.getPackageName(), 0);
        Properties pending = new Properties();
        pending.setProperty("format", "StartX-private-backup-v1");
        pending.setProperty("installedVersionCode",
                Integer.toString(info.versionCode));
        pending.setProperty("installedVersionName",
                info.versionName == null ? "" : info.versionName);
        pending.setProperty("scope", scopeName);
        pending.setProperty("reason",
                allowEmpty ? "before-first-config-read" : "before-install");
        pending.setProperty("createdAt", Long.toString(System.currentTimeMillis()));
        BackupArchiver.createBackup(backupDirectory(base), backupId, sources,
                pending, allowEmpty);
    }

    /** Backs up at most once per process for each backup directory and installed version code. */
    private static void backupOnce(Context base, String scopeName) throws Exception {
        PackageInfo info = base.getPackageManager()
                .getPackageInfo(base.getPackageName(), 0);
        // Example: version code 57 gives "startup-57". The identity includes the directory, so
        // device-protected and credential scopes are tracked separately.
        String backupId = "startup-" + info.versionCode;
        String identity = backupDirectory(base).getAbsolutePath() + "/" + backupId;
        if (completedBackups.contains(identity)) return;
        writeBackup(base, scopeName, backupId, true, false);
        // Recorded only after a successful write, so a failed backup is retried on the next call.
        completedBackups.add(identity);
    }
}
