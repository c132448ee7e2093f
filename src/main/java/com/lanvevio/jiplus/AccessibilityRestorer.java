/*
 * Re-adds the app's accessibility service through a RecoveryHost and reports to a consumer: null
 * when there is nothing to report, a user-facing message otherwise. If the service is absent,
 * doRestore appends it at once; if present, the setting is rewritten without it and doRestore runs
 * later through runDelayed to add it back. Before writing, the setting is read twice and the two
 * reads must match, and readiness is checked again. Any RuntimeException from the host becomes a
 * generic failure message.
 */
package com.lanvevio.jiplus;

import java.util.Objects;
import java.util.function.Consumer;

final class AccessibilityRestorer {

    static void checkAndRestore(RecoveryHost recoveryHost, Consumer<String> consumer) {
        try {
            if (!recoveryHost.isReady()) {
                ConsumerHelper.acceptValue(consumer, "无障碍自动恢复已停止，或恢复权限未就绪，请到吉+设置检查");
                return;
            }
            // A suspended host is not an error, so the consumer gets null and nothing is touched.
            if (recoveryHost.isSuspended()) {
                ConsumerHelper.acceptValue(consumer, null);
                return;
            }
            String value = recoveryHost.readSetting();
            if (!AccessibilityServiceNames.containsService(value)) {
                doRestore(recoveryHost, consumer);
                return;
            }
            // The second read must equal the first; if something changed the setting in between,
            // stop instead of writing a value built from stale data.
            if (!Objects.equals(value, recoveryHost.readSetting())) {
                ConsumerHelper.acceptValue(consumer, "无障碍设置正在变化，请稍后重试");
                return;
            }
            if (!recoveryHost.isReady()) {
                ConsumerHelper.acceptValue(consumer, "无障碍自动恢复已停止");
                return;
            }
            if (recoveryHost.isSuspended()) {
                ConsumerHelper.acceptValue(consumer, null);
                return;
            }
            // Writes the value from removeService; a rejected write ends here, and only the
            // delayed doRestore adds the service back.
            if (!recoveryHost.acceptsSetting(AccessibilityServiceNames.removeService(value))) {
                ConsumerHelper.acceptValue(consumer, "系统未接受吉+无障碍重新连接");
                return;
            }
            recoveryHost.runDelayed(() -> restoreDelegate(recoveryHost, consumer));
        } catch (RuntimeException e) {
            ConsumerHelper.acceptValue(consumer, "吉+无法恢复无障碍，请到设置检查自动恢复权限");
        }
    }

    private static void restoreDelegate(RecoveryHost recoveryHost, Consumer consumer) {
        doRestore(recoveryHost, consumer);
    }

    private static void doRestore(RecoveryHost recoveryHost, Consumer<String> consumer) {
        try {
            if (!recoveryHost.isReady()) {
                ConsumerHelper.acceptValue(consumer, "无障碍自动恢复已停止，或恢复权限未就绪，请到吉+设置检查");
                return;
            }
            String value = recoveryHost.readSetting();
            String updated = AccessibilityServiceNames.appendService(value);
            if (!Objects.equals(value, recoveryHost.readSetting())) {
                ConsumerHelper.acceptValue(consumer, "无障碍设置正在变化，请稍后重试");
                return;
            }
            if (!recoveryHost.isReady()) {
                ConsumerHelper.acceptValue(consumer, "无障碍自动恢复已停止");
                return;
            }
            // If appendService returned an equal value the service is already listed, so nothing
            // is written and isAccepted alone decides the result.
            if (!Objects.equals(value, updated) && !recoveryHost.acceptsSetting(updated)) {
                ConsumerHelper.acceptValue(consumer, "系统未接受吉+无障碍恢复");
                return;
            }
            String error = recoveryHost.isAccepted() ? null : "系统未接受无障碍恢复，请到吉+设置检查";
            ConsumerHelper.acceptValue(consumer, error);
        } catch (RuntimeException e) {
            ConsumerHelper.acceptValue(consumer, "吉+无法恢复无障碍，请到设置检查自动恢复权限");
        }
    }

    /**
     * Supplies every side effect the restorer uses: readiness and suspension flags, reading and
     * writing the setting, the final acceptance check and deferred execution.
     */
    interface RecoveryHost {
        boolean isReady();

        boolean isSuspended();

        String readSetting();

        boolean acceptsSetting(String value);

        boolean isAccepted();

        void runDelayed(Runnable action);
    }
}
