/*
 * Decides whether to show a one-time notice after the signing certificate changed, and records in
 * private shared preferences, keyed by the expected digest, that it was seen.
 * shouldShowRotationNotice returns true only on API 28 or later, under the app's own package name,
 * while unseen, when exactly one signing hash equals the expected digest and the install has been
 * updated since it was first installed.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONArray;

final class PermissionHelper2 {
    // 期望的签名证书摘要，同时用作"已提示"标记的键。
    static final String signingCertDigest =
            "7ddf60e6c261614097cfa1596456a35f59bf270a1ad7c2cf0c0960e8f7a02f39";
    static final String rotationNoticeText =
            "本次更新已更换安全签名，吉+原激活和配置继续保留，无需卸载或重新激活。\n\n"
            + "请到 EVCC 的开放 API，为吉+重新勾选并保存全部 14 项权限。看不到末尾权限时，可在 EVCC 设置中适当调小界面缩放。\n\n"
            + "重新授权前，依赖 EVCC 的功能可能不可用；返回吉+后会重新检查权限。";
    private static final String noticePrefsName = "signing_rotation_notice";

    static void markRotationNoticeSeen(Context context) {
        // commit() writes synchronously, so the flag is stored before the method returns.
        context.getSharedPreferences(noticePrefsName, Context.MODE_PRIVATE).edit()
                .putBoolean(signingCertDigest, true).commit();
    }

    static boolean shouldShowRotationNotice(Context context) {
        if (Build.VERSION.SDK_INT < 28
                || !"com.lanvevio.jiplus".equals(context.getPackageName())
                || context.getSharedPreferences(noticePrefsName, Context.MODE_PRIVATE)
                        .getBoolean(signingCertDigest, false)) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            JSONArray certs = AppSignatures.getSignatureHashes(context);
            // Several signers, no hashes or a different digest all suppress the notice without
            // marking it seen.
            if (certs == null || certs.length() != 1
                    || !signingCertDigest.equals(certs.optString(0))) return false;
            // 从未更新过的全新安装无需提示，直接记为已提示。
            if (info.lastUpdateTime <= info.firstInstallTime) {
                markRotationNoticeSeen(context);
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
