/*
 * Backs up and restores the app's protected SharedPreferences configuration as .jiplus-backup
 * archives, and remembers where backups should go. A backup snapshots the device-protected ("de")
 * and credential ("ce") stores that ProtectedConfig lists, adds summary metadata, writes it
 * through BackupStore, reads it back to verify it, and publishes it to a chosen document tree, a
 * chosen shared-storage folder, or Downloads/JiPlus/backups. A restore first writes a full
 * rollback snapshot to no-backup storage, then merges each incoming store with the current values
 * and applies the result through SharedPrefsStore. Backup, restore, listing and inspection all run
 * under one shared lock. Two preference files hold the chosen location and the state of the
 * first-run backup prompt.
 */
package com.lanvevio.jiplus;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Static-only utility; the private constructor near the end keeps it from being instantiated.
 */
public final class ConfigBackups {
    /**
     * Used both as the MIME type of MediaStore inserts and for documents created in a user-chosen
     * tree.
     */
    public static final String BACKUP_MIME_TYPE = "application/vnd.bobo.jiplus-backup";
    /**
     * Serves as the RELATIVE_PATH on MediaStore inserts and as the exact-match filter in
     * queryDownloadBackups, so both must use this same string, trailing slash included;
     * getBackupDirectory builds the same folder as a File for releases before Q.
     */
    public static final String RELATIVE_BACKUP_PATH = Environment.DIRECTORY_DOWNLOADS + "/JiPlus/backups/";
    /**
     * Stored as the "source" metadata value; createBackupForSource compares against
     * SOURCE_BEFORE_OTA to choose the beforeOta flag.
     */
    private static final String SOURCE_MANUAL = "manual";
    private static final String SOURCE_BEFORE_OTA = "before-ota";
    /**
     * Holds the "decided" and "pending" flags read by shouldPromptBackup.
     */
    private static final String PREFS_PROMPT_NAME = "configuration_backup_prompt";
    private static final String PREFS_LOCATION_NAME = "configuration_backup_location";
    /**
     * TREE_URI_KEY and DIRECTORY_PATH_KEY are kept mutually exclusive: each setter removes the
     * other key in the same commit.
     */
    private static final String TREE_URI_KEY = "tree_uri";
    private static final String DIRECTORY_PATH_KEY = "directory_path";
    private static final String PROMPT_DECIDED_KEY = "decided";
    private static final String PROMPT_PENDING_KEY = "pending";
    /**
     * Rollback snapshots live under getNoBackupFilesDir, and pruneOldBackups keeps at most
     * MAX_ROLLBACKS of them.
     */
    private static final String ROLLBACK_DIR = "configuration-restore-rollbacks";
    private static final int MAX_ROLLBACKS = 3;
    /**
     * Carries the library export from backupWithLibraryJson into snapshotConfiguration on the same
     * thread without threading a parameter through createManualBackup; other threads see null
     * here.
     */
    private static final ThreadLocal<String> LIBRARY_JSON_HOLDER = new ThreadLocal<>();
    /**
     * Shared monitor for backup, restore and inspection; Java monitors are reentrant, so
     * listBackups can call readBackupInfoFromUri while already holding it.
     */
    private static final Object LOCK = new Object();

    /**
     * Returns null when nothing is stored (empty default) or when parsing the stored string
     * throws.
     */
    public static Uri getBackupTreeUri(Context context) {
        String treeUri = appContext(context).getSharedPreferences(PREFS_LOCATION_NAME, Context.MODE_PRIVATE)
                .getString(TREE_URI_KEY, "");
        try {
            return treeUri.length() == 0 ? null : Uri.parse(treeUri);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes a persistable read/write grant so the tree URI stays usable across restarts, then
     * saves it and drops any saved directory path. commit() is synchronous, and a false result
     * becomes an IOException.
     */
    public static void setBackupTreeUri(Context context, Uri treeUri) throws IOException {
        if (treeUri == null) {
            throw new IOException("no backup directory selected");
        }
        Context app = appContext(context);
        try {
            app.getContentResolver().takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
        } catch (SecurityException e) {
            throw new IOException("backup directory permission was not granted", e);
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS_LOCATION_NAME, Context.MODE_PRIVATE);
        if (!prefs.edit().putString(TREE_URI_KEY, treeUri.toString()).remove(DIRECTORY_PATH_KEY).commit()) {
            throw new IOException("cannot remember backup directory");
        }
    }

    /**
     * Accepts a plain directory only after validateBackupDirectory passes and a real write
     * succeeds there.
     */
    public static void setBackupDirectory(Context context, File directory) throws IOException {
        File valid = validateBackupDirectory(directory);
        // The probe writes one byte, fsyncs and checks that the length is exactly 1, which catches
        // directories that list fine but do not accept writes.
        File probe = File.createTempFile(".jiplus-write-check-", ".tmp", valid);
        try {
            try (FileOutputStream out = new FileOutputStream(probe)) {
                out.write(1);
                out.getFD().sync();
            }
            if (probe.length() != 1L) {
                throw new IOException("所选目录无法可靠写入");
            }
        } finally {
            if (!probe.delete()) {
                throw new IOException("所选目录无法清理临时文件");
            }
        }
        Context app = appContext(context);
        SharedPreferences prefs = app.getSharedPreferences(PREFS_LOCATION_NAME, Context.MODE_PRIVATE);
        // The canonical path is what gets saved, and the tree URI is removed at the same time.
        if (!prefs.edit().putString(DIRECTORY_PATH_KEY, valid.getAbsolutePath()).remove(TREE_URI_KEY).commit()) {
            throw new IOException("无法保存备份位置");
        }
    }

    /**
     * Resolves the canonical file before checking containment, so the check applies to the
     * resolved location (after ".." and links) rather than the path as written. The directory is
     * accepted if it lies within any root returned by SharedStorage.listStorageRoots.
     */
    private static File validateBackupDirectory(File directory) throws IOException {
        if (directory == null || !directory.isDirectory()) {
            throw new IOException("备份目录不存在或 U 盘已移除");
        }
        File canonical = directory.getCanonicalFile();
        File[] roots = SharedStorage.listStorageRoots(android.os.Environment.getExternalStorageDirectory());
        boolean allowed = false;
        for (File root : roots) {
            if (SharedStorage.isWithinSharedArea(root, canonical)) {
                allowed = true;
                break;
            }
        }
        if (!allowed) {
            throw new IOException("备份目录不在可用共享存储或 U 盘中");
        }
        return canonical;
    }

    /**
     * Unlike resetBackupLocation, does not report a failed commit.
     */
    public static void clearBackupLocation(Context context) {
        appContext(context).getSharedPreferences(PREFS_LOCATION_NAME, Context.MODE_PRIVATE)
                .edit().remove(TREE_URI_KEY).remove(DIRECTORY_PATH_KEY).commit();
    }

    /**
     * Prompt state: once "decided" is set it never prompts; while "pending" it always prompts;
     * otherwise it prompts only when configuration is empty. Storage must also be unlocked.
     */
    public static boolean shouldPromptBackup(Context context) {
        if (!StorageUnlockCheck.isUserUnlocked(context)) {
            return false;
        }
        SharedPreferences prompt = context.getSharedPreferences(PREFS_PROMPT_NAME, Context.MODE_PRIVATE);
        if (prompt.getBoolean(PROMPT_DECIDED_KEY, false)) {
            return false;
        }
        if (prompt.getBoolean(PROMPT_PENDING_KEY, false)) {
            return true;
        }
        if (!isConfigurationEmpty(context)) {
            return false;
        }
        // Persisting "pending" keeps this returning true on later calls, even after configuration
        // stops being empty, until dismissBackupPrompt records a decision.
        prompt.edit().putBoolean(PROMPT_PENDING_KEY, true).commit();
        return true;
    }

    /**
     * Offers a restore only when storage is unlocked, the configuration is empty, and the newest
     * valid backup hasContent. If the newest valid backup is empty, an older one with content is
     * not considered.
     */
    public static BackupEntry findRestorableBackup(Context context) {
        if (!StorageUnlockCheck.isUserUnlocked(context) || !isConfigurationEmpty(context)) {
            return null;
        }
        BackupEntry entry = findLatestValidBackup(context);
        return entry != null && entry.info.hasContent() ? entry : null;
    }

    /**
     * Relies on listBackups returning entries newest first, so the first valid entry is the most
     * recent one.
     */
    public static BackupEntry findLatestValidBackup(Context context) {
        for (BackupEntry entry : listBackups(context)) {
            if (entry.valid) return entry;
        }
        return null;
    }

    /**
     * Setting "decided" makes shouldPromptBackup return false from now on; "pending" is cleared in
     * the same commit.
     */
    public static void dismissBackupPrompt(Context context) {
        context.getSharedPreferences(PREFS_PROMPT_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PROMPT_DECIDED_KEY, true)
                .remove(PROMPT_PENDING_KEY)
                .commit();
    }

    /**
     * Configuration counts as empty only when extractProtectedValues yields nothing for every
     * listed store in both scopes. Any exception returns false, so errors count as "has
     * configuration" and suppress both the prompt and the restore offer.
     */
    public static boolean isConfigurationEmpty(Context context) {
        try {
            Context app = appContext(context);
            Context deviceProtected = deviceProtectedContext(app);
            for (String store : ProtectedConfig.getScopeKeys("de")) {
                Map<String, ?> values = deviceProtected.getSharedPreferences(store, Context.MODE_PRIVATE).getAll();
                if (!ProtectedConfig.extractProtectedValues(store, values).isEmpty()) return false;
            }
            for (String store : ProtectedConfig.getScopeKeys("ce")) {
                Map<String, ?> values = app.getSharedPreferences(store, Context.MODE_PRIVATE).getAll();
                if (!ProtectedConfig.extractProtectedValues(store, values).isEmpty()) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes straight into the validated directory, then reads the written file back to build its
     * BackupInfo. The entry carries a File and no URI.
     */
    public static BackupEntry backupToDirectory(Context context, File directory, boolean beforeOta)
            throws IOException {
        synchronized (LOCK) {
            File target = validateBackupDirectory(directory);
            BackupStore.BackupData snapshot = snapshotConfiguration(
                    context,
                    beforeOta ? SOURCE_BEFORE_OTA : SOURCE_MANUAL,
                    true
            );
            File backup = BackupStore.writeBackup(
                    target,
                    newBackupName(snapshot.metadata.get("createdAt")),
                    snapshot
            );
            return new BackupEntry(null, backup, backup.getName(), buildBackupInfo(
                    BackupStore.readBackup(backup),
                    snapshot
            ));
        }
    }

    /**
     * Stages the archive in cache, copies it into a hidden pending document, verifies the copy as
     * stored by the provider, and only then renames it to its final name.
     */
    public static BackupEntry backupToTree(Context context, Uri treeUri, boolean beforeOta) throws IOException {
        synchronized (LOCK) {
            if (treeUri == null) {
                throw new IOException("no backup directory selected");
            }
            Context app = appContext(context);
            BackupStore.BackupData snapshot = snapshotConfiguration(
                    app,
                    beforeOta ? SOURCE_BEFORE_OTA : SOURCE_MANUAL,
                    true
            );
            String baseName = newBackupName(snapshot.metadata.get("createdAt"));
            String fileName = baseName + ".jiplus-backup";
            File staged = BackupStore.writeBackup(
                    getStagingDirectory(app),
                    baseName,
                    snapshot
            );
            Uri pending = null;
            try {
                ContentResolver resolver = app.getContentResolver();
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                        treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri)
                );
                // For a final name "X.jiplus-backup" the pending document is
                // ".X.jiplus-backup.pending", so listings that filter on the .jiplus-backup suffix
                // skip it until the rename.
                pending = DocumentsContract.createDocument(
                        resolver,
                        parent,
                        BACKUP_MIME_TYPE,
                        "." + fileName + ".pending"
                );
                if (pending == null) {
                    throw new IOException("cannot create backup in selected directory");
                }
                copyToUri(resolver, pending, staged);
                // Reads the bytes back through the provider rather than trusting the staged file,
                // then runs the same validation that listing and restore use.
                File verify = stageToTempFile(app, pending, "verify-tree-");
                BackupStore.ConfigurationArchive archive;
                try {
                    archive = BackupStore.readBackup(verify);
                    ProtectedConfig.validateBackup(archive.data);
                } finally {
                    verify.delete();
                }
                // The provider may return a new URI after a rename, so the returned value, not the
                // pending one, goes into the entry.
                Uri published = DocumentsContract.renameDocument(resolver, pending, fileName);
                if (published == null) {
                    throw new IOException("cannot publish backup in selected directory");
                }
                return new BackupEntry(published, null, fileName, new BackupInfo(archive));
            } catch (Exception e) {
                if (pending != null) {
                    try {
                        DocumentsContract.deleteDocument(app.getContentResolver(), pending);
                    } catch (Exception ignored) {
                    }
                }
                throw e instanceof IOException ? (IOException) e : new IOException("selected backup directory failed", e);
            } finally {
                staged.delete();
            }
        }
    }

    public static BackupEntry createOtaBackup(Context context) throws IOException {
        return createBackupForSource(context, SOURCE_BEFORE_OTA);
    }

    public static BackupEntry createManualBackup(Context context) throws IOException {
        return createBackupForSource(context, SOURCE_MANUAL);
    }

    /**
     * Location priority: a saved tree URI first, then a saved directory path, then the default
     * Downloads location through createBackup.
     */
    private static BackupEntry createBackupForSource(Context context, String source) throws IOException {
        Uri configured = getBackupTreeUri(context);
        if (configured != null) {
            return backupToTree(context, configured, SOURCE_BEFORE_OTA.equals(source));
        }
        Context app = appContext(context);
        String path = app.getSharedPreferences(PREFS_LOCATION_NAME, Context.MODE_PRIVATE)
                .getString(DIRECTORY_PATH_KEY, "");
        if (path != null && !path.isEmpty()) {
            return backupToDirectory(context, new File(path), SOURCE_BEFORE_OTA.equals(source));
        }
        return createBackup(context, source);
    }

    public static void resetBackupLocation(Context context) throws IOException {
        Context app = appContext(context);
        SharedPreferences prefs = app.getSharedPreferences(PREFS_LOCATION_NAME, Context.MODE_PRIVATE);
        if (!prefs.edit().remove(TREE_URI_KEY).remove(DIRECTORY_PATH_KEY).commit()) {
            throw new IOException("无法恢复默认备份位置");
        }
    }

    /**
     * The library export is taken once, up front, and the ThreadLocal is cleared in finally so a
     * later backup on this thread does not reuse stale JSON. The LibraryBackup is closed only
     * after the backup has finished.
     */
    static BackupEntry backupWithLibraryJson(Context context) throws IOException {
        try (LibraryBackup libraryStore = new LibraryBackup(context)) {
            LIBRARY_JSON_HOLDER.set(libraryStore.exportData());
            try {
                return createManualBackup(context);
            } finally {
                LIBRARY_JSON_HOLDER.remove();
            }
        }
    }

    /**
     * Default location. On Q and later it goes through a pending MediaStore Downloads row; on
     * earlier releases it writes a File into the public Downloads folder.
     */
    private static BackupEntry createBackup(Context context, String source) throws IOException {
        synchronized (LOCK) {
            Context app = appContext(context);
            BackupStore.BackupData snapshot = snapshotConfiguration(app, source, true);
            String createdAt = snapshot.metadata.get("createdAt");
            String baseName = newBackupName(createdAt);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File staged = BackupStore.writeBackup(
                        getStagingDirectory(app),
                        baseName,
                        snapshot
                );
                Uri uri = null;
                try {
                    ContentResolver resolver = app.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, staged.getName());
                    values.put(MediaStore.Downloads.MIME_TYPE, BACKUP_MIME_TYPE);
                    values.put(MediaStore.Downloads.RELATIVE_PATH, RELATIVE_BACKUP_PATH);
                    // IS_PENDING=1 keeps the row hidden from other apps until the verified content
                    // is published below.
                    values.put(MediaStore.Downloads.IS_PENDING, 1);
                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new IOException("cannot create shared backup file");
                    }
                    copyToUri(resolver, uri, staged);
                    File verify = stageToTempFile(app, uri, "verify-");
                    BackupStore.ConfigurationArchive archive;
                    try {
                        archive = BackupStore.readBackup(verify);
                        ProtectedConfig.validateBackup(archive.data);
                    } finally {
                        verify.delete();
                    }
                    ContentValues publish = new ContentValues();
                    publish.put(MediaStore.Downloads.IS_PENDING, 0);
                    // Publishing must update exactly one row; any other count is treated as
                    // failure, and the catch block deletes the row.
                    if (resolver.update(uri, publish, null, null) != 1) {
                        throw new IOException("cannot publish shared backup atomically");
                    }
                    return new BackupEntry(uri, null, staged.getName(), buildBackupInfo(archive, snapshot));
                } catch (Exception e) {
                    // Removes the half-written MediaStore row on a best-effort basis so no
                    // unverified file is left visible.
                    if (uri != null) {
                        try {
                            app.getContentResolver().delete(uri, null, null);
                        } catch (Exception ignored) {
                        }
                    }
                    throw e instanceof IOException ? (IOException) e : new IOException("shared backup failed", e);
                } finally {
                    staged.delete();
                }
            }
            // Pre-Q path: the archive is written directly and read back once to build the returned
            // info.
            File backup = BackupStore.writeBackup(
                    getBackupDirectory(),
                    baseName,
                    snapshot
            );
            return new BackupEntry(null, backup, backup.getName(),
                    buildBackupInfo(BackupStore.readBackup(backup), snapshot));
        }
    }

    /**
     * The snapshot is only checked for null; every reported field comes from the archive as it was
     * read back.
     */
    private static BackupInfo buildBackupInfo(BackupStore.ConfigurationArchive archive,
                                              BackupStore.BackupData snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("missing source snapshot");
        }
        return new BackupInfo(archive);
    }

    /**
     * Copies the content at the URI into a private staging file (capped in size) before parsing
     * it, and always deletes that copy.
     */
    public static RestoreResult restoreFromUri(Context context, Uri uri) throws IOException {
        synchronized (LOCK) {
            File staged = stageToTempFile(context, uri, "restore-");
            try {
                return applyRestore(context, BackupStore.readBackup(staged));
            } finally {
                staged.delete();
            }
        }
    }

    /**
     * When an entry has both a URI and a file, the URI is used.
     */
    public static RestoreResult restoreEntry(Context context, BackupEntry entry) throws IOException {
        if (entry == null || !entry.valid) throw new IOException("selected backup is invalid");
        if (entry.uri != null) return restoreFromUri(context, entry.uri);
        if (entry.file != null) return restoreFromFile(context, entry.file);
        throw new IOException("backup file is unavailable");
    }

    public static RestoreResult restoreFromFile(Context context, File backupFile) throws IOException {
        synchronized (LOCK) {
            return applyRestore(context, BackupStore.readBackup(backupFile));
        }
    }

    /**
     * Order matters: the incoming archive is validated before anything is touched, and the
     * rollback snapshot is written before any store is overwritten.
     */
    private static RestoreResult applyRestore(Context context, BackupStore.ConfigurationArchive incoming)
            throws IOException {
        ProtectedConfig.validateBackup(incoming.data);
        Context app = appContext(context);
        SharedPrefsStore store = new SharedPrefsStore(app);
        // With includeLibraryJson false, each listed store is captured with all of its raw values
        // rather than only the protected ones, so the rollback covers everything the restore might
        // overwrite.
        BackupStore.BackupData before = snapshotConfiguration(app, "before-restore", false);
        File rollbackDir = getRollbackDirectory(app);
        // Timestamp plus random UUID makes each rollback name unique even for restores within the
        // same millisecond.
        File rollback = BackupStore.writeBackup(
                rollbackDir,
                "restore-" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString(),
                before
        );
        // Keeps the new rollback plus the newest MAX_ROLLBACKS-1 others.
        pruneOldBackups(rollback.getParentFile(), rollback, MAX_ROLLBACKS);

        BackupStore.BackupData merged = new BackupStore.BackupData();
        merged.metadata.putAll(incoming.data.metadata);
        for (Map.Entry<String, Map<String, Object>> entry : incoming.data.stores.entrySet()) {
            // The library pseudo-store is handled separately below, not merged as preferences.
            if ("ce/jilisten_library".equals(entry.getKey())) {
                continue;
            }
            String storeKey = entry.getKey();
            // Store keys have the form "scope/name", for example "ce/automation_v1" splits into
            // scope "ce" and name "automation_v1"; readStore rejects names that ProtectedConfig
            // does not accept for the scope.
            int separator = storeKey.indexOf('/');
            String scope = storeKey.substring(0, separator);
            String name = storeKey.substring(separator + 1);
            Map<String, Object> current = store.readStore(scope, name);
            // Combines the backed-up values with what is currently stored for that name; the
            // result becomes the full content written for the store.
            Map<String, Object> values = ProtectedConfig.mergeStoreValues(
                    name,
                    entry.getValue(),
                    current);
            merged.putStore(scope, name, values);
        }
        // The library JSON is imported first, and restorePlaylistLinks receives the merged data
        // before applySnapshot runs, so any change it makes to merged is part of what gets
        // written.
        if (incoming.data.stores.containsKey("ce/jilisten_library")) {
            try (LibraryBackup libraryStore = new LibraryBackup(app)) {
                LibraryBackup.restorePlaylistLinks(merged, libraryStore.importData(
                        (String) incoming.data.stores.get("ce/jilisten_library").get("json")));
            }
        }
        BackupStore.applySnapshot(merged, store);
        return new RestoreResult(new BackupInfo(incoming), rollback);
    }

    /**
     * Gathers entries from MediaStore (Q and later), the default folder and the saved directory,
     * in that order. An exception in any source stops collection silently and returns what was
     * gathered so far.
     */
    public static List<BackupEntry> listBackups(Context context) {
        synchronized (LOCK) {
            ArrayList<BackupEntry> entries = new ArrayList<>();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    entries.addAll(queryDownloadBackups(context));
                }
                collectLocalBackups(entries);
                collectConfiguredBackups(context, entries);
            } catch (Exception ignored) {
            }
            // Newest createdAt first; entries without info count as 0 and sink to the end.
            // Collections.sort is stable, so ties keep source order.
            Collections.sort(entries, new Comparator<BackupEntry>() {
                @Override
                public int compare(BackupEntry left, BackupEntry right) {
                    long l = left.info == null ? 0L : left.info.createdAt;
                    long r = right.info == null ? 0L : right.info.createdAt;
                    return Long.compare(r, l);
                }
            });
            return entries;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static List<BackupEntry> queryDownloadBackups(Context context) throws IOException {
        Context app = appContext(context);
        ContentResolver resolver = app.getContentResolver();
        ArrayList<BackupEntry> entries = new ArrayList<>();
        String[] projection = {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME};
        try (Cursor cursor = resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Downloads.RELATIVE_PATH + "=?",
                new String[]{RELATIVE_BACKUP_PATH},
                MediaStore.Downloads.DATE_MODIFIED + " DESC"
        )) {
            if (cursor == null) {
                return entries;
            }
            int shown = 0;
            // moveToNext runs before the counter, so at most 100 rows are examined, and rows whose
            // names are filtered out still count toward that limit.
            while (cursor.moveToNext() && shown++ < 100) {
                String name = cursor.getString(1);
                if (name != null && name.endsWith(".jiplus-backup")) {
                    Uri uri = ContentUris.withAppendedId(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            cursor.getLong(0)
                    );
                    try {
                        // Each match is staged and fully validated; an unreadable or invalid file
                        // still appears in the list, marked invalid with a user-facing reason.
                        entries.add(new BackupEntry(uri, null, name, readBackupInfoFromUri(app, uri)));
                    } catch (IOException e) {
                        entries.add(new BackupEntry(uri, null, name, null, false, describeError(e)));
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Skips file names already found, since on Q and later the same Downloads folder can be
     * reached both through MediaStore and as a File.
     */
    private static void collectLocalBackups(List<BackupEntry> entries) {
        final HashSet<String> seen = new HashSet<>();
        for (BackupEntry entry : entries) {
            seen.add(entry.fileName);
        }
        File directory = getBackupDirectory();
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jiplus-backup");
            }
        });
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(right.lastModified(), left.lastModified());
            }
        });
        for (File file : files) {
            if (seen.add(file.getName())) {
                try {
                    entries.add(new BackupEntry(null, file, file.getName(), readBackupInfoFromFile(file)));
                } catch (IOException e) {
                    entries.add(new BackupEntry(null, file, file.getName(), null, false, describeError(e)));
                }
            }
        }
    }

    /**
     * The saved directory is revalidated on every listing; if it is missing or no longer inside
     * shared storage, it contributes nothing and no error is raised.
     */
    private static void collectConfiguredBackups(Context context, List<BackupEntry> entries) {
        Context app = appContext(context);
        SharedPreferences prefs = app.getSharedPreferences(PREFS_LOCATION_NAME, Context.MODE_PRIVATE);
        String path = prefs.getString(DIRECTORY_PATH_KEY, "");
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            File directory = validateBackupDirectory(new File(path));
            File[] files = directory.listFiles((dir, name) -> isBackupFile(dir, name));
            if (files == null) {
                return;
            }
            Arrays.sort(files, (first, second) -> compareByModifiedDesc(first, second));
            HashSet<String> seen = new HashSet<>();
            for (BackupEntry entry : entries) {
                seen.add(entry.fileName);
            }
            int shown = 0;
            for (File file : files) {
                // At most 100 files are considered, newest first; skipped duplicates and non-files
                // still count toward the limit.
                if (shown++ >= 100) {
                    break;
                }
                if (seen.add(file.getName()) && file.isFile()) {
                    try {
                        entries.add(new BackupEntry(null, file, file.getName(), readBackupInfoFromFile(file)));
                    } catch (IOException e) {
                        entries.add(new BackupEntry(null, file, file.getName(), null, false, describeError(e)));
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Same staged-copy approach as restoreFromUri, used when inspecting MediaStore entries.
     */
    public static BackupInfo readBackupInfoFromUri(Context context, Uri uri) throws IOException {
        synchronized (LOCK) {
            File staged = stageToTempFile(context, uri, "inspect-");
            try {
                return readBackupInfoFromFile(staged);
            } finally {
                staged.delete();
            }
        }
    }

    /**
     * A non-null result means the archive parsed and also passed ProtectedConfig.validateBackup.
     */
    public static BackupInfo readBackupInfoFromFile(File backupFile) throws IOException {
        synchronized (LOCK) {
            BackupStore.ConfigurationArchive archive = BackupStore.readBackup(backupFile);
            ProtectedConfig.validateBackup(archive.data);
            return new BackupInfo(archive);
        }
    }

    private static File getBackupDirectory() {
        return new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "JiPlus/backups"
        );
    }

    private static boolean isBackupFile(File dir, String name) {
        return name.endsWith(".jiplus-backup");
    }

    private static int compareByModifiedDesc(File left, File right) {
        return Long.compare(right.lastModified(), left.lastModified());
    }

    /**
     * Falls back to the given context when getApplicationContext returns null.
     */
    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app == null ? context : app;
    }

    /**
     * Below N there is no separate device-protected storage, so "de" stores are read from the
     * ordinary app context.
     */
    private static Context deviceProtectedContext(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.createDeviceProtectedStorageContext()
                : context;
    }

    /**
     * includeLibraryJson switches between two modes: true keeps only protected values and attaches
     * any library JSON (used for backups); false keeps raw values with no library (used for
     * rollbacks).
     */
    private static BackupStore.BackupData snapshotConfiguration(Context context, String source,
                                                                boolean includeLibraryJson) throws IOException {
        Context app = appContext(context);
        Context deviceProtected = deviceProtectedContext(app);
        // Credential-protected stores cannot be read before unlock, so a locked state fails the
        // whole snapshot instead of producing a partial one.
        if (!StorageUnlockCheck.isUserUnlocked(app)) {
            throw new IOException("configuration storage is locked");
        }
        BackupStore.BackupData snapshot = new BackupStore.BackupData();
        PackageInfo appInfo;
        try {
            appInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (Exception e) {
            throw new IOException("cannot read app version", e);
        }
        long now = System.currentTimeMillis();
        snapshot.metadata.put("createdAt", Long.toString(now));
        snapshot.metadata.put("appVersionCode", Integer.toString(appInfo.versionCode));
        snapshot.metadata.put("appVersionName", appInfo.versionName == null ? "" : appInfo.versionName);
        snapshot.metadata.put("source", source);
        snapshot.metadata.put("excluded", ProtectedConfig.nonTransferNotice());
        snapshot.metadata.put("requiresAuthorization", "true");
        snapshot.metadata.put("requiresRepairing", "true");
        for (String scope : ProtectedConfig.getScopeKeys("de")) {
            Map<String, ?> values = deviceProtected.getSharedPreferences(scope, Context.MODE_PRIVATE).getAll();
            snapshot.putStore(
                    "de",
                    scope,
                    includeLibraryJson
                            ? ProtectedConfig.extractProtectedValues(scope, values)
                            : values
            );
        }
        for (String scope : ProtectedConfig.getScopeKeys("ce")) {
            Map<String, ?> values = app.getSharedPreferences(scope, Context.MODE_PRIVATE).getAll();
            snapshot.putStore(
                    "ce",
                    scope,
                    includeLibraryJson
                            ? ProtectedConfig.extractProtectedValues(scope, values)
                            : values
            );
        }
        // Summary counts are taken from JSON array strings in specific stores; a missing store or
        // malformed value counts as 0.
        Map<String, Object> device = snapshot.stores.get("de/startx_store");
        Map<String, Object> function = snapshot.stores.get("ce/startx_funcs");
        Map<String, Object> automation = snapshot.stores.get("ce/automation_v1");
        Map<String, Object> audio = snapshot.stores.get("ce/outside_audio_assets");
        snapshot.metadata.put("vehicle", getVehicleTitle(device));
        snapshot.metadata.put("deviceCount", Integer.toString(countJsonItems(device, "device_profiles")));
        snapshot.metadata.put("functionCount", Integer.toString(countJsonItems(function, "list")));
        snapshot.metadata.put("sceneCount", Integer.toString(countJsonItems(device, "scene_list")));
        snapshot.metadata.put("automationCount", Integer.toString(countJsonItems(automation, "rules")));
        snapshot.metadata.put("resourceReselectCount", Integer.toString(countJsonItems(audio, "items")));
        // The ThreadLocal is consulted only in backup mode, so rollback snapshots never carry the
        // library.
        String libraryJson = includeLibraryJson ? LIBRARY_JSON_HOLDER.get() : null;
        if (libraryJson != null) {
            Map<String, Object> values = new TreeMap<>();
            values.put("json", libraryJson);
            snapshot.putStore(
                    "ce",
                    "jilisten_library",
                    values
            );
        }
        return snapshot;
    }

    /**
     * Produces "JiPlus-config-" plus the creation time in yyyyMMdd-HHmmss-SSS plus the first 8
     * characters of a random UUID. Locale.US keeps the digits ASCII, and an unparseable createdAt
     * falls back to the current time.
     */
    private static String newBackupName(String createdAtValue) {
        long createdAt;
        try {
            createdAt = Long.parseLong(createdAtValue);
        } catch (Exception e) {
            createdAt = System.currentTimeMillis();
        }
        return "JiPlus-config-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date(createdAt))
                + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Staging lives in the cache directory, and each use deletes its own file after finishing.
     */
    private static File getStagingDirectory(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "configuration-backup-staging");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create backup staging directory");
        }
        return dir;
    }

    private static File getRollbackDirectory(Context context) throws IOException {
        File dir = new File(context.getNoBackupFilesDir(), ROLLBACK_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create restore rollback directory");
        }
        return dir;
    }

    /**
     * Copies the content at a URI into a uniquely named temp file, enforcing the size cap while
     * reading so that oversized input is never fully written.
     */
    private static File stageToTempFile(Context context, Uri uri, String prefix) throws IOException {
        if (uri == null) {
            throw new IOException("no backup file selected");
        }
        File staged = File.createTempFile(prefix, ".pending", getStagingDirectory(appContext(context)));
        try (InputStream in = appContext(context).getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(staged)) {
            // openInputStream can return null for some providers; this is reported as an
            // IOException.
            if (in == null) {
                throw new IOException("cannot read selected backup");
            }
            byte[] buffer = new byte[32768];
            int read;
            long total = 0L;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                // Backups larger than 32 MiB are rejected.
                if (total > 33554432L) {
                    throw new IOException("backup file is too large");
                }
                out.write(buffer, 0, read);
            }
            out.flush();
            out.getFD().sync();
            return staged;
        } catch (IOException e) {
            // Any failure removes the partial temp file before rethrowing; non-IO exceptions are
            // wrapped.
            staged.delete();
            throw e;
        } catch (Exception e) {
            staged.delete();
            throw new IOException("cannot stage backup", e);
        }
    }

    /**
     * Opens the target in "w" mode and fsyncs after copying, so the read-back verification sees
     * data that has actually been flushed.
     */
    private static void copyToUri(ContentResolver resolver, Uri uri, File file) throws IOException {
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w")) {
            if (pfd == null) {
                throw new IOException("cannot open shared backup file");
            }
            try (FileInputStream in = new FileInputStream(file);
                 FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.getFD().sync();
            }
        }
    }

    /**
     * Among .jiplus-backup files sorted newest first, "keep" is always spared and the counter
     * spares the next maxKeep-1. With maxKeep 3 and five others, the two newest survive and three
     * are deleted, leaving three files in total.
     */
    private static void pruneOldBackups(File directory, File keep, int maxKeep) {
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jiplus-backup");
            }
        });
        if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(right.lastModified(), left.lastModified());
            }
        });
        int kept = 0;
        for (File file : files) {
            if (file.equals(keep)) continue;
            if (kept++ >= maxKeep - 1) file.delete();
        }
    }

    /**
     * Counts the elements of a JSON array stored as a string, for example "[1,2,3]" gives 3.
     * Non-strings, missing keys and parse errors all give 0.
     */
    private static int countJsonItems(Map<String, Object> values, String key) {
        try {
            Object value = values == null ? null : values.get(key);
            return value instanceof String ? new JSONArray((String) value).length() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the first non-blank value, trimmed, in key order title, model, profile id; otherwise
     * an empty string.
     */
    private static String getVehicleTitle(Map<String, Object> values) {
        if (values == null) return "";
        String[] keys = {"vehicle_title", "vehicle_model", "vehicle_profile_id"};
        for (String key : keys) {
            Object value = values.get(key);
            if (value instanceof String && ((String) value).trim().length() > 0) {
                return ((String) value).trim();
            }
        }
        return "";
    }

    /**
     * Each entry built in this class carries either a URI or a File, never both. Invalid entries
     * have null info and a user-facing reason in validationError.
     */
    public static final class BackupEntry {
        public final Uri uri;
        public final File file;
        public final String fileName;
        public final BackupInfo info;
        public final boolean valid;
        public final String validationError;
        /**
         * Shorthand for a valid entry, with a fixed success message as its status text.
         */
        BackupEntry(Uri uri, File file, String fileName, BackupInfo info) {
            this(uri, file, fileName, info, true, "校验通过");
        }

        BackupEntry(Uri uri, File file, String fileName, BackupInfo info,
                    boolean valid, String validationError) {
            this.uri = uri;
            this.file = file;
            this.fileName = fileName;
            this.info = info;
            this.valid = valid;
            this.validationError = validationError;
        }
    }

    /**
     * Maps an exception message to user-facing text by keyword, checked in order, so "newer" wins
     * over the others. For example "backup file is too large" contains "large" and gets the size
     * message.
     */
    private static String describeError(IOException e) {
        String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.US);
        if (message.contains("newer")) return "备份来自更高版本吉+，当前版本不能恢复";
        if (message.contains("checksum") || message.contains("damaged") || message.contains("manifest")) return "文件损坏或校验失败";
        if (message.contains("size") || message.contains("large")) return "文件大小异常";
        if (message.contains("another app") || message.contains("not a ji+")) return "不是可识别的吉+备份";
        return "备份校验失败";
    }

    /**
     * Summary read back from an archive's metadata, used for display, sorting and the restorable
     * check.
     */
    public static final class BackupInfo {
        public final int schemaVersion;
        public final long createdAt;
        public final int appVersionCode;
        public final String appVersionName;
        public final String source;
        public final String vehicle;
        public final int deviceCount;
        public final int functionCount;
        public final int sceneCount;
        public final int automationCount;
        public final int resourceReselectCount;
        public final long sizeBytes;
        public final String checksum;
        public final String excluded;
        public final boolean includesLibrary;

        /**
         * Device, function, scene and automation counts only need a positive sum; resource
         * reselect items alone also count, so all zeros except resourceReselectCount=2 returns
         * true.
         */
        public boolean hasContent() {
            return deviceCount + functionCount + sceneCount + automationCount > 0 || resourceReselectCount > 0;
        }

        /**
         * Numeric string fields that are missing or malformed become 0, so such an archive sorts
         * as oldest in listBackups.
         */
        BackupInfo(BackupStore.ConfigurationArchive archive) {
            this.includesLibrary = archive.data.stores.containsKey("ce/jilisten_library");
            this.schemaVersion = parseIntOrZero(archive.getString("schemaVersion"));
            this.createdAt = parseLongOrZero(archive.getString("createdAt"));
            this.appVersionName = archive.getString("appVersionName");
            this.appVersionCode = parseIntOrZero(archive.getString("appVersionCode"));
            this.source = archive.getString("source");
            this.vehicle = archive.getString("vehicle");
            this.deviceCount = archive.getInt("deviceCount");
            this.functionCount = archive.getInt("functionCount");
            this.sceneCount = archive.getInt("sceneCount");
            this.automationCount = archive.getInt("automationCount");
            this.resourceReselectCount = archive.getInt("resourceReselectCount");
            this.sizeBytes = archive.sizeBytes;
            this.checksum = archive.checksum;
            this.excluded = archive.getString("excluded");
        }

        private static long parseLongOrZero(String value) {
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                return 0L;
            }
        }

        private static int parseIntOrZero(String value) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * backupFile is the rollback snapshot written before the restore, not the archive that was
     * restored.
     */
    public static final class RestoreResult {
        public final boolean isValid = true;
        public final boolean canRestore = true;
        public final boolean canRollback = true;
        public final BackupInfo info;
        public final File backupFile;

        RestoreResult(BackupInfo info, File backupFile) {
            this.info = info;
            this.backupFile = backupFile;
        }
    }

    private ConfigBackups() {
    }

    /**
     * Maps a scope and name to the real SharedPreferences file: "de" goes to device-protected
     * storage and any other accepted scope goes to the app context.
     */
    private static final class SharedPrefsStore implements BackupStore.ConfigurationStore {
        private final Context appContext;
        private final Context protectedContext;

        SharedPrefsStore(Context context) {
            this.appContext = appContext(context);
            this.protectedContext = deviceProtectedContext(this.appContext);
        }

        @Override
        public Map<String, Object> readStore(String scope, String name) throws IOException {
            SharedPreferences prefs = openPrefs(scope, name);
            Map<String, ?> raw = prefs.getAll();
            TreeMap<String, Object> copy = new TreeMap<>();
            for (Map.Entry<String, ?> entry : raw.entrySet()) {
                copy.put(entry.getKey(), entry.getValue());
            }
            return copy;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void writeStore(String scope, String name, Map<String, Object> values) throws IOException {
            SharedPreferences prefs = openPrefs(scope, name);
            // Clearing first means the restored map replaces the store entirely; keys absent from
            // values are removed.
            SharedPreferences.Editor editor = prefs.edit().clear();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
                else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
                else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
                else if (value instanceof String) editor.putString(entry.getKey(), (String) value);
                else if (value instanceof Set) editor.putStringSet(entry.getKey(), new HashSet<>((Set<String>) value));
                else throw new IOException("unsupported preference value");
            }
            if (!editor.commit()) {
                throw new IOException("cannot commit restored configuration");
            }
        }

        private SharedPreferences openPrefs(String scope, String name) throws IOException {
            // Only stores that ProtectedConfig accepts for this scope can be read or written.
            if (!ProtectedConfig.isInScope(scope, name)) {
                throw new IOException("unknown configuration store");
            }
            Context context = "de".equals(scope)
                    ? protectedContext
                    : appContext;
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }
}
