/*
 * Downloads and caches a catalog of WAV sounds under filesDir/lab-sounds. loadCatalog reads the
 * cached catalog.json or fetches a new one, validates the schema and every entry, then rewrites
 * the cache. fetchSound checks a cached or downloaded WAV against its entry's size and SHA-256
 * before storing it under that hash. All reads are capped through readLimited and all writes go
 * through writeAtomic.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class SoundLibrary {
    static final String BASE_URL = "https://vendor.example/library/theme-previews/vehicle-sounds/v1/";
    private final File directory;

    /**
     * The constructor rejects an entry unless the id is a lowercase letter followed by up to 31
     * lowercase letters, digits or dashes, the file is exactly id plus ".wav", the hash is 64
     * lowercase hex digits, the name has at most 40 characters, and the size is 44 bytes to 6 MiB.
     */
    static final class CatalogEntry {
        final String id, name, file, sha256;
        final int bytes;
        CatalogEntry(JSONObject object) throws Exception {
            id = object.getString("id");
            name = object.getString("name");
            file = object.getString("file");
            sha256 = object.getString("sha256");
            bytes = object.getInt("bytes");
            if (!id.matches("[a-z][a-z0-9-]{0,31}") || !file.equals(id + ".wav") ||
                    !sha256.matches("[0-9a-f]{64}") || name.length() > 40 || bytes < 44 || bytes > 6 * 1024 * 1024) {
                throw new IOException("音效目录条目无效");
            }
        }
    }

    SoundLibrary(Context context) {
        directory = new File(context.getFilesDir(), "lab-sounds");
        directory.mkdirs();
    }

    List<CatalogEntry> loadCatalog(boolean refresh) throws Exception {
        File catalog = new File(directory, "catalog.json");
        // Downloads when refresh is requested or no cached file exists; both paths cap the data at
        // 128 KiB.
        byte[] bytes = refresh || !catalog.isFile() ? download("catalog.json", 128 * 1024) : readFileLimited(catalog, 128 * 1024);
        JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
        if (root.getInt("schema") != 1) throw new IOException("音效目录版本不支持");
        JSONArray array = root.getJSONArray("items");
        // Accepts 1 to 64 items; one invalid entry or duplicate id fails the whole load instead of
        // being skipped.
        if (array.length() < 1 || array.length() > 64) throw new IOException("音效数量无效");
        List<CatalogEntry> entries = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            CatalogEntry entry = new CatalogEntry(array.getJSONObject(index));
            if (!ids.add(entry.id)) throw new IOException("音效标识重复");
            entries.add(entry);
        }
        // The cache is written only after full validation, so a rejected download never replaces a
        // good cache; on the cache path this rewrites the same bytes.
        writeAtomic(catalog, bytes);
        return entries;
    }

    File fetchSound(CatalogEntry entry) throws Exception {
        File file = new File(directory, entry.sha256 + ".wav");
        // A cached file passes only the same size and hash check as a download; a mismatch deletes
        // it so the next call downloads again. Downloads are capped at the entry's declared size.
        byte[] bytes = file.exists() ? readFileLimited(file, 6 * 1024 * 1024) : download(entry.file, entry.bytes);
        if (bytes.length != entry.bytes || !WavTrack.sha256Hex(bytes).equals(entry.sha256)) {
            if (file.exists()) file.delete();
            throw new IOException("音效校验失败，请重新下载");
        }
        // constructed only to check that the data forms a usable track
        new WavTrack(bytes);
        // Only newly downloaded data is written, named by its hash.
        if (!file.exists()) writeAtomic(file, bytes);
        return file;
    }

    /**
     * The library's base URL. The system property "jiplus.sound.library" points it elsewhere (a
     * local copy on 127.0.0.1 in runs).
     */
    static String baseUrl() {
        return System.getProperty("jiplus.sound.library", BASE_URL);
    }

    /**
     * Redirects are not followed, so any 3xx response fails the HTTP_OK check. A declared
     * Content-Length over the limit fails early, and readLimited enforces the cap again when the
     * length is unknown (-1).
     */
    private static byte[] download(String name, int maxBytes) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(baseUrl() + name).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                throw new IOException("音效服务器返回 " + connection.getResponseCode());
            if (connection.getContentLengthLong() > maxBytes) throw new IOException("下载文件过大");
            try (InputStream input = connection.getInputStream()) {
                return readLimited(input, maxBytes);
            }
        } finally { connection.disconnect(); }
    }

    static byte[] readFileLimited(File file, int maxBytes) throws IOException {
        try (InputStream input = new FileInputStream(file)) { return readLimited(input, maxBytes); }
    }

    static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        int read;
        while ((read = input.read(block)) != -1) {
            // Checked before writing, so the buffer never exceeds maxBytes; exactly maxBytes is
            // allowed.
            if (buffer.size() + read > maxBytes) throw new IOException("数据超过大小限制");
            buffer.write(block, 0, read);
        }
        return buffer.toByteArray();
    }

    /**
     * Writes to a sibling ".part" file, syncs it to storage, then renames it over the target; if
     * the rename fails the partial file is deleted and an IOException is thrown.
     */
    static void writeAtomic(File target, byte[] bytes) throws IOException {
        File partial = new File(target.getParentFile(), target.getName() + ".part");
        try (FileOutputStream output = new FileOutputStream(partial)) { output.write(bytes); output.getFD().sync(); }
        if (!partial.renameTo(target)) { partial.delete(); throw new IOException("文件保存失败"); }
    }
}
