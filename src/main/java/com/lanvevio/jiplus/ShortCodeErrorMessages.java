/*
 * Turns a short-code service exception into a Chinese user message by searching its message for
 * HTTP status text; the creating flag chooses between create-side and read-side wording.
 */
package com.lanvevio.jiplus;

final class ShortCodeErrorMessages {
    private ShortCodeErrorMessages() { }

    static String toUserMessage(Exception e, boolean creating) {
        String message = e == null || e.getMessage() == null ? "" : e.getMessage();
        // License proof errors pass their own message through, or an empty string when there is
        // none.
        if (e instanceof ClientWriteProof.LicenseProofException) return message;
        if (message.contains("HTTP 404")) {
            // The checks run from top to bottom, so a 404 takes priority over any later status in
            // the same message.
            if (!creating && message.contains("SHARE_NOT_FOUND")) {
                return "分享码不存在或已经过期，请向发送方索取新码。";
            }
            return "当前服务器尚未开通短码服务。可使用离线二维码或复制分享内容。";
        }
        if (message.contains("HTTP 429")) return "操作过于频繁，请稍后重试。";
        if (message.contains("HTTP 401") || message.contains("HTTP 403")) {
            return "短码服务认证失败，请联系维护者。仍可使用离线分享。";
        }
        if (message.contains("HTTP 413")) return "分享内容过大，无法生成短码。";
        if (message.contains("HTTP 400")) {
            return creating ? "功能内容未通过校验，请核对功能配置后重试。"
                    : "分享码格式不正确，请核对后重试。";
        }
        return creating ? "短码生成失败，请检查网络后重试；"
                + "二维码分享不受影响。" : "短码读取失败，请检查网络后重试。";
    }
}
