/*
 * Copies a verified update APK into the public Download folder and records the copy in shared
 * preferences, so later calls can confirm it is still intact. Preference keys such as downloadSha,
 * downloadSize and downloadCode describe the expected package. saveToDownloads checks the source
 * against those keys, writes it through MediaStore on Android Q and later or as a file on older
 * releases, rehashes the bytes it wrote, and then saves the publicDownload* record.
 * getPublicDownloadName re-checks that record and rehashes the saved copy, and getStatusMessage
 * turns the outcome into install instructions.
 */
package com.lanvevio.jiplus;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class UpdatePackageStore {
    /**
     * A 32 KiB buffer is used for both hashing and copying.
     */
    private static final int BUFFER_SIZE = 32768;
    private final Context context;

    UpdatePackageStore(Context context) {
        // Holds the application context, which outlives any single Activity.
        this.context = context.getApplicationContext();
    }

    String getPublicDownloadName() {
        SharedPreferences prefs = ColorPicker.getPrefs(context);
        String expectedSha = prefs.getString("downloadSha", "");
        int expectedCode = prefs.getInt("downloadCode", 0);
        // The saved copy counts only if the expected code is not below the installed version, the
        // code and SHA match on both records, the SHA is nonempty and the update state reports
        // current. Example: installed version 120 with downloadCode 119 returns null.
        if (expectedCode < AppInfo.getVersionCode(context)
                || expectedCode != prefs.getInt("publicDownloadCode", -1)
                || expectedSha.isEmpty()
                || !expectedSha.equals(prefs.getString("publicDownloadSha", ""))
                || !new ColorPicker.UpdateState(prefs.getString("downloadChannel", ""),
                        prefs.getLong("downloadRevision", -1L)).isCurrent(context)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(prefs.getString("publicDownloadUri", ""));
            String expectedName = prefs.getString("publicDownloadName", "");
            // A record without a saved name counts as no copy.
            if (expectedName.isEmpty()) return null;
            // For content URIs, the provider's display name must still equal the recorded one
            // before the file is hashed.
            if ("content".equals(uri.getScheme())) {
                try (Cursor cursor = context.getContentResolver().query(uri, new String[] {
                        OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor == null || !cursor.moveToFirst() || !expectedName.equals(cursor.getString(0))) {
                        return null;
                    }
                }
                // The whole file is rehashed on every call, so the cost grows with the APK size. A
                // stream longer than downloadSize stops early.
                verifySha256Stream(context.getContentResolver().openInputStream(uri),
                        prefs.getLong("downloadSize", -1L), expectedSha);
                return expectedName;
            }
            // Other schemes, such as the file URIs from the pre-Q path, skip the name check and
            // are only rehashed.
            verifySha256Stream(context.getContentResolver().openInputStream(uri),
                    prefs.getLong("downloadSize", -1L), expectedSha);
            return expectedName;
        } catch (Exception e) {
            // Any failure to query, open or verify the copy means there is no usable copy.
            return null;
        }
    }

    String getStatusMessage() {
        // This runs the full verification again, including the hash, each time a message is built.
        String publicDownload = getPublicDownloadName();
        return publicDownload == null
                ? "当前更新包尚未完整保存到 Download，不能使用旧文件代替。请检查存储空间和文件权限，再重新下载或保存。"
                : "更新包已完整保存到车机内部存储 Download。请打开车机文件管理器，进入 Download，点击「"
                        + publicDownload + "」覆盖安装。请勿卸载吉+。";
    }

    String saveToDownloads(File source) throws Exception {
        SharedPreferences prefs = ColorPicker.getPrefs(context);
        String expectedSha = prefs.getString("downloadSha", "");
        long expectedSize = prefs.getLong("downloadSize", -1L);
        int expectedCode = prefs.getInt("downloadCode", 0);
        // Before anything is written, the source must match a positive code, a 64-character
        // lowercase hex SHA-256, the exact recorded size and that hash.
        if (expectedCode <= 0 || !expectedSha.matches("[a-f0-9]{64}")
                || expectedSize != source.length()
                || !expectedSha.equals(AppInfo.sha256Hex(source))) {
            throw new IOException("当前安装包尚未通过完整校验");
        }
        // An already verified copy is reused, so repeated saves create no duplicates.
        String existing = getPublicDownloadName();
        if (existing != null) return existing;
        // Example: code 125 with a SHA starting 0123456789ab gives
        // JiPlus-update-125-0123456789ab.apk.
        String displayName = "JiPlus-update-" + expectedCode + "-"
                + expectedSha.substring(0, 12) + ".apk";
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
            values.put(MediaStore.Downloads.MIME_TYPE,
                    "application/vnd.android.package-archive");
            values.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/");
            // The pending flag keeps the entry hidden until its bytes are written and verified.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("无法创建 Download 文件");
            try {
                copyFileToStream(source, resolver.openOutputStream(uri));
                // The file is read back through the resolver, so the hash covers the bytes that
                // were actually stored.
                verifySha256Stream(resolver.openInputStream(uri), expectedSize, expectedSha);
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                // Clearing the pending flag publishes the file. Any result other than exactly one
                // updated row aborts.
                if (resolver.update(uri, values, null, null) != 1) {
                    throw new IOException("无法完成 Download 文件保存");
                }
                try (Cursor cursor = resolver.query(uri, new String[] {
                        MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
                    if (cursor == null || !cursor.moveToFirst()) {
                        throw new IOException("无法读取 Download 文件名");
                    }
                    // MediaStore can give the file a different name when the requested one
                    // clashes. The name it assigned is the one recorded and later compared.
                    displayName = cursor.getString(0);
                }
            } catch (Throwable e) {
                // Any failure, including one from the cursor, removes the inserted entry so no
                // pending or partly written file remains.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File downloads = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            if (!downloads.isDirectory() && !downloads.mkdirs()) {
                throw new IOException("无法创建 Download 目录");
            }
            File target = new File(downloads, displayName);
            // Bytes go first to a hidden .part file in the same folder, so the target name appears
            // only after the hash check passes.
            File candidate = File.createTempFile(".jiplus-update-", ".part", downloads);
            try {
                copyFileToStream(source, new FileOutputStream(candidate));
                verifySha256Stream(new FileInputStream(candidate), expectedSize, expectedSha);
                if (!candidate.renameTo(target)) {
                    throw new IOException("无法完成 Download 文件保存");
                }
                uri = Uri.fromFile(target);
            } finally {
                // After a successful rename the candidate no longer exists and this does nothing;
                // on failure it removes the partial file.
                candidate.delete();
            }
        }
        // The old URI is read before it is overwritten, so its file can be removed once the new
        // record is saved.
        String oldUri = prefs.getString("publicDownloadUri", "");
        // commit is synchronous and returns success, so a failed save throws rather than leaving
        // the old record in place without notice.
        if (!prefs.edit()
                .putString("publicDownloadUri", uri.toString())
                .putString("publicDownloadName", displayName)
                .putString("publicDownloadSha", expectedSha)
                .putLong("publicDownloadSize", expectedSize)
                .putInt("publicDownloadCode", expectedCode)
                .commit()) {
            throw new IOException("无法保存 Download 文件记录");
        }
        // The previous copy is deleted only after the new record is stored, and only if it points
        // somewhere else.
        if (!oldUri.isEmpty() && !oldUri.equals(uri.toString())) {
            deleteUpdateUri(Uri.parse(oldUri));
        }
        return displayName;
    }

    static void verifySha256Stream(
            InputStream source, long expectedSize, String expectedSha) throws Exception {
        // A null stream, such as openInputStream returning null, is reported as unreadable.
        if (source == null) throw new IOException("无法读取 Download 文件");
        try (InputStream input = source) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[BUFFER_SIZE];
            long size = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                size += read;
                // The size is checked on each read so an oversized file fails early. With
                // expectedSize -1, every stream fails, including an empty one, because 0 != -1 at
                // the final check.
                if (size > expectedSize) throw new IOException("Download 文件大小不符");
                digest.update(buffer, 0, read);
            }
            StringBuilder actual = new StringBuilder();
            // Masking with 0xFF makes negative bytes print as two hex digits: -1 becomes ff.
            for (byte b : digest.digest()) actual.append(String.format(Locale.US, "%02x", b & 0xFF));
            // The digest is compared as lowercase hex, so an uppercase expected SHA never matches.
            if (size != expectedSize || !expectedSha.contentEquals(actual)) {
                throw new IOException("Download 文件校验失败");
            }
        }
    }

    private static void copyFileToStream(
            File source, OutputStream target) throws IOException {
        if (target == null) throw new IOException("无法写入 Download");
        // Try-with-resources closes the source and the caller's output stream even when a write
        // fails.
        try (InputStream input = new FileInputStream(source); OutputStream output = target) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
    }

    /**
     * Best-effort removal: content URIs are deleted outright, file URIs only when they are a
     * JiPlus-*.apk directly inside the public Download folder, and every error is ignored.
     */
    private void deleteUpdateUri(Uri uri) {
        try {
            if ("content".equals(uri.getScheme())) {
                context.getContentResolver().delete(uri, null, null);
            } else if ("file".equals(uri.getScheme())) {
                File target = new File(uri.getPath());
                if (target.getName().startsWith("JiPlus-")
                        && target.getName().endsWith(".apk")
                        && target.getParentFile().equals(Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))) {
                    target.delete();
                }
            }
        } catch (Exception ignored) { }
    }
}
