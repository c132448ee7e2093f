/*
 * Serves image resources from downloadable packs, falling back to the bundled APK resources when a
 * pack is absent or its bytes fail to decode. A bundled index, read once into a process-wide
 * singleton, maps each role (resource type/entry name) to its pack and to the role's expected size
 * and SHA-256. Packs whose names start with "theme." are imported through ThemePackageManager and
 * found again by a stored package id. Other packs are zip archives, extracted into per-pack
 * directories and verified file by file. Downloads start from confirmDownload, which prompts only
 * for packs not yet installed, then run one pack at a time on a background thread behind a
 * progress dialog, and call the after-install callback on the UI thread.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AtomicFile;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResourceLoader {
    private static ResourceLoader instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final File resourceDir;
    /**
     * Index generation string: used in the catalog URL, required to match the catalog reply, and
     * part of the once-per-generation notice flag key.
     */
    private final String generation;
    /**
     * Pack name to an array of role objects (role, size, sha256), as read from the bundled index.
     */
    private final JSONObject packs;
    /**
     * Both role maps are filled only in the constructor; a role listed under two packs keeps the
     * last pack read.
     */
    private final Map<String, String> roleToPack = new HashMap<>();
    private final Map<String, JSONObject> roleEntries = new HashMap<>();
    /**
     * Packs whose files already passed the full hash check, so later isPackInstalled calls skip
     * rehashing; a concurrent set because the download thread and UI callers both read and change
     * it.
     */
    private final Set<String> verifiedPacks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Allows only one download run at a time; set in showDownloadDialog and cleared when the
     * worker thread ends.
     */
    private final AtomicBoolean downloading = new AtomicBoolean();
    /**
     * Incremented after each installed pack and after each successful download run, and exposed
     * through getInstallCount.
     */
    private volatile long installCount;

    /**
     * Reads the raw index with a 512 KiB cap and builds the role lookups. Any parse failure
     * becomes an IllegalStateException, so getInstance fails instead of returning a half-built
     * loader.
     */
    private ResourceLoader(Context context) {
        this.context = context;
        this.resourceDir = new File(context.getFilesDir(), "downloaded_resources");
        this.resourceDir.mkdirs();
        this.prefs = context.getSharedPreferences("downloaded_resources", Context.MODE_PRIVATE);
        try {
            InputStream input = context.getResources().openRawResource(R.raw.on_demand_index);
            JSONObject index = new JSONObject(new String(ThemePackage.readLimited(input, 512 * 1024), StandardCharsets.UTF_8));
            generation = index.getString("generation");
            packs = index.getJSONObject("packs");
            for (Iterator<String> it = packs.keys(); it.hasNext(); ) {
                String pack = it.next();
                JSONArray roles = packs.getJSONArray(pack);
                for (int i = 0; i < roles.length(); i++) {
                    JSONObject role = roles.getJSONObject(i);
                    roleToPack.put(role.getString("role"), pack);
                    roleEntries.put(role.getString("role"), role);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("资源清单无法读取", e);
        }
    }

    /**
     * Lazily creates one loader on the application context, so the passed-in Activity is not held;
     * synchronized so concurrent first calls build only one instance.
     */
    static synchronized ResourceLoader getInstance(Context context) {
        if (instance == null) instance = new ResourceLoader(context.getApplicationContext());
        return instance;
    }

    /**
     * Tries the downloaded bytes first, decoding with ImageDecoder on API 28+ (software allocator,
     * see configureDecoder) and with BitmapFactory below that. Any exception, or null bytes
     * because the pack is missing, falls through to the bundled drawable under the context's
     * theme.
     */
    static Drawable loadDrawable(Context context, int resId) {
        try {
            ResourceLoader loader = getInstance(context);
            byte[] data = loader.readResourceBytes(loader.resourceKey(resId));
            if (data != null) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? ImageDecoder.decodeDrawable(ImageDecoder.createSource(java.nio.ByteBuffer.wrap(data)), (decoder, info, source) -> configureDecoder(decoder, info, source))
                        : new android.graphics.drawable.BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
            }
        } catch (Exception ignored) {
        }
        return context.getResources().getDrawable(resId, context.getTheme());
    }

    static Bitmap loadBitmap(Context context, int resId) {
        return decodeBitmap(context, resId, null);
    }

    /**
     * Same download-first order as loadDrawable; the options object goes to whichever decoder
     * runs.
     */
    static Bitmap decodeBitmap(Context context, int resId, BitmapFactory.Options options) {
        try {
            byte[] data = getInstance(context).readResourceBytes(getInstance(context).resourceKey(resId));
            if (data != null) return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception ignored) {
        }
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Returns a name only for the five listed ids and an empty string for any other value.
     */
    static String playResourceName(int resId) {
        if (resId == 6) return "play.iron";
        if (resId == 1) return "play.fire";
        if (resId == 7) return "play.turret";
        if (resId == 4) return "play.lock";
        if (resId == 9) return "play.lantern";
        return "";
    }

    /**
     * Unlike readResourceBytes, returns the path of the extracted file, and only after the role's
     * pack passes isPackInstalled.
     */
    File getResourceFile(int resId) throws IOException {
        String role = resourceKey(resId);
        String pack = roleToPack.get(role);
        if (!isPackInstalled(pack)) throw new IOException("玩法资源尚未下载");
        return roleFile(role);
    }

    /**
     * Returns null when the id's role is not in the index or the resource lookup throws.
     */
    String getPackForResource(int resId) {
        try {
            return roleToPack.get(resourceKey(resId));
        } catch (Exception ignored) {
            return null;
        }
    }

    void requestPack(Activity activity, String pack, Runnable afterInstall) {
        confirmDownload(activity, Collections.singletonList(pack), afterInstall);
    }

    /**
     * Drops duplicates while keeping order, then runs afterInstall at once if nothing is missing;
     * otherwise it asks first, quoting the size of only the missing packs. Example: of two
     * requested packs, one is installed and the other lists roles of 1.5 MB and 2.0 MB, so the
     * prompt shows 3.5 MB.
     */
    void confirmDownload(Activity activity, Collection<String> requestedPacks, Runnable afterInstall) {
        LinkedHashSet<String> unique = new LinkedHashSet<>(requestedPacks);
        List<String> missing = new ArrayList<>();
        for (String pack : unique) if (!isPackInstalled(pack)) missing.add(pack);
        if (missing.isEmpty()) {
            afterInstall.run();
            return;
        }
        ViewFactory.showConfirmDialog(activity, "下载资源", "下载后可离线使用",
                "需要下载 " + formatDownloadSize(missing) + "。已购权益和原有配置保持不变，中断后可以继续下载。",
                "下载并继续", false, () -> startDownload(activity, missing, afterInstall));
    }

    private void startDownload(Activity activity, List pending, Runnable afterInstall) {
        showDownloadDialog(activity, pending, afterInstall);
    }

    void scheduleNotice(Activity activity, DeviceRepository repository, Runnable refresh) {
        // Runs only on MainActivity and only if this generation's notice has not been shown;
        // promptMissingResources repeats the check when the scheduled task fires.
        if (!(activity instanceof MainActivity) || prefs.getBoolean("noticed:" + generation, false)) return;
        ((MainActivity) activity).scheduleTask("resource-migration", () -> promptMissingResources(activity, repository, refresh));
    }

    /**
     * Anything not named in the index counts as installed, so callers can pass null or unrelated
     * ids. A theme pack is installed when its stored package id resolves to a package with the
     * same product id. Any other pack needs every role file present with the exact size and hash,
     * and a pass is cached in verifiedPacks.
     */
    boolean isPackInstalled(String pack) {
        if (pack == null || !packs.has(pack)) return true;
        if (pack.startsWith("theme.")) {
            String digest = prefs.getString(prefKey(pack), "");
            ThemePackage theme = ThemePackageManager.getInstance(context).getPackage(digest);
            return theme != null && pack.equals(theme.productId);
        }
        if (verifiedPacks.contains(pack)) return true;
        try {
            JSONArray roles = packs.getJSONArray(pack);
            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = roles.getJSONObject(i);
                File file = roleFile(role.getString("role"));
                if (!file.isFile() || file.length() != role.getLong("size")
                        || !AppInfo.sha256Hex(file).equals(role.getString("sha256"))) return false;
            }
            verifiedPacks.add(pack);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when the role has no pack or the pack is not installed, so callers fall back to
     * bundled resources. Theme assets come from the imported package; plain files are read with a
     * 12 MiB cap.
     */
    byte[] readResourceBytes(String role) throws Exception {
        String pack = roleToPack.get(role);
        if (pack == null || !isPackInstalled(pack)) return null;
        if (pack.startsWith("theme.")) {
            String digest = prefs.getString(prefKey(pack), "");
            ThemePackage theme = ThemePackageManager.getInstance(context).getPackage(digest);
            return ThemePackageManager.getInstance(context).loadAsset(theme, role);
        }
        return ThemePackage.readLimited(new FileInputStream(roleFile(role)), 12 * 1024 * 1024);
    }

    /**
     * Runs on the download thread. It validates the catalog entry, checks free space, reuses or
     * downloads the archive, verifies it, then installs it by theme import or by zip extraction.
     */
    void downloadPack(String pack, JSONObject entry, AppInfo.ProgressListener progress) throws Exception {
        JSONArray roles = packs.getJSONArray(pack);
        String fileName = entry.getString("file");
        long size = entry.getLong("size");
        String sha256 = entry.getString("sha256");
        // The file name must be 64 lowercase hex digits plus .jptheme or .zip and must start with
        // the stated sha256; sizes outside 32 bytes to 49 MiB are rejected before any network
        // call.
        if (!fileName.matches("[a-f0-9]{64}\\.(jptheme|zip)") || !sha256.matches("[a-f0-9]{64}") || !fileName.startsWith(sha256 + ".") || size < 32 || size > 49 * 1024 * 1024) {
            throw new IOException("资源清单无效");
        }
        long required = 0;
        for (int i = 0; i < roles.length(); i++) required += roles.getJSONObject(i).getLong("size");
        // Needs room for twice the archive, plus all role bytes, plus a 16 MiB margin. Example: a
        // 10 MiB archive with 12 MiB of roles needs 48 MiB usable.
        if (resourceDir.getUsableSpace() < 2 * size + required + 16 * 1024 * 1024) {
            throw new IOException("车机存储空间不足，请清理后重试");
        }

        if (pack.startsWith("theme.")) {
            if (!EntitlementManager.getInstance(context).isProductActive(pack)) throw new IOException("请先激活或恢复此主题权益");
        }
        // The archive is stored under its digest name, so a complete matching file from an earlier
        // attempt is reused; otherwise the same path is handed to downloadResumable.
        File temp = new File(resourceDir, fileName);
        if (!temp.isFile() || temp.length() != size || !AppInfo.sha256Hex(temp).equals(sha256)) {
            AppInfo.downloadResumable(context, "/api/property-library/resources/files/" + fileName,
                    temp, (downloaded, total) -> reportProgress(size, progress, downloaded, total));
        }
        // Rechecked after the transfer; on a mismatch the file is deleted so the next attempt
        // starts from nothing.
        if (temp.length() != size || !AppInfo.sha256Hex(temp).equals(sha256)) {
            temp.delete();
            throw new IOException("资源校验失败，请重新下载");
        }
        if (pack.startsWith("theme.")) {
            ThemePackage source = ThemePackage.open(temp, ThemePackage.loadLicensePublicKey(context));
            // Before import, the package must name this pack as its product, use the
            // builtin-assets-v1 renderer, and hold exactly one asset per index role, each found by
            // role name.
            if (!pack.equals(source.productId) || !"builtin-assets-v1".equals(source.manifest.optString("renderer"))
                    || source.manifest.getJSONArray("assets").length() != roles.length()) {
                throw new IOException("主题资源不匹配");
            }
            for (int i = 0; i < roles.length(); i++) {
                if (source.findAssetByRole(roles.getJSONObject(i).getString("role")) == null)
                    throw new IOException("主题资源缺失");
            }
            ThemePackageManager themes = ThemePackageManager.getInstance(context);
            ThemePackage imported = themes.importFile(temp);
            themes.acquireGrant(imported);
            // After import, every role's bytes read back from the imported package must match the
            // index size and hash. The package id is then saved with commit, so a failed write
            // aborts the install.
            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = roles.getJSONObject(i);
                byte[] bytes = themes.loadAsset(imported, role.getString("role"));
                if (bytes == null || bytes.length != role.getLong("size")
                        || !ThemePackage.sha256Hex(bytes).equals(role.getString("sha256"))) {
                    throw new IOException("主题内容与当前版本不匹配");
                }
            }
            if (!prefs.edit().putString(prefKey(pack), imported.packageId).commit()) {
                throw new IOException("主题资源保存失败");
            }
        } else {
            extractPack(pack, temp, roles);
        }
        // Deleted only on success; an exception after the hash check leaves the verified archive
        // in place for reuse.
        temp.delete();
        installCount++;
    }

    /**
     * Throws as soon as the reported total differs from the catalog size or the downloaded count
     * exceeds it; otherwise forwards to the listener, if one was given.
     */
    private static void reportProgress(long expectedSize, AppInfo.ProgressListener listener, long downloaded, long total) {
        if (downloaded > expectedSize || total != expectedSize) {
            throw new IllegalStateException("资源下载大小不匹配");
        }
        if (listener != null) listener.onProgress(downloaded, total);
    }

    long getInstallCount() {
        return installCount;
    }

    private void promptMissingResources(Activity activity, DeviceRepository repository, Runnable refresh) {
        // Requires a license, and marks the generation as noticed before prompting, so the prompt
        // appears at most once per generation even if the user declines.
        if (!LicenseManager.isLicensed(activity) || prefs.getBoolean("noticed:" + generation, false)) return;
        List<String> missing = findMissingRoles(repository);
        if (missing.isEmpty()) return;
        prefs.edit().putBoolean("noticed:" + generation, true).apply();
        confirmDownload(activity, missing, refresh);
    }

    /**
     * For each saved device profile without an overlay theme product, collects the card and car
     * theme packs that the profile enables, that are entitled, and that are not installed. The set
     * drops duplicates across profiles.
     */
    List<String> findMissingRoles(DeviceRepository repository) {
        LinkedHashSet<String> required = new LinkedHashSet<>();
        for (DeviceRepository.DeviceInfo entry : repository.loadProfiles()) {
            if (!repository.getOverlayThemeProduct(entry.mac).isEmpty()) continue;
            String cardProduct = EntitlementManager.themeIdForCard(repository.getMenuOverlayCardStyle(entry.mac));
            String carProduct = EntitlementManager.themeIdForCar(repository.getDriveSkin(entry.mac));
            if (repository.isMenuOverlayCards3d(entry.mac) && EntitlementManager.getInstance(context).isProductActive(cardProduct) && !isPackInstalled(cardProduct)) required.add(cardProduct);
            if (repository.isOverlayDriveModel(entry.mac) && EntitlementManager.getInstance(context).isProductActive(carProduct) && !isPackInstalled(carProduct)) required.add(carProduct);
        }
        return new ArrayList<>(required);
    }

    /**
     * Writes each zip entry straight to its role file through AtomicFile, hashing while writing. A
     * size or hash mismatch throws before finishWrite, and failWrite then discards the partial
     * write.
     */
    void extractPack(String pack, File archive, JSONArray roles) throws Exception {
        File tempDir = new File(resourceDir, prefKey(pack));
        tempDir.mkdirs();
        HashMap<String, JSONObject> roleByName = new HashMap<>();
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            roleByName.put(role.getString("role"), role);
        }
        try (ZipFile zip = new ZipFile(archive)) {
            HashSet<String> seen = new HashSet<>();
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                JSONObject role = roleByName.get(entry.getName());
                // Rejects unknown names, repeated names, directories, and entries whose declared
                // size differs from the index.
                if (role == null || !seen.add(entry.getName()) || entry.isDirectory()
                        || entry.getSize() != role.getLong("size")) {
                    throw new IOException("玩法资源内容无效");
                }
                File target = roleFile(entry.getName());
                AtomicFile output = new AtomicFile(target);
                java.io.FileOutputStream stream = output.startWrite();
                boolean finished = false;
                try (InputStream input = zip.getInputStream(entry)) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[64 * 1024];
                    long total = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // Stops as soon as the stream passes the expected size, so a wrong
                        // declared size cannot make it write more than that.
                        if (total > role.getLong("size")) throw new IOException("玩法资源过大");
                        digest.update(buffer, 0, read);
                        stream.write(buffer, 0, read);
                    }
                    StringBuilder actual = new StringBuilder();
                    for (byte b : digest.digest()) actual.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
                    if (total != role.getLong("size") || !actual.toString().equals(role.getString("sha256"))) {
                        throw new IOException("玩法资源校验失败");
                    }
                    output.finishWrite(stream);
                    finished = true;
                } finally {
                    if (!finished) output.failWrite(stream);
                }
            }
            // Every role must appear; for example, an archive holding 3 of 4 roles fails here.
            if (seen.size() != roleByName.size()) throw new IOException("玩法资源不完整");
        }
        // Clears the cached pass so that isPackInstalled rehashes the new files from disk.
        verifiedPacks.remove(pack);
        if (!isPackInstalled(pack)) throw new IOException("玩法资源安装失败");
    }

    private File roleFile(String role) {
        // Files live in a directory named by the pack's prefKey, and slashes in the role are
        // replaced by underscores.
        return new File(new File(resourceDir, prefKey(roleToPack.get(role))), role.replace('/', '_'));
    }

    /**
     * Sums the index sizes of the given packs in decimal megabytes to one decimal place; unknown
     * packs add nothing. Example: 2,500,000 bytes shows as 2.5 MB.
     */
    String formatDownloadSize(Collection<String> packs) {
        long total = 0;
        for (String pack : packs) {
            JSONArray entries = this.packs.optJSONArray(pack);
            if (entries != null) for (int j = 0; j < entries.length(); j++) total += entries.optJSONObject(j).optLong("size");
        }
        return String.format(java.util.Locale.CHINA, "%.1f MB", total / 1_000_000.0d);
    }

    /**
     * Hashes the pack name together with its role list, so any change to the pack's index entry
     * yields a new directory and preference key; falls back to unknown on any exception.
     */
    private String prefKey(String pack) {
        try {
            return ThemePackage.sha256Hex((pack + "|" + packs.getJSONArray(pack).toString())
                    .getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "unknown";
        }
    }

    private void showDownloadDialog(Activity activity, List pending, Runnable afterInstall) {
        // The compareAndSet lets only one run start. The dialog cannot be dismissed with back, and
        // its cancel button only sets a flag that the worker reads.
        if (!downloading.compareAndSet(false, true)) {
            Toast.makeText(activity, "已有资源正在下载", Toast.LENGTH_SHORT).show();
            return;
        }
        AtomicBoolean cancelled = new AtomicBoolean();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle("正在下载资源");
        dialog.setMessage("正在连接服务器");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (di, which) -> cancelDownload(cancelled, di, which));
        dialog.show();
        new Thread(() -> downloadPacks(pending, cancelled, activity, dialog, afterInstall),
                "resource-download").start();
    }

    private static void updateProgress(Activity activity, ProgressDialog dialog,
                                       int pack, int packCount, int percent) {
        if (activity.isFinishing()) return;
        // The pack index is zero-based, so the message shows a 1-based position.
        dialog.setMessage("第 " + (pack + 1) + " / " + packCount + " 套资源");
        dialog.setProgress(percent);
    }

    private static void onChunkProgress(AtomicBoolean cancelled, Activity activity,
                                        ProgressDialog dialog, int pack, int packCount,
                                        long downloaded, long total) {
        // Called on the download thread. Throwing on cancel ends the current pack, and the percent
        // is per pack; for example, 3 MB of 4 MB gives 75.
        if (cancelled.get()) throw new IllegalStateException("已取消，下载进度已保留");
        int percent = total > 0 ? (int) Math.min(100, downloaded * 100 / total) : 0;
        activity.runOnUiThread(() -> updateProgress(activity, dialog, pack, packCount, percent));
    }

    private static void cancelDownload(AtomicBoolean cancelled, DialogInterface dialog, int which) {
        cancelled.set(true);
    }

    /**
     * Fetches the catalog for this generation and requires it to echo the same generation. It then
     * downloads the pending packs in order, stopping at the first error or cancellation. The busy
     * flag is cleared in finally before the result is posted to the UI thread.
     */
    private void downloadPacks(List pending, AtomicBoolean cancelled,
                               Activity activity, ProgressDialog dialog, Runnable afterInstall) {
        String error = null;
        try {
            JSONObject catalog = new JSONObject(AppInfo.fetchText(context,
                    "/api/property-library/resources/catalog/" + generation));
            if (!generation.equals(catalog.getString("generation"))) {
                throw new IOException("资源版本不匹配");
            }
            JSONObject catalogPacks = catalog.getJSONObject("packs");
            for (int i = 0; i < pending.size(); i++) {
                if (cancelled.get()) throw new IllegalStateException("已取消，下载进度已保留");
                String pack = (String) pending.get(i);
                final int packIndex = i;
                final int packCount = pending.size();
                downloadPack(pack, catalogPacks.getJSONObject(pack), (downloaded, total) ->
                        onChunkProgress(cancelled, activity, dialog, packIndex, packCount, downloaded, total));
            }
        } catch (Exception e) {
            // The exception message is shown to the user; an exception with no message gets a
            // generic text.
            error = e.getMessage() == null ? "下载未完成，请稍后重试" : e.getMessage();
        } finally {
            downloading.set(false);
        }
        String finalError = error;
        activity.runOnUiThread(() -> onDownloadFinished(activity, dialog, finalError, afterInstall));
    }

    private void onDownloadFinished(Activity activity, ProgressDialog dialog,
                                    String error, Runnable afterInstall) {
        // If the activity is going away, the dialog is left as is and afterInstall is not run.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        dialog.dismiss();
        if (error == null) {
            installCount++;
            afterInstall.run();
        } else {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }
    }

    private static void configureDecoder(ImageDecoder decoder, ImageDecoder.ImageInfo info,
                                         ImageDecoder.Source source) {
        // Forces software-backed bitmaps instead of leaving the choice to the default allocator,
        // which may pick hardware memory.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    private String resourceKey(int resId) {
        // Builds keys such as type/entry from the resource's type and entry names; these are the
        // role strings used in the index.
        return context.getResources().getResourceTypeName(resId) + "/" + context.getResources().getResourceEntryName(resId);
    }

    static void showImage(ImageView view, int resId) {
        // Id 0 clears the image instead of looking up a resource.
        view.setImageDrawable(resId == 0 ? null : loadDrawable(view.getContext(), resId));
    }
}
