/*
 * Converts exported EVCC automation rules (JSON) into drafts of the app's own rule model, and
 * records one import issue per step, graded as convertible, waiting for the vehicle, or
 * unsupported. parseImport checks the payload's size, shape and item count, then converts each
 * rule with no resolver, so property and app steps can at best reach NEEDS_INPUT. reconvertRule
 * later reruns a stored rule's raw JSON with a PropertyResolver that looks up the vehicle's
 * property descriptors and app names. convertRule sends the rule options, each trigger, condition
 * and action through runStep, which turns the step's returned text or thrown exception into an
 * ImportIssue. Action branches are converted recursively as manually triggered sub-rules and
 * merged back.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class AutomationRuleConverter {
    /**
     * parseImport rejects a batch with zero rules or more than this many.
     */
    static final int MAX_RULES = 100;
    /**
     * Triggers, conditions and actions, including those inside branches, are summed across the
     * whole batch, not per rule.
     */
    static final int MAX_ITEMS = 256;
    /**
     * Checked against the raw byte length before any decoding, so 2 MiB of UTF-8 bytes is the
     * limit.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;

    /**
     * isConvertible needs every issue to be CONVERTIBLE, and hasUnsupported looks only for
     * UNSUPPORTED, so NEEDS_INPUT blocks conversion without counting as unsupported.
     */
    enum ImportLevel { CONVERTIBLE, NEEDS_INPUT, UNSUPPORTED }

    /**
     * Identifies one property lookup. resolveProperty records it on the rule and, when a resolver
     * exists, passes it to resolve.
     */
    static final class PropertyKey {
        final long propertyId;
        final int areaId;
        final String source;
        final boolean writable;

        PropertyKey(long propertyId, int areaId, String source, boolean writable) {
            this.propertyId = propertyId;
            this.areaId = areaId;
            this.source = source;
            this.writable = writable;
        }

        /**
         * The writable flag is part of the key, so a read and a write of the same property give
         * different keys. For example, source VHAL, id 5 and area 1 for writing give
         * "VHAL/5/1/true".
         */
        String cacheKey() { return source + "/" + propertyId + "/" + areaId + "/" + writable; }

        /**
         * The writable flag is not carried into the selector; only id, source and area are.
         */
        EvccPropertySelector toSelector() {
            return new EvccPropertySelector(propertyId, source, areaId);
        }
    }

    /**
     * Keeps the original id, name and raw JSON so reconvertRule can rebuild the rule later,
     * together with the current draft, its issues and every property key touched, including those
     * from branches.
     */
    static final class ConvertedRule {
        final String id;
        final String name;
        final String description;
        final String rawJson;
        final boolean enabled;
        /**
         * Not final: convertRule may replace it with the result of the toJson/parseRule round
         * trip.
         */
        AutomationStore.Rule draft;
        final List<ImportIssue> issues = new ArrayList<>();
        final List<PropertyKey> properties = new ArrayList<>();

        /**
         * Defaults use the batch index, so rule 0 becomes id "evcc-0" with name "EVCC 导入规则 1".
         * Length checks throw JSONException, which stops the whole import. The name is trimmed
         * only after its check, so surrounding spaces count toward the 100-character limit.
         */
        ConvertedRule(JSONObject json, int index) throws Exception {
            id = checkMaxLength(json.optString("id", "evcc-" + index), 128, "规则 ID");
            name = checkMaxLength(json.optString("name", "EVCC 导入规则 " + (index + 1)), 100, "规则名称").trim();
            description = checkMaxLength(json.optString("description", ""), 500, "规则说明");
            // The serialized source object is what reconvertRule parses again, so every field of
            // the original survives for later reconversion.
            rawJson = json.toString();
            // Keeps the source's enabled flag; the draft itself is always created disabled in
            // convertRule.
            enabled = json.optBoolean("enabled", false);
        }

        boolean isConvertible() {
            // && binds tighter than ||, so the result is false when there is no draft, or when the
            // draft has neither actions nor branches.
            if (draft == null || draft.actions.isEmpty() && draft.branches.isEmpty()) return false;
            for (ImportIssue issue : issues) if (issue.level != ImportLevel.CONVERTIBLE) return false;
            return true;
        }

        /**
         * Convertible is checked first, then unsupported, so a rule with both NEEDS_INPUT and
         * UNSUPPORTED issues shows the unsupported text.
         */
        String statusText() {
            if (isConvertible()) return "已自动转换，无需重新填写";
            if (hasUnsupported()) return "这条规则暂时不能完整转换";
            return "本车核对未完成，请查看下方具体原因";
        }

        boolean hasUnsupported() {
            for (ImportIssue issue : issues) {
                if (issue.level == ImportLevel.UNSUPPORTED) return true;
            }
            return false;
        }
    }

    static final class ImportIssue {
        final String title;
        final String code;
        final String message;
        final ImportLevel level;
        final String detail;

        ImportIssue(String title, String code, String message, ImportLevel level, String detail) {
            this.title = title;
            this.code = code;
            this.message = message;
            this.level = level;
            // A null detail, as from an exception with no message, is stored as an empty string.
            this.detail = detail == null ? "" : detail;
        }

        String levelLabel() {
            return level == ImportLevel.CONVERTIBLE ? "已识别"
                    : level == ImportLevel.NEEDS_INPUT ? "等待本车核对" : "暂不支持";
        }
    }

    static final class ImportBatch {
        final String sourceLabel;
        final String digest;
        final List<ConvertedRule> rules;

        /**
         * The list is wrapped in an unmodifiable view, not copied, so later changes to the passed
         * list would still show through.
         */
        ImportBatch(String sourceLabel, String digest, List<ConvertedRule> rules) {
            this.sourceLabel = sourceLabel;
            this.digest = digest;
            this.rules = Collections.unmodifiableList(rules);
        }
    }

    /**
     * Marks a failure the vehicle can settle. runStep grades it NEEDS_INPUT, while any other
     * exception, such as JSONException, becomes UNSUPPORTED.
     */
    static final class RuleConversionException extends Exception {
        RuleConversionException(String message) {
            super(message);
        }
    }

    /**
     * resolve may return null or a record without a descriptor; both are treated as the property
     * not being found. The string returned by resolveAppName is stored directly as the encoded app
     * action.
     */
    interface PropertyResolver {
        EvccPropertyRecord resolve(PropertyKey key) throws Exception;

        String resolveAppName(String packageName) throws Exception;
    }

    private AutomationRuleConverter() {}

    /**
     * Accepts a bare array of rules, an object with a "rules" array, or a single rule object that
     * has both "triggers" and "actions".
     */
    static ImportBatch parseImport(byte[] bytes) throws Exception {
        if (bytes == null || bytes.length == 0) throw new JSONException("内容为空");
        if (bytes.length > MAX_BYTES) throw new JSONException("内容超过 2 MB");
        JSONTokener tokener = new JSONTokener(new String(bytes, StandardCharsets.UTF_8));
        Object data = tokener.nextValue();
        // nextClean returns '\0' only at the end of input, so anything after the first value, such
        // as "[] x", is rejected.
        if (tokener.nextClean() != '\0') throw new JSONException("JSON 结尾有多余内容");
        JSONArray values;
        String label;
        if (data instanceof JSONArray) {
            values = (JSONArray) data;
            label = "EVCC 规则数组";
        } else if (data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            // A "rules" array takes precedence, even if the object also has triggers and actions.
            if (object.optJSONArray("rules") != null) {
                values = object.getJSONArray("rules");
                label = "EVCC 规则包";
            } else if (object.has("triggers") && object.has("actions")) {
                values = new JSONArray().put(object);
                label = "EVCC 单条规则";
            } else {
                throw new JSONException("不是 EVCC 规则对象");
            }
        } else {
            throw new JSONException("请粘贴完整的规则对象或数组");
        }
        if (values.length() == 0 || values.length() > MAX_RULES) {
            throw new JSONException("一次可导入 1～100 条规则");
        }
        List<ConvertedRule> rules = new ArrayList<>();
        int items = 0;
        // getJSONObject and getJSONArray throw when an element is not an object or a key is
        // missing, so every rule must carry triggers, conditions and actions arrays, even empty
        // ones, and every branch must carry conditions and actions.
        for (int i = 0; i < values.length(); i++) {
            JSONObject rule = values.getJSONObject(i);
            for (String key : Arrays.asList("triggers", "conditions", "actions")) {
                items += rule.getJSONArray(key).length();
            }
            JSONArray branches = rule.optJSONArray("actionBranches");
            if (branches != null) {
                for (int branch = 0; branch < branches.length(); branch++) {
                    JSONObject item = branches.getJSONObject(branch);
                    items += item.getJSONArray("conditions").length()
                            + item.getJSONArray("actions").length();
                }
            }
            // The count keeps growing across rules: with 200 items in the first rule and 60 in the
            // second, the import fails at the second rule, because 260 is more than 256.
            if (items > MAX_ITEMS) {
                throw new JSONException("触发、条件和动作合计不能超过 256 项");
            }
            // No vehicle id, fingerprint or resolver yet, so property steps that succeed are
            // graded NEEDS_INPUT until reconvertRule runs with a resolver.
            rules.add(convertRule(rule, i, "", "", null));
        }
        // The digest covers the raw bytes, so the same rules with different whitespace give a
        // different digest.
        return new ImportBatch(label, sha256Hex(bytes), rules);
    }

    /**
     * Passes index 0, but the written-back id and name mean the index only affects branch
     * defaults. With a non-null resolver, a fully convertible result is also checked by a
     * parseRule round trip.
     */
    static ConvertedRule reconvertRule(ConvertedRule previous, String vehicleId,
            String vehicleFingerprint, PropertyResolver resolver) throws Exception {
        // The stored id and name are written back so the index-based defaults cannot replace them.
        return convertRule(new JSONObject(previous.rawJson).put("id", previous.id)
                .put("name", previous.name), 0,
                vehicleId, vehicleFingerprint, resolver);
    }

    private static ConvertedRule convertRule(JSONObject json, int index, String vehicleId,
            String vehicleFingerprint, PropertyResolver resolver) throws Exception {
        ConvertedRule result = new ConvertedRule(json, index);
        AutomationStore.Rule rule = new AutomationStore.Rule();
        result.draft = rule;
        // A name that is empty after trimming falls back to a generic label.
        rule.name = result.name.isEmpty() ? "EVCC 导入规则" : result.name;
        rule.vehicle = vehicleId;
        // Imported rules always start paused, whatever the source's enabled flag says.
        rule.enabled = false;
        rule.importSource = "EVCC";
        rule.importRuleId = result.id;
        rule.importFingerprint = vehicleFingerprint;
        rule.importNotes = "按原规则自动转换，已核对当前车型；保存后暂停。" + result.description;

        // Runs first, so anyCondition is already set when TIME_BETWEEN conditions are checked. It
        // is not a property step, so success is always CONVERTIBLE.
        runStep(result, "规则", json, false, resolver, () -> checkRuleOptions(json, rule));
        JSONArray triggers = json.getJSONArray("triggers");
        JSONArray conditions = json.getJSONArray("conditions");
        JSONArray actions = json.getJSONArray("actions");
        // The test is length != 1, so a rule with no trigger gets this UNSUPPORTED issue as well
        // as one with several.
        if (triggers.length() != 1) {
            result.issues.add(new ImportIssue("当", "MULTIPLE", "包含多个触发器",
                    ImportLevel.UNSUPPORTED, "当前每条规则只支持一个触发器，不能省略其他触发器"));
        }
        // Each trigger is still converted and writes into the same draft, so a later trigger
        // overwrites fields set by an earlier one.
        for (int i = 0; i < triggers.length(); i++) {
            JSONObject trigger = triggers.getJSONObject(i);
            // PROPERTY_ types are flagged as property steps, so without a resolver a successful
            // step is graded NEEDS_INPUT.
            runStep(result, "当", trigger, normalizeType(trigger.optString("type")).startsWith("PROPERTY_"),
                    resolver, () -> convertTriggerStep(trigger, rule, result, resolver));
        }
        // Property conditions are appended to extraConditions; TIME_BETWEEN fills the time window
        // instead.
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            runStep(result, "且／或", condition, normalizeType(condition.optString("type"))
                            .startsWith("PROPERTY_"), resolver,
                    () -> convertConditionStep(condition, rule, result, resolver));
        }
        // The first extra condition becomes the rule's primary condition.
        if (!rule.extraConditions.isEmpty()) {
            // remove(0) takes the first property condition out of the list, so it is not stored
            // twice.
            AutomationStore.ExtraCondition first = rule.extraConditions.remove(0);
            rule.condition = first.property;
            rule.conditionOperator = first.operator;
            rule.conditionValue = first.value;
            rule.conditionValue2 = first.value2;
            rule.conditionValueLabel = first.label;
        }
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            String type = normalizeType(action.optString("type"));
            final int actionNumber = i + 1;
            // App launches count as property steps because the app name is resolved only when a
            // resolver exists.
            runStep(result, "就执行 " + actionNumber, action, "SET_PROPERTY".equals(type)
                            || "LAUNCH_APP".equals(type) || "OPEN_APP".equals(type),
                    resolver, () -> convertActionStep(action, rule, result, resolver));
        }
        JSONArray branches = json.optJSONArray("actionBranches");
        if (branches != null) {
            // Over 16 branches adds one UNSUPPORTED issue, and none of the branches is converted.
            if (branches.length() > 16) {
                result.issues.add(new ImportIssue("分支", "LIMIT", "条件分支过多",
                        ImportLevel.UNSUPPORTED, "最多导入 16 个条件分支"));
            } else {
                for (int i = 0; i < branches.length(); i++) {
                    JSONObject sourceBranch = branches.getJSONObject(i);
                    AutomationStore.Branch target = new AutomationStore.Branch();
                    target.name = sourceBranch.optString("name", "分支 " + (i + 1));
                    rule.branches.add(target);
                    // Each branch becomes a rule with a single MANUAL trigger, so the one-trigger
                    // check passes, and its conditionLogic is copied so checkRuleOptions sets
                    // anyCondition. Only conditions, actions, name and logic are carried; other
                    // branch keys are not.
                    ConvertedRule branch = convertRule(new JSONObject()
                            .put("name", target.name)
                            .put("triggers", new JSONArray().put(new JSONObject().put("type", "MANUAL")))
                            .put("conditions", sourceBranch.getJSONArray("conditions"))
                            .put("actions", sourceBranch.getJSONArray("actions"))
                            .put("conditionLogic", sourceBranch.optString("conditionLogic", "AND")), i, vehicleId,
                            vehicleFingerprint, resolver);
                    // Copies the sub-rule's conditions, logic, time window and actions into the
                    // branch; its trigger is not used.
                    target.conditions.addAll(branch.draft.mainConditions());
                    target.anyCondition = branch.draft.anyCondition;
                    target.fromTime = branch.draft.fromTime;
                    target.untilTime = branch.draft.untilTime;
                    target.actions.addAll(branch.draft.actions);
                    // Branch property keys are merged so the parent lists every lookup its
                    // branches need.
                    result.properties.addAll(branch.properties);
                    for (ImportIssue issue : branch.issues) {
                        // The sub-rule's EMPTY issue is dropped because the parent decides
                        // emptiness itself. Every other issue is copied with the branch name
                        // prefixed to its title.
                        if (!"EMPTY".equals(issue.code)) {
                            result.issues.add(new ImportIssue("分支「" + target.name + "」· "
                                    + issue.title, issue.code, issue.message, issue.level, issue.detail));
                        }
                    }
                }
            }
        }
        // Flagged only when there are neither main actions nor branches.
        if (actions.length() == 0 && rule.branches.isEmpty()) {
            result.issues.add(new ImportIssue("就执行", "EMPTY", "没有主动作",
                    ImportLevel.UNSUPPORTED, "未找到可转换的主动作"));
        }
        // Only with a resolver and only when everything converted. A failed round trip adds an
        // UNSUPPORTED issue, which makes isConvertible false from then on.
        if (resolver != null && result.isConvertible()) {
            try {
                result.draft = AutomationStore.Rule.parseRule(rule.toJson());
            } catch (Exception error) {
                result.issues.add(new ImportIssue("规则", "INVALID", "规则无法完整添加",
                        ImportLevel.UNSUPPORTED, error.getMessage()));
            }
        }
        return result;
    }

    /**
     * Each call adds exactly one issue. The code is the item's raw type string, or a placeholder
     * when the type is absent. Success grades CONVERTIBLE unless it is a property step without a
     * resolver; failure stores the exception message as the detail.
     */
    private static void runStep(ConvertedRule result, String title, JSONObject item,
            boolean propertyStep, PropertyResolver resolver, ThrowingSupplier work) {
        String type = item.optString("type", "未知类型");
        try {
            String detail = work.run();
            result.issues.add(new ImportIssue(title, type, detail, propertyStep && resolver == null
                    ? ImportLevel.NEEDS_INPUT : ImportLevel.CONVERTIBLE, ""));
        } catch (Exception error) {
            ImportLevel level = error instanceof RuleConversionException
                    ? ImportLevel.NEEDS_INPUT : ImportLevel.UNSUPPORTED;
            result.issues.add(new ImportIssue(title, type, title + "（" + type + "）", level, error.getMessage()));
        }
    }

    private interface ThrowingSupplier { String run() throws Exception; }

    /**
     * Sets rule fields while it validates, so when a later check throws, fields set before it stay
     * on the draft and those after it keep their defaults.
     */
    private static String checkRuleOptions(JSONObject json, AutomationStore.Rule rule) throws Exception {
        for (String key : Arrays.asList("interruptors", "elseActions")) {
            if (json.has(key) && json.getJSONArray(key).length() > 0) {
                throw new JSONException("包含" + ("interruptors".equals(key) ? "中断器" : "分支动作")
                        + "，目前不能完整转换；原规则已保留");
            }
        }
        if (json.optLong("conditionDelayMs", 0) != 0L || json.optLong("timeoutMs", 0) != 0L) {
            throw new JSONException("包含延迟检查或执行超时，目前不能完整转换");
        }
        // An absent executionHost counts as "APP".
        if (!"APP".equals(json.optString("executionHost", "APP"))) {
            throw new JSONException("暂不支持 EVCC 专用执行宿主");
        }
        String branchMode = json.optString("branchEvaluationMode", "FIRST_MATCH");
        String defaultMode = json.optString("branchDefaultActionMode", "FALLBACK");
        if (!Arrays.asList("FIRST_MATCH", "ALL_MATCHES").contains(branchMode)
                || !Arrays.asList("FALLBACK", "FINAL").contains(defaultMode)) {
            throw new JSONException("无法识别分支执行方式");
        }
        rule.allBranches = "ALL_MATCHES".equals(branchMode);
        rule.finalActions = "FINAL".equals(defaultMode);
        // The logic value is upper-cased, so "or" is accepted; the branch modes above are compared
        // exactly as written.
        String logic = json.optString("conditionLogic", "AND").toUpperCase(Locale.ROOT);
        if (!Arrays.asList("AND", "OR").contains(logic)) {
            throw new JSONException("无法识别条件之间的关系");
        }
        rule.anyCondition = "OR".equals(logic);
        // Defaults to 1000 ms; allowed range is 0 to 86 400 000 ms, one day.
        rule.cooldownMs = readBoundedLong(json, "cooldownMs", 1000L, 0L, 86400000L);
        JSONArray conditions = json.getJSONArray("conditions");
        // Counts every condition, time ranges included, and runs after the fields above are
        // already set.
        if (conditions.length() > 8) {
            throw new JSONException("当前最多支持 8 个限制条件");
        }
        return "条件关系与冷却时间已保留";
    }

    private static String convertTriggerStep(JSONObject trigger, AutomationStore.Rule rule,
            ConvertedRule result, PropertyResolver resolver) throws Exception {
        return describeTrigger(trigger, rule, result, resolver);
    }

    /**
     * Sets the trigger type and its fields on the rule, and returns a readable description for the
     * issue.
     */
    private static String describeTrigger(JSONObject trigger, AutomationStore.Rule rule,
            ConvertedRule result, PropertyResolver resolver) throws Exception {
        String type = normalizeType(trigger.optString("type"));
        // Read for every type; non-property triggers reject any non-zero value further down.
        rule.holdMs = readBoundedLong(trigger, "holdDurationMs", 0L, 0L, 3600000L);
        if (type.startsWith("PROPERTY_")) {
            if ("PROPERTY_CHANGED".equals(type)) {
                if (trigger.optBoolean("negate")) {
                    throw new JSONException("暂不支持取反的变化触发器");
                }
                rule.type = "changed";
                // Raw values are read first and normalized only after the target is resolved,
                // because the boolean handling needs its data type.
                rule.fromValue = readOptionalValue(trigger, "fromValue");
                rule.toValue = readOptionalValue(trigger, "toValue");
                AutomationStore.PropertyRef target = resolveProperty(trigger, false, result, resolver);
                rule.target = target;
                rule.fromValue = normalizeBooleanValue(target, rule.fromValue);
                rule.toValue = normalizeBooleanValue(target, rule.toValue);
                return target.name + "发生变化"
                        + (rule.fromValue.isEmpty() ? "" : "，原值为 " + rule.fromValue)
                        + (rule.toValue.isEmpty() ? "" : "，变为 " + rule.toValue);
            }
            // trigger = true makes a range read triggerMinValue/triggerMaxValue instead of
            // minValue/maxValue.
            ConditionSpec condition = buildCondition(trigger, true);
            AutomationStore.PropertyRef target = resolveProperty(trigger, false, result, resolver);
            rule.target = target;
            condition.validateAgainst(target);
            rule.type = "equals";
            rule.operator = condition.operator;
            rule.value = condition.value;
            rule.value2 = condition.secondValue;
            rule.valueLabel = matchEnumLabel(target, condition.value);
            // Without a hold time, the rule is marked to fire on every change that meets the
            // condition.
            rule.onEveryChange = rule.holdMs == 0L;
            return target.name + condition.describe();
        }
        if (trigger.optBoolean("negate") || rule.holdMs != 0L) {
            throw new JSONException("此类触发器的取反或保持时间暂不支持");
        }
        if (Arrays.asList("BOOT_COMPLETED", "BOOT").contains(type)) {
            rule.type = "boot";
            return "车机完整开机后";
        }
        if ("BLE_RECEIVED".equals(type)) {
            rule.type = "ble";
            // Upper-cased before the format check, so "aa:bb:cc:dd:ee:ff" passes as
            // "AA:BB:CC:DD:EE:FF".
            rule.bleAddress = trigger.optString("bleDeviceAddress").trim().toUpperCase(Locale.ROOT);
            rule.bleName = trigger.optString("bleDeviceName");
            rule.blePreset = trigger.optString("blePresetId");
            rule.bleButton = (int) readBoundedLong(trigger, "bleButtonId", 0L, 0L, 8L);
            // Allowed values are -1 (long press), 1 (single, the default) and 2 (double); 0 fits
            // the range but is rejected below.
            rule.bleClicks = (int) readBoundedLong(trigger, "bleClickCount", 1L, -1L, 2L);
            rule.bleWindowMs = readBoundedLong(trigger, "bleClickWindowMs", 1500L, 500L, 10000L);
            // Only the two listed presets are accepted, and any manufacturer id or data-prefix
            // filter makes the trigger unsupported.
            if (!rule.bleAddress.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}")
                    || !Arrays.asList("mijia_mesh_generic", "debroglie_wjwx8")
                    .contains(rule.blePreset) || rule.bleClicks == 0
                    || trigger.optInt("bleMfgId", -1) != -1
                    || !trigger.optString("bleMfgDataPrefix").isEmpty()) {
                throw new JSONException("此蓝牙协议或附加广播筛选暂不能完整转换");
            }
            return (rule.bleName.isEmpty() ? rule.bleAddress : rule.bleName)
                    + " · " + (rule.bleButton == 0 ? "任意键" : rule.bleButton + " 号键")
                    + " · " + (rule.bleClicks == -1 ? "长按" : rule.bleClicks == 2 ? "双击" : "单击");
        }
        if ("MANUAL".equals(type)) {
            rule.type = "manual";
            return "手动运行时";
        }
        if (Arrays.asList("INTERVAL", "TIMER_INTERVAL").contains(type)) {
            rule.type = "interval";
            // The fallback of 0 is below the 60 000 minimum, so a missing intervalMs fails. The
            // label uses integer division: 90 000 ms reads "每隔 1 分钟".
            rule.intervalMs = readBoundedLong(trigger, "intervalMs", 0L, 60000L, 86400000L);
            return "每隔 " + (rule.intervalMs / 60000L) + " 分钟";
        }
        if (Arrays.asList("DAILY", "DAILY_TIME", "TIME", "TIMER_CRON").contains(type)) {
            rule.type = "daily";
            // cronTime wins when both cronTime and time are present.
            rule.time = trigger.optString("cronTime", trigger.optString("time", ""));
            if (!AutomationStore.isValidTime(rule.time)) {
                throw new JSONException("原规则的时间格式暂不支持");
            }
            return "每天 " + rule.time;
        }
        throw new JSONException("暂不支持这个触发类型，原规则已保留");
    }

    private static String convertConditionStep(JSONObject condition, AutomationStore.Rule rule,
            ConvertedRule result, PropertyResolver resolver) throws Exception {
        String type = normalizeType(condition.optString("type"));
        if ("TIME_BETWEEN".equals(type)) {
            // A time window is accepted only under AND logic, without negation, and once per rule,
            // since a second one finds fromTime already set.
            if (rule.anyCondition || condition.optBoolean("negate") || !rule.fromTime.isEmpty()) {
                throw new JSONException("此时间条件的组合方式暂不支持");
            }
            String start = condition.getString("timeStart");
            // Both times are stored before validation, so an invalid range still leaves its values
            // on the draft while the step itself fails.
            rule.fromTime = start;
            String end = condition.getString("timeEnd");
            rule.untilTime = end;
            if (!AutomationStore.isValidTime(start) || !AutomationStore.isValidTime(end) || start.equals(end)) {
                throw new JSONException("时间范围无效");
            }
            return "时间在 " + start + "～" + end;
        }
        // Non-time conditions must be one of the property comparison types that buildCondition
        // handles.
        ConditionSpec item = buildCondition(condition, false);
        AutomationStore.PropertyRef target = resolveProperty(condition, false, result, resolver);
        item.validateAgainst(target);
        rule.extraConditions.add(new AutomationStore.ExtraCondition(target, item.operator, item.value,
                item.secondValue, matchEnumLabel(target, item.value)));
        return target.name + item.describe();
    }

    private static String convertActionStep(JSONObject action, AutomationStore.Rule rule,
            ConvertedRule result, PropertyResolver resolver) throws Exception {
        if (action.optBoolean("repeatEnabled")) {
            throw new JSONException("重复播放的动作暂不能完整转换，未省略重复设置");
        }
        String encoded = convertAction(action, rule.vehicle, result, resolver);
        // The size check runs after convertAction, so a 17th action is still resolved, and its
        // property key recorded, before it is rejected.
        if (rule.actions.size() >= 16) {
            throw new JSONException("动作超过 16 步，无法完整添加");
        }
        rule.actions.add(encoded);
        return describeStep(encoded);
    }

    /**
     * Maps the source comparison type to an operator, reads its value or values, then applies
     * negation.
     */
    private static ConditionSpec buildCondition(JSONObject item, boolean trigger) throws Exception {
        ConditionSpec result = new ConditionSpec();
        String type = normalizeType(item.optString("type"));
        switch (type) {
            case "PROPERTY_EQUALS": result.operator = "eq"; break;
            case "PROPERTY_NOT_EQUALS": result.operator = "neq"; break;
            case "PROPERTY_GREATER_THAN": result.operator = "gt"; break;
            case "PROPERTY_GREATER_OR_EQUAL": result.operator = "gte"; break;
            case "PROPERTY_LESS_THAN": result.operator = "lt"; break;
            case "PROPERTY_LESS_OR_EQUAL": result.operator = "lte"; break;
            case "PROPERTY_BETWEEN": result.operator = "between"; break;
            case "PROPERTY_CONTAINS": result.operator = "contains"; break;
            default: throw new JSONException("暂不支持此条件类型，不能更改为其他比较方式");
        }
        if ("between".equals(result.operator)) {
            result.value = readValue(item, trigger ? "triggerMinValue" : "minValue");
            result.secondValue = readValue(item, trigger ? "triggerMaxValue" : "maxValue");
        } else {
            result.value = readValue(item, "targetValue");
        }
        // A contains test against a status word becomes an equality test. For example, contains
        // "可用", which readValue turns into "AVAILABLE", becomes eq "AVAILABLE".
        if ("contains".equals(result.operator) && Arrays.asList("AVAILABLE", "UNAVAILABLE",
                "ERROR").contains(result.value.toUpperCase(Locale.ROOT))) {
            result.operator = "eq";
        }
        // Negation swaps in the complementary operator, for example gt becomes lte. A range has no
        // single complement and is rejected.
        if (item.optBoolean("negate")) {
            switch (result.operator) {
                case "eq": result.operator = "neq"; break;
                case "neq": result.operator = "eq"; break;
                case "gt": result.operator = "lte"; break;
                case "gte": result.operator = "lt"; break;
                case "lt": result.operator = "gte"; break;
                case "lte": result.operator = "gt"; break;
                case "contains": result.operator = "not_contains"; break;
                default: throw new JSONException("暂不支持区间条件取反");
            }
        }
        // Validated here before the target is known; validateAgainst checks again after boolean
        // normalization.
        AutomationStore.validateCondition(result.operator, result.value, result.secondValue);
        return result;
    }

    private static final class ConditionSpec {
        String operator;
        String value;
        String secondValue = "";
        /**
         * Throws RuleConversionException, so a mismatch with the vehicle's data type is graded
         * NEEDS_INPUT. An empty dataType, as with an unresolved placeholder, skips the numeric
         * check.
         */
        void validateAgainst(AutomationStore.PropertyRef target) throws Exception {
            if ("eq".equals(operator) || "neq".equals(operator)) {
                value = normalizeBooleanValue(target, value);
            }
            AutomationStore.validateCondition(operator, value, secondValue);
            if (Arrays.asList("lt", "lte", "gt", "gte", "between").contains(operator)
                    && !target.dataType.isEmpty()
                    && !Arrays.asList("INT32", "LONG", "DOUBLE")
                    .contains(AutomationPropertyAction.normalizeDataType(target.dataType))) {
                throw new RuleConversionException("原规则使用大小比较，但本车返回的属性不是数字");
            }
        }
        /**
         * For example, between with 10 and 20 reads "在范围 10～20".
         */
        String describe() {
            String result = "eq".equals(operator) ? "等于 " : "neq".equals(operator) ? "不等于 "
                    : "gt".equals(operator) ? "大于 " : "gte".equals(operator) ? "大于或等于 "
                    : "lt".equals(operator) ? "小于 " : "lte".equals(operator) ? "小于或等于 "
                    : "contains".equals(operator) ? "包含 " : "not_contains".equals(operator) ? "不包含 " : "在范围 ";
            return result + value + (secondValue.isEmpty() ? "" : "～" + secondValue);
        }
    }

    static String matchEnumLabel(AutomationStore.PropertyRef target, String value) {
        // Enum options are written as "key=label" or "key:label".
        for (String option : target.extraValues) {
            // '=' is used when it appears after the first character; otherwise ':' is tried. So
            // "1=开" with value "1" gives "开", and "2:Off" gives "Off".
            int cut = option.indexOf('=');
            if (cut < 1) cut = option.indexOf(':');
            if (cut > 0 && value.equals(option.substring(0, cut).trim())) {
                return option.substring(cut + 1).trim();
            }
        }
        // Without a matching option, boolean values get an on or off label; anything else is
        // returned unchanged.
        if ("BOOLEAN".equals(AutomationPropertyAction.normalizeDataType(target.dataType))) {
            if ("true".equalsIgnoreCase(value) || "1".equals(value)) return "开启";
            if ("false".equalsIgnoreCase(value) || "0".equals(value)) return "关闭";
        }
        return value;
    }

    /**
     * Returns the encoded action string stored in rule.actions; unknown types throw JSONException
     * and so become UNSUPPORTED.
     */
    private static String convertAction(JSONObject action, String vehicleId,
            ConvertedRule result, PropertyResolver resolver) throws Exception {
        String type = normalizeType(action.optString("type"));
        if (Arrays.asList("DELAY", "WAIT").contains(type)) {
            if (!action.optString("delayMsExpression", "").isEmpty()) {
                throw new JSONException("暂不支持使用表达式计算延时时间");
            }
            // delayMs falls back to 0, below the 1000 minimum, so a wait without delayMs fails.
            return "automation-wait:"
                    + readBoundedLong(action, "delayMs", 0L, 1000L, 3600000L);
        }
        if (Arrays.asList("TOAST", "NOTIFICATION", "NOTICE", "TTS", "SPEAK",
                "TTS_SPEAK").contains(type)) {
            boolean speak = Arrays.asList("TTS", "SPEAK", "TTS_SPEAK").contains(type);
            // -1 is the fallback and means no audio usage was given.
            int audioUsage = (int) readBoundedLong(action, "audioUsage", -1,
                    -1, Integer.MAX_VALUE);
            if (speak && ("bus".equals(action.optString("audioOutputMode"))
                    || audioUsage >= 0 && !SpeechCodec.isValidUsage(audioUsage))) {
                throw new JSONException("播报音频通道暂不支持：audioUsage="
                        + audioUsage + "，输出方式="
                        + action.optString("audioOutputMode", "usage")
                        + "；请在 EVCC 改为普通播报通道后重新复制");
            }
            if (speak && (!action.optString("ttsEngine").isEmpty()
                    || !action.optString("ttsVoice").isEmpty())) {
                throw new JSONException("播报指定了引擎或音色，目前不能完整转换；请改为系统默认后重试");
            }
            // Speech reads ttsText and notices read notificationText; either falls back to
            // "value".
            String text = action.optString(speak ? "ttsText" : "notificationText", "");
            if (text.isEmpty()) text = action.optString("value", "");
            // length() counts UTF-16 units, so the 200 limit is in chars, not code points.
            if (text.trim().isEmpty() || text.length() > 200) {
                throw new JSONException("提醒或播报内容为空或超过 200 字");
            }
            if (text.contains("$")) {
                throw new JSONException("包含动态变量的播报或提醒暂不支持");
            }
            // Speech keeps its audio usage through SpeechCodec only when one was given; otherwise
            // a plain prefix is put before the text.
            return speak && audioUsage >= 0 ? SpeechCodec.encode(text, audioUsage)
                    : (speak ? "automation-say:" : "automation-notice:") + text;
        }
        if (Arrays.asList("LAUNCH_APP", "OPEN_APP").contains(type)) {
            String pkg = action.optString("packageName", "");
            // At least two dot-separated segments are required: "com.example" passes, "example"
            // does not.
            if (!pkg.matches("[a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z0-9_]+)+")) {
                throw new JSONException("原规则缺少有效的应用包名");
            }
            if (action.optInt("launchDisplayId", 0) != 0
                    || !action.optString("intentAction", "").isEmpty()
                    || !action.optString("intentExtras", "").isEmpty()) {
                throw new JSONException("带自定义启动参数的应用动作暂不支持");
            }
            // Without a resolver, a pending marker with the package name is stored instead of the
            // resolved action.
            return resolver == null
                    ? "app-pending:" + pkg : resolver.resolveAppName(pkg);
        }
        if (!"SET_PROPERTY".equals(type)) {
            throw new JSONException("暂不支持这个动作，整条规则不会被当作已完成导入");
        }
        String value = readValue(action, "value");
        AutomationStore.PropertyRef target = resolveProperty(action, true, result, resolver);
        // The converted value is discarded; the call serves only as a check, and its
        // IllegalArgumentException becomes a NEEDS_INPUT failure.
        if (resolver != null) {
            try {
                AutomationPropertyAction.toEvccValue(value, target.dataType);
            } catch (IllegalArgumentException error) {
                throw new RuleConversionException(error.getMessage());
            }
        }
        AutomationPropertyAction payload =
                new AutomationPropertyAction(target, vehicleId, value, matchEnumLabel(target, value));
        return payload.toJson();
    }

    /**
     * Builds the readable text for an encoded action, trying property, wait, speech and notice
     * formats in that order.
     */
    private static String describeStep(String item) throws Exception {
        if (AutomationPropertyAction.isPropertyAction(item)) {
            // Everything after the first 20 characters is parsed as JSON, and the target name and
            // value are read from it.
            JSONObject action = new JSONObject(item.substring(20));
            return action.getJSONObject("target").getString("name") + "设为 " + action.getString("value");
        }
        // 16 is the length of "automation-wait:", so the rest is the delay in milliseconds.
        if (item.startsWith("automation-wait:")) {
            return DelayValues.formatDelay(DelayValues.parseDelayMillis(
                    item.substring(16)));
        }
        if (AutomationActions.isSayAction(item)) {
            return "播报“" + AutomationActions.extractPayload(item) + "”"
                    + (SpeechCodec.isSpeechPayload(item)
                    ? " · 保留 EVCC 音频通道 " + SpeechCodec.getUsage(item) : "");
        }
        if (item.startsWith("automation-notice:")) {
            return "提醒“" + AutomationActions.extractPayload(item) + "”";
        }
        // Anything not matched above, including resolved and pending app launches, gets a generic
        // app label.
        return "打开原规则指定的应用";
    }

    /**
     * Returns the trimmed scalar value as text, with status words mapped to English tokens;
     * objects and arrays are refused.
     */
    private static String readValue(JSONObject json, String key) throws Exception {
        if (!json.has(key) || json.isNull(key)) {
            throw new JSONException("原规则缺少 " + key + "，请在 EVCC 重新复制完整规则");
        }
        Object raw = json.get(key);
        if (raw instanceof JSONObject || raw instanceof JSONArray) {
            throw new JSONException("暂不支持复合属性值");
        }
        // Numbers and booleans become their text form, so 12 becomes "12".
        String value = checkMaxLength(String.valueOf(raw).trim(), 256, "属性值");
        if (value.isEmpty()) throw new JSONException("原规则的属性值为空");
        // Rejects variables, braces and arithmetic such as "3*2" or "10 / 2". Minus is not in the
        // operator set, so a value like -4 passes.
        if (value.contains("$") || value.contains("{") || value.contains("}")
                || value.matches(".*\\d\\s*[+*/]\\s*\\d.*")) {
            throw new JSONException("包含变量或计算表达式，暂不能转换为固定数值");
        }
        // Drop a trailing hex annotation such as "12 (0x0C)".
        value = value.replaceFirst("^([-+]?\\d+(?:\\.\\d+)?)\\s+\\(0[xX][0-9a-fA-F]+\\)$", "$1");
        // Chinese status words map to the same English tokens that buildCondition and
        // normalizeBooleanValue recognise.
        if ("可用".equals(value)) return "AVAILABLE";
        if ("不可用".equals(value)) return "UNAVAILABLE";
        if ("错误".equals(value)) return "ERROR";
        return value;
    }

    private static AutomationStore.PropertyRef resolveProperty(JSONObject action, boolean write,
            ConvertedRule result, PropertyResolver resolver) throws Exception {
        // The fallback of 0 is below the minimum of 1, so a missing propertyId fails.
        long id = readBoundedLong(action, "propertyId", 0L, 1L, Integer.MAX_VALUE);
        int area = (int) readBoundedLong(action, "areaId", 0L, 0L, Integer.MAX_VALUE);
        // "source" wins over "propertySource", and both fall back to AUTO; the value is
        // upper-cased before alias normalization.
        String source = action.optString("source", action.optString("propertySource", "AUTO"))
                .toUpperCase(Locale.ROOT);
        source = AdaptApiNames.normalizeAdaptApi(source);
        if ("AIDL".equals(source)) source = "VEHICLE_AIDL";
        if (!Arrays.asList("AUTO", "VHAL", "ECARX_VHAL", "APVP", "VEHICLE_AIDL",
                "CAPI", "ADAPT_API").contains(source)) {
            throw new JSONException("暂不支持属性来源：" + source);
        }
        // The key is recorded before any lookup, so properties that later fail resolution are
        // still listed on the rule.
        PropertyKey key = new PropertyKey(id, area, source, write);
        result.properties.add(key);
        AutomationStore.PropertyRef target = new AutomationStore.PropertyRef();
        target.id = id;
        target.area = area;
        target.source = source;
        target.name = "车辆属性 " + id;
        // Without a resolver the target is a placeholder named after its id, with no data type or
        // enum options.
        if (resolver == null) return target;

        EvccPropertyRecord record = resolver.resolve(key);
        EvccPropertyDescriptor descriptor = record == null ? null : record.descriptor;
        if (descriptor == null) {
            throw new RuleConversionException("EVCC 未找到这项属性，请核对当前车型后重试");
        }
        // The id must equal the canonical id or the decoded native id, and the area must match
        // exactly. An explicit source must match the descriptor's source, and that must match the
        // record's resolved source; && binds tighter than || here.
        if (!AutomationRuleConverter.matchesPropertyId(descriptor, id)
                || descriptor.areaId != area || !"AUTO".equals(source)
                && !AdaptApiNames.isSameAdaptApi(source, descriptor.source)
                || !AdaptApiNames.isSameAdaptApi(descriptor.source, record.resolvedSource)) {
            throw new RuleConversionException("EVCC 返回的属性或区域与原规则不一致，未使用其他区域代替");
        }
        // AUTO is not in this list, so the descriptor must name a concrete source.
        if (!Arrays.asList("VHAL", "ECARX_VHAL", "APVP", "VEHICLE_AIDL",
                "CAPI", "ADAPT_API").contains(AdaptApiNames.normalizeAdaptApi(descriptor.source))) {
            throw new RuleConversionException("本车属性来源暂不支持");
        }
        if (!Arrays.asList("OK", "AVAILABLE").contains(record.status)) {
            throw new RuleConversionException("这项属性当前不可用，请连接 EVCC 后重试");
        }
        // Writes need write access in the descriptor; reads need an initialized current value
        // whose status is OK or AVAILABLE.
        if (write) {
            if (!AutomationPropertyAction.isWritable(descriptor.access)) {
                throw new RuleConversionException("本车未开放这项属性的写入权限");
            }
        } else if (record.value == null || !record.value.initialized
                || !Arrays.asList("AVAILABLE", "OK").contains(record.value.status)) {
            throw new RuleConversionException("这项状态当前读不到，恢复 EVCC 连接后重试");
        }
        // The canonical id replaces the rule's id, so a rule that named a native id ends up
        // storing the canonical one.
        target.id = descriptor.canonicalId;
        target.source = AdaptApiNames.normalizeAdaptApi(descriptor.source);
        target.dataType = descriptor.dataType;
        target.descriptorType = true;
        target.extraValues.addAll(descriptor.enumOptions);
        // The name prefers the description, then the descriptor name, then the placeholder; a
        // non-empty area name is appended in full-width parentheses.
        String trustedName = descriptor.description == null ? "" : descriptor.description.trim();
        if (trustedName.isEmpty()) trustedName = descriptor.name;
        target.name = trustedName == null || trustedName.isEmpty() ? target.name : trustedName;
        if (descriptor.areaName != null && !descriptor.areaName.isEmpty()) {
            target.name += "（" + descriptor.areaName + "）";
        }
        target.compareDisplay = false;
        target.displayUnit = "";
        return target;
    }

    /**
     * An absent key or an empty string gives "", meaning no constraint; anything else goes through
     * readValue's checks.
     */
    private static String readOptionalValue(JSONObject json, String key) throws Exception {
        return !json.has(key) || json.optString(key).isEmpty() ? "" : readValue(json, key);
    }

    /**
     * Only BOOLEAN targets are changed: "1" or "TRUE" becomes "true", "0" or "FALSE" becomes
     * "false", status words pass through, and anything else is a NEEDS_INPUT failure.
     */
    private static String normalizeBooleanValue(AutomationStore.PropertyRef target, String value)
            throws Exception {
        if (value.isEmpty() || !"BOOLEAN".equals(
                AutomationPropertyAction.normalizeDataType(target.dataType))) {
            return value;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) return "false";
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) return "true";
        if (Arrays.asList("AVAILABLE", "UNAVAILABLE", "ERROR")
                .contains(value.toUpperCase(Locale.ROOT))) return value;
        throw new RuleConversionException("原规则的目标值与本车开关类型不符，请核对车型后重试");
    }

    /**
     * The value is parsed from its text form, so the string "1500" is accepted. longValueExact
     * accepts "2.0" but rejects "2.5". The fallback is also range-checked, so a fallback outside
     * the range makes the key required.
     */
    private static long readBoundedLong(JSONObject json, String key, long fallback,
            long min, long max) throws Exception {
        long value = fallback;
        if (json.has(key)) {
            Object raw = json.get(key);
            try {
                value = new BigDecimal(String.valueOf(raw)).longValueExact();
            } catch (Exception error) {
                throw new JSONException(key + " 必须为整数");
            }
        }
        if (value < min || value > max) throw new JSONException(key + " 超出当前支持范围");
        return value;
    }

    /**
     * Length is counted in UTF-16 chars.
     */
    private static String checkMaxLength(String value, int max, String label) throws JSONException {
        if (value.length() > max) throw new JSONException(label + "过长");
        return value;
    }

    /**
     * Null becomes "", so the type checks never see null.
     */
    private static String normalizeType(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * A canonical id of zero or less matches only by equality. Otherwise nativeId goes through
     * Long.decode, so "0x10" and "16" both match 16, and a value that cannot be parsed matches
     * nothing.
     */
    private static boolean matchesPropertyId(EvccPropertyDescriptor descriptor, long id) {
        if (descriptor.canonicalId == id) return true;
        if (descriptor.canonicalId <= 0) return false;
        try {
            return descriptor.nativeId != null && Long.decode(descriptor.nativeId) == id;
        } catch (NumberFormatException error) {
            return false;
        }
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte; the mask keeps negative bytes
     * from printing as sign-extended values.
     */
    private static String sha256Hex(byte[] bytes) throws Exception {
        StringBuilder result = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }
}
