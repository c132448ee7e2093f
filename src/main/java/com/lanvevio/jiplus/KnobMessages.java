/*
 * Turns a result for the two karaoke open and close status keys into a user-facing message, chosen
 * by key, by success and by whether a failure description mentions accessibility; any other key
 * yields an empty string.
 */
package com.lanvevio.jiplus;

final class KnobMessages {
    static String buildStatusMessage(String statusKey, boolean ok, int status, String description) {
        if ("AIKTV_A8_OPEN".equals(statusKey) || "AIKTV_A8_CLOSE".equals(statusKey)) {
            if (ok) {
                return "AIKTV_A8_CLOSE".equals(statusKey) ? "无麦K歌已关闭，页面已收起" : "无麦K歌已开启，数值 " + status;
            }
            else {
                if (description != null && description.contains("无障碍")) {
                    return "AIKTV_A8_OPEN".equals(statusKey) ? "无麦K歌未启动，请到吉+设置检查无障碍" : "无麦K歌关闭未完成，请到吉+设置检查无障碍";
                }
                else {
                    return "无麦K歌操作未完成，" + description;
                }
            }
        }

        return "";
    }
}
