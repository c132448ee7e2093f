/*
 * Builds theme archives in the cache directory and imports them through ThemePackageManager. One
 * package carries a certificate signed by a freshly generated RSA key; it is refused with 主题签名无效,
 * and nothing is left in theme_packages or in the user package list. A zip without metadata.json
 * is refused as not a theme package. The manager singleton is cleared before each test so that it
 * is rebuilt with this test's context.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Importing a theme package: the archive's certificate must verify against R.raw.license_public,
 * whose private half nobody keeps, so a package signed by any other key is refused and nothing is
 * stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemePackageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @org.junit.Before public void fresh() throws Exception {
        ThemeStoreTest.resetInstance(ThemePackageManager.class);
    }

    /**
     * Puts the UTF-8 bytes of the payload's string form, base64-encoded without line breaks, next
     * to a SHA256withRSA signature over exactly those bytes.
     */
    private static JSONObject signed(JSONObject payload, KeyPair key) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(bytes);
        return new JSONObject().put("payload", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    /** A package in the right shape whose certificate is signed by a key of our own. */
    private File foreignPackage() throws Exception {
        // A new 2048-bit key is generated on every call, and the certificate and manifest below
        // are both signed with it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        // The certificate names the signer purpose and carries the key's X.509-encoded public
        // half. It is signed with that same key, so it is consistent with itself and is rejected
        // only by the check against the app's key.
        JSONObject certificate = signed(new JSONObject()
                .put("purpose", "com.lanvevio.jiplus.theme-package-signer.v1")
                .put("publicKey", Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP)), key);
        // The manifest carries the fields of a package with an empty asset list, so the archive
        // needs no asset files. The certificate is added next to the manifest's payload and
        // signature.
        JSONObject manifest = new JSONObject().put("schema", 1).put("renderer", "cards3d-v1")
                .put("productId", "theme.aurora").put("packageId", "0123456789abcdef0123456789abcdef")
                .put("name", "极光").put("version", 1).put("assets", new JSONArray());
        JSONObject metadata = signed(manifest, key).put("certificate", certificate);
        File file = new File(context.getCacheDir(), "aurora.jptheme");
        // The archive holds only metadata.json.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("metadata.json"));
            zip.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }

    @Test public void foreignSignatureIsRefusedAndNothingIsStored() throws Exception {
        File source = foreignPackage();
        ThemePackageManager manager = ThemePackageManager.getInstance(context);
        try {
            manager.importFile(source);
            fail("imported");
        } catch (java.io.IOException refused) {
            assertEquals("主题签名无效", refused.getMessage());
        }
        // After the refusal the package directory is either absent or empty, so no copy of the
        // archive remains.
        File dir = new File(context.getFilesDir(), "theme_packages");
        String[] left = dir.list();
        assertTrue(left == null || left.length == 0);
        assertTrue(manager.listUserPackages().isEmpty());
    }

    @Test public void notAThemePackageIsRefused() throws Exception {
        File file = new File(context.getCacheDir(), "plain.jptheme");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The zip is valid but its only entry is readme.txt; without metadata.json the import
            // stops with the not-a-theme-package message.
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("hello".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        try {
            ThemePackageManager.getInstance(context).importFile(file);
            fail("imported");
        } catch (java.io.IOException refused) {
            assertEquals("这不是吉+主题包", refused.getMessage());
        }
    }
}
