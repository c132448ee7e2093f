/*
 * Tests that start MainActivity under Robolectric and drive its audio import. One test writes a
 * 2048-byte file into a Music folder in external storage, opens that folder in the browse dialog
 * and clicks the file. It then checks that the config callback receives the entry and that
 * ActionNames stores it. The other test registers a content URI whose stream throws
 * SecurityException and waits for a dialog that explains the missing read permission.
 */
package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.await;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** From the app's start: browse a shared-storage folder, pick a file, import it; a denied read is explained. */
@RunWith(RobolectricTestRunner.class)
public class AudioBrowseTest {
    @Test
    public void browsesAFolderAndImportsThePickedFile() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File root = Environment.getExternalStorageDirectory();
        File music = new File(root, "Music");
        music.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(music, "ding.mp3"))) { out.write(new byte[2048]); }
        // A one-element array lets the lambda store the picked entry. It stays null until the
        // callback fires, which the later await depends on.
        ActionNames.AudioEntry[] picked = {null};
        activity.setConfigCallback(entry -> picked[0] = entry);
        await(() -> find(activity.browseDialog.getWindow().getDecorView(), "文件夹 · Music") != null);
        find(activity.browseDialog.getWindow().getDecorView(), "文件夹 · Music").performClick();
        // The condition reads browseDialog again and checks it for null, because it is polled
        // while the folder's listing replaces the top level.
        await(() -> activity.browseDialog != null && find(activity.browseDialog.getWindow().getDecorView(), "音频 · ding.mp3") != null);
        find(activity.browseDialog.getWindow().getDecorView(), "音频 · ding.mp3").performClick();
        await(() -> picked[0] != null);
        assertEquals("ding.mp3", picked[0].displayName);
        // The pick must also leave a stored record: a new ActionNames on the same activity finds
        // the entry by the id the callback reported.
        assertNotNull(new ActionNames(activity).findById(picked[0].id));
    }

    @Test
    public void aDeniedReadIsExplained() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri denied = Uri.parse("content://media.example/audio/9");
        // The stream opens without error and throws only on its first read, so the import fails
        // while reading the bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(denied, new java.io.InputStream() {
            @Override public int read() { throw new SecurityException("Permission Denial: reading audio 9"); }
        });
        activity.setConfigCallback(entry -> { });
        activity.importOutsideAudio(denied, "");
        await(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "没有所选音频的读取权限。请允许吉+ 读取共享存储后，再从车机目录重新选择。") != null);
    }
}
