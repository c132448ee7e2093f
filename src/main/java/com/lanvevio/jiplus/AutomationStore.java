/*
 * Keeps automation rules for every vehicle as one JSON array under the "rules" key of a private
 * SharedPreferences file, with per-vehicle list order, group memberships, a master switch and run
 * claims kept under prefixed keys in the same file. The nested Rule, PropertyRef, Branch and
 * ExtraCondition classes hold the editable model, and Rule.toJson and Rule.parseRule turn it into
 * stored JSON and back. Every save first passes the rule through toJson and parseRule, so stored
 * data meets the same checks as loaded data. Mutating methods lock on AutomationStore.class,
 * reload the whole list, change it, commit synchronously and write the old text back if the commit
 * fails. Revision numbers reject writes made from a stale copy.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrivex.evcc.evccapi.EvccPropertySelector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers validate conditions, actions and times, and the instance methods wrap one
 * SharedPreferences file; all the mutating instance methods share a single class-wide lock.
 */
final class AutomationStore {
    /**
     * Besides "rules", this file holds keys built from the prefixes below plus a vehicle code, and
     * "claim/<vehicle>/<kind>" keys written by tryClaim.
     */
    static final String PREFS_NAME = "automation_v1";
    /**
     * The order key holds a JSON array of rule IDs. The groups key holds a JSON object that maps a
     * rule ID to {"id", "name"} of its group, so a group exists only through the entries of its
     * members.
     */
    private static final String ORGANIZER_ORDER_PREFIX = "organizer_order/"; private static final String ORGANIZER_GROUPS_PREFIX = "organizer_groups/";
    /**
     * A vehicle with no stored flag counts as enabled, because isMasterEnabled reads true by
     * default.
     */
    private static final String MASTER_ENABLED_PREFIX = "master_enabled/";
    /**
     * A fixed-slot action is this prefix followed by a JSON object with "id" and "value" (see
     * parseFixedSlot). The two trigger names are among the rule types that parseRule accepts.
     */
    static final String FIXED_PREFIX = "fn-fixed:"; static final String MANUAL_TRIGGER = "manual", BLE_TRIGGER = "ble";
    /**
     * A wait action carries a delay after its prefix that DelayValues.parseDelayMillis must
     * accept; a tag action needs at least one character after its prefix.
     */
    static final String AUTOMATION_PREFIX = "automation:", AUTOMATION_WAIT_PREFIX = "automation-wait:";
    /**
     * Duplicate-handling modes for importRules; any other int is rejected there before any work is
     * done.
     */
    static final int MODE_UPDATE = 0, MODE_APPEND = 1, MODE_SKIP = 2;
    /**
     * These strings are written to JSON as they are, so renaming one would make existing stored
     * rules fail validateCondition.
     */
    static final String OP_STATUS_EQ = "status_eq",
            OP_EQ = "eq", OP_NEQ = "neq", OP_LT = "lt", OP_LTE = "lte", OP_GT = "gt", OP_GTE = "gte",
            OP_BETWEEN = "between", OP_CONTAINS = "contains", OP_NOT_CONTAINS = "not_contains";
    /**
     * "changed_within" is accepted here, but parseRule rejects it as the trigger operator, so in
     * practice it is only valid inside conditions.
     */
    static boolean isKnownOperator(String operator) { return Arrays.asList("changed_within", OP_STATUS_EQ, OP_EQ, OP_NEQ, OP_LT, OP_LTE, OP_GT, OP_GTE, OP_BETWEEN, OP_CONTAINS, OP_NOT_CONTAINS).contains(operator); }
    /**
     * Needs exactly two-digit 24-hour HH:mm: "07:05" and "23:59" pass, while "7:05" and "24:00"
     * fail. This format also makes plain string comparison in isInTimeRange follow clock order.
     */
    static boolean isValidTime(String time) { return time != null && time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]"); }
    /**
     * Checks one operator and value pair and throws a JSONException with a user-facing message.
     * The first value must be 1 to 256 characters for every operator; value2 is checked only for
     * the cases below.
     */
    static void validateCondition(String operator, String value, String value2) throws JSONException {
        if (!isKnownOperator(operator) || value == null || value.length() > 256 || value.isEmpty()) throw new JSONException("车辆状态判断无效");
        if ("changed_within".equals(operator)) {
            // The window is whole seconds from 1 to 3600 with no second value. Parse errors and
            // out-of-range values both end in the catch, so "0", "abc" and "3601" all give the
            // same message.
            try { long seconds = Long.parseLong(value); if (seconds < 1 || seconds > 3600 || value2 != null && !value2.isEmpty()) throw new Exception(); }
            catch (Exception ignored) { throw new JSONException("变化时间窗口须为 1～3600 秒"); }
            return;
        }
        // status_eq compares availability, not a value, so only the two literals are allowed and
        // value2 must be empty.
        if (OP_STATUS_EQ.equals(operator) && (!Arrays.asList("AVAILABLE", "UNAVAILABLE").contains(value) || value2 != null && !value2.isEmpty()))
            throw new JSONException("请选择属性可用或不可用");
        // Ordering operators need a number. eq, neq, contains and not_contains accept any text up
        // to 256 characters.
        if (Arrays.asList(OP_LT, OP_LTE, OP_GT, OP_GTE, OP_BETWEEN).contains(operator)) try {
            // Leading and trailing spaces are trimmed before parsing, so " 12.5 " passes, while
            // "12,5" throws and is reported as not a number.
            BigDecimal number = new BigDecimal(value.trim());
            // For between, an empty or missing value2 becomes BigDecimal(""), which throws and is
            // reported as not a number. With "10" and "5", compareTo returns 1 and the
            // min-greater-than-max message is thrown instead. The JSONException catch rethrows
            // that message so the generic catch after it does not replace it.
            if (OP_BETWEEN.equals(operator) && number.compareTo(new BigDecimal(value2 == null ? "" : value2.trim())) > 0)
                throw new JSONException("最小值不能大于最大值");
        } catch (JSONException e) { throw e; } catch (Exception ignored) { throw new JSONException("大小比较必须填写数字"); }
    }

    // A range whose start is not before its end wraps past midnight; an empty start means no limit.
    static boolean isInTimeRange(String time, String from, String until) { return !from.isEmpty() && from.compareTo(until) >= 0 ? time.compareTo(from) >= 0 || time.compareTo(until) < 0 : from.isEmpty() || time.compareTo(from) >= 0 && time.compareTo(until) < 0; }

    /**
     * One automation as edited and stored. Field defaults describe a new, disabled rule: hourly
     * interval, 5 s cooldown, 08:00 daily time, revision 0 until saveRule gives it 1.
     */
    static final class Rule {
        /**
         * Each new instance gets a fresh UUID. parseVersionedRule keeps that UUID only when the
         * JSON has no "id".
         */
        String ruleId = UUID.randomUUID().toString(), name = "", vehicle = "lynk-08", type = "interval";
        /**
         * importRules treats two rules as the same import when vehicle, importSource and
         * importRuleId all match; parseRule caps these at 64, 128, 128 and 2000 characters.
         */
        String importSource = "", importRuleId = "", importFingerprint = "", importNotes = "";
        boolean enabled = false, devicePaused = false, extraFlag, onEveryChange, compareChangedValue, anyCondition, allBranches, finalActions;
        /**
         * Milliseconds. parseRule limits intervalMs to 60000–86400000, holdMs to 0–3600000 and
         * cooldownMs to 0–86400000; BLE triggers limit bleWindowMs to 500–10000.
         */
        long intervalMs = 3600000, holdMs, conditionHoldMs, cooldownMs = 5000, revision, bleWindowMs = 1500;
        /**
         * target is the trigger property. condition and the condition* fields form one flat
         * condition that mainConditions puts ahead of extraConditions.
         */
        PropertyRef target, condition; String value = "", value2 = "", operator = OP_EQ, fromValue = "", toValue = "", time = "08:00", fromTime = "", untilTime = "";
        String conditionValue = "", conditionValue2 = "", conditionOperator = OP_EQ, valueLabel = "", conditionValueLabel = ""; String bleAddress = "", bleName = "", blePreset = ""; int bleButton = 0, bleClicks = 1;
        /**
         * "ignore" is the default and is never written out; any other policy that TriggerManager
         * accepts adds the execution-policy wrapper in toJson.
         */
        String executionPolicy = "ignore";
        /**
         * sequence is required for, and only allowed on, "sequence-v1" rules; parseRule rejects
         * any top-level sequenceInput.
         */
        SequenceAutomation sequence; DeviceEventBinding sequenceInput; BranchRule conditionTree;
        List<ExtraCondition> extraConditions = new ArrayList<>(); List<String> actions = new ArrayList<>(); List<DelayCodec.SharedVariable> variables = new ArrayList<>();
        List<String> elseActions = new ArrayList<>(); List<Branch> branches = new ArrayList<>();
        /**
         * Main conditions followed by the conditions of each branch in order; parseRule checks
         * this full list, and the schema checks read it to find hold and changed_within use.
         */
        List<ExtraCondition> allConditions() { List<ExtraCondition> all = mainConditions(); for (Branch branch : branches) all.addAll(branch.listConditions()); return all; }
        /**
         * A condition tree replaces the flat fields when one is set. Otherwise the list is the
         * single condition, carrying conditionHoldMs, then extraConditions in order.
         */
        List<ExtraCondition> mainConditions() { if (conditionTree != null) return conditionTree.getConditions(); List<ExtraCondition> all = new ArrayList<>(); if (condition != null) all.add(new ExtraCondition(condition, conditionOperator, conditionValue, conditionValue2, conditionValueLabel, conditionHoldMs)); all.addAll(extraConditions); return all; }
        /**
         * Gives callers a single tree form: a stored tree as it is, or the flat conditions wrapped
         * in one group whose mode comes from anyCondition.
         */
        BranchRule toBranchRule() { return conditionTree != null ? conditionTree : BranchRule.ofGroup(anyCondition, mainConditions()); }
        /**
         * Any branch with else actions makes toJson add the branch-else wrapper, and
         * parseVersionedRule requires that wrapper exactly then.
         */
        boolean hasBranchElseActions() { return branches.stream().anyMatch(branch -> branch.elseActions.isEmpty() == false); }
        /**
         * True when the main rule or any branch has a condition tree; this decides conditionSchema
         * 2 in both toJson and parsing.
         */
        boolean usesBranchRules() { if (conditionTree != null) return true; for (Branch branch : branches) if (branch.conditionTree != null) return true; return false; }
        /**
         * Feedback is needed for device-paused rules, changed-value comparison, any changed_within
         * condition, or any action that SpeechCodec marks as needing feedback.
         */
        boolean needsFeedback() { return devicePaused || compareChangedValue || allConditions().stream().anyMatch(item -> "changed_within".equals(item.operator)) || collectActions().stream().anyMatch(SpeechCodec::requiresFeedback); }
        boolean hasHoldConditions() { return allConditions().stream().anyMatch(item -> item.holdMs > 0); }
        /**
         * Joins main, else and every branch's action lists in that order and then expands repeats,
         * so validation and schema checks see every step that can run.
         */
        List<String> collectActions() { List<String> all = new ArrayList<>(actions); all.addAll(elseActions); for (Branch branch : branches) { all.addAll(branch.actions); all.addAll(branch.elseActions); } return RepeatStep.expandRepeats(all); }
        /**
         * Copies the trigger fields into the matcher's rule. With no target, the key and unit are
         * empty strings and display comparison is off.
         */
        ConditionRuleMatcher.Rule toMatcherRule() { return new ConditionRuleMatcher.Rule(ruleId, type, target == null ? "" : target.fullKey(), operator, value, value2, target != null && target.compareDisplay, target == null ? "" : target.displayUnit, time, holdMs, cooldownMs, intervalMs, fromValue, toValue, onEveryChange, compareChangedValue); }
        /**
         * Writes the base fields, then adds each version wrapper in a fixed order. Each wrapper
         * moves the current "type" into its own *Type field and puts its marker in "type".
         * Example: a "changed" rule with a condition tree and a hold condition gets triggerType
         * "changed", type "condition-groups-v2", then durationType "condition-groups-v2", type
         * "condition-duration-v1". parseVersionedRule undoes the wrappers in reverse order.
         */
        JSONObject toJson() throws JSONException {
            JSONObject root = new JSONObject().put("id", ruleId).put("name", name).put("vehicle", vehicle).put("type", type)
                    .put("value", value).put("operator", operator).put("value2", value2).put("fromValue", fromValue).put("toValue", toValue)
                    .put("onEveryChange", onEveryChange).put("compareChangedValue", compareChangedValue)
                    .put("time", time).put("intervalMs", intervalMs).put("holdMs", holdMs).put("cooldownMs", cooldownMs)
                    .put("enabled", enabled).put("devicePaused", devicePaused).put("revision", revision)
                    .put("actions", new JSONArray(actions)).put("elseActions", new JSONArray(elseActions))
                    .put("conditionValue", conditionValue).put("conditionOperator", conditionOperator).put("conditionValue2", conditionValue2)
                    .put("valueLabel", valueLabel).put("conditionValueLabel", conditionValueLabel).put("importSource", importSource)
                    .put("importRuleId", importRuleId).put("importFingerprint", importFingerprint).put("importNotes", importNotes);
            // BLE fields are written for every trigger type; parseRule checks them only when the
            // type is "ble".
            root.put("bleAddress", bleAddress).put("bleName", bleName).put("blePreset", blePreset).put("bleButton", bleButton)
                    .put("bleClicks", bleClicks).put("bleWindowMs", bleWindowMs);
            JSONArray branchArray = new JSONArray(); for (Branch branch : branches) branchArray.put(branch.toJson());
            root.put("branches", branchArray).put("allBranches", allBranches).put("finalActions", finalActions);
            // conditionSchema is the innermost wrapper: "type" becomes the marker and the real
            // trigger moves to triggerType.
            if (usesBranchRules()) root.put("conditionSchema", 2).put("type", "condition-groups-v2").put("triggerType", type);
            // An invalid policy is refused here, so it can never be written to storage.
            if (!TriggerManager.isValidRepeatMode(executionPolicy)) throw new JSONException("重复触发方式无效");
            // parseVersionedRule rejects an execution wrapper that carries "ignore", which matches
            // this branch writing the wrapper only for other policies.
            if (!"ignore".equals(executionPolicy)) root.put("executionSchema", 1).put("executionPolicy", executionPolicy)
                    .put("executionType", root.getString("type")).put("type", "execution-policy-v1");
            // Adds the advanced wrapper when variables exist or any expanded action is a repeat
            // step; the variable list is written only inside that wrapper.
            if (!variables.isEmpty() || collectActions().stream().anyMatch(RepeatStep::isRepeatStep)) { JSONArray variableArray = new JSONArray(); for (DelayCodec.SharedVariable variable : variables) variableArray.put(variable.toJson()); root.put("variables", variableArray).put("advancedSchema", 1).put("advancedType", root.getString("type")).put("type", "advanced-flow-v1"); }
            if (needsFeedback()) root.put("feedbackSchema", 1).put("feedbackType", root.getString("type")).put("type", "automation-feedback-v1");
            if (hasHoldConditions()) root.put("durationSchema", 1).put("durationType", root.getString("type")).put("type", "condition-duration-v1");
            if (hasBranchElseActions()) root.put("branchElseSchema", 1).put("branchElseType", root.getString("type")).put("type", "branch-else-v1");
            // sequence and sequenceInput are written only when set, which matches the has() checks
            // when parsing.
            if (sequence != null) root.put("sequence", sequence.toJson()); if (sequenceInput != null) root.put("sequenceInput", sequenceInput.toJson());
            // conditionHoldMs is always written; conditionTree only when set, because
            // usesBranchRules must match the presence of conditionSchema when the rule is read
            // back.
            root.put("conditionHoldMs", conditionHoldMs); if (conditionTree != null) root.put("conditionTree", conditionTree.toJson());
            if (target != null) root.put("target", target.toJson()); if (condition != null) root.put("condition", condition.toJson());
            JSONArray conditionArray = new JSONArray(); for (ExtraCondition item : extraConditions) conditionArray.put(item.toJson());
            return root.put("extraConditions", conditionArray).put("anyCondition", anyCondition).put("fromTime", fromTime).put("untilTime", untilTime);
        }
        /**
         * Builds a rule from stored or incoming JSON and rejects anything invalid with a
         * user-facing JSONException. loadRules, saveRule, importRules and restoreRule all go
         * through here, so one bad rule in storage makes loadRules, and therefore every write,
         * fail.
         */
        static Rule parseRule(JSONObject root) throws JSONException {
            final Rule rule = parseVersionedRule(root); if (rule.conditionTree != null) rule.conditionTree.validateExecutable();
            // A window needs both ends valid or both empty. Equal ends are refused because
            // isInTimeRange would take its wrap-around branch and match every time of day.
            if ((!rule.fromTime.isEmpty() || !rule.untilTime.isEmpty()) && (!AutomationStore.isValidTime(rule.fromTime) || !AutomationStore.isValidTime(rule.untilTime) || rule.fromTime.equals(rule.untilTime))) throw new JSONException("时间范围无效");
            // A rule needs an ID, a non-blank name and a known type; state rules also need a
            // target. It needs at least one direct action or one branch, at most 16 direct and 16
            // else actions, a valid daily time, and the interval, hold and cooldown within range.
            if (rule.ruleId.isEmpty() || rule.name.trim().isEmpty() || !Arrays.asList("changed", "equals", "interval", "daily", "boot", MANUAL_TRIGGER, BLE_TRIGGER, "sequence-v1", "geo-enter", "geo-exit")
                    .contains(rule.type) || rule.toMatcherRule().isStateRule() && rule.target == null || rule.actions.isEmpty() && rule.branches.isEmpty() || rule.actions.size() > 16 || rule.elseActions.size() > 16 || !rule.time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]") || rule.intervalMs < 60000 || rule.intervalMs > 86400000 || rule.holdMs < 0 || rule.holdMs > 3600000 || rule.cooldownMs < 0 || rule.cooldownMs > 86400000)
                throw new JSONException("规则参数无效");
            // Device-event inputs belong only inside a sequence definition, so a rule-level
            // sequenceInput is always rejected.
            if (rule.sequenceInput != null) throw new JSONException("设备事件只能用于顺序触发内部");
            if ("sequence-v1".equals(rule.type)) { if (rule.sequence == null) throw new JSONException("缺少顺序触发配置"); rule.sequence.validate(); }
            else if (rule.sequence != null) throw new JSONException("顺序触发类型不匹配");
            // Trigger-specific checks for playback, device polling and geo triggers.
            JiListenPlaybackState.validateTrigger(rule); DeviceStatePoller.validateChangeTrigger(rule); GeoRules.validateTrigger(rule);
            if (rule.compareChangedValue && !"changed".equals(rule.type)) throw new JSONException("变化后的比较仅用于属性变化触发");
            if (rule.importSource.length() > 64 || rule.importRuleId.length() > 128 || rule.importFingerprint.length() > 128 || rule.importNotes.length() > 2000) throw new JSONException("导入来源信息无效");
            // Before and after values are capped at 256 characters and may be set only on
            // "changed" triggers.
            if (rule.fromValue.length() > 256 || rule.toValue.length() > 256 || !"changed".equals(rule.type) && (!rule.fromValue.isEmpty() || !rule.toValue.isEmpty())) throw new JSONException("变化前后条件无效");
            if ("changed_within".equals(rule.operator)) throw new JSONException("最近变化仅用于执行条件；触发节点请选择属性变化");
            // Trigger values are checked only where they are compared: "equals" state rules, and
            // "changed" rules that compare the new value. Other "changed" rules rely on fromValue
            // and toValue instead.
            if (rule.toMatcherRule().isStateRule() && ("equals".equals(rule.type) || "changed".equals(rule.type) && rule.compareChangedValue)) validateCondition(rule.operator, rule.value, rule.value2);
            // Checks the operator and value of the flat condition and of each extra condition;
            // tree conditions are checked through allConditions further down.
            if (rule.condition != null) validateCondition(rule.conditionOperator, rule.conditionValue, rule.conditionValue2); for (ExtraCondition item : rule.extraConditions) validateCondition(item.operator, item.value, item.value2);
            // BLE needs an upper-case colon MAC such as "AA:BB:CC:DD:EE:FF" (lower case fails), a
            // supported preset, button 0–8, clicks of -1, 1 or 2, and a 500–10000 ms window.
            if (BLE_TRIGGER.equals(rule.type) && (!rule.bleAddress.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}") || !DeviceNameFormatter.isSupportedModel(rule.blePreset) || rule.bleButton < 0 || rule.bleButton > 8 || !Arrays.asList(-1, 1, 2).contains(rule.bleClicks) || rule.bleWindowMs < 500 || rule.bleWindowMs > 10000)) throw new JSONException("按键触发参数无效");
            // A native-status target may only trigger an "equals" rule with status_eq.
            for (Branch branch : rule.branches) branch.validate(); if (rule.target != null && rule.target.nativeStatus && (!"equals".equals(rule.type) || !OP_STATUS_EQ.equals(rule.operator))) throw new JSONException("本机读取仅用于属性可用状态判断");
            for (ExtraCondition item : rule.allConditions()) if (item.property.nativeStatus && !OP_STATUS_EQ.equals(item.operator)) throw new JSONException("本机读取仅用于属性可用状态判断");
            // changed_within needs a remote property, as DelayCodec.hasRemoteRefs decides.
            for (ExtraCondition item : rule.allConditions()) if ("changed_within".equals(item.operator) && !DelayCodec.hasRemoteRefs(Collections.singletonList(item.property))) throw new JSONException("最近变化请选择本车 EVCC 属性");
            for (ExtraCondition item : rule.allConditions()) item.validate();
            // Estimates the longest expanded run and rejects it above 128 steps. direct counts the
            // main actions. For each branch, shared collects else steps from earlier branches, and
            // a branch's candidate is its if steps plus shared, plus direct when finalActions is
            // set in first-match mode.
            DelayCodec.validateRule(rule); int direct = RepeatStep.totalStepCount(rule.actions), branch = 0, shared = 0;
            for (Branch item : rule.branches) {
                int ifCount = RepeatStep.totalStepCount(item.actions), elseCount = RepeatStep.totalStepCount(item.elseActions);
                int current;
                // In all-branches mode, each branch adds its larger side to the running total, and
                // the total is also raised to at least the current if-path.
                if (rule.allBranches) { branch += Math.max(ifCount, elseCount); current = ifCount + shared; }
                else current = ifCount + shared + (rule.finalActions ? direct : 0);
                branch = Math.max(branch, current); shared += elseCount;
            }
            // Example for first-match mode with finalActions: direct 10, branch A 20/5, branch B
            // 30/40. The candidates are 30 and 45, so primary is 45; shared ends at 45, linear is
            // 55, and flattened is 55.
            int primary = rule.allBranches ? branch + (rule.finalActions ? direct : 0) : branch;
            int linear = shared + direct, total = Math.max(primary, linear);
            // Rule-level else actions are counted separately, because they are compared on their
            // own rather than added to another path.
            int flattened = Math.max(RepeatStep.totalStepCount(rule.elseActions), Math.max(direct, total));
            if (flattened > 128) throw new JSONException("一次流程展开后最多 128 步，请减少重复次数或步骤");
            // Each action is classified by the first test that matches, so the order of these
            // tests matters. Variable references, passthrough broadcasts and automation tags are
            // accepted without further checks, and an action that matches no test is rejected.
            for (String action : rule.collectActions()) {
                if (AutomationAction.hasAutomationPrefix(action)) AutomationAction.parse(action);
                else if (MediaVolumeAction.isMediaVolumeAction(action)) { if (!rule.vehicle.equals(MediaVolumeAction.parse(action).vehicle)) throw new JSONException("媒体音量动作不属于当前车型"); }
                else if (RepeatStep.isRepeatStep(action)) RepeatStep.parse(action);
                else if (DelayCodec.isVariableRef(action)) {} else if (AutomationPropertyAction.isPropertyAction(action)) { AutomationPropertyAction property = AutomationPropertyAction.parse(action); if (!rule.vehicle.equals(property.vehicleName)) throw new JSONException("车辆动作不属于当前规则车型"); }
                else if (BroadcastPolicy.isPassthroughAction(action)) {}
                else if (BroadcastPolicy.isParameterizedAction(action)) BroadcastPolicy.validateParameters(BroadcastPolicy.parseTarget(action), BroadcastPolicy.parseValue(action));
                else if (AutomationActions.isSupportedAction(action)) { String value = AutomationActions.extractPayload(action); if (value.trim().isEmpty() || value.length() > 200) throw new JSONException("动作内容无效"); }
                else if (isAutomationTag(action)) {}
                else if (action.startsWith(AUTOMATION_WAIT_PREFIX)) try { DelayValues.parseDelayMillis(action.substring(AUTOMATION_WAIT_PREFIX.length())); } catch (Exception e) { throw new JSONException("请填写 1～3600 秒（最长 1 小时），最多三位小数"); }
                else if (isFixedSlot(action)) parseFixedSlot(action); else if (!DeviceRepository.isFunctionAction(action) && !ActionDispatcher.isKnownAction(action)) throw new JSONException("不支持的自动化动作");
            }
            // The rule returned has passed every check above; callers keep this instance rather
            // than the JSON they passed in.
            return rule;
        }
        // Older schema markers wrap the real trigger type; each one is unwrapped in turn before parsing.
        static Rule parseVersionedRule(JSONObject incoming) throws JSONException {
            // Each wrapper's schema number must be exactly 1 and "type" must hold its marker. The
            // JSON is copied through toString before "type" is replaced, so the caller's object is
            // left unchanged. A *Type field with no matching schema field is rejected.
            JSONObject root = incoming; if (root.has("branchElseSchema")) { if (root.getInt("branchElseSchema") != 1 || !"branch-else-v1".equals(root.optString("type"))) throw new JSONException("分支不满足动作需要新版吉+，请升级"); root = new JSONObject(root.toString()); root.put("type", root.getString("branchElseType")); } else if (root.has("branchElseType")) throw new JSONException("分支不满足动作缺少版本信息");
            if (root.has("durationSchema")) { if (root.getInt("durationSchema") != 1 || !"condition-duration-v1".equals(root.optString("type"))) throw new JSONException("状态持续条件需要新版吉+，请升级"); root = new JSONObject(root.toString()); root.put("type", root.getString("durationType")); } else if (root.has("durationType")) throw new JSONException("持续条件缺少版本信息");
            if (root.has("feedbackSchema")) { if (root.getInt("feedbackSchema") != 1 || !"automation-feedback-v1".equals(root.optString("type"))) throw new JSONException("此场景需要新版吉+，请升级后再编辑"); root = new JSONObject(root.toString()); root.put("type", root.getString("feedbackType")); } else if (root.has("feedbackType")) throw new JSONException("场景缺少完整版本信息");
            if (root.has("advancedSchema")) { if (root.getInt("advancedSchema") != 1 || !"advanced-flow-v1".equals(root.optString("type"))) throw new JSONException("高级流程版本无效，请升级吉+"); root = new JSONObject(root.toString()); root.put("type", root.getString("advancedType"));
            } else if (root.has("variables") || root.has("advancedType")) throw new JSONException("变量缺少完整版本信息");
            // The execution wrapper sets the policy; "ignore" inside the wrapper is invalid
            // because plain rules never carry one.
            String executionPolicy = "ignore"; if (root.has("executionSchema")) { if (root.getInt("executionSchema") != 1 || !"execution-policy-v1".equals(root.optString("type"))) throw new JSONException("运行设置版本无效"); executionPolicy = root.getString("executionPolicy"); if (!TriggerManager.isValidRepeatMode(executionPolicy) || "ignore".equals(executionPolicy)) throw new JSONException("重复触发方式无效"); root = new JSONObject(root.toString()); root.put("type", root.getString("executionType")); }
            else if (root.has("executionPolicy") || root.has("executionType")) throw new JSONException("运行设置缺少版本信息");
            // Variables are read only under the advanced wrapper, at most 16. A missing "name"
            // becomes "" and is then rejected by parseRule; a missing "id" keeps the new
            // instance's UUID.
            JSONObject value = root; Rule rule = new Rule(); if (root.has("advancedSchema")) { JSONArray variableArray = root.getJSONArray("variables"); if (variableArray.length() > 16) throw new JSONException("变量最多 16 项"); for (int i = 0; i < variableArray.length(); i++) rule.variables.add(DelayCodec.SharedVariable.fromJson(variableArray.getJSONObject(i))); } rule.executionPolicy = executionPolicy; rule.ruleId = value.optString("id", rule.ruleId); rule.name = value.optString("name"); rule.vehicle = value.optString("vehicle", rule.vehicle); rule.type = value.optString("type", rule.type);
            // After the outer wrappers are removed, a condition-group rule must still show
            // "condition-groups-v2", and its real trigger comes from triggerType.
            if (value.has("conditionSchema")) { if (value.getInt("conditionSchema") != 2 || !"condition-groups-v2".equals(rule.type)) throw new JSONException("条件组合版本无效"); rule.type = value.getString("triggerType"); }
            // Missing BLE fields fall back to the same defaults as a new Rule: 1 click and a 1500
            // ms window.
            if (value.has("conditionTree")) rule.conditionTree = BranchRule.parse(value.getJSONObject("conditionTree")); rule.bleAddress = value.optString("bleAddress"); rule.bleName = value.optString("bleName"); rule.blePreset = value.optString("blePreset"); rule.bleButton = value.optInt("bleButton"); rule.bleClicks = value.optInt("bleClicks", 1); rule.bleWindowMs = value.optLong("bleWindowMs", 1500);
            if (value.has("sequence")) rule.sequence = SequenceAutomation.parse(value.getJSONObject("sequence")); if (value.has("sequenceInput")) rule.sequenceInput = DeviceEventBinding.fromJson(value.getJSONObject("sequenceInput"));
            rule.allBranches = value.optBoolean("allBranches"); rule.finalActions = value.optBoolean("finalActions"); JSONArray branchArray = value.optJSONArray("branches");
            // Each branch checks its own limits while parsing; more than 16 branches is rejected
            // here.
            if (branchArray != null) { if (branchArray.length() > 16) throw new JSONException("条件分支最多 16 个"); for (int i = 0; i < branchArray.length(); i++) rule.branches.add(Branch.parse(branchArray.getJSONObject(i))); }
            // A rule with no "enabled" key loads as disabled.
            rule.revision = value.optLong("revision", 0); rule.value = value.optString("value"); rule.time = value.optString("time", rule.time); rule.enabled = value.optBoolean("enabled"); rule.devicePaused = value.optBoolean("devicePaused", false);
            rule.fromValue = value.optString("fromValue"); rule.toValue = value.optString("toValue"); rule.onEveryChange = value.optBoolean("onEveryChange"); rule.compareChangedValue = value.optBoolean("compareChangedValue");
            rule.operator = value.optString("operator", OP_EQ); rule.value2 = value.optString("value2"); rule.valueLabel = value.optString("valueLabel"); rule.conditionValueLabel = value.optString("conditionValueLabel");
            rule.importSource = value.optString("importSource"); rule.importRuleId = value.optString("importRuleId"); rule.importFingerprint = value.optString("importFingerprint"); rule.importNotes = value.optString("importNotes");
            // holdMs and conditionHoldMs default to 0, meaning no hold; interval and cooldown keep
            // the Rule defaults.
            rule.intervalMs = value.optLong("intervalMs", rule.intervalMs); rule.holdMs = value.optLong("holdMs"); rule.conditionHoldMs = value.optLong("conditionHoldMs"); rule.cooldownMs = value.optLong("cooldownMs", rule.cooldownMs);
            if (value.has("target")) rule.target = PropertyRef.parse(value.getJSONObject("target")); if (value.has("condition")) rule.condition = PropertyRef.parse(value.getJSONObject("condition"));
            rule.conditionValue = value.optString("conditionValue"); rule.conditionValue2 = value.optString("conditionValue2"); rule.conditionOperator = value.optString("conditionOperator", OP_EQ); rule.fromTime = value.optString("fromTime"); rule.untilTime = value.optString("untilTime"); rule.anyCondition = value.optBoolean("anyCondition");
            // At most 7 extra conditions are accepted, and each one must have a "target" object;
            // operator defaults to eq.
            JSONArray conditions = value.optJSONArray("extraConditions"); if (conditions != null) { if (conditions.length() > 7) throw new JSONException("最多添加 8 个车辆限制"); for (int i = 0; i < conditions.length(); i++) { JSONObject item = conditions.getJSONObject(i); rule.extraConditions.add(new ExtraCondition(PropertyRef.parse(item.getJSONObject("target")), item.optString("operator", OP_EQ), item.optString("value"), item.optString("value2"), item.optString("label"), item.optLong("holdMs"))); } }
            JSONArray actionArray = value.optJSONArray("actions"); if (actionArray != null) for (int i = 0; i < actionArray.length(); i++) rule.actions.add(actionArray.getString(i));
            // Every wrapper must match the features actually present: a marker without its feature
            // and a feature without its marker both fail. The advanced wrapper is the exception,
            // because it may also be present for variables alone.
            if (rule.usesBranchRules() != value.has("conditionSchema")) throw new JSONException("条件组合缺少完整版本信息"); JSONArray otherwise = value.optJSONArray("elseActions"); if (otherwise != null) for (int i = 0; i < otherwise.length(); i++) rule.elseActions.add(otherwise.getString(i)); if (!value.has("advancedSchema") && rule.collectActions().stream().anyMatch(action -> RepeatStep.isRepeatStep(action) || DelayCodec.isVariableRef(action))) throw new JSONException("高级动作缺少版本信息"); if (rule.hasHoldConditions() != value.has("durationSchema")) throw new JSONException("持续条件缺少完整版本信息"); if (rule.needsFeedback() != value.has("feedbackSchema")) throw new JSONException("此场景缺少完整版本信息，请更新吉+"); if (rule.hasBranchElseActions() != value.has("branchElseSchema")) throw new JSONException("分支不满足动作缺少完整版本信息，请更新吉+"); return rule;
        }
    }

    /**
     * Identifies one readable property by source, id and area, plus display and config data. key()
     * and fullKey() are its identity in matcher rules and condition signatures.
     */
    static final class PropertyRef {
        String source = "";
        long id;
        /**
         * nativeStatus reads availability on the device itself and is limited to VHAL;
         * compareDisplay compares the displayed value in displayUnit.
         */
        boolean compareDisplay, nativeStatus, descriptorType;
        String name = "";
        int area;
        String displayName = "";
        String displayUnit = "";
        String dataType = "";
        List<String> extraValues = new ArrayList<>();
        String extraText = "";
        String extraNote = "";
        /**
         * mijia and geo hold config text that parse allows only for Mijia and geo properties.
         */
        String mijia = "";
        // The value and label read live when the property was picked; shown in editors, never stored.
        String currentValue = "", currentLabel = "";
        String geo = "";
        /**
         * Converts the normalized source, id and area into the EVCC selector.
         */
        EvccPropertySelector toSelector() { return new EvccPropertySelector(id, AdaptApiNames.normalizeAdaptApi(source), area); }
        /**
         * Adding "/native" keeps a native availability read apart from a normal read of the same
         * property, e.g. "VHAL/42/0/native" versus "VHAL/42/0".
         */
        String fullKey() { return key() + (nativeStatus ? "/native" : ""); }
        /**
         * source, id, area and name are required, and getString, getLong and getInt throw when one
         * is missing. displayName is trimmed and cut to 80 characters instead of being rejected.
         */
        static PropertyRef parse(JSONObject value) throws JSONException {
            PropertyRef property = new PropertyRef(); property.source = AdaptApiNames.normalizeAdaptApi(value.getString("source")); property.id = value.getLong("id"); property.area = value.getInt("area"); property.name = value.getString("name"); property.displayName = value.optString("displayName", "").trim(); if (property.displayName.length() > 80) property.displayName = property.displayName.substring(0, 80); property.geo = value.optString("geo");
            property.mijia = value.optString("mijia"); property.nativeStatus = value.optBoolean("nativeStatus"); property.descriptorType = value.optBoolean("descriptorType"); property.dataType = value.optString("dataType"); property.compareDisplay = value.optBoolean("compareDisplay"); property.displayUnit = value.optString("displayUnit");
            // The source is normalized before it is checked against the allowed list, and the id
            // must be positive.
            if (!Arrays.asList("VHAL", "ECARX_VHAL", "APVP", "VEHICLE_AIDL", "CAPI", "ADAPT_API", "LOCAL", "MIJIA", "GEO", "JILISTEN").contains(property.source) || property.id <= 0)
                throw new JSONException("属性来源或 ID 无效");
            // Native status needs a VHAL id that fits an int, an area of 0 or more, and no display
            // comparison.
            if (property.nativeStatus && (!"VHAL".equals(property.source) || property.id > Integer.MAX_VALUE || property.area < 0 || property.compareDisplay)) throw new JSONException("本机状态只支持明确的 VHAL 属性");
            JiListenPlaybackState.validateProperty(property);
            // A Mijia config is loaded through EnergyCheck; any other property with a non-empty
            // mijia value is rejected.
            if (EnergyCheck.isMiotConfig(property)) EnergyCheck.loadOptions(property); else if (!property.mijia.isEmpty()) throw new JSONException("非米家属性不能携带米家状态配置");
            if (GeoRules.isGeoProperty(property)) GeoRules.validateConfig(property); else if (!property.geo.isEmpty()) throw new JSONException("非定位状态不能携带地点配置");
            // A numeric property whose unit is a hex literal has display comparison turned off and
            // its unit cleared, so it is compared by raw value.
            if (property.compareDisplay && PropertyMatcher.isNumericType(property.dataType) && ConditionRuleMatcher.isHexLiteral(property.displayUnit)) { property.compareDisplay = false; property.displayUnit = ""; } return property;
        }
        /**
         * Format "<source>/<id>/<area>", e.g. "VHAL/42/0", with source normalized so different
         * spellings give the same key.
         */
        String key() { return AdaptApiNames.normalizeAdaptApi(source) + "/" + id + "/" + area; }
        /**
         * currentValue, currentLabel, extraValues, extraText and extraNote are not written, so
         * they are empty after a round trip.
         */
        JSONObject toJson() throws JSONException { return new JSONObject().put("source", AdaptApiNames.normalizeAdaptApi(source)).put("id", id).put("area", area).put("name", name).put("displayName", displayName).put("geo", geo).put("mijia", mijia)
                    .put("nativeStatus", nativeStatus).put("descriptorType", descriptorType).put("dataType", dataType).put("compareDisplay", compareDisplay).put("displayUnit", displayUnit); }
    }
    /**
     * A conditional block inside a rule: a condition tree or flat list, an optional time window,
     * then actions and optional else actions.
     */
    static final class Branch { String name = "", fromTime = "", untilTime = ""; boolean anyCondition; BranchRule conditionTree; List<ExtraCondition> conditions = new ArrayList<>(); List<String> actions = new ArrayList<>(); List<String> elseActions = new ArrayList<>();
        /**
         * "conditions" and "actions" are required arrays, while "elseActions" and "conditionTree"
         * are optional. The branch is validated before it is returned.
         */
        static Branch parse(JSONObject node) throws JSONException { Branch branch = new Branch(); if (node.has("conditionTree")) branch.conditionTree = BranchRule.parse(node.getJSONObject("conditionTree")); branch.name = node.optString("name"); branch.fromTime = node.optString("fromTime"); branch.untilTime = node.optString("untilTime"); branch.anyCondition = node.optBoolean("any"); JSONArray conditionArray = node.getJSONArray("conditions"), actionArray = node.getJSONArray("actions"); for (int i = 0; i < conditionArray.length(); i++) { JSONObject item = conditionArray.getJSONObject(i); branch.conditions.add(new ExtraCondition(PropertyRef.parse(item.getJSONObject("target")), item.getString("operator"), item.getString("value"), item.optString("value2"), item.optString("label"), item.optLong("holdMs"))); } for (int i = 0; i < actionArray.length(); i++) branch.actions.add(actionArray.getString(i)); if (node.has("elseActions")) { JSONArray otherwise = node.getJSONArray("elseActions"); for (int i = 0; i < otherwise.length(); i++) branch.elseActions.add(otherwise.getString(i)); } branch.validate(); return branch; }
        /**
         * JSONObject.put with a null value leaves the key out, so empty else actions and a missing
         * tree are not written, which matches the has() checks in parse.
         */
        JSONObject toJson() throws JSONException { JSONArray conditionArray = new JSONArray(); for (ExtraCondition item : conditions) conditionArray.put(item.toJson()); JSONObject result = new JSONObject().put("elseActions", elseActions.isEmpty() ? null : new JSONArray(elseActions)).put("conditionTree", conditionTree != null ? conditionTree.toJson() : null).put("name", name).put("fromTime", fromTime).put("untilTime", untilTime).put("any", anyCondition).put("conditions", conditionArray).put("actions", new JSONArray(actions)); return result; }
        /**
         * Builds a bare Rule that carries only this branch's conditions, tree, mode and time
         * window under the given ID; actions are not copied.
         */
        Rule toRule(String ruleId) { Rule rule = new Rule(); rule.ruleId = ruleId; rule.extraConditions.addAll(conditions); rule.conditionTree = conditionTree; rule.anyCondition = anyCondition; rule.fromTime = fromTime; rule.untilTime = untilTime; return rule; }
        /**
         * Returns a copy of the flat list when no tree is set.
         */
        List<ExtraCondition> listConditions() { return conditionTree == null ? new ArrayList<>(conditions) : conditionTree.getConditions(); }
        BranchRule toBranchRule() { return conditionTree != null ? conditionTree : BranchRule.ofGroup(anyCondition, conditions); }
        /**
         * Limits: name up to 100 characters, at most 8 flat conditions, and at most 16 actions and
         * 16 else actions. A time window needs both ends valid and different.
         */
        void validate() throws JSONException { if (conditionTree != null) conditionTree.validateExecutable(); if (name.length() > 100 || conditions.size() > 8 || actions.size() > 16 || elseActions.size() > 16) throw new JSONException("条件分支过长"); if (!fromTime.isEmpty() || !untilTime.isEmpty()) { if (!AutomationStore.isValidTime(fromTime) || !AutomationStore.isValidTime(untilTime) || fromTime.equals(untilTime)) throw new JSONException("分支时间范围无效"); } for (ExtraCondition item : conditions) item.validate(); } }
    /**
     * Immutable condition on one property. holdMs is how long it must keep holding, in
     * milliseconds, with 0 meaning immediately.
     */
    static final class ExtraCondition { final long holdMs; final PropertyRef property; final String operator, value, value2, label;
        /**
         * Shorthand for an eq comparison with no second value and no hold.
         */
        ExtraCondition(PropertyRef property, String value, String label) { this(property, OP_EQ, value, "", label); }
        ExtraCondition(PropertyRef property, String operator, String value, String value2, String label) { this(property, operator, value, value2, label, 0); }
        ExtraCondition(PropertyRef property, String operator, String value, String value2, String label, long holdMs) { this.holdMs = holdMs; this.property = property; this.operator = operator; this.value = value; this.value2 = value2; this.label = label; }
        /**
         * Builds a JSON array string from every field that affects evaluation. label is left out,
         * so renaming a label does not change the signature.
         */
        String signature() { return new JSONArray(Arrays.asList(property.fullKey(), property.dataType, String.valueOf(property.compareDisplay), property.displayUnit, operator, value, value2, String.valueOf(holdMs))).toString(); }
        void validate() throws JSONException { AutomationStore.validateCondition(operator, value, value2); JiListenPlaybackState.validateCondition(this); EnergyCheck.validateCondition(this); GeoRules.validateCondition(this);
            // Hold time is 0–3600000 ms. A non-zero hold needs a value comparison on a remote
            // property; it is not allowed with changed_within or status_eq.
            if (holdMs < 0 || holdMs > 3600000 || holdMs > 0 && ("changed_within".equals(operator) || OP_STATUS_EQ.equals(operator) || !DelayCodec.hasRemoteRefs(Collections.singletonList(property)))) throw new JSONException("持续满足请选择车辆属性值，时长为 0～3600 秒"); }
        JSONObject toJson() throws JSONException { return new JSONObject().put("target", property.toJson()).put("operator", operator).put("value", value).put("value2", value2).put("label", label).put("holdMs", holdMs); } }

    static boolean isFixedSlot(String action) { return action != null && action.startsWith(FIXED_PREFIX); }
    static final class FixedSlot { final String id, value; FixedSlot(String id, String value) { this.id = id; this.value = value; } }

    /**
     * Reads the JSON after the prefix; malformed JSON makes the JSONObject constructor throw. Both
     * fields are trimmed, and id must be 1–128 and value 1–256 characters.
     */
    static FixedSlot parseFixedSlot(String action) throws JSONException {
        if (!isFixedSlot(action)) throw new JSONException("不是固定档位动作");
        JSONObject value = new JSONObject(action.substring(FIXED_PREFIX.length()));
        String id = value.getString("id").trim(), key = value.getString("value").trim();
        if (id.isEmpty() || id.length() > 128 || key.isEmpty() || key.length() > 256) throw new JSONException("固定档位参数无效");
        return new FixedSlot(id, key);
    }
    /**
     * Builds the string that parseFixedSlot reads, with null turned into "" and both parts
     * trimmed. It does not check lengths, so an empty id builds but later fails parseFixedSlot.
     */
    static String buildFixedSlot(String id, String key) {
        try { return FIXED_PREFIX + new JSONObject().put("id", id == null ? "" : id.trim()).put("value", key == null ? "" : key.trim()); }
        catch (JSONException e) { throw new IllegalArgumentException("固定档位无法保存", e); }
    }
    /**
     * The prefix alone is not a tag; at least one character must follow it.
     */
    static boolean isAutomationTag(String action) { return action != null && action.startsWith(AUTOMATION_PREFIX) && action.length() > AUTOMATION_PREFIX.length(); }
    static final class GroupInfo { final String id, name; GroupInfo(String id, String name) { this.id = id; this.name = name; } }
    /**
     * Returns the vehicle's rule-to-group map, or an empty one when stored text is corrupt, so
     * later writes replace the corrupt text.
     */
    private JSONObject loadGroups(String vehicleCode) { try { return new JSONObject(prefs.getString(ORGANIZER_GROUPS_PREFIX + vehicleCode, "{}")); } catch (Exception e) { return new JSONObject(); } }
    // Drops entries of unknown rules and groups that are left with fewer than two members.
    private static void pruneSingleMembers(JSONObject groups, Set<String> validIds) { Map<String,Integer> counts = new HashMap<>(); List<String> delete = new ArrayList<>(); for (Iterator<String> it = groups.keys(); it.hasNext(); ) { String id = it.next(); JSONObject group = groups.optJSONObject(id); String groupId = group == null ? "" : group.optString("id"); if (!validIds.contains(id) || groupId.isEmpty()) delete.add(id); else counts.put(groupId, (counts.containsKey(groupId) ? counts.get(groupId) : 0) + 1); }
        // Second pass uses the counts from the first. Example: r1 and r2 in group g, r3 in group
        // h, r2 no longer valid. The first pass deletes r2 and counts g=1, h=1, so r1 and r3 are
        // dropped too. IDs are collected during iteration and removed afterwards.
        for (Iterator<String> it = groups.keys(); it.hasNext(); ) { String id = it.next(); JSONObject group = groups.optJSONObject(id); if (group != null && (!counts.containsKey(group.optString("id")) || counts.get(group.optString("id")) < 2)) delete.add(id); }
        for (String id : delete) groups.remove(id); }

    /**
     * Every read and write in this class goes through this single file, opened in MODE_PRIVATE.
     */
    final SharedPreferences prefs;
    AutomationStore(Context context) { prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); }
    /**
     * Loads and validates the rules of every vehicle; one invalid entry or a repeated ID fails the
     * whole load.
     */
    List<Rule> loadRules() throws JSONException { JSONArray array = new JSONArray(prefs.getString("rules", "[]")); List<Rule> rules = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) { Rule rule = Rule.parseRule(array.getJSONObject(i)); if (!ids.add(rule.ruleId)) throw new JSONException("重复规则 ID"); rules.add(rule); } return rules; }
    /**
     * commit() writes synchronously and reports failure, which lets the old text be written back
     * and the error reported. Every rule is re-serialized, not only the changed one.
     */
    private void saveRules(List<Rule> rules) throws JSONException { JSONArray array = new JSONArray(); for (Rule rule : rules) array.put(rule.toJson());
        String old = prefs.getString("rules", "[]"); if (!prefs.edit().putString("rules", array.toString()).commit()) { prefs.edit().putString("rules", old).commit(); throw new JSONException("保存失败，已保留原规则，请检查存储空间后重试"); } }

    /**
     * Applies the stored order to this vehicle's rules. IDs that are unknown or repeated are
     * skipped, and rules missing from the order are added at the end in stored order. Example:
     * rules a, b, c with order ["c","x","a"] give c, a, b. A corrupt order counts as empty.
     */
    List<Rule> loadOrderedRules(String vehicleCode) throws JSONException { List<Rule> source = new ArrayList<>(); for (Rule rule : loadRules()) if (rule.vehicle.equals(vehicleCode)) source.add(rule);
        Map<String,Rule> remaining = new LinkedHashMap<>(); for (Rule rule : source) remaining.put(rule.ruleId, rule); List<Rule> ordered = new ArrayList<>();
        try { JSONArray array = new JSONArray(prefs.getString(ORGANIZER_ORDER_PREFIX + vehicleCode, "[]")); for (int i = 0; i < array.length(); i++) { Rule rule = remaining.remove(array.optString(i)); if (rule != null) ordered.add(rule); } } catch(Exception ignored) {} ordered.addAll(remaining.values()); return ordered; }
    /**
     * Joins the raw order text, group text and master flag into one string.
     */
    String describeOrder(String vehicleCode) { return prefs.getString(ORGANIZER_ORDER_PREFIX + vehicleCode, "[]") + prefs.getString(ORGANIZER_GROUPS_PREFIX + vehicleCode, "{}") + isMasterEnabled(vehicleCode); }
    /**
     * Vehicle codes must be 1–80 letters, digits, dots, underscores or hyphens; any other code,
     * including null, reads as disabled.
     */
    boolean isMasterEnabled(String vehicleCode) { return vehicleCode != null && vehicleCode.matches("[A-Za-z0-9._-]{1,80}") && prefs.getBoolean(MASTER_ENABLED_PREFIX + vehicleCode, true); }
    /**
     * Does nothing when the flag is unchanged; a failed commit writes the old flag back and
     * throws.
     */
    void setMasterEnabled(String vehicleCode, boolean desired) throws JSONException { if (vehicleCode == null || !vehicleCode.matches("[A-Za-z0-9._-]{1,80}")) throw new JSONException("车型无效"); boolean old = prefs.getBoolean(MASTER_ENABLED_PREFIX + vehicleCode, true); if (old == desired) return; if (!prefs.edit().putBoolean(MASTER_ENABLED_PREFIX + vehicleCode, desired).commit()) { prefs.edit().putBoolean(MASTER_ENABLED_PREFIX + vehicleCode, old).commit(); throw new JSONException("总开关保存失败，请检查存储空间后重试"); } }
    /**
     * orderedIds must list each of the vehicle's current rules exactly once. A repeat such as
     * ["a","a","b"] makes the set smaller than the list, so it is rejected. The class lock is
     * reentrant, so reorderGroups can call this while it already holds the lock.
     */
    boolean saveOrder(String vehicleCode, List<String> orderedIds) throws JSONException { synchronized (AutomationStore.class) { List<Rule> rules = loadOrderedRules(vehicleCode); Set<String> ids = new LinkedHashSet<>(); Set<String> selected = new LinkedHashSet<>(orderedIds); for (Rule rule : rules) ids.add(rule.ruleId); if (selected.size() != orderedIds.size() || !ids.equals(selected)) throw new JSONException("排序内容已改变，请刷新后重试"); return saveOrRollback(ORGANIZER_ORDER_PREFIX + vehicleCode, new JSONArray(orderedIds).toString(), "排序保存失败，请检查存储空间后重试"); } }
    /**
     * The fallback text follows the key type, so a rollback writes "{}" for groups and "[]" for
     * order.
     */
    private boolean saveOrRollback(String key, String value, String failure) throws JSONException { String old = prefs.getString(key, key.startsWith(ORGANIZER_GROUPS_PREFIX) ? "{}" : "[]"); if (!prefs.edit().putString(key, value).commit()) { prefs.edit().putString(key, old).commit(); throw new JSONException(failure); } return true; }
    /**
     * Returns null when the rule has no entry or its id or name is empty, and also when reading
     * fails.
     */
    GroupInfo loadGroupInfo(String vehicleCode, String ruleId) { try { JSONObject o = loadGroups(vehicleCode).optJSONObject(ruleId); if (o == null) return null; String id = o.optString("id"), name = o.optString("name"); return id.isEmpty() || name.isEmpty() ? null : new GroupInfo(id, name); } catch(Exception ignored) { return null; } }
    /**
     * Removes the entries of every member, which dissolves the whole group. The order is left as
     * it is, and nothing is written when no member is found.
     */
    boolean removeFromGroup(String vehicleCode, String groupId) throws JSONException { synchronized (AutomationStore.class) { JSONObject groups = loadGroups(vehicleCode); List<String> delete = new ArrayList<>(); for (Iterator<String> it = groups.keys(); it.hasNext(); ) { String rule = it.next(); JSONObject group = groups.optJSONObject(rule); if (group != null && groupId.equals(group.optString("id"))) delete.add(rule); } for (String rule : delete) groups.remove(rule); if (delete.isEmpty()) throw new JSONException("这个自动化组已不存在"); return saveOrRollback(ORGANIZER_GROUPS_PREFIX + vehicleCode, groups.toString(), "取消分组失败，请检查存储空间后重试"); } }
    /**
     * Buckets rules by group in list order, with ungrouped rules under "". groupIds must name
     * every bucket once. Example: a(g1), b, c(g1), d(g2) give g1:[a,c], "":[b], g2:[d]; with
     * ["g2","","g1"] the saved order is d, b, a, c.
     */
    boolean reorderGroups(String vehicleCode, List<String> groupIds) throws JSONException { synchronized (AutomationStore.class) { Map<String,List<String>> currentGroups = new LinkedHashMap<>(); for (Rule rule : loadOrderedRules(vehicleCode)) { GroupInfo group = loadGroupInfo(vehicleCode, rule.ruleId); String id = group == null ? "" : group.id; if (!currentGroups.containsKey(id)) currentGroups.put(id, new ArrayList<>()); currentGroups.get(id).add(rule.ruleId); } if (groupIds.size() != currentGroups.size() || !new HashSet<>(groupIds).equals(currentGroups.keySet())) throw new JSONException("分组列表已改变，请刷新后重试"); List<String> flattened = new ArrayList<>(); for (String id : groupIds) flattened.addAll(currentGroups.get(id)); return saveOrder(vehicleCode, flattened); } }
    /**
     * The name is trimmed and must be 1–30 characters; every member's entry gets the new name.
     */
    boolean renameGroup(String vehicleCode, String groupId, String newName) throws JSONException { synchronized (AutomationStore.class) { String trimmed = newName == null ? "" : newName.trim(); if (trimmed.isEmpty() || trimmed.length() > 30) throw new JSONException("分组名称请填写 1～30 个字"); JSONObject groups = loadGroups(vehicleCode); boolean found = false; for (Iterator<String> it = groups.keys(); it.hasNext(); ) { JSONObject group = groups.optJSONObject(it.next()); if (group != null && groupId.equals(group.optString("id"))) { group.put("name", trimmed); found = true; } } if (!found) throw new JSONException("这个自动化组已不存在"); return saveOrRollback(ORGANIZER_GROUPS_PREFIX + vehicleCode, groups.toString(), "分组保存失败，请检查存储空间后重试"); } }
    /**
     * A null groupId means ungroup. The target is found through a current member and copied, and
     * rules already there are dropped from the selection; if none remain, it returns false without
     * writing. Pruning can dissolve a group left with one member.
     */
    boolean moveToGroup(String vehicleCode, Collection<String> ruleIds, String groupId) throws JSONException { synchronized (AutomationStore.class) { Set<String> selected = new LinkedHashSet<>(ruleIds); if (selected.isEmpty()) throw new JSONException("请先选择自动执行"); List<Rule> rules = loadOrderedRules(vehicleCode); Set<String> allIds = new LinkedHashSet<>(); for (Rule rule : rules) allIds.add(rule.ruleId); if (!allIds.containsAll(selected)) throw new JSONException("所选自动执行已改变，请刷新后重试"); JSONObject groups = loadGroups(vehicleCode); List<String> oldGroups = new ArrayList<>(); for (Rule rule : rules) { JSONObject group = groups.optJSONObject(rule.ruleId); String old = group == null ? "" : group.optString("id"); if (!oldGroups.contains(old)) oldGroups.add(old); } JSONObject target = null; if (groupId != null) { for (String id : allIds) { JSONObject group = groups.optJSONObject(id); if (group != null && groupId.equals(group.optString("id"))) { target = group; break; } } if (target == null) throw new JSONException("目标分组已不存在，请刷新后重试"); } for (Iterator<String> it = selected.iterator(); it.hasNext(); ) { JSONObject group = groups.optJSONObject(it.next()); if (Objects.equals(group == null ? null : group.optString("id"), groupId)) it.remove(); } if (selected.isEmpty()) return false; for (String ruleId : selected) { if (target == null) groups.remove(ruleId); else groups.put(ruleId, new JSONObject(target.toString())); } pruneSingleMembers(groups, allIds); Map<String,List<String>> newBuckets = new LinkedHashMap<>();
            // Unmoved rules are bucketed first so moved ones land at the end of their new group.
            for (int pass=0; pass<2; pass++) for (Rule rule : rules) { boolean moved = selected.contains(rule.ruleId); if (moved != (pass == 1)) continue; JSONObject group = groups.optJSONObject(rule.ruleId); String id = group == null ? "" : group.optString("id"); if (!newBuckets.containsKey(id)) newBuckets.put(id, new ArrayList<>()); newBuckets.get(id).add(rule.ruleId); }
            // Buckets keep the order of groups as they first appeared before the move; buckets
            // that are new, such as "" when nothing was ungrouped before, go at the end. Old texts
            // are saved for rollback.
            List<String> flattened = new ArrayList<>(); for (String id : oldGroups) { List<String> rows = newBuckets.remove(id); if (rows != null) flattened.addAll(rows); } for (List<String> rows : newBuckets.values()) flattened.addAll(rows); String oldOrder = prefs.getString(ORGANIZER_ORDER_PREFIX + vehicleCode, "[]"), oldGroupsText = prefs.getString(ORGANIZER_GROUPS_PREFIX + vehicleCode, "{}");
            // Order and groups go in one commit, so they are saved together or both written back.
            if (!prefs.edit().putString(ORGANIZER_ORDER_PREFIX + vehicleCode, new JSONArray(flattened).toString()).putString(ORGANIZER_GROUPS_PREFIX + vehicleCode, groups.toString()).commit()) { prefs.edit().putString(ORGANIZER_ORDER_PREFIX + vehicleCode, oldOrder).putString(ORGANIZER_GROUPS_PREFIX + vehicleCode, oldGroupsText).commit(); throw new JSONException("分组保存失败，原分组已保留"); } return true; } }
    /**
     * Needs at least two distinct selected rules and a name of 1–30 characters after trimming.
     * Example: with order a, b, c, d and selection b and d, the new order is a, b, d, c.
     */
    boolean createGroup(String vehicleCode, Collection<String> ruleIds, String groupName) throws JSONException { synchronized (AutomationStore.class) { String trimmed = groupName == null ? "" : groupName.trim(); if (trimmed.isEmpty() || trimmed.length() > 30) throw new JSONException("分组名称请填写 1～30 个字"); Set<String> selected = new LinkedHashSet<>(ruleIds); if (selected.size() < 2) throw new JSONException("至少选择 2 条自动执行才能组合为一组"); List<Rule> rules = loadOrderedRules(vehicleCode); List<String> current = new ArrayList<>(); Set<String> allIds = new HashSet<>(); for (Rule rule : rules) { current.add(rule.ruleId); allIds.add(rule.ruleId); } if (!allIds.containsAll(selected)) throw new JSONException("所选自动执行已改变，请刷新后重试");
            // The selected rules are gathered at the position of the first selected one.
            List<String> ordered = new ArrayList<>(), moved = new ArrayList<>(); for (String ruleId : current) if (selected.contains(ruleId)) ordered.add(ruleId); boolean insertedGroup=false; for (String ruleId : current) { if (selected.contains(ruleId)) { if (!insertedGroup) { moved.addAll(ordered); insertedGroup=true; } continue; } moved.add(ruleId); }
            // Each group gets a fresh UUID. Selected rules lose their old memberships, and pruning
            // dissolves any old group left with one member.
            JSONObject groups = loadGroups(vehicleCode); String groupId = UUID.randomUUID().toString(); for (String ruleId : selected) groups.put(ruleId, new JSONObject().put("id", groupId).put("name", trimmed)); pruneSingleMembers(groups, allIds);
            String oldOrder = prefs.getString(ORGANIZER_ORDER_PREFIX + vehicleCode, "[]"), oldGroups = prefs.getString(ORGANIZER_GROUPS_PREFIX + vehicleCode, "{}");
            if (!prefs.edit().putString(ORGANIZER_ORDER_PREFIX + vehicleCode, new JSONArray(moved).toString()).putString(ORGANIZER_GROUPS_PREFIX + vehicleCode, groups.toString()).commit()) { prefs.edit().putString(ORGANIZER_ORDER_PREFIX + vehicleCode, oldOrder).putString(ORGANIZER_GROUPS_PREFIX + vehicleCode, oldGroups).commit(); throw new JSONException("分组保存失败，请检查存储空间后重试"); } return true; } }
    /**
     * Undoes an edit only while the rule is still at currentRevision. A null previous removes the
     * rule, which undoes a creation; otherwise previous is validated again and stored with its own
     * revision. Order and group entries are not changed here.
     */
    void restoreRule(String ruleId, long currentRevision, Rule previous) throws JSONException { synchronized (AutomationStore.class) { List<Rule> rules = loadRules(); for (int i = 0; i < rules.size(); i++) if (ruleId.equals(rules.get(i).ruleId)) { if (rules.get(i).revision != currentRevision) throw new JSONException("规则已有更新，无法回退"); if (previous == null) rules.remove(i); else rules.set(i, Rule.parseRule(previous.toJson())); saveRules(rules); return; } throw new JSONException("规则已不存在，无法回退"); } }
    /**
     * Checks vehicle and revision, then saves through saveRule, which rejects a blank name and
     * returns the new revision.
     */
    long renameScene(String ruleId, String vehicleCode, long revision, String name) throws JSONException { synchronized (AutomationStore.class) { Rule rule = findRule(ruleId); if (rule == null || !rule.vehicle.equals(vehicleCode)) throw new JSONException("场景已不存在，请重新打开"); if (rule.revision != revision) throw new JSONException("场景已改变，请重新打开后改名"); rule.name = name; saveRule(rule); return rule.revision; } }
    /**
     * Reads every stored rule on each call; returns null when no rule has the ID.
     */
    Rule findRule(String ruleId) throws JSONException { for (Rule rule : loadRules()) if (rule.ruleId.equals(ruleId)) return rule; return null; }
    /**
     * The stored copy comes from a toJson and parseRule round trip of incoming. An existing rule
     * needs a matching revision and is stored with revision + 1. Example: 3 matches 3, so 4 is
     * stored and incoming.revision becomes 4, which lets the caller save again.
     */
    void saveRule(Rule incoming) throws JSONException { synchronized (AutomationStore.class) { Rule rule = Rule.parseRule(incoming.toJson()); List<Rule> rules = loadRules(); boolean found=false; for (int i=0;i<rules.size();i++) if (rules.get(i).ruleId.equals(incoming.ruleId)) { if (rules.get(i).revision != incoming.revision) throw new JSONException("规则已改变，请重新打开后操作"); rule.revision = incoming.revision + 1; rules.set(i, rule); found=true; break; }
            // A new rule must come with revision 0 and gets revision 1; the list may hold at most
            // 100 rules across all vehicles.
            if (!found) { if (incoming.revision != 0) throw new JSONException("规则已删除，请重新打开列表"); if (rules.size() >= 100) throw new JSONException("最多保存 100 条自动规则"); rule.revision = 1; rules.add(rule); }
            // Counts distinct Mijia configs among enabled, device-readable rules of this vehicle,
            // including the rule being saved; more than 16 is refused.
            if (rule.enabled && DeviceStatePoller.isDeviceReadable(rule)) { Set<String> usedModels=new HashSet<>(); for(Rule item : rules) if(item.enabled && item.vehicle.equals(rule.vehicle) && DeviceStatePoller.isDeviceReadable(item)) usedModels.add(item.target.mijia); if(usedModels.size()>16) throw new JSONException("每个车型最多同时开启 16 项米家状态变化检查，请先暂停其他米家场景"); }
            saveRules(rules); incoming.revision = rule.revision; } }
    /**
     * Mode is checked before the lock is taken. Imports are matched only when source and import ID
     * are both non-empty. UPDATE keeps the matched ID and bumps its revision, and every other case
     * adds a copy with a new UUID and revision 1. Imported rules are always disabled.
     */
    int importRules(List<Rule> imported, int mode) throws JSONException { if (!Arrays.asList(MODE_UPDATE, MODE_APPEND, MODE_SKIP).contains(mode)) throw new JSONException("重复导入方式无效"); synchronized(AutomationStore.class) { List<Rule> rules = loadRules(); int count=0;
            for(Rule candidate : imported) { Rule parsed = Rule.parseRule(candidate.toJson()); int duplicate=-1; if(!parsed.importSource.isEmpty() && !parsed.importRuleId.isEmpty()) for(int i=0;i<rules.size();i++) { Rule old=rules.get(i); if(parsed.vehicle.equals(old.vehicle) && parsed.importSource.equals(old.importSource) && parsed.importRuleId.equals(old.importRuleId)) { duplicate=i; break; } }
                // SKIP ignores a match, and APPEND with a match still adds a copy. Going over 100
                // throws before saveRules runs, so nothing from this import is stored.
                if(duplicate>=0 && mode==MODE_SKIP) continue; if(duplicate>=0 && mode==MODE_UPDATE) { Rule target=rules.get(duplicate); parsed.ruleId=target.ruleId; parsed.revision=target.revision+1; parsed.enabled=false; rules.set(duplicate,parsed); } else { parsed.ruleId=UUID.randomUUID().toString(); parsed.revision=1; parsed.enabled=false; if(rules.size()>=100) throw new JSONException("导入后将超过 100 条自动规则，请先删除不需要的规则"); rules.add(parsed); } count++; }
            // Returns how many rules were updated or added, and writes only when that count is
            // above 0.
            if(count>0) saveRules(rules); return count; } }
    /**
     * The marker must contain ':', otherwise substring(0, -1) throws. It is stored per vehicle
     * under the part before the first colon. It returns false for the same marker, or for a "day:"
     * marker not later in string order than the stored one; otherwise it returns the commit
     * result.
     */
    boolean tryClaim(String vehicleCode, String marker) { String key="claim/"+vehicleCode+"/"+marker.substring(0,marker.indexOf(':')), old=prefs.getString(key,""); if(marker.equals(old) || (marker.startsWith("day:") && marker.compareTo(old)<=0)) return false; return prefs.edit().putString(key,marker).commit(); }
    void removeRule(String ruleId) throws JSONException { removeRules(Collections.singleton(ruleId)); }
    /**
     * Repeated IDs collapse, and empty input or no matching rule returns 0 without writing.
     */
    int removeRules(Collection<String> requestedIds) throws JSONException { synchronized(AutomationStore.class) { Set<String> ids=new LinkedHashSet<>(requestedIds); if(ids.isEmpty()) return 0; List<Rule> rules=loadRules(), remaining=new ArrayList<>(); Set<String> affectedVehicles=new LinkedHashSet<>(); int removed=0; for(Rule rule : rules) { if(ids.contains(rule.ruleId)) { removed++; affectedVehicles.add(rule.vehicle); } else remaining.add(rule); } if(removed==0) return 0;
            // Snapshots each key that will change so all of them can be written back. One editor
            // collects the rules, order and groups so they commit together.
            Map<String,String> old=new LinkedHashMap<>(); old.put("rules",prefs.getString("rules","[]")); SharedPreferences.Editor editor=prefs.edit(); JSONArray array=new JSONArray(); for(Rule rule:remaining) array.put(rule.toJson()); editor.putString("rules",array.toString());
            // loadOrderedRules still reads the list from before the commit, so removed IDs are
            // filtered out here. Groups lose the removed IDs and are pruned against the vehicle's
            // remaining rules.
            for(String vehicle:affectedVehicles) { String orderKey=ORGANIZER_ORDER_PREFIX+vehicle, groupsKey=ORGANIZER_GROUPS_PREFIX+vehicle; old.put(orderKey,prefs.getString(orderKey,"[]")); old.put(groupsKey,prefs.getString(groupsKey,"{}")); List<String> order=new ArrayList<>(); for(Rule kept:loadOrderedRules(vehicle)) if(!ids.contains(kept.ruleId)) order.add(kept.ruleId); editor.putString(orderKey,new JSONArray(order).toString()); JSONObject groups=loadGroups(vehicle); for(String id:ids) groups.remove(id); Set<String> remainingIds=new HashSet<>(); for(Rule kept:remaining) if(kept.vehicle.equals(vehicle)) remainingIds.add(kept.ruleId); pruneSingleMembers(groups,remainingIds); editor.putString(groupsKey,groups.toString()); }
            // On a failed commit, every snapshot value is written back in one commit and the error
            // is thrown.
            if(editor.commit()) return removed; SharedPreferences.Editor restore=prefs.edit(); for(Map.Entry<String,String> item:old.entrySet()) restore.putString(item.getKey(),item.getValue()); restore.commit(); throw new JSONException("删除失败，原规则已保留，请检查存储空间后重试"); } }
}
