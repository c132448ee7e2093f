/*
 * Holds string constants for package and app names, manifest metadata keys, the update file name
 * and share-link prefixes; both metadata keys are built by appending a suffix to the main package
 * name.
 */
package com.lanvevio.jiplus;

/** 应用基础常量。 */
public final class AppConstants {
    /** 主安装包名。 */
    public static final String PACKAGE_NAME = "com.lanvevio.jiplus";
    /** 旧版应用包名。 */
    public static final String OTHER_PACKAGE_NAME = "com.valrivex.startx";

    /** 中文应用名。 */
    public static final String APP_NAME_CN = "吉+";

    /** 英文应用名。 */
    public static final String APP_NAME = "JiPlus";

    /** 发布渠道的元数据键。 */
    public static final String RELEASE_CHANNEL_KEY =
            PACKAGE_NAME + ".RELEASE_CHANNEL";

    /** 发布受众的元数据键。 */
    public static final String RELEASE_AUDIENCE_KEY =
            PACKAGE_NAME + ".RELEASE_AUDIENCE";

    /**
     * Fixed file name carrying no version, so each update reuses the same name.
     */
    public static final String UPDATE_APK_NAME = "JiPlus-update.apk";

    /** 分享链接前缀。 */
    public static final String SHARE_PREFIX = "jiplus://share/v1/";

    /** 旧版分享链接前缀。 */
    public static final String LEGACY_SHARE_PREFIX = "startx://share/v1/";

    /**
     * Private constructor blocks instantiation; the class exposes only static constants.
     */
    private AppConstants() {
    }
}
