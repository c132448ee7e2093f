/*
 * Checks that one installed package is signed by exactly one certificate whose SHA-256 hex digest
 * equals a stored constant. getSignatureHashes reads the package's signers through PackageManager
 * and hashes each one. isSignatureValid calls it and turns any exception, such as the package not
 * being installed, into false.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class SignatureVerifier {
    /**
     * Lowercase hex SHA-256 digest, compared against the output of getSignatureHashes.
     */
    private static final String SIGNATURE_HASH = "7ddf60e6c261614097cfa1596456a35f59bf270a1ad7c2cf0c0960e8f7a02f39";

    static boolean isSignatureValid(Context context) {
        try {
            Set<String> hashes = getSignatureHashes(context, getTargetPackageName());
            // Requiring exactly one entry rejects packages that carry several distinct signers.
            return hashes.size() == 1 && hashes.contains(SIGNATURE_HASH);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Name of the package whose signers isSignatureValid checks.
     */
    static String getTargetPackageName() {
        return "com" + '.' + "bobo" + '.' + "jilisten";
    }

    @SuppressWarnings("deprecation")
    static Set<String> getSignatureHashes(Context context, String packageName) throws Exception {
        PackageManager pm = context.getPackageManager();

        int flags;
        // On API 28 and later the signing-certificates flag is used; the field read below must
        // match the flag chosen here.
        if (Build.VERSION.SDK_INT >= 28) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            flags = PackageManager.GET_SIGNATURES;
        }

        PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
        Signature[] signatures;

        if (Build.VERSION.SDK_INT >= 28) {
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signatures = packageInfo.signatures;
        }

        Set<String> hashes = new HashSet<>();

        for (Signature signature : signatures) {
            byte[] rawSig = signature.toByteArray();
            // Each signature gets a new digest instance; the 32-byte result becomes a 64-character
            // lowercase hex string.
            byte[] digestBytes = MessageDigest.getInstance("SHA-256").digest(rawSig);

            StringBuilder hexString = new StringBuilder();
            for (byte b : digestBytes) {
                String hex = String.format(Locale.US, "%02x", b & 0xff);
                hexString.append(hex);
            }
            // The set drops duplicate signers.
            hashes.add(hexString.toString());
        }

        return hashes;
    }
}
