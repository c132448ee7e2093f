/*
 * Decides whether an automation rule's action steps may run by checking its target, its sequence,
 * its conditions and each action, using predicates from other classes and a caller-supplied lookup
 * from function actions to catalog bindings. Any failed check returns false at once; otherwise the
 * result is true only if at least one step counts as executable.
 */
package com.lanvevio.jiplus;

import java.util.function.Function;

final class StepValidator {

  // 判断规则的动作步骤能否执行：target、序列与条件都合规，且至少有一个可执行动作
  static boolean canRunSteps(AutomationStore.Rule rule, Function<String, FunctionCatalog.Binding> checkChoiceLookup) {
    // && binds tighter than ||, so a null target passes and only a non-null target must be an own
    // property.
    if (rule == null || rule.target != null && !JiListenPlaybackState.isOwnProperty(rule.target)) {
      return false;
    }
    var sequence = rule.sequence;
    if (null != sequence) {
      if (sequence.hasTargetRef()) {
        return false;
      }
    }
    // 条件的 target 须为自有属性或变量引用
    if (rule.allConditions().stream().anyMatch(StepValidator::isPlainEntry)) {
      return false;
    }
    // Seeded true by an own trigger or any own-property condition, so a rule may pass even when
    // its actions are only say, notice, wait or repeat steps.
    boolean hasAction = JiListenPlaybackState.isOwnTrigger(rule)
        || rule.allConditions().stream().anyMatch(StepValidator::isFlaggedEntry);
    for (var action : rule.collectActions()) {
      String resolved;
      if (DeviceRepository.isFunctionAction(action)) {
        // A null lookup leaves every function action unresolved, which rejects the rule.
        var choice = null == checkChoiceLookup ? null : checkChoiceLookup.apply(action);
        // The binding must exist, must not be withdrawn, must match the rule's vehicle, and its
        // action must be a broadcast, a local adb command or an EVA action.
        if (choice == null || choice.catalogWithdrawn || !rule.vehicle.equals(choice.vehicleProfileId)
            || !BroadcastPolicy.hasActionPrefix(choice.action) && !AdbCommands.isLocalAdbCommand(choice.action)
            && !ReadyChecker.isEvaAction(choice.action)) {
          return false;
        }
        // Local adb and EVA bindings count as executable directly and skip the prefix checks
        // below.
        if (AdbCommands.isLocalAdbCommand(choice.action) || ReadyChecker.isEvaAction(choice.action)) {
          hasAction = true;
          continue;
        }
        resolved = choice.action;
      } else {
        resolved = action;
      }
      if (!AutomationAction.hasAutomationPrefix(resolved) && !BroadcastPolicy.hasActionPrefix(resolved)) {
        // 其余只允许播报、通知、等待与重复步骤，它们本身不算可执行动作
        if (!AutomationActions.isSayAction(action) && !action.startsWith("automation-notice:") && !action.startsWith("automation-wait:")
            && !RepeatStep.isRepeatStep(action)) {
          return false;
        }
        continue;
      }
      hasAction = true;
    }
    return hasAction;
  }

  /** 条件 target 为自有属性 */
  private static boolean isFlaggedEntry(AutomationStore.ExtraCondition e) {
    return JiListenPlaybackState.isOwnProperty(e.property);
  }

  /** 条件 target 既非自有属性也非变量引用 */
  private static boolean isPlainEntry(AutomationStore.ExtraCondition e) {
    return !JiListenPlaybackState.isOwnProperty(e.property) && !DelayCodec.isLocalRef(e.property);
  }
}
