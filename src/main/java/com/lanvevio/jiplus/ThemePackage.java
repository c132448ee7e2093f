/*
 * Opens a signed theme archive, checks it thoroughly, and later decrypts single assets from it.
 * load reads metadata.json from the zip and verifies a certificate with the caller's key. It then
 * verifies the metadata payload with the signer key named in that certificate. Next it checks the
 * manifest fields, the asset list and every zip entry before returning an instance that holds only
 * the file and the verified manifest. decryptAsset reopens the same file for each call, re-hashes
 * the stored asset and decrypts it with AES-GCM, tying the result to this theme's identity through
 * the associated data.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class ThemePackage {
    /**
     * The asset limit is on plaintext; stored entries may be 16 bytes longer to hold the 128-bit
     * GCM tag, which is why later checks use MAX_ASSET_BYTES + 16.
     */
    static final int MAX_PACKAGE_BYTES = 48 * 1024 * 1024, MAX_ASSET_BYTES = 8 * 1024 * 1024;
    static final String THEME_EXTENSION = ".jptheme";
    final File file;
    final JSONObject manifest;
    final String packageId, productId, name;
    final int version;

    static byte[] decodeBase64(String value) { return Base64.decode(value, Base64.NO_WRAP); }

    static String encodeBase64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }

    /**
     * getString and getInt throw when a field is missing, so a payload without these fields fails
     * the load; their ranges and formats are checked in load, not here.
     */
    private ThemePackage(File file, JSONObject manifest) throws Exception {
        this.file = file; this.manifest = manifest;
        packageId = manifest.getString("packageId"); productId = manifest.getString("productId");
        name = manifest.getString("name"); version = manifest.getInt("version");
    }

    /**
     * Passing true also hashes every asset; load with readAssets false checks only the declared
     * sizes and storage method, without reading asset bytes.
     */
    static ThemePackage open(File file, PublicKey key) throws Exception { return load(file, key, true); }

    static ThemePackage load(File file, PublicKey key, boolean readAssets) throws Exception {
        // Allow 64 KiB of archive overhead on top of the asset budget
        if (!file.isFile() || file.length() > MAX_PACKAGE_BYTES + 64 * 1024 || file.length() < 32) throw new IOException("主题包大小无效");
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry metaEntry = zip.getEntry("metadata.json");
            if (metaEntry == null) throw new IOException("这不是吉+主题包");
            // readLimited caps metadata at 64 KiB, so an oversized metadata entry throws before
            // any JSON parsing.
            JSONObject metadata = new JSONObject(new String(readLimited(zip.getInputStream(metaEntry), 64 * 1024), StandardCharsets.UTF_8));
            // Trust has two levels: the caller's key checks the certificate with PKCS#1 v1.5, and
            // the certificate's publicKey then checks the outer metadata with PSS, but only after
            // its purpose string matches.
            JSONObject authority = verifySignedPayload(metadata.getJSONObject("certificate"), key, false);
            if (!"com.lanvevio.jiplus.theme-package-signer.v1".equals(authority.optString("purpose"))) throw new IOException("主题签发身份无效");
            JSONObject payload = verifySignedPayload(metadata, parsePublicKey(decodeBase64(authority.getString("publicKey"))), true);
            // optString lets a missing renderer fall through here; the getString on the next line
            // then throws for it.
            boolean builtInTheme = "builtin-assets-v1".equals(payload.optString("renderer"));
            // A built-in theme may have up to 96 assets, uses drawable role names and allows jpg;
            // any other theme is limited to 12 fixed roles and must include a cover.
            if (payload.getInt("schema") != 1 || (!builtInTheme && !"cards3d-v1".equals(payload.getString("renderer")))) throw new IOException("请更新吉+后再导入此主题");
            ThemePackage theme = new ThemePackage(file, payload);
            // productId is "theme." followed by 2 to 63 characters, packageId is exactly 32
            // lowercase hex digits, version runs from 1 to 1000000, and name holds 1 to 40 UTF-16
            // units.
            if (!theme.productId.matches("theme\\.[a-z0-9][a-z0-9._-]{1,62}") || !theme.packageId.matches("[a-f0-9]{32}") || theme.version < 1 || theme.version > 1000000 || theme.name.length() < 1 || theme.name.length() > 40) throw new IOException("主题资料无效");
            JSONArray assets = payload.getJSONArray("assets");
            if (assets.length() < 1 || assets.length() > (builtInTheme ? 96 : 12)) throw new IOException("主题素材数量无效");
            Set<String> names = new HashSet<>(); Set<String> assetRoles = new HashSet<>(), nonces = new HashSet<>();
            // metadata.json is added in advance so the later zip-entry pass accepts it and the
            // final count comparison includes it.
            names.add("metadata.json"); long totalAssetSize = 0;
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                String assetName = asset.getString("file"), role = asset.getString("role");
                int size = asset.getInt("size");
                String nonce = asset.getString("nonce"), format = asset.getString("format");
                // Asset i must be stored as r{i}.bin. Roles, file names and nonces must each be
                // unique, and every nonce must decode to the 12 bytes used as the GCM IV. A size
                // above 16 means at least one plaintext byte beyond the tag.
                if (!assetName.equals("r" + i + ".bin") || (builtInTheme ? !role.matches("drawable/[a-z][a-z0-9_]{1,95}") : !role.matches("cover|card|icon|drive[0-3]")) || !assetRoles.add(role) || !names.add(assetName) || size <= 16 || size > MAX_ASSET_BYTES + 16 || !format.matches(builtInTheme ? "png|webp|jpg" : "png|webp") || decodeBase64(nonce).length != 12 || !nonces.add(nonce)) throw new IOException("主题素材清单无效");
                ZipEntry entry = zip.getEntry(assetName);
                // The zip header size must match the manifest exactly, and the entry must be
                // STORED, so the compressed and declared sizes agree.
                if (entry == null || entry.getSize() != size || entry.getMethod() != ZipEntry.STORED) throw new IOException("主题素材缺失或压缩方式无效");
                // sha256Hex produces lowercase hex, so the manifest hash must also be lowercase to
                // match.
                if (readAssets && !sha256Hex(readLimited(zip.getInputStream(entry), MAX_ASSET_BYTES + 16)).equals(asset.getString("sha256"))) throw new IOException("主题包已损坏");
                totalAssetSize += size;
            }
            // The total counts encrypted sizes, including the tags, against the 48 MiB budget.
            if (totalAssetSize > MAX_PACKAGE_BYTES || (!builtInTheme && !assetRoles.contains("cover"))) throw new IOException("主题素材过大或缺少封面");
            boolean hasDriveRole = false; for (String assetRole : assetRoles) if (assetRole.startsWith("drive")) hasDriveRole = true;
            // Drive assets are all-or-nothing: having any driveN role requires all of drive0
            // through drive3.
            if (!builtInTheme && hasDriveRole) for (int gear = 0; gear < 4; gear++) if (!assetRoles.contains("drive" + gear)) throw new IOException("驾驶模式素材不完整");
            Enumeration<? extends ZipEntry> entries = zip.entries(); Set<String> entryNames = new HashSet<>();
            // Zips can repeat a name, so entryNames rejects duplicates; every entry must also be
            // listed, not a directory, and STORED.
            while (entries.hasMoreElements()) { ZipEntry entry = entries.nextElement(); if (!names.contains(entry.getName()) || !entryNames.add(entry.getName()) || entry.isDirectory() || entry.getMethod() != ZipEntry.STORED) throw new IOException("主题包包含不支持的文件"); }
            // Every accepted entry is already in names, so equal sizes mean each listed file,
            // metadata included, is present.
            if (entryNames.size() != names.size()) throw new IOException("主题包不完整");
            // style is optional but, if present, must be an object whose keys are limited to the
            // three colour names and whose values take the #RRGGBB form.
            JSONObject style = payload.optJSONObject("style"); if (payload.has("style") && style == null) throw new IOException("主题样式参数不支持");
            if (style != null) for (Iterator<String> keys = style.keys(); keys.hasNext(); ) { String key2 = keys.next(); if (!key2.matches("topColor|bottomColor|textColor") || !style.getString(key2).matches("#[A-Fa-f0-9]{6}")) throw new IOException("主题配色不支持"); }
            // A non-built-in theme needs more than its cover: at least a card, an icon, the drive
            // set or one style colour.
            if (!builtInTheme && !assetRoles.contains("card") && !assetRoles.contains("icon") && !hasDriveRole && (style == null || style.length() == 0)) throw new IOException("主题缺少可应用素材");
            return theme;
        }
    }

    static PublicKey parsePublicKey(byte[] encoded) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * The stream is always closed. Reading stops with an error once the buffered total would pass
     * the limit; exactly limit bytes are accepted.
     */
    static byte[] readLimited(InputStream input, int limit) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] block = new byte[8192]; int read;
            while ((read = in.read(block)) != -1) {
                if (out.size() + read > limit) throw new IOException("主题文件过大");
                out.write(block, 0, read);
            }
            return out.toByteArray();
        }
    }

    static PublicKey loadLicensePublicKey(Context context) throws Exception {
        byte[] raw = readLimited(context.getResources().openRawResource(R.raw.license_public), 8192);
        // The header, footer and all whitespace are stripped from the PEM, leaving base64 of the
        // DER X.509 key that parsePublicKey expects.
        String pem = new String(raw, StandardCharsets.US_ASCII).replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        return parsePublicKey(decodeBase64(pem));
    }

    static String sha256Hex(byte[] value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder result = new StringBuilder();
        // Masking with 255 stops negative bytes from sign-extending, so each byte yields exactly
        // two lowercase digits and 64 in total.
        for (byte b : digest) result.append(String.format(Locale.ROOT, "%02x", b & 255));
        return result.toString();
    }

    static JSONObject verifySignedPayload(JSONObject signed, PublicKey key, boolean pss) throws Exception {
        // The signature covers the raw decoded bytes, not re-serialised JSON, and the payload is
        // parsed only after verification passes.
        byte[] payload = decodeBase64(signed.getString("payload"));
        Signature signature;
        if (pss) {
            try { signature = Signature.getInstance("RSASSA-PSS"); }
            catch (NoSuchAlgorithmException ignored) { signature = Signature.getInstance("SHA256withRSA/PSS"); }
            // The parameters must match the signer's: SHA-256 digest, MGF1 with SHA-256, 32-byte
            // salt, trailer field 1. The catch falls back to the older algorithm name on providers
            // that lack RSASSA-PSS.
            signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        }
        else {
            signature = Signature.getInstance("SHA256withRSA");
        }
        signature.initVerify(key);
        signature.update(payload);
        if (!signature.verify(decodeBase64(signed.getString("signature")))) throw new IOException("主题签名无效");
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    /**
     * Roles are unique after load, so the first match is the only one; null means the theme has no
     * asset for that role.
     */
    JSONObject findAssetByRole(String wantedRole) {
        JSONArray assets = manifest.optJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            if (wantedRole.equals(asset.optString("role"))) return asset;
        }
        return null;
    }

    byte[] decryptAsset(String wantedRole, byte[] productKey) throws Exception {
        JSONObject asset = findAssetByRole(wantedRole);
        if (asset == null) return null;
        try (ZipFile zip = new ZipFile(file)) {
            // The file is read and hashed again because it may have changed since load; a mismatch
            // throws before any decryption.
            byte[] encrypted = readLimited(zip.getInputStream(zip.getEntry(asset.getString("file"))), MAX_ASSET_BYTES + 16);
            if (!sha256Hex(encrypted).equals(asset.getString("sha256"))) throw new IOException("主题素材损坏");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // productKey must be a valid AES key length (16, 24 or 32 bytes) or init throws.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(productKey, "AES"), new GCMParameterSpec(128, decodeBase64(asset.getString("nonce"))));
            // The associated data binds the ciphertext to this theme's productId, packageId,
            // version and role, for example "jptheme-v1|theme.abc|<id>|3|cover". Moving an rN.bin
            // to another role or package makes doFinal fail its tag check.
            cipher.updateAAD(("jptheme-v1|" + productId + "|" + packageId + "|" + version + "|" + wantedRole).getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(encrypted);
        }
    }

}
