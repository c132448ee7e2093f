/*
 * Computes SHA-256 digests of the signing certificates of the running app's own package and
 * returns them as a sorted, de-duplicated JSON array of lowercase hex strings. API 28 and later
 * read signing info, and earlier versions read the signatures field. A fixed hex digest constant
 * is also declared.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.TreeSet;

import org.json.JSONArray;

final class AppSignatures {
    /** 签名证书的 SHA-256 摘要（十六进制）。 */
    static final String signatureHash =
            "a40da80a59d170caa950cf15c18c454d47a39b26989d8b640ecd745ba71bf5dc";

    /** 返回本应用签名证书的 SHA-256 摘要，读取失败时返回 null。 */
    static JSONArray getSignatureHashes(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            Signature[] certificates;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo = manager.getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // Missing signing info leaves certificates null, which returns null below.
                certificates = packageInfo.signingInfo == null ? null
                        : packageInfo.signingInfo.getApkContentsSigners();
            } else {
                certificates = manager.getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // No certificates, or more than eight, gives null, the same result as any failure.
            if (certificates == null || certificates.length == 0
                    || certificates.length > 8) return null;
            // 每个证书取 SHA-256 十六进制摘要，排序并去重。
            TreeSet<String> hashes = new TreeSet<String>();
            for (Signature certificate : certificates) {
                // A fresh MessageDigest per certificate, so no digest state carries over between
                // certificates.
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(certificate.toByteArray());
                StringBuilder hex = new StringBuilder(64);
                for (byte current : digest) {
                    // High nibble then low nibble, so each byte gives exactly two lowercase
                    // characters, such as 0xA4 → "a4", and each hash is 64 characters.
                    hex.append(Character.forDigit((current & 0xff) >>> 4, 16));
                    hex.append(Character.forDigit(current & 0x0f, 16));
                }
                hashes.add(hex.toString());
            }
            // TreeSet ordering makes the array independent of the order in which certificates were
            // returned.
            return new JSONArray(hashes);
        } catch (Exception ignored) {
            // Any exception, including a failed package lookup, yields null.
            return null;
        }
    }

}
