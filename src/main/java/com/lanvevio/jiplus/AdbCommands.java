/*
 * Normalizes pasted shell commands for local execution and holds the preset commands shown as
 * shortcuts. normalizeCommand unifies line endings, trims, drops a leading BOM, and rejects NUL
 * characters or oversized input. It then strips an "adb shell" prefix, passing the rest to
 * unquoteShellString, and removes a leading su line with its trailing exit. shellQuote and
 * isRotationKey are independent helpers.
 */
package com.lanvevio.jiplus;

/** ADB 入口的摘要、输入规范化与多行命令 shell quoting。 */
final class AdbCommands {
	static final String LOCAL_ADB_KEY = "local_adb_command";
	static final String DESCRIPTION = "ADB 指令请通过卡片、按键或旋钮按压执行";
	/**
	 * 16 * 1024 = 16384, the figure quoted in the error message. Length is checked after trimming
	 * and BOM removal but before any prefix stripping.
	 */
	static final int MAX_COMMAND_LENGTH = 16 * 1024;

	static final AdbShortcut[] SHORTCUTS = {
			new AdbShortcut("查看 Android 版本",
					"读取当前系统版本",
					"getprop ro.build.version.release"),
			new AdbShortcut("查看屏幕分辨率",
					"查看原始分辨率和当前设置",
					"wm size"),
			new AdbShortcut("查看界面密度",
					"查看当前显示密度，不修改缩放",
					"wm density"),
			new AdbShortcut("查看可用存储",
					"查看应用数据分区的剩余空间",
					"df -h /data"),
			new AdbShortcut("查看内存状态",
					"读取当前内存使用情况",
					"cat /proc/meminfo"),
			new AdbShortcut("查看第三方应用",
					"列出当前 Android 用户安装的第三方应用",
					"pm list packages -3 --user current"),
			new AdbShortcut("打开系统设置",
					"打开原车允许访问的设置入口",
					"am start --user current -a android.settings.SETTINGS"),
			new AdbShortcut("返回桌面",
					"模拟按下 Home 键",
					"input keyevent KEYCODE_HOME"),
			new AdbShortcut("展开通知栏",
					"展开系统通知栏，支持情况取决于车机",
					"cmd statusbar expand-notifications") };

	static boolean isLocalAdbCommand(String key) {
		return LOCAL_ADB_KEY.equals(key);
	}

	static String normalizeCommand(String value) {
		// A null value becomes "" and ends at the empty-input error. CRLF is replaced before lone
		// CR so "\r\n" yields one newline, not two.
		String command = value == null ? "" : value
				.replace("\r\n", "\n").replace('\r', '\n').trim();
		// 去掉开头的 UTF-8 BOM。
		if (command.startsWith("\uFEFF")) {
			command = command.substring(1).trim();
		}
		if (command.indexOf('\0') >= 0) {
			throw new IllegalArgumentException("指令包含无效字符，请重新粘贴");
		}
		if (command.length() > MAX_COMMAND_LENGTH) {
			throw new IllegalArgumentException(
					"指令过长，请控制在 16384 个字符以内");
		}
		// Matches "adb" alone or "adb" followed by whitespace, so "adbd" passes through untouched.
		// "adb push x" or a bare "adb" fails the inner shell check.
		if (command.matches("(?s)^adb(?:\\s+.*)?$")) {
			if (!command.matches("(?s)^adb[ \\t]+shell(?:\\s+.*)?$")) {
				throw new IllegalArgumentException(
						"这里执行本机 Shell 指令，请粘贴 adb shell 后面的内容");
			}
			// 去掉开头的 adb shell 前缀及外层引号。
			command = command.replaceFirst(
					"^adb[ \\t]+shell(?:[ \\t]+|\\n)?", "").trim();
			// Runs only for adb-prefixed input, e.g. adb shell "echo \"hi\"" becomes echo "hi".
			command = unquoteShellString(command);
		}
		// 去掉开头单独一行的 su 与末尾的 exit，只保留命令正文。
		if (command.equals("su") || command.startsWith("su\n")) {
			// Removes the two characters "su", e.g. "su\nid\nexit" becomes "id\nexit"; a bare "su"
			// becomes "" and is rejected below.
			command = command.substring(2).trim();
			if (command.endsWith("\nexit")) {
				// Five characters is the length of "\nexit".
				command = command.substring(0, command.length() - 5).trim();
			}
		}
		if (command.isEmpty()) {
			throw new IllegalArgumentException("请填写要执行的指令");
		}
		return command;
	}

	// 去掉包住整段内容的外层引号；双引号内还原反斜杠转义与续行。
	private static String unquoteShellString(String value) {
		// Fewer than two characters cannot hold both an opening and a closing quote.
		if (value.length() < 2) return value;
		char quote = value.charAt(0);
		if (quote != '\'' && quote != '"') return value;

		StringBuilder output = new StringBuilder();
		for (int i = 1; i < value.length(); i++) {
			char current = value.charAt(i);
			if (current == quote) {
				// A closing quote before the last character means the quotes do not wrap the whole
				// string, as in 'a' 'b', so the input is returned unchanged.
				return i == value.length() - 1 ? output.toString() : value;
			}
			// Single-quoted text takes no escapes. In double quotes, only \" \\ \$ \` and
			// backslash-newline are unescaped; any other backslash is copied as is.
			if (quote == '"' && current == '\\' && i + 1 < value.length()) {
				char escaped = value.charAt(i + 1);
				if (escaped == '"' || escaped == '\\' || escaped == '$'
						|| escaped == '`' || escaped == '\n') {
					// A backslash-newline is a line continuation, so both characters are dropped.
					if (escaped != '\n') output.append(escaped);
					i++;
					continue;
				}
			}
			output.append(current);
		}
		// 缺少闭合引号时保留原内容。
		return value;
	}

	static String shellQuote(String command) {
		// Each ' becomes '\'' so the result is one shell word, e.g. it's becomes 'it'\''s'.
		return "'" + command.replace("'", "'\\''") + "'";
	}

	static boolean isRotationKey(String key) {
		// A null key gives false, because each endsWith check is guarded by the null test.
		return "left".equals(key) || "right".equals(key)
				|| key != null && (key.endsWith("_left")
						|| key.endsWith("_right") || key.endsWith("_rotate"));
	}

	/** 常用指令：标题、说明与指令文本。 */
	static final class AdbShortcut {
		final String title;
		final String description;
		final String command;

		AdbShortcut(String title, String description, String command) {
			this.title = title;
			this.description = description;
			this.command = command;
		}
	}
}
