/*
 * AdbKeyStore keeps one RSA key pair in a file named startup-adb-key in the no-backup files
 * directory. loadExisting fails until loadOrCreate has written it, and a damaged file is refused.
 * AdbClient.encodeAdbPublicKey must lay the public key out in adb's binary RSA format.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The installation's ADB key: stored once, its public line and fingerprint, the ADB key layout. */
@RunWith(RobolectricTestRunner.class)
public class AdbKeysTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Robolectric gives each test a fresh application data directory, so no key file exists yet.
     */
    @Test public void keyIsMadeOnceAndReadBack() throws Exception {
        try {
            AdbKeyStore.loadExisting(context);
            fail();
        } catch (AdbClient.AdbSetupRequiredException e) {
            assertTrue(e.message.contains("独立 ADB 配置"));
        }
        AdbKeyStore made = AdbKeyStore.loadOrCreate(context);
        AdbKeyStore read = AdbKeyStore.loadExisting(context);
        assertEquals(made.fingerprint, read.fingerprint);
        assertArrayEquals(made.publicKeyLine, read.publicKeyLine);
        // The fingerprint is 16 uppercase hex bytes joined by colons.
        assertTrue(made.fingerprint.matches("([0-9A-F]{2}:){15}[0-9A-F]{2}"));
        // The public line ends with its comment and a NUL byte, the form adb sends.
        assertTrue(new String(made.publicKeyLine, StandardCharsets.UTF_8).endsWith(" jiplus@localhost\0"));
    }

    @Test public void damagedKeyFileIsRefused() throws Exception {
        AdbKeyStore.loadOrCreate(context);
        File file = new File(context.getNoBackupFilesDir(), "startup-adb-key");
        // Overwrites the stored key with 8 bytes that cannot be parsed.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}); }
        try {
            AdbKeyStore.loadExisting(context);
            fail();
        } catch (IOException e) {
            assertEquals("Invalid identity format", e.getMessage());
        }
    }

    @Test public void publicKeyHasAdbLayout() throws Exception {
        RSAPublicKey key = (RSAPublicKey) AdbKeyStore.loadOrCreate(context).keyPair.getPublic();
        ByteBuffer blob = ByteBuffer.wrap(AdbClient.encodeAdbPublicKey(key)).order(ByteOrder.LITTLE_ENDIAN);
        // 524 = 4 (length in words) + 4 (n0inv) + 256 (modulus) + 256 (rr) + 4 (exponent); 64
        // words of 32 bits give 2048 bits.
        assertEquals(524, blob.capacity());
        assertEquals(64, blob.getInt());
        // The mask reads n0inv as unsigned.
        long n0inv = blob.getInt() & 0xffffffffL;
        byte[] modulus = new byte[256];
        blob.get(modulus);
        byte[] bigEndian = new byte[257];
        // Reverses the little-endian modulus into big-endian order; byte 0 stays zero, so
        // BigInteger reads the value as positive.
        for (int i = 0; i < 256; i++) bigEndian[256 - i] = modulus[i];
        BigInteger n = new BigInteger(bigEndian);
        assertEquals(key.getModulus(), n);
        // n0inv is -1/n mod 2^32, so n * n0inv + 1 is a multiple of 2^32.
        assertEquals(0, n.multiply(BigInteger.valueOf(n0inv)).add(BigInteger.ONE).mod(BigInteger.ONE.shiftLeft(32)).intValue());
        // Skips the length, n0inv, modulus and rr fields to reach the exponent.
        blob.position(8 + 512);
        assertEquals(key.getPublicExponent().intValue(), blob.getInt());
    }
}
