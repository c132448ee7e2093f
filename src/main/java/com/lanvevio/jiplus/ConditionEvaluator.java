/*
 * Evaluates automation conditions against EVCC property records and produces a three-state result:
 * UNKNOWN (-1), FALSE (0) or TRUE (1). Single conditions go through evaluateWithFallback. It sends
 * hold-time and changed_within checks to a caller-supplied RecordEvaluator and sends the rest to
 * evaluateCondition. evaluateNode walks a BranchRule tree and merges child results with
 * combineResults. Records are matched to conditions purely by position, so callers must supply one
 * record per condition, in order. describeFirstFailure and describeFailure repeat the same checks
 * to explain, in user-facing text, why a condition came out UNKNOWN.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import java.util.List;

// 条件组合与求值：结果为未知(-1)、不满足(0)或满足(1)。
final class ConditionEvaluator {
    /**
     * Supplied by callers that keep history, for conditions a single record cannot decide (holdMs
     * > 0 or changed_within). It must return one of the STATE_ constants.
     */
    interface RecordEvaluator {
        int evaluate(AutomationStore.ExtraCondition item, EvccPropertyRecord record);
    }

    static final int STATE_UNKNOWN = -1;
    static final int STATE_FALSE = 0;
    static final int STATE_TRUE = 1;

    /**
     * With OR, the first TRUE returns TRUE, even after an UNKNOWN; otherwise any UNKNOWN wins over
     * FALSE. Examples: AND of {1, -1, 0} gives -1, OR of {-1, 1} gives 1, and OR of {0, 0} gives
     * 0. With no results, OR yields FALSE and AND yields TRUE.
     */
    static int combineResults(boolean orLogic, int... results) {
        boolean all = !orLogic;
        boolean unknown = false;
        for (int result : results) {
            if (result == STATE_UNKNOWN) {
                unknown = true;
            } else if (orLogic && result == STATE_TRUE) {
                return STATE_TRUE;
            } else if (!orLogic && result == STATE_FALSE) {
                all = false;
            }
        }
        return unknown ? STATE_UNKNOWN : all ? STATE_TRUE : STATE_FALSE;
    }

    static int evaluate(BranchRule rule, List<EvccPropertyRecord> records) {
        return evaluateWithEvaluator(rule, records, null);
    }

    /**
     * evaluateNode consumes records left to right, in depth-first order of the leaves. A count
     * mismatch therefore returns UNKNOWN instead of reading past the list or pairing records with
     * the wrong conditions.
     */
    static int evaluateWithEvaluator(BranchRule rule, List<EvccPropertyRecord> records,
            RecordEvaluator evaluator) {
        if (records == null || records.size() != rule.getConditions().size()) {
            return STATE_UNKNOWN;
        }
        // The one-element array is a shared cursor that each leaf advances, so each sibling
        // subtree continues where the previous one stopped.
        return evaluateNode(rule, records, new int[] { 0 }, evaluator);
    }

    static int evaluateByKey(AutomationStore.Rule rule, String everyKey, List<EvccPropertyRecord> records) {
        // Outside the rule's time window the result is a definite FALSE rather than UNKNOWN, and
        // no record is looked at.
        if (!AutomationStore.isInTimeRange(everyKey, rule.fromTime, rule.untilTime)) {
            return STATE_FALSE;
        }
        return evaluate(rule.toBranchRule(), records);
    }

    /**
     * Flat variant in which checks and records pair by index. No RecordEvaluator is passed, so any
     * hold-time or changed_within check makes its slot UNKNOWN.
     */
    static int combineRecords(boolean orLogic, List<AutomationStore.ExtraCondition> checks,
            List<EvccPropertyRecord> records) {
        if (records == null || records.size() != checks.size()) {
            return STATE_UNKNOWN;
        }
        int[] results = new int[checks.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = evaluateRecord(checks.get(i), records.get(i));
        }
        return combineResults(orLogic, results);
    }

    /**
     * Any failure to read or match the record yields UNKNOWN, and only a completed comparison can
     * yield FALSE. A missing or stale value therefore never takes the not-satisfied path.
     */
    static int evaluateCondition(AutomationStore.ExtraCondition item, EvccPropertyRecord record) {
        if (JiListenPlaybackState.isOwnProperty(item.property) && !JiListenPlaybackState.isRecordFresh(record)) {
            return STATE_UNKNOWN;
        }
        // Geo conditions are decided entirely by GeoRules, which skips the key and type checks
        // below.
        if (GeoRules.isGeoProperty(item.property)) {
            return GeoRules.evaluateCondition(item, record);
        }
        if (EnergyCheck.isMiotConfig(item.property)
                && !EnergyCheck.isRecordFresh(item.property, record)) {
            return STATE_UNKNOWN;
        }
        ConditionRuleMatcher.PropertySnapshot state = RuleEngine.toPropertyState(record);
        // The record must belong to the saved property: item.property.key() has to equal
        // "resolvedSource/canonicalId/areaId" built from the record.
        if (record == null
                || record.descriptor == null
                || state == null
                || !ConditionRuleMatcher.passesPrecheck(state, item.operator,
                        item.property.compareDisplay, item.property.displayUnit)
                || !item.property.key().equals(record.resolvedSource
                        + "/" + record.descriptor.canonicalId + "/" + record.descriptor.areaId)) {
            return STATE_UNKNOWN;
        }
        if (!PropertyMatcher.matches(item.property, record)) {
            return STATE_UNKNOWN;
        }
        if (!ConditionRuleMatcher.passesPrecheck(state, item.operator,
                item.property.compareDisplay, item.property.displayUnit)) {
            return STATE_UNKNOWN;
        }
        String value = item.value;
        // 布尔属性的等于/不等于比较接受 1/0 写法
        if (record.value != null && "BOOLEAN".equals(record.value.type)
                && !item.property.compareDisplay
                && ("eq".equals(item.operator) || "neq".equals(item.operator))) {
            // Example: a saved value "1" with eq on a BOOLEAN record is compared as "true". Values
            // other than "1" and "0" pass through unchanged.
            value = "1".equals(value) ? "true" : "0".equals(value) ? "false" : value;
        }
        return ConditionRuleMatcher.evaluate(state, item.operator, value, item.value2,
                item.property.compareDisplay, item.property.displayUnit) ? STATE_TRUE : STATE_FALSE;
    }

    /**
     * Leaves take the next record and advance next[0]. A group with no children counts as TRUE, so
     * an empty group inside an AND does not block it.
     */
    private static int evaluateNode(BranchRule node, List<EvccPropertyRecord> records, int[] next,
            RecordEvaluator evaluator) {
        if (node.condition != null) {
            return evaluateWithFallback(node.condition, records.get(next[0]++), evaluator);
        }
        if (node.children.isEmpty()) {
            return STATE_TRUE;
        }
        int[] results = new int[node.children.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = evaluateNode(node.children.get(i), records, next, evaluator);
        }
        return combineResults(node.orLogic, results);
    }

    static int evaluateRecord(AutomationStore.ExtraCondition item, EvccPropertyRecord record) {
        return evaluateWithFallback(item, record, null);
    }

    /**
     * Without an evaluator, hold-time and changed_within conditions are always UNKNOWN, because a
     * single record carries no history.
     */
    static int evaluateWithFallback(AutomationStore.ExtraCondition item, EvccPropertyRecord record,
            RecordEvaluator evaluator) {
        if (item.holdMs > 0L || "changed_within".equals(item.operator)) {
            return evaluator == null ? STATE_UNKNOWN : evaluator.evaluate(item, record);
        }
        return evaluateCondition(item, record);
    }

    /**
     * Boolean counterpart of the identity checks in evaluateCondition. It requires an available
     * state, a matching key and a matching type, but runs no operator precheck and no comparison.
     */
    static boolean matchesRecord(AutomationStore.ExtraCondition item, EvccPropertyRecord record) {
        ConditionRuleMatcher.PropertySnapshot state = RuleEngine.toPropertyState(record);
        return record != null
                && record.descriptor != null
                && state != null
                && state.isAvailable()
                && item.property.key().equals(record.resolvedSource
                        + "/" + record.descriptor.canonicalId + "/" + record.descriptor.areaId)
                && PropertyMatcher.matches(item.property, record);
    }

    /**
     * Explains the first check, in list order, that evaluateRecord leaves UNKNOWN. Because no
     * RecordEvaluator is used, a hold-time or changed_within check is always the one reported. If
     * no check is UNKNOWN, a generic message is returned.
     */
    static String describeFirstFailure(List<AutomationStore.ExtraCondition> checks,
            List<EvccPropertyRecord> records) {
        if (records == null || records.size() != checks.size()) {
            return "暂时读不到完整车辆状态";
        }
        for (int i = 0; i < checks.size(); i++) {
            if (evaluateRecord(checks.get(i), records.get(i)) == STATE_UNKNOWN) {
                return describeFailure(checks.get(i), records.get(i));
            }
        }
        return "条件暂时无法判断";
    }

    /**
     * Tests causes in roughly the order evaluateCondition meets them, so the first matching branch
     * names the most specific reason. The final line is reached only when identity and
     * availability pass, which leaves the operator or unit precheck as the cause.
     */
    static String describeFailure(AutomationStore.ExtraCondition item, EvccPropertyRecord record) {
        String name = "条件“" + item.property.name + "”：";
        if (JiListenPlaybackState.isOwnProperty(item.property)) {
            return name + "吉听状态未读取或已失效；本次不会进入不满足路径";
        }
        if (GeoRules.isGeoProperty(item.property)) {
            return name + GeoRules.describeStatus(item, record) + "；本次不会进入不满足路径";
        }
        if (EnergyCheck.isMiotConfig(item.property)) {
            // Uses the record's own message when it has one. A non-null record is expected to
            // carry a non-null message.
            String reason = record == null || record.message.isEmpty()
                    ? "米家状态未读取或已过期，请检查米家登录、设备在线状态并重新读取"
                    : record.message;
            return name + reason + "；本次不会进入不满足路径";
        }
        if (item.holdMs > 0L) {
            return name + "持续满足记录不足或监听中断；保存后重新计时，断连和不可读不会累计";
        }
        if ("changed_within".equals(item.operator)) {
            return name + "最近变化记录不足或监听已中断；保存场景并保持 EVCC 连接，首次读值不算变化";
        }
        if (DelayCodec.isLocalRef(item.property)) {
            return name + "变量定义、类型或当前值无法读取，请在“变量与状态”中核对；本次不会进入不满足路径";
        }
        if (record == null || record.descriptor == null) {
            return name + "EVCC 未返回这项属性，请检查连接和属性 ID";
        }
        if (!item.property.key().equals(record.resolvedSource
                + "/" + record.descriptor.canonicalId + "/" + record.descriptor.areaId)) {
            return name + "属性来源或区域与保存时不一致，请重新选择";
        }
        if (!PropertyMatcher.matches(item.property, record)) {
            return name + "属性类型与保存时不一致，请重新选择";
        }
        ConditionRuleMatcher.PropertySnapshot state = RuleEngine.toPropertyState(record);
        // status_eq is judged by statusValid; every other operator is judged by isAvailable.
        if (state == null
                || ("status_eq".equals(item.operator) ? !state.statusValid : !state.isAvailable())) {
            return name + "当前状态不可读，请到 EVCC 核对这项属性";
        }
        return name + "比较方式或换算单位不匹配，请编辑这个条件";
    }

}
