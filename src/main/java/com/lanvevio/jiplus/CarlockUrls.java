package com.lanvevio.jiplus;

import java.net.URI;

final class CarlockUrls {
    static final String[] soundUrls = {"https://carlocksound.com/sounds/428", "https://carlocksound.com/sounds/1799", "https://carlocksound.com/sounds/2761"};
    static final String[] soundNames = {"机械科幻10", "变形金刚·变身6", "Start your engine"};
    static final String baseUrl = "https://carlocksound.com/";
    /**
     * 12582912 is 12 × 1024 × 1024 bytes, which is 12 MiB.
     */
    static final int maxBytes = 12582912;

    /**
     * Accepts only https to the host in baseUrl, compared case-insensitively, with no user info
     * and no port other than 443. Null or unparsable input gives false.
     */
    static boolean isTrustedUrl(String url) {
        // A site set by the setting (a local copy in runs) is trusted under its own prefix.
        if (!siteUrl().equals(baseUrl) && url != null && url.startsWith(siteUrl())) return true;
        try {
            URI u = new URI(url);
            return "https".equalsIgnoreCase(u.getScheme())
                    && "carlocksound.com".equalsIgnoreCase(u.getHost())
                    && u.getUserInfo() == null
                    && (u.getPort() == -1 || u.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The lock-sound site's home. The system property "jiplus.carlocksound" points it at another
     * origin (in runs, a local copy on 127.0.0.1); otherwise it is baseUrl.
     */
    static String siteUrl() {
        String site = System.getProperty("jiplus.carlocksound", "");
        return site.isEmpty() ? baseUrl : site.endsWith("/") ? site : site + "/";
    }

    static String normalizeSoundUrl(String soundUrl) {
        if (!isTrustedUrl(soundUrl)) return "";
        try {
            // Query and fragment are dropped. The path must be exactly /sounds/ plus 1–12 digits,
            // as in /sounds/428, or the result is empty.
            String path = new URI(soundUrl).getPath();
            // base URL without its trailing slash, followed by the sound path
            return path != null && path.matches("/sounds/[0-9]{1,12}") ? baseUrl.substring(0, 24) + path : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    static int parseModeCode(String value) {
        String mode = value == null ? "" : value.trim().replace("模式", "");
        if ("纯电".equals(mode)) return 0;
        if ("性能".equals(mode) || "运动".equals(mode)) return 1;
        if ("增程".equals(mode)) return 2;
        return -1;
    }

    static boolean isBlobSoundUrl(String url) {
        return url != null && url.startsWith("blob:") && isTrustedUrl(url.substring(5));
    }

    static String sanitizeName(String value) {
        String fileName = value == null ? "音效" : value.replaceAll("[\\p{Cntrl}/\\\\]", " ").trim();
        if (fileName.isEmpty()) fileName = "音效";
        return fileName.substring(0, Math.min(fileName.length(), 100));
    }
}
