// Stand-in for the head unit's media provider (MediaStore, authority "media"): rows inserted into a collection such as external/downloads are kept in memory, their files live under the run's external storage at RELATIVE_PATH/DISPLAY_NAME; it answers query (column = ? and column LIKE ? joined by AND, one-column sort), update, delete and openFile from what was stored.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MediaStoreStandIn extends ContentProvider {
    private static final String COLLECTION = "collection";
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    /** Registers a new stand-in for the media authority; the app's resolver reaches it from then on. */
    public static MediaStoreStandIn install(Context app) {
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
    }

    /** The file a row's content is kept in: external storage / RELATIVE_PATH / DISPLAY_NAME. */
    public static File fileOf(ContentValues row) {
        return new File(new File(Environment.getExternalStorageDirectory(),
                row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(COLLECTION, uri.getPath());
        if (!row.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)) {
            // A missing RELATIVE_PATH defaults to Download/ in every collection, while MediaStore
            // picks a default that depends on the collection and the MIME type.
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
        }
        if (!row.containsKey(MediaStore.MediaColumns.IS_PENDING)) row.put(MediaStore.MediaColumns.IS_PENDING, 0);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] parts = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> order = Comparator.comparing(
                    (ContentValues row) -> String.valueOf(row.get(parts[0])),
                    Comparator.comparing((String text) -> text.matches("-?\\d+") ? Long.parseLong(text) : 0L)
                            .thenComparing(Comparator.naturalOrder()));
            found.sort(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
        }
        if (projection == null) {
            // With no projection only these six columns come back, not every column as in
            // MediaStore.
            projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.DATE_MODIFIED};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = MediaStore.MediaColumns.SIZE.equals(projection[i]) ? fileOf(row).length() : row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        for (ContentValues row : found) {
            File before = fileOf(row);
            row.putAll(values);
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            File after = fileOf(row);
            if (!after.equals(before) && before.exists()) {
                after.getParentFile().mkdirs();
                before.renameTo(after);
            }
        }
        return found.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        for (ContentValues row : found) {
            rows.remove(row.getAsLong(MediaStore.MediaColumns._ID));
            fileOf(row).delete();
        }
        return found.size();
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<ContentValues> found = select(uri, null, null);
        return found.size() == 1 ? found.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row;
        synchronized (this) {
            List<ContentValues> found = select(uri, null, null);
            if (found.size() != 1) throw new FileNotFoundException("no media row for " + uri);
            row = found.get(0);
        }
        File file = fileOf(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** Rows of the uri (a collection, or one item by its trailing id) that match the selection. */
    private List<ContentValues> select(Uri uri, String selection, String[] args) {
        String collection = uri.getPath();
        Long id = null;
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            id = Long.parseLong(last);
            collection = collection.substring(0, collection.lastIndexOf('/'));
        }
        String[] terms = selection == null || selection.trim().isEmpty()
                ? new String[0] : selection.trim().split("(?i)\\s+AND\\s+");
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows.values()) {
            if (id != null && !id.equals(row.getAsLong(MediaStore.MediaColumns._ID))) continue;
            if (!collection.equals(row.getAsString(COLLECTION))) continue;
            if (matches(row, terms, args)) found.add(row);
        }
        return found;
    }

    private static boolean matches(ContentValues row, String[] terms, String[] args) {
        int arg = 0;
        for (String term : terms) {
            String[] like = term.split("(?i)\\s+LIKE\\s+");
            String[] equal = term.split("\\s*=\\s*");
            String[] parts = like.length == 2 ? like : equal;
            // Only column = ? and column LIKE ? terms joined by AND are understood; other SQL that
            // MediaStore accepts throws here.
            if (parts.length != 2 || !parts[1].trim().equals("?")) {
                throw new IllegalArgumentException("selection not understood: " + term);
            }
            String value = row.getAsString(parts[0].trim());
            String wanted = args[arg++];
            if (value == null) return false;
            if (like.length == 2) {
                String pattern = ("\\Q" + wanted.toLowerCase(Locale.ROOT) + "\\E")
                        .replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                if (!value.toLowerCase(Locale.ROOT).matches(pattern)) return false;
            } else if (!value.equals(wanted)) {
                return false;
            }
        }
        return true;
    }
}
