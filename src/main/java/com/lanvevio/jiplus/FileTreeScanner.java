/*
 * Walks a directory tree breadth-first from a start folder that must lie under the shared-storage
 * root, collecting the files that AudioFileScanner.listAudioChildren returns for each directory.
 * The scan stops at 256 directories or 200 files and sets truncated; cancellation or thread
 * interruption also stops it, returning the partial list with truncated unchanged.
 */
package com.lanvevio.jiplus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Breadth-first scanner limited in the number of directories and files it collects. */
final class FileTreeScanner {
    static final int MAX_FILES = 200;
    static final int MAX_DIRS = 256;

    final List<File> files = new ArrayList<>();
    boolean truncated;
    /**
     * Counts directories whose listing threw; each such directory is skipped and the scan goes on.
     */
    int errorCount;

    static FileTreeScanner scan(File sharedRoot, File start) throws IOException {
        return scanWithCancel(sharedRoot, start, () -> false);
    }

    static FileTreeScanner scanWithCancel(File sharedRoot, File start,
                                          BooleanSupplier cancellation) throws IOException {
        // Files may only live under the shared-storage root.
        if (!AudioFileScanner.isWithinSharedStorage(sharedRoot, start) || !start.isDirectory())
            throw new IOException("文件夹不可用");
        FileTreeScanner result = new FileTreeScanner();
        ArrayDeque<File> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        queue.add(start);
        while (!queue.isEmpty() && !cancellation.getAsBoolean()
                && !Thread.currentThread().isInterrupted()) {
            File dir = queue.removeFirst();
            // Canonical paths catch one directory reached twice through links, so a cycle is
            // listed only once.
            if (!visited.add(dir.getCanonicalPath())) continue;
            if (visited.size() > MAX_DIRS) { result.truncated = true; break; }
            File[] children;
            try {
                children = AudioFileScanner.listAudioChildren(start, dir);
            } catch (IOException ignored) {
                result.errorCount++;
                continue;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    // Counting queued plus visited keeps admitted directories under 256; later
                    // subdirectories are dropped and only flagged.
                    if (queue.size() + visited.size() < MAX_DIRS) queue.add(child);
                    else result.truncated = true;
                } else {
                    // The 201st file ends the scan at once, even mid-directory; exactly 200 files
                    // with no more leaves truncated false.
                    if (result.files.size() >= MAX_FILES) {
                        result.truncated = true;
                        return result;
                    }
                    result.files.add(child);
                }
            }
        }
        return result;
    }
}
