/*
 * Keeps one account JSON object encrypted with AES-GCM in a no-backup file, using a Keystore AES
 * key that is created on first use. write stores the IV followed by the ciphertext and tag through
 * AtomicFile, and read splits that layout back apart to decrypt it. All three public methods are
 * synchronized, so reads, writes and deletes on one store do not interleave.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class EncryptedAccountStore {
    private static final String KEY_ALIAS = "jiplus.mijia.account.v1";
    private final AtomicFile accountFile;

    EncryptedAccountStore(Context context) {
        accountFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "mijia-account.bin"));
    }

    synchronized void delete() { accountFile.delete(); }

    synchronized JSONObject read() throws Exception {
        if (!accountFile.getBaseFile().exists()) return null;
        byte[] blob = accountFile.readFully();
        // The blob needs room for the 12-byte IV, the 16-byte tag and at least one plaintext byte,
        // so anything under 29 bytes or over 65536 bytes fails before decryption.
        if (blob.length < 12 + 16 + 1 || blob.length > 65536) throw new IOException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                new GCMParameterSpec(128, blob, 0, 12));
        // doFinal also checks the tag, so altered bytes or a different key throw instead of
        // returning text.
        String plain = new String(
                cipher.doFinal(blob, 12, blob.length - 12), StandardCharsets.UTF_8);
        return new JSONObject(plain);
    }

    synchronized void write(JSONObject account) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one, and getIV hands it back for the file
        // header.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] encrypted = cipher.doFinal(MeshDeviceModel.utf8Bytes(account.toString()));
        FileOutputStream output = null;
        try {
            output = accountFile.startWrite();
            output.write(cipher.getIV());
            output.write(encrypted);
            accountFile.finishWrite(output);
        } catch (Exception e) {
            // failWrite drops the unfinished new file and leaves the previous contents in place.
            if (output != null) accountFile.failWrite(output);
            throw e;
        }
    }

    private SecretKey getOrCreateKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Keystore must be loaded, here with null, before it can be queried.
        store.load(null);
        if (!store.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();
            generator.init(spec);
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY_ALIAS, null);
    }
}
