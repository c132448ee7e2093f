/*
 * Parses and checks a JSON feature rule for an integer vehicle property, then uses it to step or
 * report levels. A rule is either "segments", which holds groups of distinct level values plus an
 * off value, or "linkedSwitch", which names a boolean companion property. parse builds the rule
 * and validate cross-checks it against the observed key list and the control. nextLevel and
 * progressPermille read the segments through findSegment and parseLevel, and every failure
 * surfaces as an IllegalArgumentException.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeatureRule {
    final String kind;
    final int offValue;
    /**
     * One array per segment, kept in order, filled only for the "segments" kind; no value repeats
     * across segments or equals offValue.
     */
    final List<int[]> segments = new ArrayList<>();
    final JSONObject companion;

    private FeatureRule(JSONObject root) throws JSONException {
        if (requireInt(root.get("schema")) != 1) throw new IllegalArgumentException("功能规则版本不支持");
        kind = root.getString("kind");
        offValue = requireInt(root.get("offValue"));
        if ("segments".equals(kind)) {
            checkKeys(root, "schema", "kind", "offValue", "segments");
            JSONArray jsonSegments = root.getJSONArray("segments");
            if (jsonSegments.length() < 2 || jsonSegments.length() > 8) throw new IllegalArgumentException("档位分段无效");
            Set<Integer> values = new HashSet<>();
            // Seeding the set with offValue makes a segment value equal to the off value count as
            // an overlap, so each level sits in at most one segment.
            values.add(offValue);
            for (int i = 0; i < jsonSegments.length(); i++) {
                JSONArray jsonSegment = jsonSegments.getJSONArray(i);
                if (jsonSegment.length() < 2 || jsonSegment.length() > 32) throw new IllegalArgumentException("档位分段无效");
                int[] segment = new int[jsonSegment.length()];
                for (int j = 0; j < segment.length; j++) {
                    segment[j] = requireInt(jsonSegment.get(j));
                    if (!values.add(segment[j])) throw new IllegalArgumentException("档位分段重叠");
                }
                segments.add(segment);
            }
            companion = null;
            return;
        }
        if ("linkedSwitch".equals(kind)) {
            checkKeys(root, "schema", "kind", "offValue", "companion");
            companion = root.getJSONObject("companion");
            // checkKeys only rejects extra keys; a missing key fails later in get or getString,
            // and parse reports that JSONException as an incomplete rule.
            checkKeys(companion, "source", "propertyId", "areaId", "dataType", "onValue", "offValue");
            String companionSource = AdaptApiNames.normalizeAdaptApi(companion.getString("source"));
            companion.put("source", companionSource);
            int companionAreaId = requireInt(companion.get("areaId"));
            if (!FunctionFilter.CAR_PROPERTY_SOURCES.contains(companionSource)
                    || requireInt(companion.get("propertyId")) <= 0
                    || !FunctionFilter.isValidInt32Range(companionSource, companionAreaId)
                    || !"Bool".equals(companion.getString("dataType")) || !"true".equals(companion.getString("onValue"))
                    || !"false".equals(companion.getString("offValue"))) {
                throw new IllegalArgumentException("联动开关配置无效");
            }
            return;
        }
        throw new IllegalArgumentException("功能规则类型不支持");
    }

    /**
     * Null or empty input means no rule and returns null, and text over 8192 characters is refused
     * before parsing.
     */
    static FeatureRule parse(String json) { if (json == null || json.isEmpty()) return null; if (json.length() > 8192) throw new IllegalArgumentException("功能规则过大"); try { return new FeatureRule(new JSONObject(json)); } catch (JSONException e) { throw new IllegalArgumentException("功能规则不完整", e); } }
    /**
     * Accepts anything whose string form is a finite whole number, so "3.0" gives 3 while "3.5",
     * "NaN" or 1e10 (whose int cast differs) are rejected.
     */
    static int parseLevel(Object value) { try { double number = Double.parseDouble(String.valueOf(value)); if (!Double.isFinite(number) || number != (int) number) throw new NumberFormatException(); return (int) number; } catch (NumberFormatException e) { throw new IllegalArgumentException("当前档位不可读"); } }
    /**
     * Only RW Int32 or Enum properties may carry a rule, and the observed keys must be 2 to 64
     * unique integers including offValue. A segmented rule needs a slider, and its values plus
     * offValue must equal the observed set exactly. A linked switch needs options, and its
     * companion must differ from the main property in id, area or source.
     */
    static void validate(String json, String observedKeys, String control, String type, String access, String source, int propertyId, int areaId) { FeatureRule rule = parse(json); if (rule == null) return; if ("RW".equals(access) && ("Int32".equals(type) || "Enum".equals(type))) { KeyValueList catalog = KeyValueList.parse(observedKeys); Set<Integer> observed = new HashSet<>(); for (String key : catalog.keys) { try { if (!observed.add(Integer.parseInt(key))) throw new IllegalArgumentException("重复档位"); } catch (NumberFormatException e) { throw new IllegalArgumentException("规则需要整数档位映射"); } } if (observed.size() < 2 || observed.size() > 64 || !observed.contains(rule.offValue)) throw new IllegalArgumentException("规则缺少完整档位映射"); if (rule.isSegmented()) { if (!"slider".equals(control)) throw new IllegalArgumentException("分段调节需要滑块"); Set<Integer> ruleValues = new HashSet<>(); ruleValues.add(rule.offValue); for (int[] segment : rule.segments) for (int value : segment) ruleValues.add(value); if (!ruleValues.equals(observed)) throw new IllegalArgumentException("规则与档位映射不一致"); } else { if (!"options".equals(control)) throw new IllegalArgumentException("联动开关需要选项"); if (rule.companion.optInt("propertyId") == propertyId && rule.companion.optInt("areaId") == areaId && AdaptApiNames.isSameAdaptApi(rule.companion.optString("source"), source)) throw new IllegalArgumentException("联动开关不能指向主属性"); } } else throw new IllegalArgumentException("功能规则需要可读写整数属性"); }
    int nextLevel(Object rawCurrent, int quantity, String rawTarget, String observedKeys) {
        // Without segments the target is the explicit one or the observed list's next value from
        // current by quantity, and both current and target must occur among the observed values.
        int current = parseLevel(rawCurrent); if (!isSegmented()) { int target; if (rawTarget != null && !rawTarget.isEmpty()) target = parseLevel(rawTarget); else target = parseLevel(KeyValueList.parse(observedKeys).nextValue(String.valueOf(current), quantity)); if (KeyValueList.parse(observedKeys).indexOfValue(String.valueOf(current)) < 0 || KeyValueList.parse(observedKeys).indexOfValue(String.valueOf(target)) < 0) throw new IllegalArgumentException("当前档位未匹配，未执行"); return target; }
        // An explicit request for the off value is honoured before the segment lookup, so
        // switching off works even from an unmatched level.
        if (rawTarget != null && !rawTarget.isEmpty()) { int requested = parseLevel(rawTarget); if (requested == offValue) return offValue; }
        // An unmatched current level gets its own message when it is the off value, and an
        // explicit target must lie in the current segment.
        int[] segment = findSegment(rawCurrent); if (segment == null) throw new IllegalArgumentException(current == offValue ? "请先在原车开启空调" : "当前档位未匹配，未执行"); int currentIndex = 0; while (segment[currentIndex] != current) currentIndex++; if (rawTarget != null && !rawTarget.isEmpty()) { int target = parseLevel(rawTarget); for (int value : segment) if (value == target) return value; throw new IllegalArgumentException("模式已变化，请重新调节"); }
        // The step is computed in long so a large quantity cannot overflow, and zero counts as one
        // step up. With segment [10,11,12] and current 11, quantity -2 gives index -1 and returns
        // offValue, while quantity 5 clamps to index 2 and returns 12.
        long requestedIndex = (long) currentIndex + (quantity == 0 ? 1 : quantity); return requestedIndex < 0 ? offValue : segment[(int) Math.min(segment.length - 1L, requestedIndex)];
    }
    /**
     * Off reports 0 and an unmatched level -1; otherwise the 1-based position is scaled to 1000,
     * so in a three-value segment the first value gives 333 and the last gives 1000.
     */
    int progressPermille(Object currentValue) { int current = parseLevel(currentValue); if (current == offValue) return 0; int[] segment = findSegment(currentValue); if (segment == null) return -1; for (int index = 0; index < segment.length; index++) if (segment[index] == parseLevel(currentValue)) return ((index + 1) * 1000) / segment.length; return -1; }
    int[] findSegment(Object rawCurrent) { int current = parseLevel(rawCurrent); for (int[] segment : segments) for (int value : segment) if (value == current) return segment; return null; }
    boolean isSegmented() { return "segments".equals(kind); }
    private static void checkKeys(JSONObject object, String... expected) { List<String> allowed = Arrays.asList(expected); Iterator<String> keys = object.keys(); while (keys.hasNext()) if (!allowed.contains(keys.next())) throw new IllegalArgumentException("功能规则包含未知字段"); }
    /**
     * Only JSON numbers whose value is a finite whole int pass, so numeric strings are rejected.
     */
    private static int requireInt(Object value) { if (value instanceof Number) { double number = ((Number) value).doubleValue(); if (Double.isFinite(number) && number == ((Number) value).intValue()) return ((Number) value).intValue(); } throw new IllegalArgumentException("规则数值必须为整数"); }
}
