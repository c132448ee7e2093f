/*
 * Lists the audio files and subdirectories of a directory, but only within a shared-storage root.
 * listAudioChildren first checks the directory itself with isWithinSharedStorage. It then filters
 * each child through isWithinSharedStorage and isAudioFileName, and sorts the survivors with
 * directories first. Both path checks compare canonical paths, so symbolic links and ".." segments
 * are resolved before comparing.
 */
package com.lanvevio.jiplus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class AudioFileScanner {
    private AudioFileScanner() {
    }

    /**
     * Null, names over 255 characters and names with either path separator are rejected before the
     * extension test, which ignores case, so "Song.MP3" passes but "a/b.mp3" does not.
     */
    static boolean isAudioFileName(String name) {
        if ((name == null) || name.length() > 255 || name.contains("/") || name.contains("\\")) {
            return false;
        }
        String lowerCaseName = name.toLowerCase(Locale.ROOT);
        return lowerCaseName.endsWith(".mp3")
                || lowerCaseName.endsWith(".wav")
                || lowerCaseName.endsWith(".m4a")
                || lowerCaseName.endsWith(".aac")
                || lowerCaseName.endsWith(".ogg")
                || lowerCaseName.endsWith(".flac");
    }

    /**
     * Throws IOException when the directory is outside the root or cannot be listed (listFiles
     * returned null); an empty directory gives an empty array.
     */
    static File[] listAudioChildren(File sharedStorageRoot, File directory) throws IOException {
        if (!isWithinSharedStorage(sharedStorageRoot, directory)) {
            throw new IOException("outside shared storage");
        }
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("directory unavailable");
        }
        List<File> visibleChildren = new ArrayList<>();
        for (File child : children) {
            // Hidden entries and entries that resolve outside the root are skipped; anything that
            // is not a directory must be a regular file with an audio extension.
            if (child.isHidden()
                    || !isWithinSharedStorage(sharedStorageRoot, child)
                    || (!child.isDirectory() && (!child.isFile() || !isAudioFileName(child.getName())))) {
                continue;
            }
            visibleChildren.add(child);
        }
        File[] result = visibleChildren.toArray(new File[0]);
        Arrays.sort(result, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                // Directories sort ahead of files; within each group names compare ignoring case.
                if (left.isDirectory() != right.isDirectory()) {
                    return left.isDirectory() ? -1 : 1;
                }
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });
        return result;
    }

    static boolean isWithinSharedStorage(File sharedStorageRoot, File candidate) throws IOException {
        String rootPath = sharedStorageRoot.getCanonicalPath();
        String candidatePath = candidate.getCanonicalPath();
        // Appending the separator stops a sibling such as "/root2" from matching the root "/root".
        if (!candidatePath.equals(rootPath) && !candidatePath.startsWith(rootPath + File.separator)) {
            return false;
        }
        String relativePath = candidatePath.equals(rootPath)
                ? ""
                : candidatePath.substring(rootPath.length() + 1);
        // The "Android" folder directly under the root, and everything beneath it, counts as
        // outside; the root itself gives an empty relative path and is allowed.
        return !relativePath.equals("Android") && !relativePath.startsWith("Android" + File.separator);
    }
}
