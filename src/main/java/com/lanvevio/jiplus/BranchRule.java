/*
 * Builds and checks trees of execution conditions, where each node is either one condition leaf or
 * an AND/OR group of child nodes. parse reads the JSON form recursively and enforces depth and
 * count limits while it builds nodes. toJson writes the same shape back. normalize and
 * validateExecutable therefore round-trip through JSON so that trees built in memory get the same
 * limits as parsed ones. getConditions flattens the leaves, and changeConditions filters that list
 * by operator.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node is a leaf when condition is non-null, and then toJson ignores orLogic and children;
 * otherwise orLogic and children describe a group.
 */
final class BranchRule {
    AutomationStore.ExtraCondition condition;
    boolean orLogic;
    final List<BranchRule> children = new ArrayList<>();

    static BranchRule ofCondition(AutomationStore.ExtraCondition item) {
        BranchRule rule = new BranchRule();
        rule.condition = item;
        return rule;
    }

    /**
     * Each condition becomes its own leaf child. An empty list gives an empty group, which
     * validate accepts only at the root.
     */
    static BranchRule ofGroup(boolean orLogic, List<AutomationStore.ExtraCondition> conditions) {
        BranchRule rule = new BranchRule();
        rule.orLogic = orLogic;
        for (AutomationStore.ExtraCondition item : conditions) {
            rule.children.add(ofCondition(item));
        }
        return rule;
    }

    /**
     * Leaves whose property has nativeStatus set may only use "status_eq". Groups below the root
     * must have at least one child. Each recursive call passes root=false, so only the top call
     * may be an empty group.
     */
    private void validate(boolean root) throws JSONException {
        if (condition != null) {
            if (condition.property.nativeStatus && !"status_eq".equals(condition.operator)) {
                throw new JSONException("本机读取仅用于属性可用状态判断");
            }
            return;
        }
        if (!root && children.isEmpty()) {
            throw new JSONException("空条件组请添加条件或删除");
        }
        for (BranchRule child : children) {
            child.validate(false);
        }
    }

    static final int MAX_GROUP_DEPTH = 3;
    static final int MAX_CONDITIONS = 8;
    static final int MAX_CHILDREN = 24;

    static BranchRule parse(JSONObject object) throws JSONException {
        // The counts array starts at {0, 0} and is shared by the whole recursion, so the limits
        // apply to the tree as a whole, not to each group.
        return parseNode(object, 1, new int[2]);
    }

    /** counts[0] tallies every parsed node, counts[1] the conditions among them. */
    private static BranchRule parseNode(JSONObject object, int depth, int[] counts) throws JSONException {
        // The tally rises before the kind is checked, so leaves count as well as groups. For
        // example, a root group with 23 leaves totals 24 nodes and passes, but a 24th leaf makes
        // 25 and throws.
        if (++counts[0] > MAX_CHILDREN) {
            throw new JSONException("条件组过多");
        }
        BranchRule rule = new BranchRule();
        String kind = object.getString("kind");
        if ("condition".equals(kind)) {
            // A leaf that also carries group keys is rejected rather than having those keys
            // silently dropped.
            if (object.has("children") || object.has("logic")) {
                throw new JSONException("条件结构无效");
            }
            JSONObject item = object.getJSONObject("condition");
            rule.condition = new AutomationStore.ExtraCondition(
                    AutomationStore.PropertyRef.parse(item.getJSONObject("target")),
                    item.getString("operator"), item.getString("value"),
                    item.optString("value2"), item.optString("label"),
                    item.optLong("holdMs"));
            // The ninth condition throws here, before its own validate runs, even if that
            // condition is valid.
            if (++counts[1] > MAX_CONDITIONS) {
                throw new JSONException("每组执行条件最多 8 个车辆状态");
            }
            rule.condition.validate();
        } else if ("group".equals(kind)) {
            // The top node is depth 1 and each nesting level adds one, so groups may sit at depths
            // 1 to 3. Leaves under a depth-3 group are still allowed because this check applies
            // only to groups. A group that carries a "condition" key fails with the same message.
            if (depth > MAX_GROUP_DEPTH || object.has("condition")) {
                throw new JSONException("条件组最多 3 层");
            }
            String logic = object.getString("logic");
            if (!"AND".equals(logic) && !"OR".equals(logic)) {
                throw new JSONException("条件组判断方式无效");
            }
            rule.orLogic = "OR".equals(logic);
            JSONArray values = object.getJSONArray("children");
            // This per-group bound rejects an oversized array before any of its children are
            // parsed.
            if (values.length() > MAX_CHILDREN) {
                throw new JSONException("条件组过多");
            }
            for (int i = 0; i < values.length(); i++) {
                rule.children.add(parseNode(values.getJSONObject(i), depth + 1, counts));
            }
        } else {
            throw new JSONException("无法识别条件结构");
        }
        return rule;
    }

    /**
     * Returns a freshly parsed tree. Any limit violation surfaces as an unchecked
     * IllegalArgumentException, so callers need not declare JSONException.
     */
    BranchRule normalize() {
        try { return parse(toJson()); } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Leaves write only kind and condition; groups always write logic and children. These are
     * exactly the keys parseNode requires for each kind, which keeps the round-trip lossless.
     */
    JSONObject toJson() throws JSONException {
        if (condition != null) {
            return new JSONObject().put("kind", "condition").put("condition", condition.toJson());
        }
        JSONArray values = new JSONArray();
        for (BranchRule child : children) {
            values.put(child.toJson());
        }
        return new JSONObject().put("kind", "group")
                .put("logic", orLogic ? "OR" : "AND").put("children", values);
    }

    private void collectConditions(List<AutomationStore.ExtraCondition> result) {
        if (condition != null) {
            result.add(condition);
        } else {
            for (BranchRule child : children) {
                child.collectConditions(result);
            }
        }
    }

    /**
     * Collects leaves depth-first in child order; nested groups contribute only their leaves.
     */
    List<AutomationStore.ExtraCondition> getConditions() {
        List<AutomationStore.ExtraCondition> result = new ArrayList<>();
        collectConditions(result);
        return result;
    }

    // The "changed_within" conditions of the whole tree, which share one limit.
    List<AutomationStore.ExtraCondition> changeConditions() {
        List<AutomationStore.ExtraCondition> result = getConditions();
        result.removeIf(item -> !"changed_within".equals(item.operator));
        return result;
    }

    /**
     * Checks a parsed copy, so the tree itself is never altered. The parse limits apply first,
     * then the root must be a group, then validate(true) checks the nativeStatus rule and rejects
     * empty subgroups.
     */
    void validateExecutable() throws JSONException {
        BranchRule parsed = parse(toJson());
        if (parsed.condition != null) {
            throw new JSONException("执行条件必须以条件组开始");
        }
        parsed.validate(true);
    }
}
