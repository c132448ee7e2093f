/*
 * Serves read-only files that sit directly in the app's files directory and labels them as Android
 * package archives. openFile and query both resolve the URI through getApkFile. getApkFile uses
 * only the last path segment and rejects empty names, separators and dot names. It then requires
 * the resolved file's parent to be exactly the files directory and the file to be a regular file.
 * insert, delete and update change nothing.
 */
package com.lanvevio.jiplus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 只读提供 files 目录里的安装包：URI 里的文件名必须直接位于该目录中。
 */
public final class ApkFileProvider extends ContentProvider {
    /**
     * The column order must match the row built in query: the name first, then the length in
     * bytes.
     */
    private static final String[] COLUMNS = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is reported for any URI, whether or not the file exists.
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("read only");
        }
        return ParcelFileDescriptor.open(getApkFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        File apkFile;
        try {
            apkFile = getApkFile(uri);
        } catch (Exception e) {
            // A bad name or a missing file gives an empty cursor instead of an exception, so the
            // caller sees zero rows.
            return new MatrixCursor(COLUMNS, 0);
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS, 1);
        cursor.addRow(new Object[]{apkFile.getName(), apkFile.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private File getApkFile(Uri uri) throws FileNotFoundException {
        String name = uri == null ? "" : uri.getLastPathSegment();
        if (name == null || name.length() == 0 || name.contains("/") || name.contains("\\")
                || ".".equals(name) || "..".equals(name)) {
            throw new FileNotFoundException("bad apk path");
        }
        File directory = getContext().getFilesDir().getAbsoluteFile();
        File file = new File(directory, name).getAbsoluteFile();
        // The parent check compares absolute paths as a second guard on the name. isFile also
        // fails for directories and for names that do not exist.
        if (!directory.equals(file.getParentFile()) || !file.isFile()) {
            throw new FileNotFoundException("apk not found");
        }
        return file;
    }
}
