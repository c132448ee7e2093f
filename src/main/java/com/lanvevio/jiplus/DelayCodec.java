/*
 * Stores per-rule local variables in a private SharedPreferences file and checks their use in
 * conditions and actions. coerceValue is the one type check; reads, writes, operation encoding and
 * rule validation all pass through it. readProperties merges records built from variables with
 * records returned by the car controller, keeping the caller's order. Variable actions are encoded
 * by encodeOperation as "automation-variable:" plus JSON, applied by writeValue through
 * applyOperation, and described for display by describeStep.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class DelayCodec {
    static final String VARIABLE_PREFIX = "automation-variable:";
    static final String LOCAL_SOURCE = "LOCAL";
    static final String TYPE_BOOLEAN = "BOOLEAN";
    static final String TYPE_STRING = "STRING";
    static final String TYPE_DOUBLE = "DOUBLE";

    private final SharedPreferences prefs;

    DelayCodec(Context context) {
        prefs = context.getSharedPreferences("automation_values_v1", Context.MODE_PRIVATE);
    }

    static boolean isVariableRef(String raw) {
        return raw != null && raw.startsWith(VARIABLE_PREFIX);
    }

    static boolean isLocalRef(AutomationStore.PropertyRef ref) {
        return ref != null && LOCAL_SOURCE.equals(ref.source);
    }

    static JSONObject parseJsonRef(String raw) throws JSONException {
        return new JSONObject(raw.substring(VARIABLE_PREFIX.length()));
    }

    /**
     * BOOLEAN accepts exactly "true" or "false". STRING accepts a non-null value of up to 200
     * characters. DOUBLE needs an absolute value of at most 1e9 and at most 6 decimal places, and
     * is returned normalised: "2.500" becomes "2.5", "1E+3" becomes "1000", and "0.1234567" is
     * rejected. A null double fails inside the try, and any other type is invalid.
     */
    static String coerceValue(String type, String rawValue) throws JSONException {
        boolean valid;
        if (TYPE_BOOLEAN.equals(type)) {
            valid = "true".equals(rawValue) || "false".equals(rawValue);
        } else if (TYPE_STRING.equals(type)) {
            valid = rawValue != null && rawValue.length() <= 200;
        } else if (TYPE_DOUBLE.equals(type)) {
            try {
                BigDecimal decimal = new BigDecimal(rawValue);
                // This exception is caught just below, so range and scale failures get the same
                // message as unparsable input.
                if (decimal.abs().compareTo(new BigDecimal("1000000000")) > 0 || decimal.scale() > 6) {
                    throw new NumberFormatException();
                }
                return decimal.stripTrailingZeros().toPlainString();
            } catch (Exception ignored) {
                valid = false;
            }
        } else {
            valid = false;
        }
        if (!valid) throw new JSONException("数值范围为 ±10亿、最多 6 位小数；文字最多 200 字；状态请选择是或否");
        return rawValue;
    }

    /**
     * The key is vehicle/ruleId/variableId/type, so after a variable's type changes, reads miss
     * the old entry and fall back to the initial value.
     */
    private String storageKey(AutomationStore.Rule rule, SharedVariable variable) {
        return rule.vehicle + "/" + rule.ruleId + "/" + variable.id + "/" + variable.type;
    }

    String readValue(AutomationStore.Rule rule, SharedVariable variable) throws JSONException {
        // A stored value is re-checked on each read, so a value that no longer fits the type
        // throws here.
        return coerceValue(variable.type, prefs.getString(storageKey(rule, variable), variable.initial));
    }

    /**
     * Wraps the variable's current value in an LOCAL-source record, filling only the typed field
     * that matches the variable type. A missing variable or a bad value yields null instead of an
     * exception.
     */
    EvccPropertyRecord buildRecord(AutomationStore.Rule rule, AutomationStore.PropertyRef ref) {
        try {
            SharedVariable variable = findVariable(rule, ref.id);
            String value = readValue(rule, variable);
            EvccPropertyDescriptor descriptor = new EvccPropertyDescriptor(LOCAL_SOURCE, variable.id, String.valueOf(variable.id), null, "", variable.name, "", "", "", 0, "Global", variable.type, "RW", "ON_CHANGE", Collections.emptyList(), "", 1L);
            EvccValue evccValue = new EvccValue(variable.type, TYPE_STRING.equals(variable.type) ? value : null, null, TYPE_DOUBLE.equals(variable.type) ? Double.valueOf(value) : null, TYPE_BOOLEAN.equals(variable.type) ? Boolean.valueOf(value) : null, value, value, true, "AVAILABLE", 1L);
            return new EvccPropertyRecord("", ref.toSelector(), LOCAL_SOURCE, descriptor, evccValue, "OK", "", null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * records holds one slot per ref. Local slots are filled at once; remote slots stay null and
     * their positions go into remoteIndexes. Example: refs [local, remote, local] give
     * remoteIndexes [1], and the single remote result fills slot 1. When every ref is local, the
     * listener is called synchronously.
     */
    void readProperties(AutomationStore.Rule rule, List<AutomationStore.PropertyRef> refs, CarFeatureController carController, EvccClient.PropertyListener listener) {
        List<EvccPropertyRecord> records = new ArrayList<>();
        List<AutomationStore.PropertyRef> remoteRefs = new ArrayList<>();
        List<Integer> remoteIndexes = new ArrayList<>();
        for (int index = 0; index < refs.size(); index++) {
            AutomationStore.PropertyRef ref = refs.get(index);
            records.add(isLocalRef(ref) ? buildRecord(rule, ref) : null);
            if (!isLocalRef(ref)) {
                remoteRefs.add(ref);
                remoteIndexes.add(index);
            }
        }
        if (remoteRefs.isEmpty()) { listener.onResult(records, null); return; }
        carController.readGroupedProperties(remoteRefs, rule.hasHoldConditions(), (remoteRecords, error) -> {
            // An error, a null list or a count mismatch fails the whole read, and the local
            // records already built are dropped.
            if (error != null || remoteRecords == null || remoteRecords.size() != remoteRefs.size()) {
                listener.onResult(null, error != null ? error : "车辆状态未返回完整结果");
                return;
            }
            for (int index = 0; index < remoteRecords.size(); index++) {
                records.set(remoteIndexes.get(index), remoteRecords.get(index));
            }
            listener.onResult(records, null);
        });
    }

    String writeValue(AutomationStore.Rule rule, String rawRef) throws JSONException {
        JSONObject operation = parseJsonRef(rawRef);
        SharedVariable variable = findVariable(rule, operation.getLong("id"));
        // reset skips readValue, so a stored value that no longer validates cannot block a reset.
        String current = "reset".equals(operation.getString("op")) ? variable.initial : readValue(rule, variable);
        String updated = applyOperation(variable, current, operation);
        // commit() writes synchronously; a failed write throws so that the rest of the run stops.
        if (!prefs.edit().putString(storageKey(rule, variable), updated).commit()) throw new JSONException("变量保存失败，本次执行已停止");
        return updated;
    }

    /**
     * The operation is validated before encoding, so an invalid combination never gets an encoded
     * string.
     */
    static String encodeOperation(SharedVariable variable, String operationCode, String value) throws JSONException {
        JSONObject json = new JSONObject().put("id", variable.id).put("name", variable.name).put("op", operationCode).put("value", value);
        validateOperation(variable, json);
        return VARIABLE_PREFIX + json;
    }

    /**
     * add sums as BigDecimal and then re-checks the result as DOUBLE: "2.5" plus "0.75" gives
     * "3.25", while "999999999" plus "2" throws. set returns the re-checked value, which for
     * DOUBLE is normalised.
     */
    static String applyOperation(SharedVariable variable, String current, JSONObject operation) throws JSONException {
        validateOperation(variable, operation);
        String operationName = operation.getString("op");
        if ("reset".equals(operationName)) return variable.initial;
        if ("toggle".equals(operationName)) return "true".equals(coerceValue(variable.type, current)) ? "false" : "true";
        if ("add".equals(operationName)) return coerceValue(TYPE_DOUBLE, new BigDecimal(current).add(new BigDecimal(operation.getString("value"))).toPlainString());
        return coerceValue(variable.type, operation.getString("value"));
    }

    /**
     * Allowed pairs: set on any type with a valid value, add only on DOUBLE, toggle only on
     * BOOLEAN, and reset on any type. Every other pair, such as add on STRING, throws.
     */
    static void validateOperation(SharedVariable variable, JSONObject operation) throws JSONException {
        String operationName = operation.getString("op");
        if ("set".equals(operationName)) coerceValue(variable.type, operation.getString("value"));
        else if ("add".equals(operationName) && TYPE_DOUBLE.equals(variable.type)) coerceValue(TYPE_DOUBLE, operation.getString("value"));
        else if (("toggle".equals(operationName) && TYPE_BOOLEAN.equals(variable.type)) || "reset".equals(operationName)) return;
        else throw new JSONException("变量操作与类型不匹配，请重新选择");
    }

    static String formatValue(SharedVariable variable, String value) {
        return TYPE_BOOLEAN.equals(variable.type) ? ("true".equals(value) ? "是" : "否") : value;
    }

    /**
     * Never throws; any parse failure gives the fallback text. Operations other than set, add and
     * toggle get the reset wording.
     */
    static String describeStep(String raw) {
        try {
            JSONObject json = parseJsonRef(raw);
            String operationName = json.getString("op"), value = json.optString("value");
            if ("true".equals(value)) value = "是"; else if ("false".equals(value)) value = "否";
            String suffix = "set".equals(operationName) ? " ← " + value : "add".equals(operationName) ? " 增加 " + value : "toggle".equals(operationName) ? " 切换是 / 否" : " 恢复初始值";
            return json.getString("name") + suffix;
        } catch (Exception ignored) { return "变量步骤无效"; }
    }

    static SharedVariable findVariable(AutomationStore.Rule rule, long id) throws JSONException {
        for (SharedVariable variable : rule.variables) if (variable.id == id) return variable;
        throw new JSONException("变量或自定义状态已不存在，请重新选择");
    }

    /**
     * Checks run in this order: a local trigger target is rejected, there can be at most 16
     * variables, each variable must be valid with a unique id and name, local condition refs must
     * still match their variable, local conditions need valid operators and values, and variable
     * actions must fit their current variable.
     */
    static void validateRule(AutomationStore.Rule rule) throws JSONException {
        if (isLocalRef(rule.target)) throw new JSONException("变量与自定义状态用于执行条件和动作；触发请选择车辆状态、时间或设备按键");
        if (rule.variables.size() > 16) throw new JSONException("每个场景最多 16 个变量或自定义状态");
        Set<Long> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (SharedVariable variable : rule.variables) {
            // Round-tripping through JSON re-runs fromJson's checks (id, name length, type and
            // initial value); the rebuilt object is discarded.
            SharedVariable.fromJson(variable.toJson());
            if (!ids.add(variable.id) || !names.add(variable.name)) throw new JSONException("变量名称或标识重复");
        }
        List<AutomationStore.PropertyRef> refs = new ArrayList<>();
        if (rule.target != null) refs.add(rule.target);
        for (AutomationStore.ExtraCondition condition : rule.allConditions()) refs.add(condition.property);
        for (AutomationStore.PropertyRef ref : refs) {
            if (isLocalRef(ref)) {
                SharedVariable variable = findVariable(rule, ref.id);
                // A ref is stale when its dataType differs from the variable's current type, or
                // when it carries an area or the nativeStatus or compareDisplay flags.
                if (!variable.type.equals(ref.dataType) || ref.area != 0 || ref.nativeStatus || ref.compareDisplay) throw new JSONException("变量类型已改变，请重新选择条件");
            }
        }
        for (AutomationStore.ExtraCondition condition : rule.allConditions()) {
            if (isLocalRef(condition.property)) validateCondition(condition.property, condition.operator, condition.value, condition.value2);
        }
        if (isLocalRef(rule.target) && "equals".equals(rule.type)) {
            validateCondition(rule.target, rule.operator, rule.value, rule.value2);
        }
        for (String action : rule.collectActions()) {
            if (isVariableRef(action)) {
                JSONObject operation = parseJsonRef(action);
                validateOperation(findVariable(rule, operation.getLong("id")), operation);
            }
        }
    }

    /**
     * status_eq is always rejected. BOOLEAN allows only eq and neq, and STRING also allows
     * contains and not_contains. value must coerce to the type, and value2 is checked only for
     * between.
     */
    private static void validateCondition(AutomationStore.PropertyRef ref, String operator, String value, String value2) throws JSONException {
        if ("status_eq".equals(operator)) {
            throw new JSONException("变量条件请选择具体值");
        }
        if (TYPE_BOOLEAN.equals(ref.dataType)
                && !Arrays.asList("eq", "neq").contains(operator)) {
            throw new JSONException("自定义状态仅支持等于或不等于");
        }
        if (TYPE_STRING.equals(ref.dataType)
                && !Arrays.asList("eq", "neq", "contains", "not_contains").contains(operator)) {
            throw new JSONException("文字变量请选择等于、不等于或包含");
        }
        coerceValue(ref.dataType, value);
        if ("between".equals(operator)) coerceValue(ref.dataType, value2);
    }

    /**
     * True when some ref needs the car; local refs and refs matched by the JiListen, Miot-config
     * or geo checks are skipped. An empty list gives false.
     */
    static boolean hasRemoteRefs(List<AutomationStore.PropertyRef> refs) {
        for (AutomationStore.PropertyRef ref : refs) {
            if (!isLocalRef(ref) && !JiListenPlaybackState.isOwnProperty(ref)
                    && !EnergyCheck.isMiotConfig(ref) && !GeoRules.isGeoProperty(ref)) return true;
        }
        return false;
    }

    /**
     * Defaults to a BOOLEAN variable whose initial value is "false".
     */
    static final class SharedVariable {
        long id; String name = ""; String type = TYPE_BOOLEAN; String initial = "false";

        /**
         * The name is trimmed before its length is checked, and the initial value is coerced (and
         * so normalised for DOUBLE). A bad type or initial value is reported before a bad id or
         * name.
         */
        static SharedVariable fromJson(JSONObject json) throws JSONException {
            SharedVariable variable = new SharedVariable();
            variable.id = json.getLong("id");
            variable.name = json.getString("name").trim();
            variable.type = json.getString("type");
            variable.initial = coerceValue(variable.type, json.getString("initial"));
            if (variable.id <= 0 || variable.name.isEmpty() || variable.name.length() > 40) throw new JSONException("变量名称请填写 1～40 个字");
            return variable;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("type", type).put("initial", initial);
        }

        /**
         * Builds a LOCAL ref whose dataType equals the variable type, the match that validateRule
         * checks against.
         */
        AutomationStore.PropertyRef toCondition() {
            AutomationStore.PropertyRef ref = new AutomationStore.PropertyRef();
            ref.source = LOCAL_SOURCE; ref.id = id; ref.name = name; ref.displayName = name; ref.dataType = type; ref.descriptorType = true;
            return ref;
        }
    }
}
