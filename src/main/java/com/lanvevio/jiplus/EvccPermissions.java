/*
 * Checks a granted EVCC permission list against a fixed required set and builds the message shown
 * when it falls short. missingPermissions does the work; hasAllPermissions and
 * buildIncompleteMessage both call it. vehicleId is passed through to requiredPermissions, which
 * returns the same 14-entry list whatever the id.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * EVCC 权限检查：当前车型需要的所有权限，缺任何一项即视为未完成。
 */
final class EvccPermissions {

    /** 所需的全部 EVCC 权限（14 项）。 */
    static final List<String> REQUIRED_PERMISSIONS =
            Collections.unmodifiableList(Arrays.asList(
                    "action.privileged",
                    "action.safe",
                    "property.directory",
                    "property.listen",
                    "property.read",
                    "property.write",
                    "system.settings",
                    "variable.delete",
                    "variable.listen",
                    "variable.read",
                    "variable.write",
                    "property.full_scan",
                    "shell.exec",
                    "shell.system_write"));

    /** 已授予权限是否覆盖当前车型所需的全部项（任一缺失 → false）。 */
    static boolean hasAllPermissions(List<String> granted, String vehicleId) {
        return missingPermissions(granted, vehicleId).isEmpty();
    }

    /**
     * Order follows REQUIRED_PERMISSIONS; a null granted list counts as empty, so all 14 are
     * reported. Duplicates in granted collapse in the set; for example, granting only action.safe
     * gives 13 missing.
     */
    static List<String> missingPermissions(List<String> granted, String vehicleId) {
        Set<String> have = granted == null
                ? Collections.emptySet()
                : new HashSet<>(granted);
        List<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions(vehicleId)) {
            if (!have.contains(permission)) missing.add(permission);
        }
        return missing;
    }

    /**
     * Returns the shared unmodifiable list, so callers cannot add to or remove from it.
     */
    static List<String> requiredPermissions(String vehicleId) {
        return REQUIRED_PERMISSIONS;
    }

    /**
     * Embeds the count of missing permissions in a fixed hint about granting all 14 in EVCC and
     * lowering the display scale.
     */
    static String buildIncompleteMessage(List<String> granted, String vehicleId) {
        return "EVCC 权限不完整，状态不可用；请在 EVCC 开放 API 中为吉+勾选全部 14 项权限并保存（"
                + "缺少 " + missingPermissions(granted, vehicleId).size() + " 项）。"
                + "看不到末尾的实时全量扫描、Shell 执行、系统写入时，"
                + "请在 EVCC 设置中适当调小界面缩放，再重新进入授权页。";
    }

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private EvccPermissions() {}
}
