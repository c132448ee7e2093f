/*
 * Lists storage roots, and the folders and backup files a user may browse inside them. Every
 * listed path stays inside a root and out of that root's top-level Android folder. The checks use
 * canonical paths, so a symlink is judged by where it leads.
 */
package com.lanvevio.jiplus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class SharedStorage {
    /**
     * Adds only readable directories. A directory whose canonical path matches an entry already
     * present is skipped, so two mount aliases of the same storage count once and the first one
     * kept wins.
     */
    private static void addIfUniqueDir(List<File> roots, File f) throws IOException {
        if (f == null || !f.isDirectory() || !f.canRead()) {
            return;
        }
        String c = f.getCanonicalPath();
        for (File existing : roots) {
            if (existing.getCanonicalPath().equals(c)) {
                return;
            }
        }
        roots.add(f);
    }


    /**
     * dir and each child are both checked, so a child that is a link leading outside root is
     * dropped.
     */
    static File[] listShareableDirs(File root, File dir) throws IOException {
        if (!isWithinSharedArea(root, dir)) {
            throw new IOException("目录超出共享存储范围");
        }
        File[] raw = dir.listFiles();
        if (raw == null) {
            throw new IOException("目录不可读");
        }
        List<File> out = new ArrayList<File>();
        for (File child : raw) {
            if (child.isHidden() || !isWithinSharedArea(root, child)) {
                continue;
            }
            // Keeps subfolders except one named Android, plus files ending in .jiplus-backup;
            // everything else is left out.
            if (child.isDirectory() && !"Android".equals(child.getName())
                    || child.isFile() && child.getName().endsWith(".jiplus-backup")) {
                out.add(child);
            }
        }
        File[] result = out.toArray(new File[0]);
        // Folders sort before files, then by name ignoring case.
        Arrays.sort(result, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return result;
    }


    /**
     * The primary root comes first; entries under /storage named self or emulated are skipped.
     */
    static File[] listStorageRoots(File primary) throws IOException {
        List<File> roots = new ArrayList<File>();
        addIfUniqueDir(roots, primary);
        File[] mounted = new File("/storage").listFiles();
        if (mounted != null) {
            for (File f : mounted) {
                if ("self".equals(f.getName()) || "emulated".equals(f.getName())) {
                    continue;
                }
                addIfUniqueDir(roots, f);
            }
        }
        return roots.toArray(new File[0]);
    }


    // True when target lies under root but not inside root's "Android" folder.
    static boolean isWithinSharedArea(File root, File target) throws IOException {
        String rootPath = root.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Adding the separator stops a sibling such as /storage/ab from matching the root
        // /storage/a.
        if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
            return false;
        }
        String rel = targetPath.equals(rootPath) ? "" : targetPath.substring(rootPath.length() + 1);
        // Only an Android folder directly under root is excluded, so root/x/Android passes. The
        // root itself gives an empty rel and also passes.
        return !rel.equals("Android") && !rel.startsWith("Android" + File.separator);
    }

    private SharedStorage() {
    }

}
