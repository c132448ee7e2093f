/*
 * Exercises audio browsing and the imported-audio store against a folder tree built under the app
 * cache. AudioFileScanner lists a folder within a given root and checks whether a path counts as
 * shared storage. ActionNames copies a file from a Uri into app storage, binds entries to a
 * function id with a volume, and removes them by entry or by function. setUp writes files of fixed
 * sizes so the listing order, byte counts and the empty-file case can all be checked. The failure
 * tests assert both the exception type and its message, and that no partial copy is left behind.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Imported audio: browse a folder, import, list by function, delete; unreadable input is refused. */
@RunWith(RobolectricTestRunner.class)
public class ImportedAudioTest {
    private Application app;
    /**
     * Root passed to the scanner as the shared-storage bound; it is rebuilt under the cache
     * directory before each test.
     */
    private File storage;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        storage = new File(app.getCacheDir(), "sdcard");
        // mkdirs on "Music/sub" also creates Music, so the files written below have a parent
        // folder.
        new File(storage, "Music/sub").mkdirs();
        new File(storage, "Android/media").mkdirs();
        write(new File(storage, "Music/b.MP3"), 3000);
        write(new File(storage, "Music/a.wav"), 2000);
        write(new File(storage, "Music/notes.txt"), 10);
        // notes.txt and this dot-named file should be left out of the listing; empty.mp3 is listed
        // but refused on import.
        write(new File(storage, "Music/.hidden.mp3"), 10);
        write(new File(storage, "Music/empty.mp3"), 0);
    }

    private static void write(File file, int size) throws IOException {
        byte[] data = new byte[size];
        // Each byte is i cast to byte, wrapping every 256; the assertions depend only on the
        // resulting file length.
        for (int i = 0; i < size; i++) data[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
    }

    @Test
    public void browsingListsFoldersFirstThenAudioOnly() throws IOException {
        // Expected order: the folder "sub" first, then audio files by name, so "a.wav" precedes
        // "b.MP3"; notes.txt and .hidden.mp3 are dropped, and the zero-byte empty.mp3 is kept.
        File[] rows = AudioFileScanner.listAudioChildren(storage, new File(storage, "Music"));
        String[] names = Arrays.stream(rows).map(File::getName).toArray(String[]::new);
        assertArrayEquals(new String[]{"sub", "a.wav", "b.MP3", "empty.mp3"}, names);
        // Android/media lies beneath the root but still does not count as shared storage.
        assertFalse(AudioFileScanner.isWithinSharedStorage(storage, new File(storage, "Android/media")));
        try {
            // The app's files directory is outside the root, so listing it throws an IOException
            // with the message "outside shared storage".
            AudioFileScanner.listAudioChildren(storage, app.getFilesDir());
            fail();
        } catch (IOException expected) {
            assertEquals("outside shared storage", expected.getMessage());
        }
    }

    @Test
    public void importListAndDelete() throws Exception {
        ActionNames store = new ActionNames(app);
        ActionNames.AudioEntry first = store.importAudio(Uri.fromFile(new File(storage, "Music/b.MP3")));
        // The id is 32 lowercase hex characters; the 64-character sha256 matches the hex length of
        // a SHA-256 digest.
        assertTrue(first.id.matches("[a-f0-9]{32}"));
        assertEquals("b.MP3", first.displayName);
        assertEquals(3000, first.bytes);
        assertEquals(64, first.sha256.length());
        // existingFile returns the copy in app storage, whose length matches the 3000-byte source.
        File copy = store.existingFile(first);
        assertNotNull(copy);
        assertEquals(3000, copy.length());

        // Binding ties the file to a function; volume is kept within 10..100.
        store.updateItem("fn-1", first.id, 5);
        // A requested volume of 5 comes back as 10, the low end of the kept range.
        assertEquals(10, store.findByFunctionId("fn-1").volumePercent);
        ActionNames.AudioEntry second = store.importAudioNamed(Uri.fromFile(new File(storage, "Music/a.wav")), "门铃");
        store.updateItem("fn-1", second.id, 80);
        // The newest entry bound to a function wins.
        assertEquals("门铃", new ActionNames(app).findByFunctionId("fn-1").displayName);

        // Removing by id also deletes the copied file from app storage.
        store.removeById(first.id);
        assertNull(store.findById(first.id));
        assertFalse(copy.exists());
        // The second entry is still bound to fn-1; removeByFunctionId clears it, so the lookup
        // then returns null.
        store.removeByFunctionId("fn-1");
        assertNull(store.findByFunctionId("fn-1"));
    }

    @Test
    public void emptyOrUnreadableFilesAreRefused() throws Exception {
        ActionNames store = new ActionNames(app);
        try {
            store.importAudio(Uri.fromFile(new File(storage, "Music/empty.mp3")));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("音频文件是空的", expected.getMessage());
        }
        // A provider that denies reading: nothing is listed and no partial copy is left.
        Uri denied = Uri.parse("content://media.example/audio/7");
        // The registered stream throws SecurityException on its first read, so the import fails
        // before any byte is copied.
        shadowOf(app.getContentResolver()).registerInputStream(denied, new java.io.InputStream() {
            @Override public int read() { throw new SecurityException("Permission Denial: reading audio 7"); }
        });
        try {
            store.importAudio(denied);
            fail();
        } catch (SecurityException expected) {
            assertTrue(expected.getMessage().startsWith("Permission Denial"));
        }
        // listFiles returns null when outside_audio does not exist, which counts as zero copies.
        File[] copies = new File(app.getFilesDir(), "outside_audio").listFiles();
        assertEquals(0, copies == null ? 0 : copies.length);
        try {
            // A null Uri is refused with an IllegalArgumentException carrying its own message.
            store.importAudio(null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("没有选择音频文件", expected.getMessage());
        }
    }
}
