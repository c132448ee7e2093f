/*
 * Keeps page bytes in the app cache directory, keyed by page type and by a fingerprint of bundled
 * compiler resources. readCached and writeCached both run under one static lock shared by every
 * instance. Both go through cacheFile, which hashes the memoized engineFingerprint together with
 * the page type to form a file name. Writes go through AtomicFile and then prune the directory by
 * age, count and total size. A changed fingerprint therefore just leaves the old files behind to
 * be pruned later.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

final class SoundWebAssetCache {
    private final File cacheDir;
    private final Resources resources;
    /**
     * Mixed into the fingerprint, so instances with different scopes never share entries even
     * though they share one directory.
     */
    private final String scope;
    /**
     * Memoized after the first successful computation. It is only read and written from cacheFile,
     * which always runs under CACHE_LOCK.
     */
    private String cachedFingerprint;

    SoundWebAssetCache(Context context, String scope) {
        cacheDir = new File(context.getCacheDir(), "sound-website-public-assets");
        resources = context.getResources();
        this.scope = scope;
    }

    /**
     * Returns null on any miss: the file is absent, older than a day, dated in the future, over 8
     * MiB, or unreadable.
     */
    byte[] readCached(String pageType) {
        synchronized (CACHE_LOCK) {
            try {
                File file = cacheFile(pageType);
                long age = System.currentTimeMillis() - file.lastModified();
                if (!file.isFile() || age < 0 || age > CACHE_MAX_AGE_MS
                        || file.length() > MAX_FILE_BYTES) {
                    return null;
                }
                try (InputStream input = new FileInputStream(file)) {
                    return SoundLibrary.readLimited(input, MAX_FILE_BYTES);
                }
            } catch (Exception cacheUnavailable) {
                return null;
            }
        }
    }

    /**
     * Oversized pages are dropped silently, and the caller gets no signal about whether the write
     * happened.
     */
    void writeCached(String pageType, byte[] page) {
        synchronized (CACHE_LOCK) {
            if (page.length > MAX_FILE_BYTES) {
                return;
            }
            try {
                if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                    return;
                }
                // AtomicFile writes to a side file and renames it on finishWrite, so a concurrent
                // reader never sees a half-written entry; failWrite discards the side file.
                AtomicFile file = new AtomicFile(cacheFile(pageType));
                FileOutputStream output = null;
                try {
                    output = file.startWrite();
                    output.write(page);
                    file.finishWrite(output);
                } catch (Exception cacheUnavailable) {
                    if (output != null) {
                        file.failWrite(output);
                    }
                    return;
                }

                // Only names of the form cacheFile produces are considered, so unrelated files in
                // the directory are left alone.
                File[] files = cacheDir.listFiles(SoundWebAssetCache::isCacheFile);
                if (files == null) {
                    return;
                }
                // Sorted newest first, so the page just written is counted first and survives the
                // size and count limits.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified)
                        .reversed());
                long total = 0;
                int kept = 0;
                long now = System.currentTimeMillis();
                // total keeps growing past files that were deleted, so once the limit is crossed
                // every older file goes. For example, with 10 MiB files the third brings total to
                // 30 MiB, and it and all later files are deleted. The 65th and later files are
                // also deleted regardless of size.
                for (File cached : files) {
                    total += cached.length();
                    kept++;
                    long age = now - cached.lastModified();
                    if (total > MAX_TOTAL_BYTES || kept > 64 || age < 0
                            || age > CACHE_MAX_AGE_MS) {
                        cached.delete();
                    }
                }
            } catch (Exception cacheUnavailable) {
                // Cache failures are ignored.
            }
        }
    }

    /**
     * The name is a 64-character hex SHA-256 plus ".bin", exactly the pattern isCacheFile accepts.
     * Any hashing or resource failure propagates to the callers' catch blocks.
     */
    private File cacheFile(String pageType) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update((engineFingerprint() + "/" + pageType)
                .getBytes(StandardCharsets.UTF_8));
        return new File(cacheDir, toHex(digest.digest()) + ".bin");
    }

    private static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            // Writes the high nibble first, in lower case: byte 0xA5 becomes "a5", so a 32-byte
            // digest gives 64 characters.
            hex[i * 2] = "0123456789abcdef".charAt(value >>> 4);
            hex[i * 2 + 1] = "0123456789abcdef".charAt(value & 0x0f);
        }
        return new String(hex);
    }

    private static boolean isCacheFile(File file) {
        return file.getName().matches("[a-f0-9]{64}\\.bin");
    }

    /**
     * Fingerprint of the salt, the scope, the auth watch script and the
     * built-in compiler resources; cache entries are keyed by it.
     */
    private String engineFingerprint() throws Exception {
        String cached = cachedFingerprint;
        if (cached != null) {
            return cached;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Salt, scope and script text are hashed together, so changing any of them renames every
        // entry.
        digest.update((ENGINE_SALT + '\n' + scope + '\n' + AUTH_RESULT_SCRIPT)
                .getBytes(StandardCharsets.UTF_8));
        // Each raw resource is hashed on its own and its digest is folded into the outer hash, so
        // the boundaries between resources stay distinct.
        for (int resId : new int[]{R.raw.sound_web_compiler,
                R.raw.sound_web_css_compiler, R.raw.sound_web_polyfills}) {
            MessageDigest resourceDigest = MessageDigest.getInstance("SHA-256");
            try (java.io.InputStream input = resources.openRawResource(resId)) {
                byte[] buffer = new byte[8192];
                long total = 0L;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // A resource over 4 MiB aborts fingerprinting. Every read then returns null
                    // and every write does nothing, and the fingerprint is retried on each call
                    // because nothing is memoized.
                    if (total > 4L * 1024L * 1024L) {
                        throw new IOException("Compiler resource too large");
                    }
                    resourceDigest.update(buffer, 0, count);
                }
            }
            digest.update(resourceDigest.digest());
        }
        cached = toHex(digest.digest());
        cachedFingerprint = cached;
        return cached;
    }

    private static final String ENGINE_SALT =
            "sound-public-v2-engine-target";
    /**
     * Only this text's effect on the fingerprint matters in this class: editing it changes every
     * cache file name.
     */
    private static final String AUTH_RESULT_SCRIPT =
            "(function(){if(window.__jiAuthWatch)return;window.__jiAuthWatch=true;try{var old=JSON.parse(sessionStorage.getItem('__jiAuthResult'));if(old&&Date.now()-old.time<300000)window.__jiAuthResult=old}catch(e){}function path(u){try{var v=new URL(typeof u==='string'?u:u.url,location.href);return v.origin===location.origin&&(v.pathname==='/api/auth/login'||v.pathname==='/api/auth/me')?v.pathname:null}catch(e){return null}}function record(p,s,m,c){if(!p)return;var r={path:p,status:s,time:Date.now()};if(p==='/api/auth/login'&&s>=400){if(typeof m==='string')r.message=m.slice(0,160);if(typeof c==='string'&&/^[A-Z0-9_]{1,64}$/.test(c))r.reason=c}window.__jiAuthResult=r;try{sessionStorage.setItem('__jiAuthResult',JSON.stringify(r))}catch(e){}}var open=XMLHttpRequest.prototype.open;XMLHttpRequest.prototype.open=function(){var p=path(arguments[1]),x=this;if(p)this.addEventListener('loadend',function(){var m,c;try{if(p==='/api/auth/login'&&x.status>=400){var b=x.responseType==='json'?x.response:((x.responseText||'').length<=4096?JSON.parse(x.responseText):null),e=b&&b.error&&typeof b.error==='object'?b.error:b;if(e){if(typeof e.message==='string')m=e.message;if(typeof e.code==='string')c=e.code}}}catch(e){}record(p,x.status,m,c)},{once:true});return open.apply(this,arguments)};var fetch=window.fetch;if(fetch)window.fetch=function(){var p=path(arguments[0]);return fetch.apply(this,arguments).then(function(r){record(p,r.status);return r},function(e){record(p,0);throw e})}})();";
    /**
     * One day, applied both when reading and when pruning.
     */
    private static final long CACHE_MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Budget of 24 MiB across all entries, while MAX_FILE_BYTES caps a single entry at 8 MiB.
     */
    private static final long MAX_TOTAL_BYTES = 24L * 1024L * 1024L;
    private static final int MAX_FILE_BYTES = 8 * 1024 * 1024;
    /**
     * Static, so all instances serialize on the one shared directory.
     */
    private static final Object CACHE_LOCK = new Object();
}
