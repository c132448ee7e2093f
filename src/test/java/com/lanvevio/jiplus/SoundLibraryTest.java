/*
 * Tests SoundLibrary's catalog download, caching and hash check, and CarlockUrls' site and URL
 * rules, against local servers. Each test points the code at its server through the system
 * properties jiplus.sound.library or jiplus.carlocksound, and clearSettings removes both after
 * each test so later tests see the defaults. wav builds a small valid WAV file, so the sound's
 * bytes and length are known exactly.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.carlocksound.LockSoundSiteStandIn;

import example.library.SoundLibraryStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sound library downloads a checked sound; the lock-sound site is trusted only where the setting points. */
@RunWith(RobolectricTestRunner.class)
public class SoundLibraryTest {
    @After
    public void clearSettings() {
        // Clearing these properties makes CarlockUrls.siteUrl and SoundLibrary fall back to their
        // defaults in any later test.
        System.clearProperty("jiplus.sound.library");
        System.clearProperty("jiplus.carlocksound");
    }

    /** A 0.1 s, 48 kHz mono PCM16 WAV. */
    static byte[] wav() {
        // The 44-byte header is followed by 4800 two-byte samples: the RIFF size is 36 + 9600, the
        // byte rate is 48,000 × 2 = 96,000, and the block align is 2, for 9,644 bytes in all.
        int samples = 4800;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(48_000).putInt(96_000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        // The samples form a sawtooth, i % 100 × 50, running from 0 to 4,950, so the data is not
        // all zeros.
        for (int i = 0; i < samples; i++) b.putShort((short) (i % 100 * 50));
        return b.array();
    }

    @Test
    public void downloadsACheckedSoundOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SoundLibraryStandIn library = new SoundLibraryStandIn()) {
            library.addSound("chime", "清脆提示", wav());
            System.setProperty("jiplus.sound.library", library.baseUrl());
            SoundLibrary sounds = new SoundLibrary(app);
            List<SoundLibrary.CatalogEntry> catalog = sounds.loadCatalog(true);
            assertEquals(1, catalog.size());
            assertEquals("清脆提示", catalog.get(0).name);
            File file = sounds.fetchSound(catalog.get(0));
            // The downloaded file must be exactly as long as the WAV, that is 9,644 bytes.
            assertEquals(wav().length, file.length());
            // The cached copy is used the second time.
            sounds.fetchSound(catalog.get(0));
            // The server saw the catalog and the sound only once each, so the second fetchSound
            // was served from the cache without a request.
            assertEquals(List.of("catalog.json", "chime.wav"), library.requests);

            // A catalog whose file no longer matches its hash is refused.
            byte[] other = wav();
            // Flipping one bit at byte 100, inside the sample data, means the catalog's hash for
            // bell is taken from altered bytes; the file is then swapped back to the original WAV,
            // so the download no longer matches that hash.
            other[100] ^= 1;
            library.addSound("bell", "铃", other);
            SoundLibrary.CatalogEntry bell = sounds.loadCatalog(true).get(1);
            library.addSound("bell", "铃", wav());
            try {
                sounds.fetchSound(bell);
                fail();
            } catch (IOException expected) {
                assertEquals("音效校验失败，请重新下载", expected.getMessage());
            }
        }
    }

    @Test
    public void theLockSoundSiteIsTrustedWhereTheSettingPoints() throws Exception {
        try (LockSoundSiteStandIn site = new LockSoundSiteStandIn()) {
            // Without the property, siteUrl returns the public site, and URLs on the local site
            // are rejected.
            assertEquals("https://carlocksound.com/", CarlockUrls.siteUrl());
            assertFalse(CarlockUrls.isTrustedUrl(site.siteUrl() + "sounds/428"));
            System.setProperty("jiplus.carlocksound", site.siteUrl());
            assertEquals(site.siteUrl(), CarlockUrls.siteUrl());
            // Once the property is set, isTrustedUrl accepts both the local site and the public
            // https site, rejects plain http, normalizeSoundUrl drops the query string, and
            // parseModeCode maps 纯电模式 to 0.
            assertTrue(CarlockUrls.isTrustedUrl(site.siteUrl() + "sounds/428"));
            assertTrue(CarlockUrls.isTrustedUrl("https://carlocksound.com/sounds/428"));
            assertFalse(CarlockUrls.isTrustedUrl("http://carlocksound.com/sounds/428"));
            assertEquals("https://carlocksound.com/sounds/428", CarlockUrls.normalizeSoundUrl("https://carlocksound.com/sounds/428?x=1"));
            assertEquals(0, CarlockUrls.parseModeCode("纯电模式"));
        }
    }
}
