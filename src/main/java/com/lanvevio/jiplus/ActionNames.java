/*
 * Stores imported audio clips for the two outside-audio actions, and recognises those actions by
 * their exact strings. Each import copies a content URI into app storage under a random 32-hex id
 * while hashing it, then records its metadata in one JSON array string in shared preferences.
 * updateItem later binds an entry to a function id and volume; entries are looked up by asset or
 * function id and removed together with their files. Every read-modify-write of that array holds
 * one static lock. Building an instance first prunes stale or orphaned entries.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActionNames {
    static final String ACTION_PLAY = "outside_audio_play";
    static final String ACTION_STOP = "outside_audio_stop";

    private static final String PREFS_NAME = "outside_audio_assets";
    private static final String KEY_ITEMS = "items";
    /**
     * Import cap of 104,857,600 bytes, checked while copying, so a larger stream stops before the
     * excess is written.
     */
    private static final long MAX_FILE_BYTES = 100L * 1024L * 1024L;
    /**
     * One day in milliseconds; only entries with no function id are aged out against it.
     */
    private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Static, so every instance serialises load, modify and save of the single preference string
     * and no update is lost to a concurrent writer.
     */
    private static final Object LOCK = new Object();

    private final Context context;
    private final SharedPreferences prefs;
    private final File audioDir;

    static boolean isOutsideAudioAction(String action) {
        return isPlayAction(action) || isStopAction(action);
    }
    static boolean isPlayAction(String action) { return ACTION_PLAY.equals(action); }
    static boolean isStopAction(String action) { return ACTION_STOP.equals(action); }

    /**
     * In-memory copy of one JSON item; parseEntry fills it, buildEntryJson writes it back, and the
     * volume is clamped both ways.
     */
    static final class AudioEntry {
        String id = "";
        String functionId = "";
        String displayName = "";
        String mime = "";
        String sha256 = "";
        long bytes;
        long durationMs;
        long createdAt;
        // 音量百分比，10-100。
        int volumePercent = 35;
        /**
         * Uses binary units, e.g. 1,572,864 bytes gives "1.5 MB", 2,048 gives "2 KB" and 500 gives
         * "500 B".
         */
        String formatSize() {
            if (bytes >= 1024 * 1024) return String.format(java.util.Locale.US, "%.1f MB", bytes / 1048576.0);
            if (bytes >= 1024) return String.format(java.util.Locale.US, "%.0f KB", bytes / 1024.0);
            return bytes + " B";
        }
    }

    ActionNames(Context ctx) {
        context = ctx.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        audioDir = new File(context.getFilesDir(), "outside_audio");
        // The directory is created before pruneExpired checks for files in it.
        if (!audioDir.exists()) audioDir.mkdirs();
        pruneExpired();
    }

    AudioEntry importAudio(Uri uri) throws Exception {
        return importAudioNamed(uri, null);
    }

    /**
     * Validates, copies and hashes the stream, reads the duration, then appends the entry; the
     * entry is persisted only after the file is fully written. New entries have an empty function
     * id, so they expire after a day unless updateItem binds them.
     */
    AudioEntry importAudioNamed(Uri uri, String preferredName) throws Exception {
        if (uri == null) throw new IllegalArgumentException("没有选择音频文件");
        String name = preferredName != null ? preferredName : queryDisplayName(uri);
        String mime = context.getContentResolver().getType(uri);
        if (mime == null) mime = "audio/*";
        if (!mime.startsWith("audio/") && !isAudioFileName(name)) throw new IllegalArgumentException("请选择 MP3、WAV、M4A 等音频文件");

        AudioEntry entry = new AudioEntry();
        // 32 lowercase hex characters, the exact form existingFile accepts.
        entry.id = UUID.randomUUID().toString().replace("-", "");
        entry.displayName = sanitizeName(name);
        entry.mime = mime;
        entry.createdAt = System.currentTimeMillis();
        File target = fileFor(entry.id);
        long copied = 0L;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IllegalArgumentException("所选文件无法读取");
            byte[] buffer = new byte[32768];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // A zero-byte read is skipped rather than treated as end of stream; only -1 ends
                // the loop.
                if (n == 0) continue;
                copied += n;
                // Checked before writing, so the file on disk never grows past the cap.
                if (copied > MAX_FILE_BYTES) throw new IllegalArgumentException("音频文件不能超过 100 MB");
                out.write(buffer, 0, n);
                digest.update(buffer, 0, n);
            }
            // Flushes the data to storage before the entry that points at the file is saved.
            out.getFD().sync();
        } catch (Exception e) {
            // Removes the partial file on any failure, including the size limit and an unreadable
            // stream, before rethrowing.
            target.delete();
            throw e;
        }
        // An empty source leaves no file and no entry.
        if (copied <= 0) { target.delete(); throw new IllegalArgumentException("音频文件是空的"); }
        entry.bytes = copied;
        entry.sha256 = toHex(digest.digest());
        entry.durationMs = readDurationMs(target);

        synchronized (LOCK) {
            JSONArray items = loadItems();
            items.put(buildEntryJson(entry));
            saveItems(items);
        }
        return entry;
    }

    /**
     * Sets the function id and clamped volume on every item whose id matches, e.g. 5 becomes 10
     * and 150 becomes 100. A null function id is stored as empty, which unbinds the entry and
     * makes it subject to expiry again. The list is saved even when nothing matched.
     */
    void updateItem(String functionId, String assetId, int volumePercent) {
        synchronized (LOCK) {
            JSONArray items = loadItems();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || !assetId.equals(item.optString("id"))) continue;
                String id = functionId != null ? functionId : "";
                try {
                    item.put("functionId", id);
                    item.put("volumePercent", clampVolume(volumePercent));
                } catch (Exception ignored) {}
            }
            saveItems(items);
        }
    }

    AudioEntry findById(String assetId) {
        if (assetId == null || assetId.length() == 0) return null;
        synchronized (LOCK) {
            JSONArray items = loadItems();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && assetId.equals(item.optString("id"))) return parseEntry(item);
            }
            return null;
        }
    }

    void removeById(String assetId) {
        if (assetId == null || assetId.length() == 0) return;
        synchronized (LOCK) {
            JSONArray items = loadItems();
            JSONArray kept = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                if (assetId.equals(item.optString("id"))) fileFor(item.optString("id")).delete();
                else kept.put(item);
            }
            saveItems(kept);
        }
    }

    AudioEntry findByFunctionId(String functionId) {
        if (functionId == null || functionId.length() == 0) return null;
        synchronized (LOCK) {
            JSONArray items = loadItems();
            // Scans from the end, so when several entries share a function id the most recently
            // appended one wins.
            for (int i = items.length() - 1; i >= 0; i--) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && functionId.equals(item.optString("functionId"))) return parseEntry(item);
            }
            return null;
        }
    }

    void removeByFunctionId(String functionId) {
        if (functionId == null || functionId.length() == 0) return;
        synchronized (LOCK) {
            JSONArray items = loadItems();
            JSONArray kept = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // Deletes the file of every entry bound to this function id, not just the newest
                // one.
                if (functionId.equals(item.optString("functionId"))) fileFor(item.optString("id")).delete();
                else kept.put(item);
            }
            saveItems(kept);
        }
    }

    File existingFile(AudioEntry entry) {
        // The id must be exactly 32 lowercase hex characters before it is used to build a path; an
        // empty or zero-length file counts as absent.
        if (entry == null || !entry.id.matches("[a-f0-9]{32}")) return null;
        File file = fileFor(entry.id);
        return file.isFile() && file.length() > 0 ? file : null;
    }

    private File fileFor(String id) { return new File(audioDir, id + ".audio"); }

    private AudioEntry parseEntry(JSONObject item) {
        AudioEntry entry = new AudioEntry();
        entry.id = item.optString("id");
        entry.functionId = item.optString("functionId");
        // Defaults apply only when a key is absent; volume defaults to 35 and is clamped to
        // 10–100.
        entry.displayName = item.optString("displayName", "音频");
        entry.mime = item.optString("mime", "audio/*");
        entry.sha256 = item.optString("sha256");
        entry.bytes = item.optLong("bytes");
        entry.durationMs = item.optLong("durationMs");
        entry.createdAt = item.optLong("createdAt");
        entry.volumePercent = clampVolume(item.optInt("volumePercent", 35));
        return entry;
    }

    private JSONArray loadItems() {
        // Unparseable stored JSON yields an empty list, and the next save replaces it.
        try { return new JSONArray(prefs.getString(KEY_ITEMS, "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    private void saveItems(JSONArray items) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so the next loadItems already sees the new list.
        prefs.edit().putString(KEY_ITEMS, items.toString()).apply();
    }

    /**
     * Drops non-object items, unbound entries created more than a day ago, and any entry whose
     * file no longer exists. Bound entries never expire by age. The list is rewritten only if
     * something was dropped.
     */
    private void pruneExpired() {
        synchronized (LOCK) {
            long expiry = System.currentTimeMillis() - MAX_AGE_MS;
            JSONArray items = loadItems();
            JSONArray kept = new JSONArray();
            boolean changed = false;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) { changed = true; continue; }
                boolean bound = item.optString("functionId").length() > 0;
                // An item without createdAt reads as 0, so it expires if unbound.
                boolean expired = !bound && item.optLong("createdAt", 0L) < expiry;
                boolean missing = !fileFor(item.optString("id")).isFile();
                if (expired || missing) {
                    fileFor(item.optString("id")).delete();
                    changed = true;
                } else kept.put(item);
            }
            if (changed) saveItems(kept);
        }
    }

    private JSONObject buildEntryJson(AudioEntry entry) {
        JSONObject item = new JSONObject();
        try {
            item.put("id", entry.id).put("functionId", entry.functionId)
                    .put("displayName", entry.displayName).put("mime", entry.mime)
                    .put("sha256", entry.sha256).put("bytes", entry.bytes)
                    .put("durationMs", entry.durationMs).put("createdAt", entry.createdAt)
                    .put("volumePercent", clampVolume(entry.volumePercent));
        } catch (Exception ignored) {}
        return item;
    }

    private static boolean isAudioFileName(String name) {
        // Extension check used only when the content type is not audio; matching ignores case.
        String lower = name == null ? "" : name.toLowerCase(java.util.Locale.US);
        return lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".m4a")
                || lower.endsWith(".aac") || lower.endsWith(".ogg") || lower.endsWith(".flac");
    }

    /**
     * Prefers the provider's trimmed display name, then the URI's last path segment, then a fixed
     * default. A failed query falls through to the fallbacks.
     */
    private String queryDisplayName(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String s = cursor.getString(0);
                if (s != null && s.trim().length() > 0) return s.trim();
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        String path = uri.getLastPathSegment();
        return path == null || path.length() == 0 ? "车外音频" : path;
    }

    private static String sanitizeName(String value) {
        // Line breaks become spaces and the name is cut to 100 characters; a blank result falls
        // back to the default.
        String s = value == null ? "车外音频" : value.trim();
        s = s.replace('\n', ' ').replace('\r', ' ');
        if (s.length() > 100) s = s.substring(0, 100);
        return s.length() == 0 ? "车外音频" : s;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Two lowercase hex digits per byte, so a SHA-256 digest becomes 64 characters.
        for (byte b : bytes) sb.append(String.format(java.util.Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }

    private static int clampVolume(int percent) {
        return Math.max(10, Math.min(100, percent));
    }

    /**
     * Returns 0 when the file cannot be read or has no duration tag; the retriever is released on
     * every path.
     */
    private static long readDurationMs(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (Exception ignored) {
            return 0;
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }
}
