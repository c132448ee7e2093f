/*
 * Sends fixed control broadcasts to one external app package and builds catalog entries that
 * trigger them. Each Command pairs a stored action name with a broadcast action and an optional
 * boolean extra. sendCommand looks up the command, asks the ControlChannel for the target's state,
 * and broadcasts only when that check reports SENT. The Context-based channel checks installation,
 * enabled state, version, stopped state and the control permission in that order, while the
 * package-private constructor accepts any other channel. The static batch builders turn a
 * selection of commands into catalog bindings.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 向盯盯车（SurCamX）统一发送控制广播；目标包名固定，调用方不能改写接收方。
 */
public final class FunctionCenter {

    public static final String TARGET_PACKAGE = "com.sunslin.surcamx";
    public static final String PERMISSION_CONTROL = "com.sunslin.surcamx.permission.CONTROL";
    private static final String ACTION_PREFIX = "com.sunslin.surcamx.action.";

    /**
     * Constant order matters: buildBatchFull maps selection index i to Command.values()[i], so
     * reordering constants changes which commands a given selection array means.
     */
    public enum Command {
        START("SURCAM_START", "盯盯车开始录制", "EXTERNAL_START_RECORDING", null, "请求开始录像；重复请求不会重复启动录制"),
        STOP("SURCAM_STOP", "盯盯车停止录制", "EXTERNAL_STOP_RECORDING", null, "请求停止录像；未在录制时不改变状态"),
        MARK("SURCAM_MARK", "盯盯车标记录像", "EXTERNAL_MARK_RECORDING", null, "需正在录像且已生成录像文件；使用盯盯车默认标记备注"),
        RAIN_ON("SURCAM_RAIN_ON", "盯盯车开启雨夜", "EXTERNAL_SET_RAINY_NIGHT", Boolean.TRUE, "开启雨夜模式；请先允许盯盯车显示悬浮窗"),
        RAIN_OFF("SURCAM_RAIN_OFF", "盯盯车关闭雨夜", "EXTERNAL_SET_RAINY_NIGHT", Boolean.FALSE, "关闭雨夜模式"),
        REAR_SHOW("SURCAM_REAR_SHOW", "盯盯车显示后视镜", "EXTERNAL_SET_REAR_VIEW", Boolean.TRUE, "显示后视镜视角；请先允许盯盯车显示悬浮窗"),
        REAR_HIDE("SURCAM_REAR_HIDE", "盯盯车隐藏后视镜", "EXTERNAL_SET_REAR_VIEW", Boolean.FALSE, "隐藏后视镜视角");

        public final String actionName;
        public final String label;
        public final String actionUri;
        /**
         * Null means the broadcast carries no extra; otherwise the value becomes the boolean
         * "enabled" extra, which is how each ON/OFF or SHOW/HIDE pair shares one broadcast action.
         */
        public final Boolean enabledValue;
        public final String description;

        Command(String actionName, String label, String actionSuffix, Boolean enabledValue, String description) {
            this.actionName = actionName;
            this.label = label;
            this.actionUri = ACTION_PREFIX + actionSuffix;
            this.enabledValue = enabledValue;
            this.description = description;
        }
    }

    /**
     * SENT is also the success value of status checks and version parsing; every other value is a
     * reason not to send and carries a user-facing message.
     */
    public enum Result2 {
        SENT("请求已发送，请以盯盯车实际状态为准"),
        MISSING("未安装盯盯车"),
        DISABLED("盯盯车已停用或暂停，请先启用"),
        STOPPED("请先打开盯盯车，再重试控制"),
        OLD_VERSION("盯盯车版本须为 1.4.0 或以上，请先更新"),
        UNKNOWN_VERSION("无法确认盯盯车版本，暂未发送请求"),
        NO_PERMISSION("吉+ 尚未获得盯盯车控制权限，请确认盯盯车已更新后再覆盖安装吉+"),
        UNKNOWN_ACTION("不支持的盯盯车动作，未发送请求"),
        FAILED("请求发送失败，请检查盯盯车状态");

        public final String message;

        Result2(String message) {
            this.message = message;
        }
    }

    /**
     * count is the number of bindings actually stored, which is zero when the catalog rejects the
     * append even if some were built; skippedCount counts selected commands that were already
     * present.
     */
    static final class Outcome {
        final int count;
        final int skippedCount;
        final boolean success;

        Outcome(int count, int skippedCount, boolean success) {
            this.count = count;
            this.skippedCount = skippedCount;
            this.success = success;
        }
    }

    /**
     * Lets the sending logic run against a channel other than a real Context; sendCommand calls
     * sendBroadcast only after queryStatus returns SENT.
     */
    interface ControlChannel {
        Result2 queryStatus() throws Exception;

        void sendBroadcast(String packageName, String actionUri, Boolean enabledValue) throws Exception;
    }

    private final ControlChannel host;

    public FunctionCenter(final Context context) {
        this(new ControlChannel() {
            @Override
            public Result2 queryStatus() throws Exception {
                PackageManager pm = context.getPackageManager();
                final PackageInfo app;
                try {
                    // 512: 包含已停用的组件
                    app = pm.getPackageInfo(TARGET_PACKAGE, 512);
                } catch (PackageManager.NameNotFoundException notInstalled) {
                    return Result2.MISSING;
                }
                ApplicationInfo appInfo = app.applicationInfo;
                // Missing application info, a disabled app and a suspended app all map to DISABLED
                // before the version is examined.
                if (appInfo == null || !appInfo.enabled
                        || (appInfo.flags & ApplicationInfo.FLAG_SUSPENDED) != 0) {
                    return Result2.DISABLED;
                }
                // Any result other than SENT (OLD_VERSION or UNKNOWN_VERSION) returns here, so a
                // version problem is reported ahead of the stopped state.
                Result2 version = parseVersion(app.versionName);
                if (version != Result2.SENT) {
                    return version;
                }
                // An app in the stopped state is excluded from broadcasts by default, so sending
                // would have no effect until the user opens it.
                if ((appInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    return Result2.STOPPED;
                }
                // Checks whether this app's own package holds the control permission.
                if (pm.checkPermission(PERMISSION_CONTROL, context.getPackageName())
                        != PackageManager.PERMISSION_GRANTED) {
                    return Result2.NO_PERMISSION;
                }
                return Result2.SENT;
            }

            @Override
            public void sendBroadcast(String packageName, String actionUri, Boolean enabledValue) {
                context.sendBroadcast(buildBroadcast(packageName, actionUri, enabledValue));
            }
        });
    }

    FunctionCenter(ControlChannel host) {
        this.host = host;
    }

    /** 批量添加：把 boolean[] selected 对应的 Command 一次性封装为 FunctionEntry 列表写入 catalog。 */
    static Outcome buildBatch(FunctionCatalog catalog, boolean[] selected) {
        return buildBatchWithPrefix(catalog, selected, "");
    }

    /** 带前缀变体：前缀写入每个新建条目的 target。 */
    static Outcome buildBatchWithPrefix(FunctionCatalog catalog, boolean[] selected, String prefixOrEmpty) {
        return buildBatchFull(catalog, selected, prefixOrEmpty, "");
    }

    /** 完整批量变体：设置 target 与编码后的 payload；当前车型已有同名表达式的 Command 计入跳过数。 */
    static Outcome buildBatchFull(FunctionCatalog catalog, boolean[] selected,
                                  String prefixOrEmpty, String encodedPayload) {
        // Only bindings that match the current car are collected, so a command bound for another
        // car does not block adding it again.
        List<FunctionCatalog.Binding> created = new ArrayList<FunctionCatalog.Binding>();
        Set<String> existingExpressions = new HashSet<String>();
        for (FunctionCatalog.Binding existing : catalog.allBindings()) {
            if (!FunctionFilter.matchesCurrentCar(existing)) {
                continue;
            }
            existingExpressions.add(existing.action);
        }
        Command[] all = Command.values();
        int skipped = 0;
        for (int i = 0; i < all.length; i++) {
            // A null or too-short selection array treats missing entries as unselected; a null
            // array builds nothing, and the catalog receives an empty list.
            if (selected == null || i >= selected.length || !selected[i]) {
                continue;
            }
            // Set.add returns false for an action name already present, which counts as a skip.
            // For example, selecting START and STOP when START already exists gives one new
            // binding and skippedCount 1.
            if (!existingExpressions.add(all[i].actionName)) {
                skipped++;
                continue;
            }
            FunctionCatalog.Binding item = createControlItem(catalog.newFunctionId(), all[i]);
            // Replaces the empty target and extra set by createControlItem with the caller's
            // prefix and the parsed payload.
            item.target = prefixOrEmpty;
            item.extra = FunctionCatalog.parseExtra(encodedPayload);
            created.add(item);
        }
        boolean committed = catalog.appendBindings(created);
        return new Outcome(committed ? created.size() : 0, skipped, committed);
    }

    /** 按动作名查找 Command，找不到时返回 null。 */
    public static Command findCommandByAction(String action) {
        for (Command command : Command.values()) {
            if (command.actionName.equals(action)) {
                return command;
            }
        }
        return null;
    }

    /**
     * setPackage limits delivery of the implicit action to the given package.
     */
    static Intent buildBroadcast(String packageName, String actionUri, Boolean enabledValue) {
        Intent intent = new Intent(actionUri).setPackage(packageName);
        if (enabledValue != null) {
            intent.putExtra("enabled", enabledValue.booleanValue());
        }
        return intent;
    }

    public static boolean isKnownAction(String action) {
        return findCommandByAction(action) != null;
    }

    public static FunctionCatalog.Binding createControlItem(String sessionId, Command command) {
        if (command == null) {
            throw new IllegalArgumentException("Unknown SurCamX command");
        }
        // The command supplies only the label and action name; the other positional values are the
        // same for every command.
        FunctionCatalog.Binding item = new FunctionCatalog.Binding(sessionId, command.label, command.actionName, 0, 0,
                "APP", "", "1", "direct", "", "");
        item.showInSelector = false;
        item.capabilityWritable = true;
        item.capabilityDescription = command.description;
        return item;
    }

    static Result2 parseVersion(String version) {
        if (version == null) {
            return Result2.UNKNOWN_VERSION;
        }
        Matcher matcher = Pattern.compile(
                "^[vV]?(\\d+)\\.(\\d+)\\.(\\d+)(?:[-+][A-Za-z0-9._-]+)?$").matcher(version.trim());
        if (!matcher.matches()) {
            return Result2.UNKNOWN_VERSION;
        }
        try {
            // A digit run too long for a long throws NumberFormatException, which is caught below
            // as UNKNOWN_VERSION.
            long major = Long.parseLong(matcher.group(1));
            long minor = Long.parseLong(matcher.group(2));
            long patch = Long.parseLong(matcher.group(3));
            // Compares against 1.4.0: "1.3.9" and "0.9.0" give OLD_VERSION, while "1.4.0" and
            // "2.0.0" give SENT.
            boolean older = major < 1 || (major == 1 && (minor < 4 || (minor == 4 && patch < 0)));
            return older ? Result2.OLD_VERSION : Result2.SENT;
        } catch (NumberFormatException malformed) {
            return Result2.UNKNOWN_VERSION;
        }
    }

    public Result2 sendCommand(String action) {
        Command command = findCommandByAction(action);
        // An unknown action returns UNKNOWN_ACTION without querying the channel.
        if (command == null) {
            return Result2.UNKNOWN_ACTION;
        }
        try {
            Result2 health = host.queryStatus();
            if (health != Result2.SENT) {
                return health;
            }
            host.sendBroadcast(TARGET_PACKAGE, command.actionUri, command.enabledValue);
            return Result2.SENT;
        } catch (SecurityException securityException) {
            return Result2.NO_PERMISSION;
        } catch (Exception exception) {
            return Result2.FAILED;
        }
    }
}
