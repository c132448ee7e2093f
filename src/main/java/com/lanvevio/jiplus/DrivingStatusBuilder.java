/*
 * Builds one automation rule that reacts to changes of a single vehicle property and maps three
 * status codes to two actions. buildStatuses rejects any vehicle id, property source or area other
 * than the single combination it accepts, then returns a list holding one rule with two branches:
 * the active code runs activeAction, and either the cancelled or the off code runs
 * cancelledAction. Values other than these three match neither branch. describeState supplies the
 * label stored with each branch condition.
 */
package com.lanvevio.jiplus;

import java.util.Collections;
import java.util.List;

final class DrivingStatusBuilder {
    static final String SCHEMA_VERSION = "sidande-driving-v1";
    static final String SIGNAL_NAME = "VENDOR_ADAS_LongitudinalStatus_Lamp";
    static final String ACTIVE_CODE = "egAg";
    static final String CANCELLED_CODE = "eQAg";
    static final String OFF_CODE = "eAAg";

    static List<AutomationStore.Rule> buildStatuses(String vehicleId,
            AutomationStore.PropertyRef condition,
            String activeAction,
            String cancelledAction) {
        // All three checks must pass; a different vehicle id, a source other than VHAL or a
        // non-zero area throws before any rule is built.
        if (!"lynk-08".equals(vehicleId)
                || !"VHAL".equals(condition.source)
                || condition.area != 0) {
            throw new IllegalArgumentException("本车尚未完成巡航状态核验");
        }
        AutomationStore.Rule driving = new AutomationStore.Rule();
        driving.name = "巡航灯光 · 本车实测";
        driving.vehicle = vehicleId;
        driving.type = "changed";
        driving.target = condition;
        driving.enabled = true;
        driving.cooldownMs = 0L;
        driving.importSource = SCHEMA_VERSION;
        driving.importRuleId = "lynk08-observed-longitudinal";
        driving.importNotes = "仅匹配本车已实测的巡航激活、取消及关闭完整状态；其他状态不执行。NOA 尚未单独验收，不使用 NOA 设置开关判断接管。";

        AutomationStore.Branch activeSlot = new AutomationStore.Branch();
        activeSlot.name = "实测巡航激活：蓝色常亮 100%";
        activeSlot.conditions.add(new AutomationStore.ExtraCondition(
                condition, ACTIVE_CODE, describeState(ACTIVE_CODE)));
        activeSlot.actions.add(activeAction);

        AutomationStore.Branch inactiveSlot = new AutomationStore.Branch();
        inactiveSlot.name = "实测取消或关闭：关灯";
        // anyCondition lets this branch fire when either the cancelled or the off condition
        // matches, whereas the active branch has a single condition.
        inactiveSlot.anyCondition = true;
        inactiveSlot.conditions.add(new AutomationStore.ExtraCondition(
                condition, CANCELLED_CODE, describeState(CANCELLED_CODE)));
        inactiveSlot.conditions.add(new AutomationStore.ExtraCondition(
                condition, OFF_CODE, describeState(OFF_CODE)));
        inactiveSlot.actions.add(cancelledAction);

        driving.branches.add(activeSlot);
        driving.branches.add(inactiveSlot);
        return Collections.singletonList(driving);
    }

    static String describeState(String code) {
        if (ACTIVE_CODE.equals(code)) return "巡航激活（本车实测）";
        if (CANCELLED_CODE.equals(code)) return "巡航已取消／待命（本车实测）";
        if (OFF_CODE.equals(code)) return "巡航关闭（本车实测）";
        // Codes other than the three constants yield an empty label.
        return "";
    }
}
