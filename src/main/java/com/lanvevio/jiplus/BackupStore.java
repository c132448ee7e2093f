/*
 * Turns preference stores into a checksummed JSON backup file and back. writeBackup encodes
 * BackupData through encodePayload and encodeValue into a payload string, hashes its UTF-8 bytes
 * with sha256Hex and wraps both in an envelope. readBackup reverses this, checking size, format,
 * schema and checksum before decodePayload and decodeValue rebuild the data inside a
 * ConfigurationArchive. applySnapshot then writes the decoded stores through a ConfigurationStore
 * and restores earlier values if a write fails. The payload is kept as a string inside the
 * envelope, so the hash is taken over exactly the text that is stored.
 */
package com.lanvevio.jiplus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The .jiplus-backup file: a JSON envelope holding the format marker, the schema version, the
 * SHA-256 of the payload and the payload itself (metadata plus each preference store, every value
 * tagged with its type so it comes back as the same preference type).
 */
final class BackupStore {
    /**
     * readBackup rejects any envelope whose format field is not exactly this text.
     */
    static final String FORMAT = "JiPlus-config-backup";
    /**
     * Written into every envelope; readBackup accepts versions from 1 up to this value.
     */
    static final int SCHEMA_VERSION = 1;
    static final String SUFFIX = ".jiplus-backup";
    /**
     * 32 MiB cap on the whole envelope, checked before writing and, on read, both against the file
     * length and while streaming.
     */
    private static final long MAX_BYTES = 33554432L;

    private BackupStore() {}

    /** Reads and writes one preference store, named by scope ("de" or "ce") and file name. */
    interface ConfigurationStore {
        Map<String, Object> readStore(String scope, String name) throws IOException;
        void writeStore(String scope, String name, Map<String, Object> values) throws IOException;
    }

    /** Metadata and the stores keyed "scope/name", both sorted. */
    static final class BackupData {
        final Map<String, String> metadata = new TreeMap<>();
        /**
         * Keys are "scope/name", for example "ce/settings"; the TreeMap keeps them in sorted order
         * for encoding and applying.
         */
        final Map<String, Map<String, Object>> stores = new TreeMap<>();

        void putStore(String scope, String name, Map<String, ?> values) {
            // The values are copied into a new TreeMap, so later puts into the caller's map do not
            // reach the backup.
            stores.put(scope + "/" + name, new TreeMap<String, Object>(values));
        }
    }

    /** A backup as read from its file: its data, file size and payload checksum. */
    static final class ConfigurationArchive {
        final BackupData data;
        final long sizeBytes;
        final String checksum;
        final int schemaVersion;

        ConfigurationArchive(BackupData data, long sizeBytes, String checksum, int schemaVersion) {
            this.data = data;
            this.sizeBytes = sizeBytes;
            this.checksum = checksum;
            this.schemaVersion = schemaVersion;
        }

        String getString(String key) {
            // schemaVersion comes from the field, so a metadata entry with that key is never
            // returned.
            if ("schemaVersion".equals(key)) return Integer.toString(schemaVersion);
            String value = data.metadata.get(key);
            // A missing key gives an empty string rather than null.
            return value == null ? "" : value;
        }

        int getInt(String key) {
            try {
                // For example "12" gives 12, while a missing key or non-numeric text falls to 0
                // below.
                return Integer.parseInt(getString(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Writes dir/baseName.jiplus-backup through a synced temporary file and a rename. */
    static File writeBackup(File dir, String baseName, BackupData data) throws IOException {
        // The directory must exist before the temporary file is created inside it.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create backup directory");
        String payload = encodePayload(data);
        JSONObject envelope = new JSONObject();
        // JSONObject.put can throw JSONException, which is reported as an IOException like the
        // other failures.
        try {
            envelope.put("format", FORMAT)
                    .put("schemaVersion", SCHEMA_VERSION)
                    .put("sha256", sha256Hex(payload.getBytes(StandardCharsets.UTF_8)))
                    .put("payload", payload);
        } catch (Exception e) {
            throw new IOException("cannot encode backup", e);
        }
        byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
        // The limit applies to the encoded envelope, the same bytes readBackup later measures.
        if (bytes.length > MAX_BYTES) throw new IOException("backup too large");
        File target = new File(dir, baseName + SUFFIX);
        // The temporary file sits in the target directory, so the rename does not cross file
        // systems.
        File temporary = File.createTempFile(".backup-", ".pending", dir);
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(bytes);
                // Sync pushes the bytes to storage before the rename makes them visible under the
                // final name.
                out.getFD().sync();
            }
            // An existing backup is removed first, because File.renameTo is not guaranteed to
            // overwrite.
            if (target.exists() && !target.delete()) throw new IOException("cannot replace backup");
            if (!temporary.renameTo(target)) throw new IOException("cannot commit backup");
            return target;
        } finally {
            // After a successful rename the temporary file no longer exists, so this only removes
            // leftovers of a failed write.
            if (temporary.exists()) temporary.delete();
        }
    }

    /**
     * Refuses files over 32 MiB, foreign files, newer schemas and any payload whose SHA-256 does
     * not match the recorded one.
     */
    static ConfigurationArchive readBackup(File file) throws IOException {
        if (file == null || !file.isFile()) throw new IOException("backup file is unavailable");
        // The length is checked up front, and the loop below checks again in case more bytes
        // arrive than were reported.
        if (file.length() > MAX_BYTES) throw new IOException("backup file is too large");
        String text;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[32768];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The sum is counted in long, and the check runs before each chunk is kept.
                if (out.size() + (long) read > MAX_BYTES) throw new IOException("backup file is too large");
                out.write(buffer, 0, read);
            }
            text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        JSONObject envelope;
        try {
            envelope = new JSONObject(text);
        } catch (Exception e) {
            // Any text that is not a JSON object is reported as a foreign file.
            throw new IOException("not a Ji+ backup");
        }
        if (!FORMAT.equals(envelope.optString("format"))) throw new IOException("not a Ji+ backup");
        // A missing schemaVersion reads as 0 and is refused as damaged; 2 would be refused as
        // newer.
        int schema = envelope.optInt("schemaVersion", 0);
        if (schema > SCHEMA_VERSION) throw new IOException("backup was written by a newer version");
        if (schema < 1) throw new IOException("backup manifest is damaged");
        String payload = envelope.optString("payload", "");
        String checksum = sha256Hex(payload.getBytes(StandardCharsets.UTF_8));
        // sha256Hex gives lowercase hex, so the recorded value must match it character for
        // character.
        if (!checksum.equals(envelope.optString("sha256"))) throw new IOException("backup checksum mismatch");
        try {
            return new ConfigurationArchive(decodePayload(payload), file.length(), checksum, schema);
        } catch (IOException e) {
            // IOExceptions from decoding, such as a bad store key or unknown tag, keep their own
            // message.
            throw e;
        } catch (Exception e) {
            // Any other decoding error, for example a missing field or wrong JSON type, becomes a
            // generic damaged-backup error.
            throw new IOException("backup is damaged", e);
        }
    }

    /**
     * Writes every store of the snapshot. If one write fails, the stores already written get their
     * earlier values back before the error is passed on.
     */
    static void applySnapshot(BackupData snapshot, ConfigurationStore store) throws IOException {
        // written and previous are parallel: index i holds a store name and its contents before
        // the write.
        List<String[]> written = new ArrayList<>();
        List<Map<String, Object>> previous = new ArrayList<>();
        try {
            for (Map.Entry<String, Map<String, Object>> entry : snapshot.stores.entrySet()) {
                String key = entry.getKey();
                int separator = key.indexOf('/');
                // The key is split at its first '/', so "ce/a/b" gives scope "ce" and name "a/b".
                String[] name = {key.substring(0, separator), key.substring(separator + 1)};
                // The old contents are read before writing, and the store joins the lists only
                // after its write succeeds.
                Map<String, Object> before = store.readStore(name[0], name[1]);
                store.writeStore(name[0], name[1], entry.getValue());
                written.add(name);
                previous.add(before);
            }
        } catch (IOException e) {
            // Rollback runs newest first, so stores return to their earlier values in reverse
            // write order.
            for (int i = written.size() - 1; i >= 0; i--) {
                try {
                    // Rollback failures are ignored, so the error that started the rollback is the
                    // one rethrown.
                    store.writeStore(written.get(i)[0], written.get(i)[1], previous.get(i));
                } catch (IOException ignored) {
                }
            }
            throw e;
        }
    }

    /**
     * Produces {"metadata":{...},"stores":{"scope/name":{key:[tag,value]}}}, the form
     * decodePayload expects.
     */
    private static String encodePayload(BackupData data) throws IOException {
        try {
            JSONObject metadata = new JSONObject();
            for (Map.Entry<String, String> entry : data.metadata.entrySet()) {
                metadata.put(entry.getKey(), entry.getValue());
            }
            JSONObject stores = new JSONObject();
            for (Map.Entry<String, Map<String, Object>> store : data.stores.entrySet()) {
                JSONObject values = new JSONObject();
                for (Map.Entry<String, Object> value : store.getValue().entrySet()) {
                    values.put(value.getKey(), encodeValue(value.getValue()));
                }
                stores.put(store.getKey(), values);
            }
            return new JSONObject().put("metadata", metadata).put("stores", stores).toString();
        } catch (IOException e) {
            // IOExceptions from encodeValue for unsupported types pass through unchanged.
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot encode backup", e);
        }
    }

    /**
     * Each value becomes a two-element array of type tag and value, for example true gives
     * ["b",true] and 5L gives ["l",5].
     */
    private static JSONArray encodeValue(Object value) throws Exception {
        if (value instanceof Boolean) return new JSONArray().put("b").put(value);
        if (value instanceof Integer) return new JSONArray().put("i").put(value);
        // Integer and Long get separate tags because a JSON number alone does not tell which type
        // to restore.
        if (value instanceof Long) return new JSONArray().put("l").put(value);
        // Floats travel as text so they come back bit for bit.
        if (value instanceof Float) return new JSONArray().put("f").put(Float.toString((Float) value));
        if (value instanceof String) return new JSONArray().put("s").put(value);
        if (value instanceof Set) {
            JSONArray items = new JSONArray();
            for (Object item : (Set<?>) value) {
                // One non-String element aborts the whole backup.
                if (!(item instanceof String)) throw new IOException("unsupported preference string set");
                items.put(item);
            }
            // For example a set {"a","b"} becomes ["set",["a","b"]].
            return new JSONArray().put("set").put(items);
        }
        // Any other type, such as Double, aborts the backup.
        throw new IOException("unsupported preference value");
    }

    private static BackupData decodePayload(String payload) throws Exception {
        JSONObject root = new JSONObject(payload);
        BackupData data = new BackupData();
        // getJSONObject throws when the object is missing, so both metadata and stores are
        // required.
        JSONObject metadata = root.getJSONObject("metadata");
        for (Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.metadata.put(key, metadata.getString(key));
        }
        JSONObject stores = root.getJSONObject("stores");
        for (Iterator<String> keys = stores.keys(); keys.hasNext(); ) {
            String storeKey = keys.next();
            // The key needs a '/' after at least one character: "de/x" passes, "/x" and "dex" are
            // refused.
            if (storeKey.indexOf('/') <= 0) throw new IOException("backup manifest is damaged");
            JSONObject values = stores.getJSONObject(storeKey);
            Map<String, Object> decoded = new TreeMap<>();
            for (Iterator<String> names = values.keys(); names.hasNext(); ) {
                String name = names.next();
                decoded.put(name, decodeValue(values.getJSONArray(name)));
            }
            data.stores.put(storeKey, decoded);
        }
        return data;
    }

    private static Object decodeValue(JSONArray tagged) throws Exception {
        // The tag in slot 0 decides how slot 1 is read back.
        String type = tagged.getString(0);
        switch (type) {
            case "b": return tagged.getBoolean(1);
            case "i": return tagged.getInt(1);
            // For example ["l",5] comes back as Long 5, matching the preference type that was
            // saved.
            case "l": return tagged.getLong(1);
            case "f": return Float.parseFloat(tagged.getString(1));
            case "s": return tagged.getString(1);
            case "set":
                JSONArray items = tagged.getJSONArray(1);
                // A TreeSet, so the restored set is sorted and repeated items collapse into one.
                Set<String> set = new TreeSet<>();
                for (int i = 0; i < items.length(); i++) set.add(items.getString(i));
                return set;
            // An unknown tag means the payload was not written by encodeValue.
            default: throw new IOException("backup is damaged");
        }
    }

    /**
     * Gives 64 lowercase hex characters, two per digest byte.
     */
    static String sha256Hex(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                // Masking with 0xff makes the byte unsigned, so -1 prints as "ff".
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // A missing SHA-256 provider is turned into an IOException, the one error type callers
            // handle.
            throw new IOException("sha256 unavailable", e);
        }
    }
}
