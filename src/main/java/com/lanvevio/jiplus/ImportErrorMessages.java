/*
 * Turns import failures for rules, backups and themes into user-facing Chinese text. It also
 * builds a category line for feedback that names only the import kind and the exception class.
 * errorMessage checks the exception type first. It then matches the exception message exactly
 * against known strings for the given kind, and falls back to a generic text per kind.
 */
package com.lanvevio.jiplus;

import java.io.FileNotFoundException;
import java.util.Arrays;

final class ImportErrorMessages {
    enum ImportKind { RULES, BACKUP, THEME }

    static String errorMessage(ImportKind kind, Throwable error) {
        // Permission and missing-file errors get the same text for every kind and are checked
        // before any message matching.
        if (error instanceof SecurityException)
            return "没有读取该文件的权限。请重新选择文件并允许读取；U 盘文件请确认设备仍已连接。";
        if (error instanceof FileNotFoundException)
            return "文件无法打开，可能已移动、存储设备已断开或读取授权已失效。请重新选择文件。";
        // A null error or a null message becomes empty, which matches no known string and so
        // reaches the kind's fallback text.
        String message = error != null && error.getMessage() != null ? error.getMessage() : "";
        if (kind == ImportKind.RULES) {
            if (message.equals("unsupported share schema") || message.equals("unsupported share version"))
                return "这份分享使用了当前版本不支持的格式。请更新吉+，或请分享者重新导出。";
            return "无法识别这份规则内容。请完整复制吉+分享或 EVCC 导出的 JSON，确认没有缺失、额外文字或不支持的格式后重试。";
        }
        if (kind == ImportKind.BACKUP) {
            if (containsAny(message, "backup version is newer than this app", "unsupported backup version", "invalid backup version"))
                return "当前吉+无法读取这个备份版本。请确认备份来源并使用兼容版本后重试。";
            if (containsAny(message, "not a Ji+ backup", "backup belongs to another app", "backup manifest missing"))
                return "文件不是完整的吉+配置备份。请从吉+备份记录中重新选择，或重新复制原备份包。";
            if (containsAny(message, "backup contains protected configuration", "protected device material embedded in configuration JSON"))
                return "备份包含不能迁移的受保护配置，已拒绝导入。请使用吉+重新生成的配置备份。";
            if (containsAny(message, "insufficient backup space", "insufficient storage space"))
                return "存储空间不足。请清理空间或更换备份位置后重试。";
            if (containsAny(message, "backup file not found", "目录不可读", "backup directory unavailable"))
                return "备份文件或目录不可读取。请确认文件和存储设备仍可用，并重新选择。";
            if (containsAny(message, "cannot create backup directory", "cannot commit backup atomically", "backup path is not a directory"))
                return "备份位置无法写入。请检查空间、存储权限，或更换备份位置后重试。";
            return "备份未通过读取或完整性校验。请重新选择吉+备份包；若仍失败，请重新复制原文件或使用其他备份。";
        }
        // Any kind other than RULES and BACKUP, including THEME, reaches these theme checks.
        if (containsAny(message, "主题签名无效", "主题签发身份无效"))
            return "主题包的签名或签发身份未通过校验，已拒绝导入。请从可信来源重新获取主题包。";
        if (message.equals("请更新吉+后再导入此主题"))
            return "当前吉+不支持这个主题格式。请更新吉+后再导入。";
        if (containsAny(message, "这不是吉+主题包", "主题包大小无效", "主题包超过大小限制", "主题包已损坏", "主题包不完整"))
            return "主题包格式、大小或完整性不符合要求。请重新获取完整的 .jptheme 文件后导入，无需解压。";
        if (containsAny(message, "车机剩余空间不足", "无法保存主题包", "主题选择未保存"))
            return "主题未能保存。请检查存储空间后重试，原有选择不会因此自动变更。";
        if (containsAny(message, "请先恢复吉+本体授权并完成当前版本运行资格核对",
                "请先激活或恢复此主题权益", "请先恢复此主题权益", "主题授权与本车安装不一致", "主题密钥无效"))
            return "主题授权尚未通过核对。请在当前安装中恢复本体与对应主题权益后重试。";
        // These messages are returned unchanged rather than replaced with a generic text.
        if (containsAny(message, "请先将使用此主题的旋钮切回内置装扮，再移除此包",
                "最多保存 30 个主题包，请先移除不需要的旧版本",
                "主题资源版本过多，请清理旧资源后重试"))
            return message;
        return "主题未通过读取或校验。请重新选择完整主题包；若仍失败，请联系制作者核对与当前吉+的兼容性。";
    }

    // True if the message equals one of the given values exactly.
    private static boolean containsAny(String message, String... values) {
        return Arrays.asList(values).contains(message);
    }

    static String categoryMessage(ImportKind kind, Throwable exception) {
        String name = exception == null ? "Unknown" : exception.getClass().getSimpleName();
        // Limits the name to 1 to 64 ASCII letters, digits or underscores; an anonymous class has
        // an empty simple name and so is also reported as Exception.
        if (!name.matches("[A-Za-z0-9_]{1,64}")) name = "Exception";
        return "校验类别：" + kind.name() + " / " + name
                + "\n为保护隐私，不显示原始输入、文件路径或授权内容。请连同当前版本和操作步骤反馈此类别。";
    }

    private ImportErrorMessages() {}
}
