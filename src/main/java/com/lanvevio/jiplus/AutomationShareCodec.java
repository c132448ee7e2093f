/*
 * Turns an automation rule into a self-contained share string and checks such strings on import.
 * buildShare copies the rule and picks a schema version from the newest feature it uses. It
 * refuses rules tied to this device and writes trigger, conditions, branches and actions to JSON.
 * That JSON is gzipped, encoded as unpadded URL-safe base64 with a CRC32 suffix, and wrapped in a
 * three-key JSON envelope. parse reverses each step, then checks every object against the exact
 * key set for its version and checks version-gated nodes. buildShare ends by running parse on its
 * own output, so export and import must be changed together whenever a field or version is added.
 */
package com.lanvevio.jiplus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class AutomationShareCodec {
    /**
     * Written to the envelope's "kind" key, required to match exactly by parse, and searched for
     * by isShareText.
     */
    static final String SHARE_KIND = "jiplus-automation-share";
    static final String PAYLOAD_PREFIX = "JA1.";
    static final int MAX_VERSION = 12;
    /**
     * Limit on the UTF-8 payload JSON before compression on export, and on the decompressed bytes
     * inside gunzip on import.
     */
    static final int MAX_RULE_BYTES = 64 * 1024;
    /**
     * Limit on the whole envelope in UTF-8 bytes, checked both on export and on import; it also
     * caps the length of the payload string.
     */
    static final int MAX_SHARE_BYTES = 16 * 1024;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * URL-safe base64 alphabet, indexed by 6-bit value; base64Value is its exact inverse, so the
     * two must change together.
     */
    private static final char[] BASE64_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    /**
     * Supplies display labels for app open and close actions; when it is null, actionToJson uses
     * fixed generic labels.
     */
    interface LabelResolver {
        String resolveLabel(String pkg);
    }

    /**
     * Result of parse: the validated rule JSON exactly as received, plus the envelope version it
     * was checked against.
     */
    static final class ParsedShare {
        final JSONObject rule;
        final int version;

        ParsedShare(JSONObject rule, int version) {
            this.rule = rule;
            this.version = version;
        }

        /**
         * Falls back to a default title when the rule has no name; after parse this cannot happen,
         * because validateRule requires a non-blank name.
         */
        String getName() {
            return rule.optString("name", "车友分享的自动执行");
        }
    }

    private AutomationShareCodec() {}

    /**
     * Same as buildShare with no label resolver, so app actions get generic labels.
     */
    static String exportShare(AutomationStore.Rule source, FunctionCatalog catalog, AutomationStore store) throws Exception {
        return buildShare(source, catalog, store, null);
    }

    /**
     * Builds the share text for one rule, or throws IllegalArgumentException with a user-facing
     * message when the rule cannot be shared.
     */
    static String buildShare(
            AutomationStore.Rule source, FunctionCatalog catalog, AutomationStore store, LabelResolver labelResolver)
            throws Exception {
        if (source == null) throw new IllegalArgumentException("自动执行不存在");
        // 序列化后重新解析，得到规则副本
        AutomationStore.Rule rule = AutomationStore.Rule.parseRule(source.toJson());
        // The version starts as the largest BroadcastPolicy.requestCodeOf value among
        // broadcast-prefixed actions. For example, two such actions with codes 11 and 12 give
        // version 12. On import, checkNodeVersions rejects any broadcast action whose code exceeds
        // the envelope version.
        int version = 0;
        for (String action : rule.collectActions()) {
            if (BroadcastPolicy.hasActionPrefix(action)) {
                version = Math.max(version, BroadcastPolicy.requestCodeOf(action));
            }
        }
        // With no broadcast actions, the ladder tests features from newest to oldest and stops at
        // the first match. Each version also writes every field of the lower versions. A rule with
        // hold conditions and variables gets 7, because 7 is tested before 4. A rule whose only
        // special setting is a non-"ignore" execution policy gets 3. A plain rule without branches
        // gets 1.
        if (version <= 0) {
            if (rule.collectActions().stream().anyMatch(AutomationAction::hasAutomationPrefix)) {
                version = 10;
            } else if (rule.sequence != null
                    || rule.collectActions().stream().anyMatch(MediaVolumeAction::isMediaVolumeAction)) {
                version = 9;
            } else if (rule.hasBranchElseActions()) {
                version = 8;
            } else if (rule.hasHoldConditions()) {
                version = 7;
            } else if (rule.collectActions().stream().anyMatch(AutomationPropertyAction::isPropertyAction)) {
                version = 6;
            } else if (rule.needsFeedback() || rule.onEveryChange || !rule.fromValue.isEmpty() || !rule.toValue.isEmpty()) {
                version = 5;
            } else if (!rule.variables.isEmpty()
                    || rule.collectActions().stream().anyMatch(RepeatStep::isRepeatStep)) {
                version = 4;
            } else if (!"ignore".equals(rule.executionPolicy)) version = 3;
            else version = rule.usesBranchRules() || !rule.branches.isEmpty() ? 2 : 1;
        }
        // Rules watching this device's own status are refused here for the main target, and in the
        // loop below for every condition.
        if (rule.target != null && rule.target.nativeStatus) {
            throw new IllegalArgumentException("本机状态规则请使用配置备份，接收车辆需自行配置本机连接");
        }
        for (AutomationStore.ExtraCondition condition : rule.allConditions()) {
            if (condition.property.nativeStatus) {
                throw new IllegalArgumentException("本机状态规则请使用配置备份，接收车辆需自行配置本机连接");
            }
        }
        // Rules of type "ble" are refused because their trigger is bound to a device paired with
        // this unit.
        if ("ble".equals(rule.type)) {
            throw new IllegalArgumentException("设备按键触发依赖本机设备，请用配置备份保留，或改为手动场景后分享");
        }
        JSONObject ruleJson = new JSONObject();
        // "variables" is written only from version 4, matching the key sets validateRule requires:
        // present at 4 and above, absent below.
        if (version >= 4) {
            JSONArray varsJson = new JSONArray();
            for (DelayCodec.SharedVariable var : rule.variables) varsJson.put(var.toJson());
            ruleJson.put("variables", varsJson);
        }
        ruleJson.put("name", requireText(rule.name, 100, true));
        ruleJson.put("trigger", buildTriggerJson(rule, version));
        JSONArray conditions = new JSONArray();
        // When a condition tree exists, the flat list stays empty; validateConditionTree rejects a
        // tree paired with non-empty conditions.
        if (rule.conditionTree == null) {
            for (AutomationStore.ExtraCondition condition : rule.mainConditions()) conditions.put(conditionToJson(condition));
        }
        ruleJson.put("conditions", conditions).put("conditionLogic", rule.anyCondition ? "OR" : "AND");
        ruleJson.put("actions", actionsToJson(rule.actions, catalog, store, labelResolver));
        ruleJson.put("elseActions", actionsToJson(rule.elseActions, catalog, store, labelResolver));
        // executionPolicy is added to this same settings object further down, once the version is
        // known to be 3 or more.
        ruleJson.put("settings", new JSONObject()
                .put("time", rule.time)
                .put("intervalMs", rule.intervalMs)
                .put("holdMs", rule.holdMs)
                .put("cooldownMs", rule.cooldownMs)
                .put("fromTime", rule.fromTime)
                .put("untilTime", rule.untilTime));
        // Version 1 payloads lack all of these keys, matching the seven-key set validateRule
        // expects for version 1.
        if (version >= 2) {
            ruleJson.put("conditionTree", rule.conditionTree == null ? JSONObject.NULL : conditionTreeToJson(rule.conditionTree));
            JSONArray branchesJson = new JSONArray();
            for (AutomationStore.Branch branch : rule.branches) {
                JSONArray branchConditions = new JSONArray();
                if (branch.conditionTree == null) {
                    for (AutomationStore.ExtraCondition condition : branch.conditions) {
                        branchConditions.put(conditionToJson(condition));
                    }
                }
                JSONObject branchJson = new JSONObject()
                        .put("name", requireText(branch.name, 100, false))
                        .put("conditions", branchConditions)
                        .put("conditionLogic", branch.anyCondition ? "OR" : "AND");
                // JSONObject.NULL keeps the key present, which requireExactKeys needs, while
                // marking that there is no tree.
                branchJson.put("conditionTree", branch.conditionTree == null ? JSONObject.NULL : conditionTreeToJson(branch.conditionTree));
                branchJson.put("fromTime", branch.fromTime)
                        .put("untilTime", branch.untilTime)
                        .put("actions", actionsToJson(branch.actions, catalog, store, labelResolver))
                        .put("elseActions", version >= 8
                                ? actionsToJson(branch.elseActions, catalog, store, labelResolver) : null);
                branchesJson.put(branchJson);
            }
            ruleJson.put("branches", branchesJson).put("allBranches", rule.allBranches).put("finalActions", rule.finalActions);
        }
        if (version >= 3) {
            // getJSONObject returns the settings object already stored in ruleJson, so this adds
            // the key in place.
            ruleJson.getJSONObject("settings").put("executionPolicy", rule.executionPolicy);
        }
        // The version is written twice, as "schema" here and as "version" in the envelope; parse
        // rejects the share when the two differ.
        JSONObject payloadJson = new JSONObject().put("schema", version).put("rule", ruleJson);
        byte[] jsonBytes = payloadJson.toString().getBytes(UTF_8);
        // The size is checked on the raw JSON before compression, with the same limit gunzip
        // applies on import, so anything exported can be decompressed.
        if (jsonBytes.length > MAX_RULE_BYTES) {
            throw new IllegalArgumentException("规则内容过大，无法生成离线分享");
        }
        byte[] gzipped = gzip(jsonBytes);
        byte[] payloadBytes = gzipped;
        // The format is "JA", version, ".", base64 of the gzip bytes, ".", then 8 hex digits. For
        // version 9 this reads JA9.<data>.<crc>. The checksum covers the compressed bytes, not the
        // JSON.
        String payload = "JA" + version + "." + encodeBase64(payloadBytes) + "."
                + crc32Hex(payloadBytes);
        String output = new JSONObject()
                .put("kind", SHARE_KIND)
                .put("version", version)
                .put("payload", payload)
                .toString();
        // This second limit applies after base64 encoding, which grows the data by about a third,
        // and after adding the envelope.
        if (output.getBytes(UTF_8).length > MAX_SHARE_BYTES) {
            throw new IllegalArgumentException("规则内容过大，无法生成离线分享");
        }
        // Any validation error therefore surfaces from export as the same exception an importer
        // would get.
        parse(output); // 导出前再次走导入校验，保证可被接收方读回
        return output;
    }

    /**
     * A text-only heuristic that parses nothing: it needs a leading brace plus both the "kind" key
     * and the share kind somewhere in the text. Null and blank input give false.
     */
    static boolean isShareText(String text) {
        String value = text == null ? "" : text.trim();
        return value.startsWith("{") && value.contains("\"kind\"") && value.contains(SHARE_KIND);
    }

    /**
     * Validates a share string end to end and returns its rule. Every failure is an exception, and
     * nothing is partly accepted.
     */
    static ParsedShare parse(String text) throws Exception {
        String input = text == null ? "" : text.trim();
        // The size is checked before any tokenizing, so oversized input is rejected without being
        // parsed.
        if (input.getBytes(UTF_8).length > MAX_SHARE_BYTES) {
            throw new IllegalArgumentException("分享 JSON 过大");
        }
        Object topValue = new JSONTokener(input).nextValue();
        if (!(topValue instanceof JSONObject)) {
            throw new IllegalArgumentException("分享内容必须是完整 JSON 对象");
        }
        // A second tokenizer rereads from the start to reach the end of the first value. nextClean
        // returns 0 only at end of input, so text such as "{...} x" after the object is rejected.
        JSONTokener trailing = new JSONTokener(input);
        trailing.nextValue();
        if (trailing.nextClean() != '\0') {
            throw new IllegalArgumentException("分享内容必须是完整 JSON 对象");
        }
        JSONObject top = (JSONObject) topValue;
        requireExactKeys(top, "kind", "version", "payload");
        // requireInt accepts only an integral JSON number in int range, so a string "9" is
        // rejected.
        int version = requireInt(top, "version");
        if (!SHARE_KIND.equals(requireString(top, "kind", 64, true)) || version < 1 || version > 12) {
            throw new IllegalArgumentException("暂不支持此自动执行分享版本");
        }
        String payload = requireString(top, "payload", MAX_SHARE_BYTES, true);
        // The prefix is built from the envelope version, so a payload labelled with a different
        // version fails here.
        String payloadPrefix = "JA" + version + ".";
        if (!payload.startsWith(payloadPrefix)) {
            throw new IllegalArgumentException("分享载荷格式无效");
        }
        // The last dot splits data from checksum, since the alphabet has no dot. It must come
        // after the prefix, so the data is non-empty, and leave exactly 8 characters. For
        // "JA9.AAAA.0123abcd" the prefix length is 4, the dot is at 8, and 8 + 9 equals the length
        // 17.
        int separator = payload.lastIndexOf('.');
        if (separator <= payloadPrefix.length() || separator + 9 != payload.length()) {
            throw new IllegalArgumentException("分享载荷格式无效");
        }
        byte[] compressed = decodeBytes(payload.substring(payloadPrefix.length(), separator));
        // crc32Hex always yields lowercase, so lowering the received digits lets uppercase hex
        // pass.
        if (!crc32Hex(compressed).equals(payload.substring(separator + 1).toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("分享内容校验失败，请重新复制完整 JSON");
        }
        // gunzip stops as soon as output passes MAX_RULE_BYTES, which bounds decompression no
        // matter how small the compressed data is.
        byte[] jsonBytes = gunzip(compressed);
        String json = new String(jsonBytes, UTF_8);
        Object payloadValue = new JSONTokener(json).nextValue();
        if (!(payloadValue instanceof JSONObject)) {
            throw new IllegalArgumentException("分享载荷不是完整对象");
        }
        // The same trailing-content check as for the envelope, now applied to the decompressed
        // JSON.
        JSONTokener payloadTrailing = new JSONTokener(json);
        payloadTrailing.nextValue();
        if (payloadTrailing.nextClean() != '\0') {
            throw new IllegalArgumentException("分享载荷不是完整对象");
        }
        JSONObject wrapper = (JSONObject) payloadValue;
        requireExactKeys(wrapper, "schema", "rule");
        if (requireInt(wrapper, "schema") != version) {
            throw new IllegalArgumentException("暂不支持此自动执行分享版本");
        }
        // optJSONObject returns null when "rule" holds anything but an object.
        JSONObject rule = wrapper.optJSONObject("rule");
        if (rule == null) throw new IllegalArgumentException("分享中没有自动执行规则");
        // Structure is checked first, including uniqueness of variable ids, and only then are
        // version gates and variable references checked across the whole tree.
        validateRule(rule, version);
        checkVariableDefinitions(rule, version);
        return new ParsedShare(rule, version);
    }

    /**
     * Writes the trigger object. A sequence trigger becomes a wrapper with two nested triggers
     * written by this same method.
     */
    private static JSONObject buildTriggerJson(AutomationStore.Rule rule, int version) throws Exception {
        if (rule.sequence != null) {
            // Each part returned by buildPair is checked, and a part of type "ble", with no
            // target, with a native-status target or with a local-variable target refuses the
            // share.
            for (AutomationStore.Rule part : rule.sequence.buildPair(rule.ruleId)) {
                if ("ble".equals(part.type) || part.target == null || part.target.nativeStatus
                        || DelayCodec.isLocalRef(part.target)) {
                    throw new IllegalArgumentException("此顺序事件依赖本机连接，请使用配置备份");
                }
            }
            return new JSONObject()
                    .put("type", "sequence-v1")
                    .put("windowMs", rule.sequence.windowMs)
                    .put("first", buildTriggerJson(rule.sequence.first, version))
                    .put("second", buildTriggerJson(rule.sequence.second, version));
        }
        // value, value2 and label may each be empty but are capped at 256 characters, the limits
        // validateTrigger applies.
        JSONObject trigger = new JSONObject()
                .put("type", rule.type)
                .put("operator", rule.operator)
                .put("value", requireText(rule.value, 256, false))
                .put("value2", requireText(rule.value2, 256, false))
                .put("label", requireText(rule.valueLabel, 256, false));
        // The change-tracking fields exist only from version 5, matching the two key sets in
        // validateTrigger.
        if (version >= 5) {
            trigger.put("compareChangedValue", rule.compareChangedValue)
                    .put("fromValue", rule.fromValue)
                    .put("toValue", rule.toValue)
                    .put("onEveryChange", rule.onEveryChange);
        }
        // The key is always present; validateTrigger requires an object for "changed" and "equals"
        // triggers and JSONObject.NULL for all others.
        trigger.put("target", rule.target == null ? JSONObject.NULL : targetToJson(rule.target));
        return trigger;
    }

    /**
     * Builds an id-to-definition map from the "variables" array, absent below version 4, then
     * walks the whole rule against it. Duplicate ids were already rejected by validateRule.
     */
    private static void checkVariableDefinitions(JSONObject rule, int version) throws Exception {
        Map<Long, DelayCodec.SharedVariable> variables = new HashMap<>();
        JSONArray definitions = rule.optJSONArray("variables");
        if (definitions != null) {
            for (int index = 0; index < definitions.length(); index++) {
                DelayCodec.SharedVariable variable = DelayCodec.SharedVariable.fromJson(
                        definitions.getJSONObject(index));
                variables.put(variable.id, variable);
            }
        }
        checkNodeVersions(rule, version, variables);
    }

    /**
     * Recursively visits every array element and object value in the rule. Checks fire on an
     * object's shape wherever it sits, so the same gates cover rule actions, branch actions,
     * repeat bodies, conditions and targets.
     */
    private static void checkNodeVersions(
            Object node, int version, Map<Long, DelayCodec.SharedVariable> variables) throws Exception {
        if (node instanceof JSONArray) {
            JSONArray list = (JSONArray) node;
            for (int index = 0; index < list.length(); index++) {
                checkNodeVersions(list.get(index), version, variables);
            }
            return;
        }
        if (!(node instanceof JSONObject)) return;
        JSONObject object = (JSONObject) node;
        // A non-empty result marks a broadcast action kind. Its request code, computed from the
        // restored name plus the value, must not exceed the version, mirroring how buildShare
        // chose the version.
        String reference = BroadcastPolicy.fromActionName(object.optString("kind"));
        if (!reference.isEmpty() && version < BroadcastPolicy.requestCodeOf(
                reference + object.optString("value"))) {
            throw new IllegalArgumentException("Say 动作需要新版分享格式");
        }
        if (("jilisten".equals(object.optString("kind"))
                || "jilistenPlaylist".equals(object.optString("kind"))) && version < 10) {
            throw new IllegalArgumentException("吉听动作需要新版分享格式");
        }
        if ("mediaVolume".equals(object.optString("kind")) && version < 9) {
            throw new IllegalArgumentException("固定音量需要新版分享格式");
        }
        if ("vehicleProperty".equals(object.optString("kind")) && version < 6) {
            throw new IllegalArgumentException("车辆属性动作需要新版分享格式");
        }
        // Only local-variable targets carry localType. Their id must name a defined variable whose
        // declared type matches exactly.
        if (object.has("localType")) {
            DelayCodec.SharedVariable variable = variables.get(object.getLong("id"));
            if (version < 4 || variable == null
                    || !variable.type.equals(object.getString("localType"))) {
                throw new IllegalArgumentException("变量条件缺少定义或类型不一致");
            }
        }
        // A variable action's value is itself a JSON string. Its id must resolve to a definition,
        // and validateOperation then checks the operation against that definition.
        if ("variable".equals(object.optString("kind"))) {
            JSONObject spec = new JSONObject(object.getString("value"));
            DelayCodec.SharedVariable variable = variables.get(spec.getLong("id"));
            if (version < 4 || variable == null) {
                throw new IllegalArgumentException("变量动作缺少定义");
            }
            DelayCodec.validateOperation(variable, spec);
        }
        // An object that has both a target and holdMs is a hold condition, which needs version 7.
        if (object.has("target") && object.has("holdMs") && version < 7) {
            throw new IllegalArgumentException("持续条件需要新版分享格式");
        }
        // A repeat body is stored as a JSON string, which the generic key walk below would only
        // see as text, so it is parsed and walked explicitly.
        if ("repeat".equals(object.optString("kind"))) {
            if (version < 4) {
                throw new IllegalArgumentException("重复动作需要新版分享格式");
            }
            checkNodeVersions(new JSONObject(object.getString("value")), version, variables);
        }
        // Every value is walked, including ones already handled above, so nested objects at any
        // depth are checked.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            checkNodeVersions(object.get(keys.next()), version, variables);
        }
    }

    /**
     * Maps one stored action string to a {kind, label, value} object. Specific encoded forms are
     * tested before the plain prefix tests, and any unrecognised action aborts the export.
     */
    private static JSONObject actionToJson(
            String action, FunctionCatalog catalog, AutomationStore store,
            LabelResolver labelResolver) throws Exception {
        if (AutomationAction.hasAutomationPrefix(action)) {
            AutomationAction spec = AutomationAction.parse(action);
            // Operation "playlist" maps to kind jilistenPlaylist, any other operation to jilisten;
            // scene playlists are refused outright.
            if ("scene_playlist".equals(spec.operation)) {
                throw new IllegalArgumentException("临时歌单场景请在目标车重新选择，暂不能分享");
            }
            return new JSONObject()
                    .put("kind", "playlist".equals(spec.operation) ? "jilistenPlaylist" : "jilisten")
                    .put("label", spec.toDisplayLabel()).put("value", spec.toStoredString());
        }
        // The value is the parsed reference serialised as JSON, which import checks for keys id,
        // name, op and value.
        if (DelayCodec.isVariableRef(action)) {
            return new JSONObject().put("kind", "variable")
                    .put("label", DelayCodec.describeStep(action))
                    .put("value", DelayCodec.parseJsonRef(action).toString());
        }
        // Nested steps are converted recursively and stored as a JSON string; import allows this
        // string up to 32,000 characters.
        if (RepeatStep.isRepeatStep(action)) {
            RepeatStep repeat = RepeatStep.parse(action);
            return new JSONObject().put("kind", "repeat")
                    .put("label", RepeatStep.describe(action))
                    .put("value", new JSONObject()
                            .put("count", repeat.count)
                            .put("intervalMs", repeat.intervalMs)
                            .put("actions", actionsToJson(
                                    repeat.steps, catalog, store, labelResolver)).toString());
        }
        // Only the volume number is sent as text; import re-parses it with
        // MediaVolumeAction.parseVolume.
        if (MediaVolumeAction.isMediaVolumeAction(action)) {
            MediaVolumeAction volume = MediaVolumeAction.parse(action);
            return new JSONObject().put("kind", "mediaVolume")
                    .put("label", MediaVolumeAction.describe(action))
                    .put("value", String.valueOf(volume.volume));
        }
        if (AutomationPropertyAction.isPropertyAction(action)) {
            AutomationPropertyAction propertyAction = AutomationPropertyAction.parse(action);
            // These seven keys are exactly the set validateVehicleProperty requires on import.
            JSONObject spec = new JSONObject()
                    .put("id", propertyAction.target.id)
                    .put("source", propertyAction.target.source)
                    .put("area", propertyAction.target.area)
                    .put("name", propertyAction.target.name)
                    .put("displayName", propertyAction.target.displayName)
                    .put("dataType", propertyAction.target.dataType)
                    .put("value", propertyAction.value);
            return new JSONObject().put("kind", "vehicleProperty")
                    .put("label", requireText(propertyAction.describe(), 200, true))
                    .put("value", spec.toString());
        }
        // The remaining actions are plain strings. value stays empty for kinds that carry no
        // payload, such as home, mute and app actions.
        String kind;
        String value = "";
        String label;
        if (action.startsWith("automation-wait:")) {
            value = action.substring("automation-wait:".length());
            label = DelayValues.formatDelay(DelayValues.parseDelayMillis(value));
            kind = "wait";
        } else if (BroadcastPolicy.hasActionPrefix(action)) {
            kind = BroadcastPolicy.toActionName(action);
            value = BroadcastPolicy.buildActionValue(action);
            label = BroadcastPolicy.describeAction(action);
        } else if (SpeechCodec.isSpeechPayload(action)) {
            kind = "routedSpeech";
            // 21 is the length of "automation-speech-v1:", which validateActionList prepends again
            // before calling SpeechCodec.decode.
            value = action.substring(21);
            label = "播报“" + AutomationActions.extractPayload(action)
                    + "” · 音频通道 " + SpeechCodec.getUsage(action);
        } else if (action.startsWith("automation-say:")) {
            kind = "speak";
            value = AutomationActions.extractPayload(action);
            label = "播报“" + value + "”";
        } else if (action.startsWith("automation-notice:")) {
            kind = "notice";
            value = AutomationActions.extractPayload(action);
            label = "提醒“" + value + "”";
        } else if (action.startsWith("app-close:")) {
            // The value stays empty, so only a label travels and the app itself is not identified
            // in the share.
            kind = "closeApp";
            label = labelResolver == null ? "关闭已安装应用" : labelResolver.resolveLabel(action);
        } else if ("app-home".equals(action)) {
            kind = "home";
            label = "回桌面";
        } else if ("media-mute-on".equals(action)) {
            kind = "mute";
            label = "媒体静音";
        } else if ("media-mute-off".equals(action)) {
            kind = "unmute";
            label = "解除媒体静音";
        } else if (AutomationStore.isAutomationTag(action)) {
            AutomationStore.Rule nested = store.findRule(action.substring(11));
            kind = "automation";
            label = nested == null ? "运行另一条自动执行" : "运行“" + nested.name + "”";
        } else if (AutomationStore.isFixedSlot(action)) {
            // A fixed slot's value is replaced through functionParamValue by the matching
            // parameter label when the binding lists one.
            AutomationStore.FixedSlot slot = AutomationStore.parseFixedSlot(action);
            FunctionCatalog.Binding entry = catalog.findBinding(slot.id);
            // Bindings whose action carries the Mijia prefix are refused in both function
            // branches, here and just below.
            if (entry != null && MeshDeviceModel.hasMijiaPrefix(entry.action)) {
                throw new IllegalArgumentException("米家设备动作仅供本机使用，请移除后再分享");
            }
            kind = "function";
            label = entry == null ? "已删除的功能" : entry.title;
            value = entry == null ? "" : functionParamValue(entry, slot.value);
        } else if (DeviceRepository.isFunctionAction(action)) {
            FunctionCatalog.Binding entry = catalog.bindingForDevice(action);
            if (entry != null && MeshDeviceModel.hasMijiaPrefix(entry.action)) {
                throw new IllegalArgumentException("米家设备动作仅供本机使用，请移除后再分享");
            }
            kind = "function";
            label = entry == null ? "已删除的功能" : entry.title;
        } else if (CapabilityStore.isAppKey(action) || action.startsWith("app-toggle:")) {
            kind = "openApp";
            label = labelResolver == null ? "打开已安装应用" : labelResolver.resolveLabel(action);
        } else {
            throw new IllegalArgumentException("动作“" + action + "”暂不支持离线分享，请先调整这条规则");
        }
        // The final limits match import: label non-blank and at most 200 characters, value at most
        // 256, or 1,000 for routedSpeech.
        return new JSONObject()
                .put("kind", kind)
                .put("label", requireText(label, 200, true))
                .put("value", requireText(value, "routedSpeech".equals(kind) ? 1000 : 256, false));
    }

    /**
     * Keeps the list order; the first action that cannot be shared aborts the whole export.
     */
    private static JSONArray actionsToJson(
            List<String> actions, FunctionCatalog catalog, AutomationStore store,
            LabelResolver labelResolver) throws Exception {
        JSONArray output = new JSONArray();
        for (String action : actions) output.put(actionToJson(action, catalog, store, labelResolver));
        return output;
    }

    /**
     * Checks the rule's key set for its version: 7 keys at version 1, 12 at versions 2 and 3, and
     * 13, adding variables, from version 4. Then it checks every field.
     */
    private static void validateRule(JSONObject rule, int version) throws Exception {
        if (version == 1) {
            requireExactKeys(rule, "name", "trigger", "conditions", "conditionLogic",
                    "actions", "elseActions", "settings");
        } else if (version >= 4) {
            requireExactKeys(rule, "variables", "name", "trigger", "conditions", "conditionLogic",
                    "actions", "elseActions", "settings", "conditionTree", "branches",
                    "allBranches", "finalActions");
            // At most 16 variable definitions, each parsed by SharedVariable.fromJson; a repeated
            // id rejects the share.
            JSONArray definitions = requireArray(rule, "variables", 16, true);
            Set<Long> ids = new HashSet<>();
            for (int index = 0; index < definitions.length(); index++) {
                if (!ids.add(DelayCodec.SharedVariable.fromJson(
                        definitions.getJSONObject(index)).id)) {
                    throw new IllegalArgumentException("变量标识重复");
                }
            }
        } else {
            requireExactKeys(rule, "name", "trigger", "conditions", "conditionLogic",
                    "actions", "elseActions", "settings", "conditionTree", "branches",
                    "allBranches", "finalActions");
        }
        requireString(rule, "name", 100, true);
        String conditionLogic = requireString(rule, "conditionLogic", 3, true);
        if (!"AND".equals(conditionLogic) && !"OR".equals(conditionLogic)) {
            throw new IllegalArgumentException("条件关系无效");
        }
        validateTrigger(requireObject(rule, "trigger"), version);

        // The flat condition list may be empty but holds at most 8 entries.
        JSONArray conditions = requireArray(rule, "conditions", 8, true);
        for (int index = 0; index < conditions.length(); index++) {
            validateCondition(conditions.getJSONObject(index));
        }
        // The main actions may be empty only when branches exist. Version 1 has no branches, so it
        // needs at least one action.
        JSONArray branches = version >= 2 ? requireArray(rule, "branches", 16, true) : new JSONArray();
        validateActions(requireArray(rule, "actions", 16, branches.length() > 0));
        validateActions(requireArray(rule, "elseActions", 16, true));
        if (version >= 2) {
            requireBoolean(rule, "allBranches");
            requireBoolean(rule, "finalActions");
            validateConditionTree(rule);
            for (int index = 0; index < branches.length(); index++) {
                JSONObject branch = branches.getJSONObject(index);
                // Branch elseActions are allowed, and required, only from version 8.
                if (version >= 8) {
                    requireExactKeys(branch, "name", "conditions", "conditionLogic",
                            "conditionTree", "fromTime", "untilTime", "actions", "elseActions");
                    validateActions(requireArray(branch, "elseActions", 16, true));
                } else {
                    requireExactKeys(branch, "name", "conditions", "conditionLogic",
                            "conditionTree", "fromTime", "untilTime", "actions");
                }
                requireString(branch, "name", 100, false);
                requireLogicOperator(branch, "conditionLogic");
                JSONArray branchConditions = requireArray(branch, "conditions", 8, true);
                for (int condIndex = 0; condIndex < branchConditions.length(); condIndex++) {
                    validateCondition(branchConditions.getJSONObject(condIndex));
                }
                validateConditionTree(branch);
                validateActions(requireArray(branch, "actions", 16, true));
                validateTimeRange(branch);
            }
        }

        // executionPolicy is required from version 3, forbidden below it, and must be a mode that
        // TriggerManager accepts.
        JSONObject settings = requireObject(rule, "settings");
        if (version >= 3) {
            requireExactKeys(settings, "time", "intervalMs", "holdMs", "cooldownMs", "fromTime", "untilTime", "executionPolicy");
            if (!TriggerManager.isValidRepeatMode(requireString(settings, "executionPolicy", 16, true))) {
                throw new IllegalArgumentException("重复触发方式无效");
            }
        } else {
            requireExactKeys(settings, "time", "intervalMs", "holdMs", "cooldownMs", "fromTime", "untilTime");
        }
        String time = requireString(settings, "time", 5, true);
        String fromTime = requireString(settings, "fromTime", 5, false);
        String untilTime = requireString(settings, "untilTime", 5, false);
        // time must be valid. fromTime and untilTime must be either both empty, or both valid and
        // different. For example, "08:00" to "08:00" is rejected even though each time is valid.
        if (!AutomationStore.isValidTime(time)
                || !(fromTime.isEmpty() && untilTime.isEmpty())
                && (!AutomationStore.isValidTime(fromTime) || !AutomationStore.isValidTime(untilTime)
                || fromTime.equals(untilTime))) {
            throw new IllegalArgumentException("分享的时间设置无效");
        }
        // intervalMs must be 1 minute to 24 hours for every trigger type, holdMs 0 to 1 hour, and
        // cooldownMs 0 to 24 hours.
        requireLongInRange(settings, "intervalMs", 60000, 24L * 60L * 60L * 1000L);
        requireLongInRange(settings, "holdMs", 0, 60L * 60L * 1000L);
        requireLongInRange(settings, "cooldownMs", 0, 24L * 60L * 60L * 1000L);
    }

    private static void validateTrigger(JSONObject trigger, int version) throws Exception {
        // Sequence triggers need version 9 and a window of 1 second to 1 hour. Each part must be a
        // "changed" or "equals" trigger, validated recursively with the same version.
        if ("sequence-v1".equals(trigger.optString("type"))) {
            if (version < 9) throw new IllegalArgumentException("顺序事件需要新版分享格式");
            requireExactKeys(trigger, "type", "windowMs", "first", "second");
            requireLongInRange(trigger, "windowMs", 1000, 60L * 60L * 1000L);
            for (String key : Arrays.asList("first", "second")) {
                JSONObject part = requireObject(trigger, key);
                String partType = part.optString("type");
                if (!Arrays.asList("changed", "equals").contains(partType)) {
                    throw new IllegalArgumentException("顺序事件不支持此来源");
                }
                validateTrigger(part, version);
                // getJSONObject is reached only after the recursive call, which already required
                // an object target for these two types.
                if (part.getJSONObject("target").has("localType")) {
                    throw new IllegalArgumentException("顺序事件不支持本地变量");
                }
            }
            return;
        }
        // From version 5 the trigger carries exactly ten keys, and the four change-tracking fields
        // are type-checked here.
        if (version >= 5) {
            requireExactKeys(trigger, "type", "target", "operator", "value", "value2", "label",
                    "compareChangedValue", "fromValue", "toValue", "onEveryChange");
            requireBoolean(trigger, "compareChangedValue");
            requireBoolean(trigger, "onEveryChange");
            requireString(trigger, "fromValue", 256, false);
            requireString(trigger, "toValue", 256, false);
        } else {
            requireExactKeys(trigger, "type", "target", "operator", "value", "value2", "label");
        }
        String type = requireString(trigger, "type", 32, true);
        if (!Arrays.asList("changed", "equals", "interval", "daily", "boot", "manual").contains(type)) {
            throw new IllegalArgumentException("分享的触发方式无效");
        }
        Object targetValue = trigger.opt("target");
        if ("changed".equals(type) || "equals".equals(type)) {
            if (!(targetValue instanceof JSONObject)) {
                throw new IllegalArgumentException("分享缺少车辆状态");
            }
            validateVehicleState((JSONObject) targetValue);
        } else if (targetValue != JSONObject.NULL) {
            throw new IllegalArgumentException("分享包含无关车辆状态");
        }
        // The value and value2 contents are checked only for "equals" triggers, or for "changed"
        // triggers that compare the changed value.
        validateComparison(requireString(trigger, "operator", 16, true),
                requireString(trigger, "value", 256, false),
                requireString(trigger, "value2", 256, false),
                "equals".equals(type) || trigger.optBoolean("compareChangedValue"));
        // "changed_within" is not a valid trigger operator, and compareChangedValue may be true
        // only on "changed" triggers.
        if ("changed_within".equals(trigger.optString("operator")) ||
                trigger.optBoolean("compareChangedValue") && !"changed".equals(type)) {
            throw new IllegalArgumentException("触发比较方式无效");
        }
        requireString(trigger, "label", 256, false);
    }

    private static void validateActions(JSONArray actions) throws Exception { validateActionList(actions, false); }

    /**
     * Checks each action's keys, kind and per-kind value. inRepeat is true only inside a repeat
     * body, where another repeat or an "automation" action is rejected.
     */
    private static void validateActionList(JSONArray actions, boolean inRepeat) throws Exception {
        for (int index = 0; index < actions.length(); index++) {
            JSONObject action = actions.getJSONObject(index);
            requireExactKeys(action, "kind", "label", "value");
            String kind = requireString(action, "kind", 32, true);
            requireString(action, "label", 200, true);
            // Value limits per kind: repeat 32,000 characters, vehicleProperty 2,400, variable and
            // routedSpeech 1,000, all others 256.
            int maxValue = "repeat".equals(kind) ? 32_000 : "vehicleProperty".equals(kind) ? 2_400
                    : "variable".equals(kind) || "routedSpeech".equals(kind) ? 1_000 : 256;
            String value = requireString(action, "value", maxValue, false);
            if ("jilisten".equals(kind)) {
                if ("playlist".equals(AutomationAction.parse(value).operation)) {
                    throw new IllegalArgumentException("分享歌单须在本机重新选择");
                }
            } else if ("jilistenPlaylist".equals(kind)) {
                if (!value.isEmpty()) throw new IllegalArgumentException("分享不能携带本机歌单标识");
            } else if ("mediaVolume".equals(kind)) {
                MediaVolumeAction.parseVolume(value);
            } else if ("vehicleProperty".equals(kind)) {
                validateVehicleProperty(new JSONObject(value));
            } else if (!BroadcastPolicy.fromActionName(kind).isEmpty()) {
                // The built value is discarded; the call serves only as the check, as do the
                // parseVolume, decode, parseDelayMillis and toEvccValue calls nearby.
                BroadcastPolicy.buildActionValue(BroadcastPolicy.fromActionName(kind), value);
            } else if ("routedSpeech".equals(kind)) {
                SpeechCodec.decode("automation-speech-v1:" + value);
            } else if ("repeat".equals(kind)) {
                if (inRepeat) throw new IllegalArgumentException("不能嵌套重复");
                JSONObject repeat = new JSONObject(value);
                requireExactKeys(repeat, "count", "intervalMs", "actions");
                // A repeat runs 1 to 20 times, 1 to 60 seconds apart, with 1 to 16 actions in its
                // body.
                requireLongInRange(repeat, "count", 1, 20);
                requireLongInRange(repeat, "intervalMs", 1_000, 60_000);
                validateActionList(requireArray(repeat, "actions", 16, false), true);
            } else if ("variable".equals(kind)) {
                JSONObject variable = new JSONObject(value);
                requireExactKeys(variable, "id", "name", "op", "value");
                requireLongInRange(variable, "id", 1, Long.MAX_VALUE);
                requireString(variable, "name", 40, true);
                if (!Arrays.asList("set", "add", "toggle", "reset").contains(
                        requireString(variable, "op", 10, true))) {
                    throw new IllegalArgumentException("变量操作无效");
                }
                requireString(variable, "value", 200, false);
            } else {
                // Kinds that carry no structured value; any kind outside this set, including an
                // unknown broadcast name, is rejected.
                Set<String> kinds = new HashSet<>(Arrays.asList("wait", "speak", "notice",
                        "closeApp", "home", "mute", "unmute", "automation", "function", "openApp"));
                if (!kinds.contains(kind) || inRepeat && "automation".equals(kind)) {
                    throw new IllegalArgumentException("分享动作类型无效");
                }
                if ("wait".equals(kind)) DelayValues.parseDelayMillis(value);
                // Spoken and notice text must be non-blank and at most 200 characters, tighter
                // than the 256 the value field allows.
                if (("speak".equals(kind) || "notice".equals(kind))
                        && (value.trim().isEmpty() || value.length() > 200)) {
                    throw new IllegalArgumentException("提醒文字无效");
                }
            }
        }
    }

    /**
     * A null tree means the flat list is used instead. A real tree requires that list to be empty,
     * and its root must be a group.
     */
    private static void validateConditionTree(JSONObject owner) throws Exception {
        Object value = owner.opt("conditionTree");
        if (value == JSONObject.NULL) return;
        if (!(value instanceof JSONObject) || owner.getJSONArray("conditions").length() != 0) {
            throw new IllegalArgumentException("组合条件结构无效");
        }
        JSONObject root = (JSONObject) value;
        if (!"group".equals(root.optString("kind"))) {
            throw new IllegalArgumentException("组合条件必须以组开始");
        }
        // counts[0] counts nodes of any kind and counts[1] counts leaf conditions. The array is
        // shared across the recursion, so the limits of 24 and 8 apply to the whole tree.
        validateConditionGroup(root, 1, new int[2]);
    }

    /**
     * The root is at depth 1, and groups are allowed only down to depth 3, while leaves may sit
     * one level lower. For example, group, group, group, condition passes, but a group at depth 4
     * fails. Only the root group may have no children.
     */
    private static void validateConditionGroup(JSONObject group, int depth, int[] counts) throws Exception {
        if (++counts[0] > 24) throw new IllegalArgumentException("条件组过多");
        String kind = requireString(group, "kind", 16, true);
        if ("condition".equals(kind)) {
            requireExactKeys(group, "kind", "condition");
            if (++counts[1] > 8) throw new IllegalArgumentException("条件过多");
            validateCondition(requireObject(group, "condition"));
        } else if ("group".equals(kind)) {
            requireExactKeys(group, "kind", "logic", "children");
            requireLogicOperator(group, "logic");
            if (depth > 3) throw new IllegalArgumentException("条件组层级过多");
            JSONArray children = requireArray(group, "children", 24, depth == 1);
            for (int index = 0; index < children.length(); index++) {
                validateConditionGroup(children.getJSONObject(index), depth + 1, counts);
            }
        } else throw new IllegalArgumentException("条件结构无效");
    }

    /**
     * A condition with holdMs carries six keys and a hold of 1 ms to 1 hour. Without holdMs it
     * carries five.
     */
    private static void validateCondition(JSONObject condition) throws Exception {
        if (condition.has("holdMs")) {
            requireExactKeys(condition, "target", "operator", "value", "value2", "label", "holdMs");
            requireLongInRange(condition, "holdMs", 1, 60L * 60L * 1000L);
            // Hold conditions must watch a vehicle property value, not a local variable, and
            // cannot use the "changed_within" or "status_eq" operators.
            if (condition.optJSONObject("target").has("localType")
                    || "changed_within".equals(condition.optString("operator"))
                    || "status_eq".equals(condition.optString("operator"))) {
                throw new IllegalArgumentException("持续满足仅支持车辆属性值");
            }
        } else {
            requireExactKeys(condition, "target", "operator", "value", "value2", "label");
        }
        validateVehicleState(requireObject(condition, "target"));
        // Unlike triggers, a condition's value must be non-blank, and its contents are always
        // checked.
        validateComparison(requireString(condition, "operator", 16, true),
                requireString(condition, "value", 256, true),
                requireString(condition, "value2", 256, false), true);
        requireString(condition, "label", 256, false);
    }

    /**
     * The operator must be known to AutomationStore; the values are checked only when
     * validateValue is true.
     */
    private static void validateComparison(
            String operator, String value, String value2, boolean validateValue) throws Exception {
        if (!AutomationStore.isKnownOperator(operator)) throw new IllegalArgumentException("比较方式无效");
        if (validateValue) AutomationStore.validateCondition(operator, value, value2);
    }

    /**
     * A state reference needs a positive id and a name of 1 to 160 characters. Local variables add
     * localType, which must be BOOLEAN, DOUBLE or STRING.
     */
    private static void validateVehicleState(JSONObject state) throws Exception {
        if (state.has("localType")) {
            requireExactKeys(state, "id", "name", "localType");
            if (!Arrays.asList("BOOLEAN", "DOUBLE", "STRING")
                    .contains(state.getString("localType"))) {
                throw new IllegalArgumentException("变量类型无效");
            }
        } else {
            requireExactKeys(state, "id", "name");
        }
        if (requireLong(state, "id") <= 0) {
            throw new IllegalArgumentException("车辆状态 ID 无效");
        }
        requireString(state, "name", 160, true);
    }

    /**
     * The source is normalised by AdaptApiNames before it is compared with the six allowed names.
     * The area must fit in an int, and the value must convert under the declared data type.
     */
    private static void validateVehicleProperty(JSONObject value) throws Exception {
        requireExactKeys(value, "id", "source", "area", "name", "displayName", "dataType", "value");
        requireLongInRange(value, "id", 1, Long.MAX_VALUE);
        requireLongInRange(value, "area", Integer.MIN_VALUE, Integer.MAX_VALUE);
        if (!Arrays.asList("VHAL", "ECARX_VHAL", "APVP", "VEHICLE_AIDL", "CAPI", "ADAPT_API").contains(
                AdaptApiNames.normalizeAdaptApi(requireString(value, "source", 16, true)))) {
            throw new IllegalArgumentException("车辆动作来源无效");
        }
        requireString(value, "name", 160, true);
        requireString(value, "displayName", 80, false);
        AutomationPropertyAction.toEvccValue(
                requireString(value, "value", 256, true),
                requireString(value, "dataType", 32, true));
    }

    /**
     * Splits the binding's parameter text on ';', then each entry on its first '='. It returns the
     * trimmed text after '=' for the first entry whose trimmed key equals value. With
     * "1=Low;2=High" and value "2" the result is "High". Entries with no key are skipped, and with
     * no match the value comes back unchanged.
     */
    private static String functionParamValue(FunctionCatalog.Binding entry, String value) {
        String params = KeyValueList.labelOf(entry);
        if (params != null) for (String param : params.split(";")) {
            int separator = param.indexOf('=');
            if (separator > 0 && param.substring(0, separator).trim().equals(value)) {
                return param.substring(separator + 1).trim();
            }
        }
        return value;
    }

    /**
     * Refuses playback-state, geographic and Mijia-bound targets. Otherwise it writes only id and
     * name, adding localType for local variables.
     */
    private static JSONObject targetToJson(AutomationStore.PropertyRef target) throws Exception {
        if (JiListenPlaybackState.isOwnProperty(target)) {
            throw new IllegalArgumentException("吉听状态场景请先使用配置备份；接收方需在本机选择吉听播放状态");
        }
        if (GeoRules.isGeoProperty(target)) {
            throw new IllegalArgumentException("包含私人地点坐标，暂不支持分享；可通过配置备份在自己的设备恢复");
        }
        if (EnergyCheck.isMiotConfig(target)) {
            throw new IllegalArgumentException("包含米家设备状态绑定，不能分享；请在目标车机登录米家后重新选择设备");
        }
        JSONObject output = new JSONObject().put("id", target.id)
                .put("name", requireText(target.name, 160, true));
        if (DelayCodec.isLocalRef(target)) {
            output.put("localType", target.dataType);
        }
        return output;
    }

    /**
     * holdMs is passed as null when not positive; org.json then drops the key, so
     * validateCondition takes its five-key path.
     */
    private static JSONObject conditionToJson(AutomationStore.ExtraCondition condition) throws Exception {
        return new JSONObject()
                .put("target", targetToJson(condition.property))
                .put("operator", condition.operator)
                .put("value", requireText(condition.value, 256, true))
                .put("value2", requireText(condition.value2, 256, false))
                .put("label", requireText(condition.label, 256, false))
                .put("holdMs", condition.holdMs > 0 ? condition.holdMs : null);
    }

    /**
     * A node with a condition becomes a leaf. Any other node becomes a group whose children are
     * converted recursively, in order.
     */
    private static JSONObject conditionTreeToJson(BranchRule node) throws Exception {
        if (node.condition != null) {
            return new JSONObject().put("kind", "condition").put("condition", conditionToJson(node.condition));
        }
        JSONArray children = new JSONArray();
        for (BranchRule child : node.children) children.put(conditionTreeToJson(child));
        return new JSONObject().put("kind", "group").put("logic", node.orLogic ? "OR" : "AND").put("children", children);
    }

    /**
     * The same both-empty-or-both-valid-and-different rule that validateRule applies to the
     * rule-level time window.
     */
    private static void validateTimeRange(JSONObject object) {
        String fromTime = requireString(object, "fromTime", 5, false);
        String untilTime = requireString(object, "untilTime", 5, false);
        if (!fromTime.isEmpty() || !untilTime.isEmpty()) {
            if (!AutomationStore.isValidTime(fromTime) || !AutomationStore.isValidTime(untilTime)
                    || fromTime.equals(untilTime)) {
                throw new IllegalArgumentException("分享的时间范围无效");
            }
        }
    }

    /**
     * A missing key and a non-array value both make optJSONArray return null and are rejected.
     * Otherwise the length must be within the maximum and non-zero unless mayBeEmpty.
     */
    private static JSONArray requireArray(
            JSONObject object, String key, int maximum, boolean mayBeEmpty) {
        JSONArray value = object.optJSONArray(key);
        if (value == null || value.length() > maximum || !mayBeEmpty && value.length() == 0) {
            throw new IllegalArgumentException("分享字段 " + key + " 无效");
        }
        return value;
    }

    private static JSONObject requireObject(JSONObject object, String key) {
        JSONObject value = object.optJSONObject(key);
        if (value == null) throw new IllegalArgumentException("分享字段 " + key + " 无效");
        return value;
    }

    /**
     * Only a real JSON string passes; a number or boolean is not coerced to text.
     */
    private static String requireString(
            JSONObject object, String key, int maximum, boolean required) {
        Object value = object.opt(key);
        if (!(value instanceof String)) throw new IllegalArgumentException("分享字段 " + key + " 无效");
        return requireText((String) value, maximum, required);
    }

    /**
     * Null becomes the empty string. The length counts UTF-16 chars, and blankness uses trim.
     * Control characters below 0x20 other than newline and tab are rejected, carriage return
     * included.
     */
    private static String requireText(String value, int maximum, boolean required) {
        String output = value == null ? "" : value;
        if (output.length() > maximum || required && output.trim().isEmpty()) {
            throw new IllegalArgumentException("分享文字字段无效");
        }
        for (int index = 0; index < output.length(); index++) {
            char character = output.charAt(index);
            if (character < 0x20 && character != '\n' && character != '\t') {
                throw new IllegalArgumentException("分享文字含无效字符");
            }
        }
        return output;
    }

    /**
     * Values outside int range are rejected rather than wrapped by the cast.
     */
    private static int requireInt(JSONObject object, String key) {
        long value = requireLong(object, key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("分享数字字段无效");
        }
        return (int) value;
    }

    /**
     * Double and Float are rejected; any other Number is returned through longValue.
     */
    private static long requireLong(JSONObject object, String key) {
        Object value = object.opt(key);
        if (!(value instanceof Number) || value instanceof Double || value instanceof Float) {
            throw new IllegalArgumentException("分享数字字段无效");
        }
        return ((Number) value).longValue();
    }

    private static long requireLongInRange(JSONObject object, String key, long minimum, long maximum) {
        long value = requireLong(object, key);
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("分享数字字段超出范围");
        }
        return value;
    }

    /**
     * Only a real JSON boolean passes; the strings "true" and "false" are rejected.
     */
    private static void requireBoolean(JSONObject object, String key) {
        if (!(object.opt(key) instanceof Boolean)) {
            throw new IllegalArgumentException("分享布尔字段无效");
        }
    }

    private static void requireLogicOperator(JSONObject object, String key) {
        String value = requireString(object, key, 3, true);
        if (!"AND".equals(value) && !"OR".equals(value)) {
            throw new IllegalArgumentException("条件关系无效");
        }
    }

    /**
     * The key count must equal the number of distinct names, every name must be present, and no
     * other key may appear. Together these make the key set exactly equal to the names.
     */
    private static void requireExactKeys(JSONObject object, String... names) {
        Set<String> allowed = new HashSet<>(Arrays.asList(names));
        if (object.length() != allowed.size()) {
            throw new IllegalArgumentException("分享内容包含未知或缺失字段");
        }
        for (String name : names) {
            if (!object.has(name)) throw new IllegalArgumentException("分享内容字段不完整");
        }
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            if (!allowed.contains(iterator.next())) {
                throw new IllegalArgumentException("分享内容包含未知字段");
            }
        }
    }

    private static byte[] gzip(byte[] input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutput = new GZIPOutputStream(output);
        gzipOutput.write(input);
        // finish writes the gzip trailer before the bytes are read; without it the output would be
        // truncated.
        gzipOutput.finish();
        gzipOutput.close();
        return output.toByteArray();
    }

    /**
     * Reads in 2 KB chunks and throws once the running total exceeds MAX_RULE_BYTES, before that
     * chunk is written. The stream is closed even when reading fails.
     */
    private static byte[] gunzip(byte[] input) throws Exception {
        GZIPInputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(input));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int total = 0;
        int read;
        try {
            while ((read = inputStream.read(buffer)) >= 0) {
                total += read;
                if (total > MAX_RULE_BYTES) throw new IllegalArgumentException("分享内容解压后过大");
                output.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        return output.toByteArray();
    }

    /**
     * The CRC is formatted as exactly 8 lowercase hex digits, zero-padded, so 0x1a2b becomes
     * "00001a2b"; parse relies on this fixed width.
     */
    private static String crc32Hex(byte[] value) {
        CRC32 crc = new CRC32();
        crc.update(value);
        return String.format(Locale.ROOT, "%08x", crc.getValue());
    }

    /**
     * Unpadded encoding: each full 3-byte group gives 4 characters, a trailing single byte gives 2
     * and a trailing pair gives 3. For example, 5 bytes give 4 + 3 = 7 characters, which equals
     * the initial capacity (5 × 4 + 2) / 3.
     */
    private static String encodeBase64(byte[] input) {
        StringBuilder output = new StringBuilder((input.length * 4 + 2) / 3);
        for (int index = 0; index < input.length; index += 3) {
            int block = (input[index] & 0xff) << 16;
            if (index + 1 < input.length) block |= (input[index + 1] & 0xff) << 8;
            if (index + 2 < input.length) block |= input[index + 2] & 0xff;
            output.append(BASE64_ALPHABET[(block >>> 18) & 0x3f])
                    .append(BASE64_ALPHABET[(block >>> 12) & 0x3f]);
            if (index + 1 < input.length) {
                output.append(BASE64_ALPHABET[(block >>> 6) & 0x3f]);
            }
            if (index + 2 < input.length) {
                output.append(BASE64_ALPHABET[block & 0x3f]);
            }
        }
        return output.toString();
    }

    private static byte[] decodeBytes(String value) {
        // An unpadded length of 4n + 1 cannot come from any byte count, so it is rejected up
        // front, as is empty data.
        if (value.isEmpty() || value.length() % 4 == 1) {
            throw new IllegalArgumentException("分享内容编码无效");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream((value.length() * 3) / 4);
        int buffer = 0;
        int bits = 0;
        // Each character adds 6 bits, and a byte is emitted whenever 8 or more are waiting. Bits
        // shifted out of the int are never needed, because only the low bits are read.
        for (int index = 0; index < value.length(); index++) {
            int digit = base64Value(value.charAt(index));
            if (digit < 0) throw new IllegalArgumentException("分享内容编码无效");
            buffer = (buffer << 6) | digit;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                output.write((buffer >>> bits) & 0xff);
            }
        }
        // Leftover bits must be zero, so each byte sequence has only one accepted text. For
        // example, 7 characters give 42 bits, or 5 bytes, with 2 bits left that must be 0.
        if (bits > 0 && (buffer & ((1 << bits) - 1)) != 0) {
            throw new IllegalArgumentException("分享内容编码无效");
        }
        return output.toByteArray();
    }

    /**
     * Returns -1 for any character outside the alphabet, including '+', '/' and the padding '='.
     */
    private static int base64Value(char value) {
        if (value >= 'A' && value <= 'Z') return value - 'A';
        if (value >= 'a' && value <= 'z') return value - 'a' + 26;
        if (value >= '0' && value <= '9') return value - '0' + 52;
        if (value == '-') return 62;
        if (value == '_') return 63;
        return -1;
    }
}
