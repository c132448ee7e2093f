/*
 * Holds a JSON array of item records in memory, backed by a JSON file in app-internal storage and
 * mirrored to Download/JiPlus. ensureLoaded fills the array from the newest sizeable copy among
 * three locations, setItems replaces it and saves, and queryItems and findItem search it. Those
 * methods are synchronized on the instance, while the count and freshness checks read the field
 * once without locking. Saving writes the internal file first, then tries MediaStore on API 29+
 * and falls back to a direct file write, recording the last path written in sourcePath and any
 * failure text in lastError.
 */
package com.lanvevio.jiplus;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DumpWriter {
    public static final String FILE_NAME = "evcc_aidl.json";
    public static final String APP_DIR_NAME = "JiPlus";
    public static final String SUB_DIR_NAME = "startx";

    /**
     * Seven days in milliseconds; isFresh reports older data as stale.
     */
    private static final long MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    private final Context context;
    private JSONArray items = new JSONArray();
    /**
     * Epoch milliseconds of the data, set by setItems or taken from the file's updated field or
     * modification time.
     */
    private long updatedAt;
    private String sourcePath = "";
    private String lastError = "";

    public DumpWriter(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Reloads only while the array holds 50 or fewer entries, so disk never overwrites a populated
     * cache, and a small one is re-read on each call.
     */
    public synchronized void ensureLoaded() {
        if (!hasEnoughItems()) {
            loadFromDisk();
        }
    }

    public synchronized void setItems(JSONArray newItems) {
        // Null clears the array, and the result is saved immediately, even when empty.
        items = newItems == null ? new JSONArray() : newItems;
        updatedAt = System.currentTimeMillis();
        saveToDisk();
    }

    public synchronized JSONArray queryItems(String category, String keyword, int limit) {
        JSONArray result = new JSONArray();
        JSONArray current = items;
        if (current == null) return result;
        String normKeyword = keyword == null ? "" : keyword.trim().toLowerCase(Locale.US);
        // A limit of zero or below means 80, and the loop stops as soon as that many matches are
        // collected.
        int max = limit <= 0 ? 80 : limit;
        for (int i = 0; i < current.length() && result.length() < max; i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null) continue;
            String access = item.optString("access", "");
            if (!CarFeatureUtils.isReadable(access)) continue;
            if (CarFeatureUtils.hasTimeoutOrChecksumError(item)) continue;
            // The category filter applies only when CarFeatureUtils recognises the category. An
            // unrecognised or null one returns all categories.
            if (category != null && CarFeatureUtils.isCategory(category)
                && !category.equals(CarFeatureUtils.classifyCategory(item))) continue;
            // The keyword was trimmed and lowercased above, so a blank keyword skips text
            // matching.
            if (normKeyword.length() > 0 && !matchesKeyword(item, normKeyword)) continue;
            result.put(item);
        }
        return result;
    }

    public synchronized JSONObject findItem(int id, int areaId) {
        JSONArray current = items;
        if (current == null) return null;
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null) continue;
            // A missing id or areaId reads as 0, so findItem(0, 0) also matches entries that lack
            // those fields.
            if (item.optInt("id", 0) == id && item.optInt("areaId", 0) == areaId) {
                return item;
            }
        }
        return null;
    }

    public int itemCount() {
        JSONArray current = items;
        return current == null ? 0 : current.length();
    }

    public boolean hasEnoughItems() {
        JSONArray current = items;
        // More than 50 entries counts as a usable set; exactly 50 does not.
        return current != null && current.length() > 50;
    }

    public boolean isFresh() {
        // Requires a usable set and a timestamp under seven days old; an updatedAt of 0 is never
        // fresh.
        return hasEnoughItems() && updatedAt > 0L && System.currentTimeMillis() - updatedAt < MAX_AGE_MS;
    }

    public String getSourcePath() {
        return sourcePath == null ? "" : sourcePath;
    }

    public String getError() {
        return lastError == null ? "" : lastError;
    }

    public File getDownloadsFile() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(new File(downloads, SUB_DIR_NAME), FILE_NAME);
    }

    public File getExternalFile() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(new File(downloads, APP_DIR_NAME), FILE_NAME);
    }

    public File getInternalFile() {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    private void loadFromDisk() {
        File ext = getExternalFile();
        File dl = getDownloadsFile();
        File itn = getInternalFile();
        // Files of 1024 bytes or less are ignored. Among the rest the newest modification time
        // wins, and on a tie the earlier candidate in the order external, Downloads/startx,
        // internal is kept.
        File source = ext.exists() && ext.length() > 1024L ? ext : null;
        if (dl.exists() && dl.length() > 1024L && (source == null || dl.lastModified() > source.lastModified())) {
            source = dl;
        }
        if (itn.exists() && itn.length() > 1024L && (source == null || itn.lastModified() > source.lastModified())) {
            source = itn;
        }
        if (source == null) return;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(source), "UTF-8"));
            // The initial capacity is capped at 4 MiB; larger files still load because the builder
            // grows.
            StringBuilder sb = new StringBuilder((int) Math.min(source.length(), 4L * 1024 * 1024));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which does not change valid JSON since raw
                // newlines cannot appear inside its strings.
                sb.append(line);
            }
            Object parsed = new JSONTokener(sb.toString()).nextValue();
            // A top-level array is not an object, so root stays empty, the items lookup fails and
            // the whole text is re-parsed as an array below. An object without items also reaches
            // that parse and throws, which the catch turns into an empty array.
            JSONObject root = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
            JSONArray arr = root.optJSONArray("items");
            if (arr == null) {
                arr = new JSONArray(sb.toString());
            }
            items = arr;
            updatedAt = root.optLong("updated", source.lastModified());
            sourcePath = source.getAbsolutePath();
            // Loading from the internal or startx copy re-saves, so the data reaches
            // Download/JiPlus; loading from that copy writes nothing.
            if (!source.equals(ext)) {
                saveToDisk();
            }
        } catch (Throwable ignored) {
            // Any read or parse failure empties the array but leaves updatedAt and sourcePath
            // unchanged.
            items = new JSONArray();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Throwable ignored) {}
        }
    }

    private void saveToDisk() {
        lastError = "";
        JSONObject root = new JSONObject();
        try {
            // The root wraps items with a format version, the timestamp and a count; loadFromDisk
            // reads back items and updated.
            root.put("version", 1);
            root.put("updated", updatedAt);
            root.put("count", items.length());
            root.put("items", items);
        } catch (Throwable t) {
            return;
        }
        byte[] bytes;
        try {
            bytes = root.toString().getBytes("UTF-8");
        } catch (Throwable t) {
            return;
        }
        // Always write internal backup first
        File itn = getInternalFile();
        // The internal write result is not checked, and sourcePath points there until a public
        // copy succeeds.
        writeFile(itn, bytes);
        sourcePath = itn.getAbsolutePath();
        // Try MediaStore for Downloads (Android 10+), then direct external
        if (saveToMediaStore(bytes)) return;
        File file = getExternalFile();
        File parent = file.getParentFile();
        // Fallback for API below 29 or a MediaStore failure. A MediaStore error message stays in
        // lastError unless this write succeeds.
        if (parent != null && (parent.exists() || parent.mkdirs())) {
            if (writeFile(file, bytes)) {
                sourcePath = file.getAbsolutePath();
                lastError = "";
            }
        }
    }

    private static boolean writeFile(File file, byte[] bytes) {
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();
            // Creates missing parent directories, and FileOutputStream truncates an existing file.
            if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
            out = new FileOutputStream(file);
            out.write(bytes);
            out.flush();
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
        }
    }

    private static boolean isDownloadsAppDir(String rel) {
        // A null or empty relative path counts as inside the app folder, which covers a cursor
        // without a RELATIVE_PATH column.
        if (rel == null || rel.length() == 0) return true;
        String normalized = rel.replace('\\', '/').toLowerCase(Locale.US);
        String allowed = (Environment.DIRECTORY_DOWNLOADS + "/" + APP_DIR_NAME + "/").toLowerCase(Locale.US);
        // Matching is case-insensitive on slash-normalised paths: "Download/JiPlus/" and
        // "x/download/jiplus/" pass, and "Download/Other/" does not.
        return normalized.equals(allowed) || normalized.endsWith("/" + allowed);
    }

    private boolean saveToMediaStore(byte[] bytes) {
        if (Build.VERSION.SDK_INT < 29) return false;
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String relPath = Environment.DIRECTORY_DOWNLOADS + "/" + APP_DIR_NAME + "/";
        Uri existing = null;
        ArrayList<Uri> stale = new ArrayList<Uri>();
        OutputStream out = null;
        try {
            Cursor c = null;
            try {
                String[] proj = new String[] {
                    MediaStore.Downloads._ID,
                    MediaStore.Downloads.DISPLAY_NAME,
                    MediaStore.Downloads.RELATIVE_PATH
                };
                // The LIKE pattern catches the current name and variants of it, and the
                // relative-path check then keeps only those in the app folder.
                c = resolver.query(collection, proj,
                    MediaStore.Downloads.DISPLAY_NAME + " LIKE ?",
                    new String[] { "evcc_aidl%.json" }, null);
                if (c != null) {
                    int idIdx = c.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                    int nameIdx = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                    int relIdx = c.getColumnIndex(MediaStore.Downloads.RELATIVE_PATH);
                    while (c.moveToNext()) {
                        String name = c.getString(nameIdx);
                        String rel = relIdx >= 0 ? c.getString(relIdx) : "";
                        // Only entries inside Download/JiPlus are reused or cleaned up
                        if (!isDownloadsAppDir(rel)) continue;
                        Uri uri = ContentUris.withAppendedId(collection, c.getLong(idIdx));
                        // The first exact-name entry becomes the target, and every other match is
                        // queued for deletion.
                        if (FILE_NAME.equals(name) && existing == null) {
                            existing = uri;
                        } else {
                            stale.add(uri);
                        }
                    }
                }
            } finally {
                if (c != null) c.close();
            }
            Uri uri = existing;
            boolean created = false;
            // With no exact match, one stale entry is reused and renamed to FILE_NAME by the final
            // update instead of inserting a new row.
            if (uri == null && stale.size() > 0) {
                uri = stale.remove(0);
            }
            if (uri == null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, FILE_NAME);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                values.put(MediaStore.Downloads.RELATIVE_PATH, relPath);
                // IS_PENDING 1 hides the new entry from other apps until the final update clears
                // it.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                uri = resolver.insert(collection, values);
                if (uri == null) {
                    lastError = "MediaStore 无法创建 Download/" + APP_DIR_NAME;
                    return false;
                }
                created = true;
            }
            try {
                // Truncating modes come first so a shorter payload leaves no trailing bytes from a
                // longer earlier file. The plain open at the end is outside a try, so its
                // exception reaches the outer catch.
                out = resolver.openOutputStream(uri, "rwt");
            } catch (Throwable ignored) {}
            if (out == null) {
                try {
                    out = resolver.openOutputStream(uri, "wt");
                } catch (Throwable ignored) {}
            }
            if (out == null) {
                out = resolver.openOutputStream(uri);
            }
            if (out == null) {
                lastError = "无法打开 Download/" + APP_DIR_NAME + " 输出流";
                if (created) {
                    // Only an entry inserted here is removed; a reused entry is left in place.
                    try { resolver.delete(uri, null, null); } catch (Throwable ignored) {}
                }
                return false;
            }
            out.write(bytes);
            out.flush();
            try { out.close(); } catch (Throwable ignored) {}
            out = null;
            ContentValues done = new ContentValues();
            done.put(MediaStore.Downloads.IS_PENDING, 0);
            done.put(MediaStore.Downloads.DISPLAY_NAME, FILE_NAME);
            done.put(MediaStore.Downloads.MIME_TYPE, "application/json");
            // Clears the pending flag and sets the name and type; a failure here is ignored and
            // the save still counts as a success.
            try { resolver.update(uri, done, null, null); } catch (Throwable ignored) {}
            // Delete stale/old URIs after target is confirmed
            for (int i = 0; i < stale.size(); i++) {
                try { resolver.delete(stale.get(i), null, null); } catch (Throwable ignored) {}
            }
            deleteStaleFiles();
            sourcePath = getExternalFile().getAbsolutePath();
            lastError = "";
            return true;
        } catch (Throwable t) {
            // Any other failure records the exception class name and message and returns false, so
            // saveToDisk then tries the direct write.
            lastError = t.getClass().getSimpleName() + " " +
                (t.getMessage() == null ? "" : t.getMessage());
            return false;
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
        }
    }

    /** Delete old evcc_aidl*.json files in Download/JiPlus that are not the current name. */
    private void deleteStaleFiles() {
        File dir = getExternalFile().getParentFile();
        if (dir == null || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f == null) continue;
            String name = f.getName();
            if (name == null) continue;
            // Deletes leftover files with the same prefix and .json suffix but not the exact name,
            // e.g. "evcc_aidl (1).json".
            if (name.startsWith("evcc_aidl")
                && name.endsWith(".json")
                && !FILE_NAME.equals(name)) {
                try { f.delete(); } catch (Throwable ignored) {}
            }
        }
    }

    private static boolean matchesKeyword(JSONObject item, String keyword) {
        // Searches one lowercased string built from description, name, native and hex ids, area
        // name and numeric id. For example, keyword "123" matches id 1234, and a missing id
        // contributes "0".
        String text = (
            item.optString("description", "") + " " +
            item.optString("name", "") + " " +
            item.optString("nativeId", "") + " " +
            item.optString("hexId", "") + " " +
            item.optString("areaName", "") + " " +
            item.optLong("id")
        ).toLowerCase(Locale.US);
        if (text.contains(keyword)) return true;
        // Keywords containing the Chinese words for window, sunshade or sunroof, or massage, also
        // match the listed English fragments anywhere in the text, so those searches find items
        // that have no Chinese wording.
        if (keyword.contains("车窗") && (text.contains("winopen") || text.contains("window") || text.contains("车窗"))) {
            return true;
        }
        if ((keyword.contains("遮阳") || keyword.contains("天窗"))
            && (text.contains("suncurt") || text.contains("sunroof") || text.contains("遮阳") || text.contains("天窗"))) {
            return true;
        }
        if (keyword.contains("按摩") && text.contains("mass")) {
            return true;
        }
        return false;
    }
}
