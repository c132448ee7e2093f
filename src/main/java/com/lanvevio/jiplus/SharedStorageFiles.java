/*
 * Lists and checks files under a shared-storage root. Paths are canonicalized, and a candidate
 * must be the root itself or lie inside it; the top-level "Android" folder and everything under it
 * are excluded. listVisibleFiles returns non-hidden subdirectories and .csv/.json files,
 * directories first and then by name ignoring case. tryRun turns a throwing action into a success
 * flag.
 */
package com.lanvevio.jiplus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class SharedStorageFiles {
    interface ThrowingAction {
        void run() throws Exception;
    }

    /**
     * Any Exception yields false; Errors still propagate.
     */
    static boolean tryRun(ThrowingAction action) {
        try {
            action.run();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static File[] listVisibleFiles(File root, File directory) throws IOException {
        // The directory itself must pass the root check; listFiles returning null (not a
        // directory, or unreadable) also raises IOException.
        if (!isAllowedPath(root, directory)) throw new IOException("outside shared storage");
        File[] files = directory.listFiles();
        if (files == null) throw new IOException("directory unavailable");
        List<File> visible = new ArrayList<>();
        for (File file : files) {
            // Each child is checked again because canonicalization resolves symbolic links, so a
            // link leading outside the root or into Android is dropped.
            if (file.isHidden() || !isAllowedPath(root, file)) continue;
            boolean exportFile = file.isFile() && isCsvOrJsonName(file.getName());
            if (file.isDirectory() || exportFile) visible.add(file);
        }
        File[] result = visible.toArray(new File[0]);
        Arrays.sort(result, new Comparator<File>() {
            @Override public int compare(File left, File right) {
                if (left.isDirectory() != right.isDirectory()) return left.isDirectory() ? -1 : 1;
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });
        return result;
    }

    static boolean isAllowedPath(File root, File candidate) throws IOException {
        String rootPath = root.getCanonicalPath();
        String candidatePath = candidate.getCanonicalPath();
        if (!candidatePath.equals(rootPath)
                && !candidatePath.startsWith(rootPath + File.separator)) {
            return false;
        }
        String relative = candidatePath.equals(rootPath)
                ? "" : candidatePath.substring(rootPath.length() + 1);
        // Only the top level is excluded: "Android" and "Android/data" are rejected, while
        // "Androids" and "Music/Android" are allowed.
        return !"Android".equals(relative) && !relative.startsWith("Android" + File.separator);
    }

    static boolean isCsvOrJsonName(String name) {
        // Rejects null, names longer than 255 characters, and names containing either path
        // separator; Locale.ROOT keeps the case folding independent of the device language.
        if (name == null || name.length() > 255
                || name.contains("/") || name.contains("\\")) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".csv") || lower.endsWith(".json");
    }
}
