/*
 * Writes a set of named files into a zip backup with a properties metadata entry and a SHA-256
 * manifest, then commits it by renaming a pending temporary file and trims older backups that
 * share its prefix. createBackup builds the archive and calls verifyBackup on the result. It then
 * rereads every source to confirm nothing changed, and only after that renames and prunes.
 * verifyBackup also checks an existing zip on idempotent calls and decides which old backups count
 * toward retention. All reads go through readAllBytes, so a 64 MiB cap applies to each stream, and
 * a separate running total caps the whole archive.
 */
package com.lanvevio.jiplus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class BackupArchiver {
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes; the long suffix makes the product a long.
     */
    private static final long MAX_BACKUP_BYTES = 64 * 1024 * 1024L;

    private BackupArchiver() {}

    /**
     * Keys of files become entry names and must pass checkEntryPath. With idempotent set, an
     * existing zip is returned after it verifies; otherwise an existing zip is an error.
     */
    static File createBackup(
        File directory,
        String fileName,
        Map<String, File> files,
        Properties metadata,
        boolean idempotent
    ) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("backup directory");
        File zip = new File(directory, fileName + ".zip");
        if (idempotent && zip.exists()) {
            verifyBackup(zip);
            return zip;
        }
        if (zip.exists()) throw new IOException("backup already exists");
        // The pending file sits in the target directory and ends in ".pending", so the ".zip"
        // filter in pruneOldBackups never picks it up.
        File temporary = File.createTempFile("snapshot-", ".pending", directory);
        try {
            Properties hashes = new Properties();
            try (FileOutputStream out = new FileOutputStream(temporary);
                 ZipOutputStream archive = new ZipOutputStream(out)) {
                long total = 0L;
                for (Map.Entry<String, File> item : files.entrySet()) {
                    checkEntryPath(item.getKey());
                    byte[] bytes = readAllBytes(new FileInputStream(item.getValue()));
                    total += bytes.length;
                    // This running total covers all entries together, on top of the per-file cap
                    // in readAllBytes.
                    if (total > MAX_BACKUP_BYTES) throw new IOException("backup too large");
                    hashes.setProperty(item.getKey(), sha256Hex(bytes));
                    writeZipEntry(archive, item.getKey(), bytes);
                }
                writeZipEntry(archive, "metadata.properties", toPropertiesBytes(metadata));
                writeZipEntry(archive, "sha256.properties", toPropertiesBytes(hashes));
                // finish writes the zip central directory, and syncing the descriptor afterwards
                // forces the bytes to storage before the archive is reread and renamed.
                archive.finish();
                archive.flush();
                out.getFD().sync();
            }
            verifyBackup(temporary);
            // Rereads each source and compares it with the hash recorded while archiving, so a
            // file edited during the backup aborts the commit.
            for (Map.Entry<String, File> item : files.entrySet()) {
                byte[] currentBytes = readAllBytes(new FileInputStream(item.getValue()));
                if (!hashes.getProperty(item.getKey()).equals(sha256Hex(currentBytes))) {
                    throw new IOException("configuration changed during backup");
                }
            }
            if (!temporary.renameTo(zip)) throw new IOException("backup commit");
            // Names starting with "startup-" keep 5 backups of that prefix; any other name keeps 3
            // "ota-" backups.
            pruneOldBackups(
                directory,
                zip,
                fileName.startsWith("startup-") ? "startup-" : "ota-",
                fileName.startsWith("startup-") ? 5 : 3
            );
            return zip;
        } finally {
            // After a successful rename the temporary name no longer exists, so this only removes
            // the leftovers of a failed run.
            if (temporary.exists()) temporary.delete();
        }
    }

    private static String sha256Hex(byte[] data) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(data);
            StringBuilder builder = new StringBuilder();
            for (byte value : hashed) {
                // Masking with 0xff turns a negative byte such as -1 into "ff" instead of a
                // sign-extended value; the 32 digest bytes give 64 hex characters.
                builder.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    private static byte[] toPropertiesBytes(Properties properties) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        properties.store(output, "StartX private upgrade backup");
        return output.toByteArray();
    }

    /**
     * Only prefixed ".zip" files that pass verifyBackup are candidates. They are sorted newest
     * first and the new commit is removed from the list. Entries from index retentionCount - 1
     * onward are then deleted. Example: retention 5 with 7 other valid backups deletes indices 4
     * to 6, leaving 4 of them plus the new one.
     */
    private static void pruneOldBackups(File directory, File keep, String prefix, int retentionCount) {
        File[] children = directory.listFiles();
        if (children == null) return;
        List<File> matches = new ArrayList<>();
        for (File child : children) {
            if (!child.getName().startsWith(prefix) || !child.getName().endsWith(".zip")) continue;
            try {
                verifyBackup(child);
                matches.add(child);
            } catch (IOException ignored) {
                // Backups that fail verification are left alone.
            }
        }
        Collections.sort(matches, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                int byTime = Long.compare(right.lastModified(), left.lastModified());
                // Equal modification times fall back to descending name order, so the sort result
                // is deterministic.
                return byTime == 0 ? right.getName().compareTo(left.getName()) : byTime;
            }
        });
        matches.remove(keep);
        // The current commit counts as one retained backup.
        for (int index = retentionCount - 1; index < matches.size(); index++) matches.get(index).delete();
    }

    private static void writeZipEntry(ZipOutputStream archive, String name, byte[] bytes) throws IOException {
        archive.putNextEntry(new ZipEntry(name));
        archive.write(bytes);
        archive.closeEntry();
    }

    private static byte[] readAllBytes(InputStream input) throws IOException {
        // Closes the caller's stream. The size check runs before each write, so a stream over the
        // cap fails without buffering the excess.
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (output.size() + (long) read > MAX_BACKUP_BYTES) throw new IOException("backup too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void checkEntryPath(String name) throws IOException {
        // This is a substring test, so "a..b" is rejected as well as "../x".
        if (name.startsWith("/") || name.contains("\\") || name.contains("..")) {
            throw new IOException("backup path");
        }
    }

    /**
     * Fails unless both manifest entries exist, every entry name is valid and unique, the total
     * stays within the cap, every other entry's hash matches, and every hashed name is present.
     */
    static void verifyBackup(File backupFile) throws IOException {
        try (ZipFile archive = new ZipFile(backupFile)) {
            ZipEntry hashesEntry = archive.getEntry("sha256.properties");
            if (hashesEntry == null || archive.getEntry("metadata.properties") == null) {
                throw new IOException("backup manifest");
            }
            Properties hashes = new Properties();
            hashes.load(new ByteArrayInputStream(readAllBytes(archive.getInputStream(hashesEntry))));
            Set<String> actualEntries = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = archive.entries();
            long total = 0L;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                checkEntryPath(entry.getName());
                if (!actualEntries.add(entry.getName())) throw new IOException("duplicate backup entry");
                byte[] bytes = readAllBytes(archive.getInputStream(entry));
                total += bytes.length;
                if (total > MAX_BACKUP_BYTES) throw new IOException("backup too large");
                if (!entry.getName().equals("metadata.properties")
                    && !entry.getName().equals("sha256.properties")
                    && !sha256Hex(bytes).equals(hashes.getProperty(entry.getName()))) {
                    throw new IOException("backup checksum");
                }
            }
            for (String name : hashes.stringPropertyNames()) {
                if (!actualEntries.contains(name)) throw new IOException("backup missing entry");
            }
        }
    }
}
