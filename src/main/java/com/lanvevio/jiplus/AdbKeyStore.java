/*
 * Loads or creates the RSA key pair that identifies this app to ADB, and derives from it the
 * public-key line sent to the device and an MD5 fingerprint. The pair is kept in no-backup storage
 * through an AtomicFile, as a magic int followed by two length-prefixed encoded keys. Both entry
 * points share loadOrGenerate and differ only in whether a missing file triggers generation. A
 * file that exists but fails any size, format or modulus check throws instead of being
 * overwritten.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

final class AdbKeyStore {
    // File layout: magic, then length-prefixed PKCS#8 private key and X.509 public key.
    private static final int MAGIC = 0x4A414431;

    final KeyPair keyPair;
    /**
     * Base64 of the ADB-encoded public key, then " jiplus@localhost" and a NUL terminator, as
     * UTF-8 bytes.
     */
    final byte[] publicKeyLine;
    /**
     * MD5 of the raw public blob as colon-separated uppercase hex pairs; for example, digest bytes
     * 0x0A, 0xFF give "0A:FF".
     */
    final String fingerprint;

    private AdbKeyStore(KeyPair keyPair) throws Exception {
        this.keyPair = keyPair;
        byte[] publicBlob = AdbClient.encodeAdbPublicKey((RSAPublicKey) keyPair.getPublic());
        String encoded = Base64.encodeToString(publicBlob, Base64.NO_WRAP);
        publicKeyLine = (encoded + " jiplus@localhost\0").getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (byte item : md5.digest(publicBlob)) {
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format(Locale.US, "%02X", item & 0xff));
        }
        fingerprint = sb.toString();
    }

    /**
     * Synchronized on the class so two concurrent first calls cannot both generate and write a
     * key.
     */
    static synchronized AdbKeyStore loadOrCreate(Context context) throws Exception {
        return loadOrGenerate(context, true);
    }

    static synchronized AdbKeyStore loadExisting(Context context) throws Exception {
        return loadOrGenerate(context, false);
    }

    private static AdbKeyStore loadOrGenerate(Context context, boolean createIfMissing) throws Exception {
        AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "startup-adb-key"));
        KeyFactory generator = KeyFactory.getInstance("RSA");
        try {
            byte[] saved = file.readFully();
            // Caps the whole file before parsing; readBlob then caps each key (3072 and 1024
            // bytes).
            if (saved.length > 4096) throw new IOException("Invalid identity size");
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(saved));
            if (data.readInt() != MAGIC) throw new IOException("Invalid identity format");
            byte[] privateBytes = readBlob(data, 3072, "Invalid private size");
            byte[] publicBytes = readBlob(data, 1024, "Invalid public size");
            KeyPair pair = new KeyPair(
                    generator.generatePublic(new X509EncodedKeySpec(publicBytes)),
                    generator.generatePrivate(new PKCS8EncodedKeySpec(privateBytes)));
            // Equal moduli show that the stored public and private halves belong to the same key.
            if (!((RSAPublicKey) pair.getPublic()).getModulus().equals(((RSAPrivateKey) pair.getPrivate()).getModulus()))
                throw new IOException("Identity mismatch");
            return new AdbKeyStore(pair);
        } catch (FileNotFoundException ignored) {
            if (!createIfMissing) throw new AdbClient.AdbSetupRequiredException(
                    "请先到“设置 → 灯效与后台 → 独立 ADB 配置”完成连接与调试授权");
        }
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        KeyPair pair = keyPairGenerator.generateKeyPair();
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(MAGIC);
            // Private key first, then public, matching the order the read path expects.
            for (byte[] item : new byte[][]{pair.getPrivate().getEncoded(), pair.getPublic().getEncoded()}) {
                data.writeInt(item.length);
                data.write(item);
            }
            data.flush();
            file.finishWrite(output);
        } catch (Exception failure) {
            // Discards the partial write so no half-written identity is left as the file.
            if (output != null) file.failWrite(output);
            throw failure;
        }
        return new AdbKeyStore(pair);
    }

    private static byte[] readBlob(DataInputStream data, int maxBytes, String sizeError) throws IOException {
        int length = data.readInt();
        // Rejects zero or negative lengths before allocating the buffer.
        if (length < 1 || length > maxBytes) throw new IOException(sizeError);
        byte[] result = new byte[length];
        data.readFully(result);
        return result;
    }
}
