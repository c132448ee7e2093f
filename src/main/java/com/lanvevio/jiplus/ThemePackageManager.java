/*
 * Imports, indexes and unlocks encrypted theme packages kept under the app's files directory, and
 * serves their decrypted images. Package files come in through importUri or importFile, are
 * checked by ThemePackage.open, and are stored as <packageId>.jptheme; scanPackages fills the
 * in-memory index lazily. A package counts as unlocked only while its product entitlement is
 * active and a signed grant yields a 32-byte wrapped key; acquireGrant fetches that grant through
 * a challenge answered with a per-install Android Keystore RSA key. The key, cached together with
 * the VIN hash it was checked under, decrypts assets, which are validated as images before
 * entering a shared byte cache.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance; most methods synchronize on it, while imports and grant exchanges each
 * hold their own lock object instead.
 */
final class ThemePackageManager {
    /**
     * Upper bound on bytes copied from an import stream; the copy aborts as soon as the running
     * total passes it.
     */
    private static final long MAX_IMPORT_BYTES = 50397184;
    /**
     * Headroom that must stay free on the package directory's volume beyond the imported file's
     * own size.
     */
    private static final long MIN_FREE_BYTES = 16 * 1024 * 1024;
    /**
     * Cap on packages whose renderer is not builtin-assets-v1, as counted through
     * listUserPackages.
     */
    private static final int MAX_USER_PACKAGES = 30;
    private static ThemePackageManager instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final File packageDir;
    private final PublicKey publicKey;
    /**
     * Index of loaded packages keyed by packageId; scans and imports add entries and removal drops
     * them, but unlock state is kept in the maps below.
     */
    private final Map<String, ThemePackage> packages = new ConcurrentHashMap<>();
    /**
     * Decrypted 32-byte content keys per packageId, trusted only together with the matching
     * keyStamps entry.
     */
    private final Map<String, byte[]> wrappedKeys = new ConcurrentHashMap<>();
    /**
     * VIN hash in effect when each wrapped key was cached; isUnlocked re-verifies the stored grant
     * whenever the current hash differs.
     */
    private final Map<String, String> keyStamps = new ConcurrentHashMap<>();
    /**
     * Decrypted, already validated asset bytes keyed by "packageId:role", bounded by their total
     * byte length rather than by entry count.
     */
    private final LruCache<String, byte[]> imageCache =
            new LruCache<String, byte[]>(24 * 1024 * 1024) {
                @Override protected int sizeOf(String key, byte[] value) { return value.length; }
            };
    /**
     * Lets only one acquireGrant exchange run at a time.
     */
    private final Object grantLock = new Object();
    /**
     * Serializes imports without holding the instance monitor during the stream copy.
     */
    private final Object importLock = new Object();
    /**
     * Set after the first directory scan; the id lookups rescan only while it is unset, so later
     * files appear through listUserPackages or an import.
     */
    private boolean scanned;

    static synchronized ThemePackageManager getInstance(Context context) {
        // Keeps the application context so the singleton never holds on to an Activity.
        if (instance == null) instance = new ThemePackageManager(context.getApplicationContext());
        return instance;
    }

    private ThemePackageManager(Context context) {
        this.context = context;
        packageDir = new File(context.getFilesDir(), "theme_packages");
        //noinspection ResultOfMethodCallIgnored
        packageDir.mkdirs();
        prefs = context.getSharedPreferences("theme_packages", Context.MODE_PRIVATE);
        PublicKey key = null;
        // A missing or unreadable license key leaves publicKey null instead of failing
        // construction; every later open and grant check receives that null.
        try { key = ThemePackage.loadLicensePublicKey(context); } catch (Exception ignored) { }
        publicKey = key;
    }

    /**
     * Builds one "packageId:unlocked;" entry per indexed package, so a change in the package set
     * or in any unlock state changes the string; entry order follows map iteration.
     */
    synchronized String getStateSignature() {
        if (!scanned) scanPackages();
        StringBuilder out = new StringBuilder();
        for (ThemePackage item : packages.values())
            out.append(item.packageId).append(':').append(isUnlocked(item)).append(';');
        return out.toString();
    }

    synchronized List<ThemePackage> listUserPackages() {
        // Always rescans, unlike the id lookups below, so newly present files are picked up.
        scanPackages();
        ArrayList<ThemePackage> out = new ArrayList<>();
        for (ThemePackage item : packages.values())
            if (!"builtin-assets-v1".equals(item.manifest.optString("renderer"))) out.add(item);
        Collections.sort(out, ThemePackageManager::compareByVersion);
        return out;
    }

    synchronized ThemePackage getActivePackage(String productId) {
        if (productId == null || productId.isEmpty()) return null;
        // The active choice is stored per product as "active:<productId>" mapped to a packageId;
        // with nothing stored, the empty id matches no package and null is returned.
        String id = prefs.getString("active:" + productId, "");
        ThemePackage item = packages.get(id);
        // Falls back to a scan only while the index has never been filled.
        if (item == null && !scanned) { scanPackages(); item = packages.get(id); }
        // A chosen package whose entitlement or grant has lapsed is reported as having no active
        // package.
        if (item == null || !isUnlocked(item)) return null;
        return item;
    }

    synchronized ThemePackage getPackage(String packageId) {
        if (packageId == null || packageId.isEmpty()) return null;
        ThemePackage item = packages.get(packageId);
        if (item == null && !scanned) { scanPackages(); item = packages.get(packageId); }
        // Locked packages come back as null, so callers cannot reach one by id.
        return item == null || !isUnlocked(item) ? null : item;
    }

    synchronized Drawable loadDrawable(ThemePackage item, String role) throws Exception {
        if (item == null || !isUnlocked(item)) return null;
        String key = item.packageId + ':' + role;
        byte[] cached = imageCache.get(key);
        if (cached == null) {
            // Decrypts with the cached wrapped key; the isUnlocked call above has just made sure
            // that entry is present for the current VIN hash.
            cached = item.decryptAsset(role, wrappedKeys.get(item.packageId));
            if (cached == null) return null;
            // Validation runs before caching, so the cache only holds bytes that passed
            // validateImage; a failure throws and caches nothing.
            validateImage(cached);
            imageCache.put(key, cached);
        }
        // From Android P the drawable is decoded with ImageDecoder into a software bitmap; earlier
        // releases go through BitmapFactory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ImageDecoder.decodeDrawable(
                    ImageDecoder.createSource(ByteBuffer.wrap(cached)),
                    ThemePackageManager::configureDecoder);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(cached, 0, cached.length);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Same lookup and caching as loadDrawable, but returns the raw validated bytes; a role that
     * decrypts to null yields null.
     */
    synchronized byte[] loadAsset(ThemePackage item, String role) throws Exception {
        if (item == null || !isUnlocked(item)) return null;
        String key = item.packageId + ':' + role;
        byte[] cached = imageCache.get(key);
        if (cached == null) {
            cached = item.decryptAsset(role, wrappedKeys.get(item.packageId));
            if (cached != null) {
                validateImage(cached);
                imageCache.put(key, cached);
            }
        }
        return cached;
    }

    synchronized ThemePackage resolvePackage(DeviceRepository settings, String mac) {
        // Both ids are per-device settings keyed by mac; if either is empty there is no overlay
        // package.
        String id = settings.getOverlayThemePackage(mac);
        String product = settings.getOverlayThemeProduct(mac);
        if (id.isEmpty() || product.isEmpty()) return null;
        ThemePackage item = getPackage(id);
        // The package must still belong to the stored product, so an id that resolves to another
        // product's package is rejected.
        return item != null && item.productId.equals(product) ? item : null;
    }

    /**
     * With an overlay product chosen, entitlement means the package resolves and is unlocked;
     * otherwise the built-in card style needs both its card entitlement and its installed resource
     * pack.
     */
    static boolean isEntitled(Context context, DeviceRepository settings, String mac) {
        if (!settings.getOverlayThemeProduct(mac).isEmpty())
            return getInstance(context).resolvePackage(settings, mac) != null;
        return EntitlementManager.getInstance(context)
                .hasCardEntitlementFor(settings.getMenuOverlayCardStyle(mac))
                && ResourceLoader.getInstance(context).isPackInstalled(
                        EntitlementManager.themeIdForCard(settings.getMenuOverlayCardStyle(mac)));
    }

    /**
     * Same split as isEntitled, except the built-in branch checks the drive skin against car
     * entitlements.
     */
    static boolean isApplied(Context context, DeviceRepository settings, String mac) {
        if (!settings.getOverlayThemeProduct(mac).isEmpty())
            return getInstance(context).resolvePackage(settings, mac) != null;
        return EntitlementManager.getInstance(context)
                .hasCarEntitlementFor(settings.getDriveSkin(mac))
                && ResourceLoader.getInstance(context).isPackInstalled(
                        EntitlementManager.themeIdForCar(settings.getDriveSkin(mac)));
    }

    synchronized void activate(ThemePackage selected) throws Exception {
        if (!isUnlocked(selected)) throw new IOException("请先恢复此主题权益");
        // Every asset must decrypt and pass validateImage before the choice is saved, so a damaged
        // package cannot become active.
        validateAssets(selected, wrappedKeys.get(selected.packageId));
        // commit writes synchronously and reports failure, which is turned into an exception.
        if (!prefs.edit().putString("active:" + selected.productId, selected.packageId).commit())
            throw new IOException("主题选择未保存");
    }

    synchronized void removePackage(ThemePackage selected) throws Exception {
        DeviceRepository settings = new DeviceRepository(context);
        // Refuses removal while any saved device profile still points at this exact product and
        // package pair.
        for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
            if (selected.productId.equals(settings.getOverlayThemeProduct(device.mac))
                    && selected.packageId.equals(settings.getOverlayThemePackage(device.mac)))
                throw new IOException("请先将使用此主题的旋钮切回内置装扮，再移除此包");
        }
        if (selected.packageId.equals(prefs.getString("active:" + selected.productId, "")))
            prefs.edit().remove("active:" + selected.productId).commit();
        // The file is deleted before any in-memory state, so if deletion fails the index and
        // cached keys still match what is on disk.
        if (!selected.file.delete()) throw new IOException("主题包未能移除");
        new AtomicFile(keyFile(selected)).delete();
        packages.remove(selected.packageId);
        wrappedKeys.remove(selected.packageId);
        keyStamps.remove(selected.packageId);
        // The whole image cache is cleared because its string keys cannot be evicted per package.
        imageCache.evictAll();
    }

    ThemePackage importUri(Uri uri) throws Exception {
        if (uri == null || !"content".equals(uri.getScheme()))
            throw new IOException("请选择系统文件列表中的主题包");
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("主题文件无法读取");
            return importLocked(input);
        }
    }

    ThemePackage importFile(File source) throws Exception {
        try (InputStream input = new FileInputStream(source)) { return importLocked(input); }
    }

    private ThemePackage importLocked(InputStream input) throws Exception {
        synchronized (importLock) { return importFromStream(input); }
    }

    private ThemePackage importFromStream(InputStream input) throws Exception {
        // The copy lands inside packageDir so the final renameTo stays on the same filesystem.
        File temp = File.createTempFile("import-", ".tmp", packageDir);
        try {
            try (OutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192]; long total = 0; int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The limit is checked before each chunk is written, so the written file never
                    // exceeds MAX_IMPORT_BYTES.
                    if (total > MAX_IMPORT_BYTES) throw new IOException("主题包超过大小限制");
                    output.write(buffer, 0, read);
                }
            }
            // Parsing and checks run on the temporary copy before anything replaces a stored
            // package.
            ThemePackage parsed = ThemePackage.open(temp, publicKey);
            File target = new File(packageDir, parsed.packageId + ".jptheme");
            // When a package with this id is already stored and still opens, the import is
            // accepted only if both manifests are identical, and the stored copy is returned
            // without counting against any limit.
            if (target.exists()) {
                ThemePackage existing = null;
                try { existing = ThemePackage.open(target, publicKey); }
                catch (Exception rebuildIndex) {
                    // The stored copy is unreadable: drop everything cached for it and import anew.
                    packages.remove(parsed.packageId);
                    wrappedKeys.remove(parsed.packageId);
                    keyStamps.remove(parsed.packageId);
                    imageCache.evictAll();
                }
                if (existing != null) {
                    if (!existing.manifest.toString().equals(parsed.manifest.toString()))
                        throw new IOException("同编号主题内容不一致");
                    packages.put(existing.packageId, existing);
                    return existing;
                }
            }
            // Limits depend on the renderer: builtin-assets-v1 packages are checked against the
            // whole index, all others against MAX_USER_PACKAGES.
            boolean card = "builtin-assets-v1".equals(parsed.manifest.optString("renderer"));
            if (card) {
                scanPackages();
                int installed = 0;
                for (ThemePackage item : packages.values()) installed++;
                if (installed >= 230) throw new IOException("主题资源版本过多，请清理旧资源后重试");
            } else if (listUserPackages().size() >= MAX_USER_PACKAGES)
                throw new IOException("最多保存 " + MAX_USER_PACKAGES + " 个主题包，请先移除不需要的旧版本");
            // The file size plus MIN_FREE_BYTES must be usable; for example, a 10 MiB package
            // needs at least 26 MiB free.
            if (packageDir.getUsableSpace() < temp.length() + MIN_FREE_BYTES)
                throw new IOException("车机剩余空间不足");
            if (!temp.renameTo(target)) throw new IOException("无法保存主题包");
            // Reopens from the final path so the indexed object refers to the stored file, not the
            // temp file.
            ThemePackage loaded = ThemePackage.open(target, publicKey);
            packages.put(loaded.packageId, loaded);
            return loaded;
        } finally { //noinspection ResultOfMethodCallIgnored
            // After a successful rename the temp path no longer exists and this does nothing; on
            // any failure it removes the partial copy.
            temp.delete();
        }
    }

    /**
     * Two-round exchange: send the Keystore public key and get a challenge encrypted to it, then
     * answer with the decrypted proof and a fresh nonce to receive a signed grant. The grant is
     * verified, its key is tested against every asset, and only then are the raw grant saved and
     * the key cached.
     */
    void acquireGrant(ThemePackage selected) throws Exception {
        synchronized (grantLock) {
            // Checked again inside the lock, so a caller that waited behind another exchange for
            // the same package returns without a second round trip.
            if (isUnlocked(selected)) return;
            if (!EntitlementManager.getInstance(context).isProductActive(selected.productId))
                throw new IOException("请先激活或恢复此主题权益");
            JSONObject body;
            body = buildRequest(selected).put("publicKey", ThemePackage.encodeBase64(
                    getKeyPair().getPublic().getEncoded()));
            JSONObject challenge = EntitlementClient.postEntitlement(
                    context, "resource-challenge", body);
            // A new 32-hex-character nonce per exchange; verifyGrant requires the grant to echo
            // it, which ties the grant to this request.
            String nonce = UUID.randomUUID().toString().replace("-", "");
            body = buildRequest(selected).put("nonce", nonce)
                    .put("challengeId", challenge.getString("challengeId"))
                    .put("proof", ThemePackage.encodeBase64(
                    rsaDecrypt(challenge.getString("challenge"))));
            JSONObject grant = EntitlementClient.postEntitlement(
                    context, "resource-grant", body);
            byte[] wrapped = verifyGrant(selected, grant, nonce);
            // Assets are decrypted with the new key before anything is stored, so a grant that
            // cannot open this package is never saved.
            validateAssets(selected, wrapped);
            // The signed grant itself is persisted, not the decrypted key; isUnlocked re-verifies
            // it from disk on later runs.
            AtomicFile file = new AtomicFile(keyFile(selected));
            FileOutputStream out = file.startWrite();
            try {
                out.write(grant.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
            } catch (Exception e) {
                // failWrite discards the partial write so an earlier key file stays intact.
                file.failWrite(out); throw e;
            }
            wrappedKeys.put(selected.packageId, wrapped);
            keyStamps.put(selected.packageId, LicenseManager.getInstance(context).getVinHash());
        }
    }

    /**
     * Request fields shared by both rounds; throws before any network call unless the main license
     * is valid and a credential pair exists.
     */
    private JSONObject buildRequest(ThemePackage item) throws Exception {
        JSONObject credential = LicenseManager.getInstance(context).getCredentialPair();
        if (!LicenseManager.isLicensed(context) || credential == null)
            throw new IOException("请先恢复吉+本体授权并完成当前版本运行资格核对");
        return new JSONObject()
                .put("installId", AppInfo.getInstallId(context))
                .put("licenseId", credential.getString("licenseId"))
                .put("licenseCredential", credential.getString("credential"))
                .put("packageId", item.packageId);
    }

    synchronized boolean isUnlocked(ThemePackage selected) {
        // Entitlement is checked on every call, so deactivating the product locks the package even
        // while a key is cached.
        if (!EntitlementManager.getInstance(context).isProductActive(selected.productId))
            return false;
        try {
            String stamp = LicenseManager.getInstance(context).getVinHash();
            // A cached key is trusted only when it was stamped with the current VIN hash.
            if (wrappedKeys.containsKey(selected.packageId)
                    && stamp.equals(keyStamps.get(selected.packageId))) return true;
            AtomicFile file = new AtomicFile(keyFile(selected));
            // Reads the stored grant with an 8 KiB bound; a missing key file throws here and ends
            // as locked.
            String raw = new String(ThemePackage.readLimited(file.openRead(),
                    8 * 1024), StandardCharsets.UTF_8);
            // No nonce is passed because a stored grant was nonce-checked when it was first
            // received.
            byte[] wrapped = verifyGrant(selected, new JSONObject(raw), null);
            wrappedKeys.put(selected.packageId, wrapped);
            keyStamps.put(selected.packageId, stamp);
            return true;
        } catch (Exception ignored) {
            wrappedKeys.remove(selected.packageId);
            keyStamps.remove(selected.packageId);
            return false;
        }
    }

    private byte[] verifyGrant(ThemePackage selected, JSONObject grant, String nonce)
            throws Exception {
        JSONObject payload = ThemePackage.verifySignedPayload(grant, publicKey, false);
        // Every field must match this package and version, this install, this device key and an
        // entitlement still usable for the product; the nonce is compared only for freshly
        // received grants.
        if (payload.getInt("schema") != 1
                || !"com.lanvevio.jiplus.theme-key.v1".equals(payload.getString("purpose"))
                || !selected.packageId.equals(payload.getString("packageId"))
                || !selected.productId.equals(payload.getString("productId"))
                || selected.version != payload.getInt("version")
                || !AppInfo.getInstallId(context).equals(payload.getString("installId"))
                || !ThemePackage.sha256Hex(getKeyPair().getPublic().getEncoded())
                .equals(payload.getString("publicKeyHash"))
                || (nonce != null && !nonce.equals(payload.getString("nonce")))
                || !EntitlementManager.getInstance(context)
                .canUseEntitlement(selected.productId, payload.getString("entitlementId")))
            throw new IOException("主题授权与本车安装不一致");
        // The content key arrives RSA-encrypted to the Keystore key and must decrypt to exactly 32
        // bytes.
        byte[] wrapped = rsaDecrypt(payload.getString("wrappedKey"));
        if (wrapped.length != 32) throw new IOException("主题密钥无效");
        return wrapped;
    }

    private byte[] rsaDecrypt(String encoded) throws Exception {
        // OAEP with SHA-256 as the main digest and MGF1 over SHA-1; both digests are among those
        // allowed when the key pair is generated.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, getKeyPair().getPrivate(), new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        return cipher.doFinal(ThemePackage.decodeBase64(encoded));
    }

    private void validateAssets(ThemePackage item, byte[] wrapped) throws Exception {
        // Decrypts and validates every role listed in the manifest with the given key; the first
        // failure throws.
        JSONArray assets = item.manifest.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++)
            validateImage(item.decryptAsset(assets.getJSONObject(i).getString("role"), wrapped));
    }

    static void validateImage(byte[] data) throws IOException {
        // At least 12 bytes are required because the WebP test reads up to index 11.
        if (data == null || data.length < 12) throw new IOException("主题图片为空");
        // The format is decided by leading signature bytes only: PNG, JPEG, or a RIFF container
        // tagged WEBP.
        boolean png = data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        boolean jpeg = data[0] == (byte) 0xFF && data[1] == (byte) 0xD8;
        boolean webp = data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P';
        if (!png && !jpeg && !webp) throw new IOException("主题图片格式不支持");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the dimensions without allocating pixels; data BitmapFactory
        // cannot parse leaves non-positive sizes and is rejected below.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Each side must be at most 2048 pixels and the area at most 4·1024·1024; for example,
        // 1920×1080 passes and 2049×100 fails.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 2048
                || bounds.outHeight > 2048 || (long) bounds.outWidth * bounds.outHeight > 4L * 1024 * 1024)
            throw new IOException("主题图片尺寸须在 2048×2048 内");
    }

    private void scanPackages() {
        File[] files = packageDir.listFiles(ThemePackageManager::isPackageFileName);
        if (files != null) for (File file : files) {
            try {
                // The id is the 32 hex characters before the extension, matching how imports name
                // their files.
                String id = file.getName().substring(0, 32);
                // Packages already loaded are not reloaded.
                if (!packages.containsKey(id)) packages.put(id, ThemePackage.load(file, publicKey, false));
            } catch (Exception ignored) { /* unreadable package files are skipped */ }
        }
        // Set even when the listing returns null, so the lazy lookups do not rescan on every call.
        scanned = true;
    }

    private static boolean isPackageFileName(File dir, String name) {
        return name.matches("[a-f0-9]{32}\\.jptheme");
    }

    private File keyFile(ThemePackage item) {
        return new File(packageDir, item.packageId + ".key.json");
    }

    /**
     * The alias includes the install id, so a different install id means a different key pair, and
     * earlier grants then fail the publicKeyHash check.
     */
    private String keyAlias() { return "jiplus.theme.install." + AppInfo.getInstallId(context); }

    /**
     * Creates a 2048-bit decrypt-only RSA key with OAEP in the Android Keystore on first use,
     * needing no user authentication; afterwards it rebuilds the pair from the stored certificate
     * and private key entry.
     */
    private synchronized KeyPair getKeyPair() throws Exception {
        KeyStore ks = loadKeyStore(); String alias = keyAlias();
        if (!ks.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setUserAuthenticationRequired(false).build());
            return generator.generateKeyPair();
        }
        java.security.cert.Certificate cert = ks.getCertificate(alias);
        return new KeyPair(cert.getPublicKey(),
                (PrivateKey) ks.getKey(alias, null));
    }

    private KeyStore loadKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore is loaded without a stream or password.
        ks.load(null);
        return ks;
    }

    private static void configureDecoder(
            ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        // Forces a software allocator so the result is an ordinary bitmap rather than a hardware
        // one.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    /**
     * Versions of one product sort newest first, for example versions 3 and 1 come out as 3 then
     * 1; packages of different products sort by name.
     */
    private static int compareByVersion(ThemePackage left, ThemePackage right) {
        return left.productId.equals(right.productId)
                ? Integer.compare(right.version, left.version)
                : left.name.compareTo(right.name);
    }
}
