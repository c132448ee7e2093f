/*
 * Manages a per-install RSA key pair in AndroidKeyStore, with an alias built from the install id.
 * The key proves requests to the license API, signs payloads, and encrypts or decrypts a
 * 64-hex-character credential. Every key operation goes through loadKeyStore, which creates the
 * key on first use and pins the SHA-256 id of its public key in license/installation-key.json
 * under the no-backup directory. loadKeyStore then fails if the key later disappears or its id no
 * longer matches. License JSON files are read and written through AtomicFile.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONObject;

final class InstallKeyManager {
    /**
     * The alias is this prefix plus the install id, so a different install id selects a different
     * key entry.
     */
    private static final String keyAliasPrefix = "jiplus.main.install.v1.";

    private InstallKeyManager() {
    }

    private static String keyAlias(Context context) {
        return keyAliasPrefix + AppInfo.getInstallId(context);
    }

    /**
     * Only sets request headers, so it must run before the connection sends its request. Failures
     * in the challenge request and the checks that follow propagate whether or not the path is
     * strict.
     */
    static void attachInstallProof(
            Context context,
            HttpURLConnection connection,
            String path,
            byte[] body
    ) throws Exception {
        // 仅这些路径在缺少安装凭据或签名失败时中止请求，其余路径不附带证明继续。
        boolean strict = path.endsWith("/key-prepare")
                || path.endsWith("/key-commit")
                || path.endsWith("/owner-grant")
                || path.endsWith("/owner-access")
                || path.equals("/api/usage/register");
        String publicKey;
        try {
            publicKey = getPublicKeyBase64(context);
        } catch (Exception error) {
            if (strict) throw error;
            return;
        }
        // Hashing the exact body bytes binds the proof to this request body. The same hash is sent
        // with the challenge request and included in the signed payload.
        String bodyHash = sha256Hex(body);
        String installId = AppInfo.getInstallId(context);
        JSONObject challenge = LicenseApi.postLicenseNoAttest(
                context,
                "key-challenge",
                new JSONObject()
                        .put("installId", installId)
                        .put("publicKey", publicKey)
                        .put("path", path)
                        .put("bodyHash", bodyHash)
        );
        String nonce = challenge.getString("challenge");
        // Rejects the challenge unless it is 64 lowercase hex characters and the returned keyId
        // equals the local key id. It throws IOException even on non-strict paths.
        if (!nonce.matches("[a-f0-9]{64}")
                || !getKeyId(context).equals(challenge.getString("keyId"))) {
            throw new IOException("安装验证响应无效");
        }
        // Newline-joined fields in a fixed order: version tag, nonce, install id, method, path,
        // body hash. Any change to the order, the separators or the tag changes the signature.
        String payload = "jiplus-install-proof-v1\n"
                + nonce + "\n"
                + installId + "\n"
                + "POST\n"
                + path + "\n"
                + bodyHash;
        String proof;
        try {
            proof = signPayload(context, payload);
        } catch (Exception error) {
            if (strict) throw error;
            return;
        }
        connection.setRequestProperty("X-JiPlus-Challenge", nonce);
        connection.setRequestProperty("X-JiPlus-Proof", proof);
    }

    /**
     * Decrypts with the keystore private key. The plaintext must be exactly 64 lowercase hex
     * characters, or an IOException is thrown.
     */
    static String decryptCredential(
            Context context,
            String encryptedBase64
    ) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) loadKeyStore(context)
                .getKey(keyAlias(context), null));
        String credential = new String(
                cipher.doFinal(Base64.decode(encryptedBase64, Base64.DEFAULT)),
                StandardCharsets.UTF_8
        );
        if (!credential.matches("[a-f0-9]{64}")) {
            throw new IOException("安全凭据损坏");
        }
        return credential;
    }

    /**
     * Uses the certificate's public key with the same OAEP transformation that decryptCredential
     * uses, so the output round-trips. NO_WRAP keeps the Base64 on a single line.
     */
    static String encryptCredential(
            Context context,
            String credential
    ) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, loadKeyStore(context)
                .getCertificate(keyAlias(context)).getPublicKey());
        return Base64.encodeToString(
                cipher.doFinal(credential.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP
        );
    }

    /**
     * Returns null on any failure, including a missing or unreadable file.
     */
    static JSONObject readMigrationConfig(Context context) {
        try {
            return readJsonFile(context, "migration.json");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The key id is the lowercase hex SHA-256 of the encoded public key. loadKeyStore pins this
     * same value.
     */
    static String getKeyId(Context context) throws Exception {
        KeyStore keyStore = loadKeyStore(context);
        byte[] publicKey = keyStore.getCertificate(keyAlias(context))
                .getPublicKey().getEncoded();
        return sha256Hex(publicKey);
    }

    static String getPublicKeyBase64(Context context) throws Exception {
        KeyStore keyStore = loadKeyStore(context);
        byte[] publicKey = keyStore.getCertificate(keyAlias(context))
                .getPublicKey().getEncoded();
        return Base64.encodeToString(publicKey, Base64.NO_WRAP);
    }

    static String sha256Hex(byte[] input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder output = new StringBuilder();
        for (byte value : digest.digest(input)) {
            // Masking with 0xff keeps negative bytes from sign-extending, so a byte of -1 prints
            // as "ff".
            output.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return output.toString();
    }

    /**
     * 校验授权中的密钥 ID 与本机一致，并用随机内容做一次签名自检。
     */
    static void verifyInstallKey(Context context, String expectedKeyId) throws Exception {
        // Checks that the key id matches before running the signing self-test.
        if (!getKeyId(context).equals(expectedKeyId)) {
            throw new IOException("授权与本机安全凭据不一致，请使用原卡密恢复");
        }
        // Self-test: signs a random UUID with the private key and verifies it with the
        // certificate's public key. A mismatch means the stored key cannot be used.
        String probe = UUID.randomUUID().toString();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(loadKeyStore(context)
                .getCertificate(keyAlias(context)).getPublicKey());
        verifier.update(probe.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.decode(signPayload(context, probe), Base64.DEFAULT))) {
            throw new IOException("安装安全凭据不可用");
        }
    }

    static String signPayload(Context context, String payload) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) loadKeyStore(context)
                .getKey(keyAlias(context), null));
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static File getLicenseDir(Context context) {
        return new File(context.getNoBackupFilesDir(), "license");
    }

    /**
     * Static synchronized, so two threads cannot both find the alias missing and each generate a
     * key.
     */
    private static synchronized KeyStore loadKeyStore(
            Context context
    ) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        File descriptor = new File(getLicenseDir(context), "installation-key.json");
        if (!keyStore.containsAlias(keyAlias(context))) {
            // A descriptor without an alias means a pinned key was lost. Rather than generating a
            // replacement, it throws and leaves the stored files as they are.
            if (descriptor.exists()) {
                throw new IOException("安装安全凭据不可用，请联系售后恢复；原配置已保留");
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore"
            );
            // Creates a 2048-bit key usable for PKCS#1 SHA-256 signatures and OAEP decryption.
            // SHA-1 is allowed because the OAEP transformation used by the credential methods
            // names SHA-1.
            generator.initialize(new KeyGenParameterSpec.Builder(
                    keyAlias(context),
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT
            ).setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .build());
            generator.generateKeyPair();
            keyStore.load(null);
        }
        byte[] publicKey = keyStore.getCertificate(keyAlias(context))
                .getPublicKey().getEncoded();
        String keyId = sha256Hex(publicKey);
        // The first successful load writes the key id. Every later load compares against it and
        // throws on a mismatch.
        if (descriptor.exists()) {
            String expected = readJsonFile(context, "installation-key.json")
                    .getString("keyId");
            if (!keyId.equals(expected)) {
                throw new IOException("安装密钥不一致");
            }
        } else {
            writeJsonFile(context, "installation-key.json", new JSONObject()
                    .put("keyId", keyId));
        }
        return keyStore;
    }

    static JSONObject readJsonFile(
            Context context,
            String fileName
    ) throws Exception {
        // Opening a missing file throws. The content is read through LicenseManager.readLimited
        // before being parsed as UTF-8 JSON.
        AtomicFile file = new AtomicFile(new File(getLicenseDir(context), fileName));
        InputStream stream = file.openRead();
        byte[] content = LicenseManager.readLimited(stream);
        return new JSONObject(new String(content, StandardCharsets.UTF_8));
    }

    static void writeJsonFile(
            Context context,
            String fileName,
            JSONObject payload
    ) throws Exception {
        File directory = getLicenseDir(context);
        // Creates the license directory on demand and throws if it cannot be created.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("安全凭据保存失败");
        }
        AtomicFile file = new AtomicFile(new File(directory, fileName));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            // finishWrite commits the new contents. On error, failWrite discards the partial write
            // so the previous file stays intact, and the error is rethrown.
            file.finishWrite(output);
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            throw error;
        }
    }
}
