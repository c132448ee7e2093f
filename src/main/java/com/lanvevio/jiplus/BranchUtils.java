/*
 * Edits an automation rule's branch list: adding a branch, capturing the rule's conditions, time
 * window and actions as a branch, and loading a branch back into a rule. Copies are made by a
 * toJson and parse round trip, with any JSONException rethrown as IllegalArgumentException.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BranchUtils {
    /**
     * Caps a rule at 16 branches. Adding the first branch replaces actions with a copy of
     * elseActions, empties elseActions and clears finalActions.
     */
    static void addBranch(AutomationStore.Rule rule, AutomationStore.Branch branch) {
        if (rule.branches.size() >= 16) {
            throw new IllegalArgumentException("最多 16 个分支");
        }
        if (rule.branches.isEmpty()) {
            rule.actions = new ArrayList<>(rule.elseActions);
            rule.elseActions.clear();
            rule.finalActions = false;
        }
        rule.branches.add(branch);
    }

    static AutomationStore.Branch snapshotBranch(String name, AutomationStore.Rule rule) {
        AutomationStore.Branch branch = new AutomationStore.Branch();
        branch.name = name;
        // Without a condition tree the flat main conditions are copied; with one, only the
        // normalized tree is stored.
        if (rule.conditionTree == null) {
            branch.conditions.addAll(rule.mainConditions());
        } else {
            branch.conditionTree = rule.conditionTree.normalize();
        }
        branch.anyCondition = rule.anyCondition;
        branch.fromTime = rule.fromTime;
        branch.untilTime = rule.untilTime;
        branch.actions.addAll(rule.actions);
        branch.elseActions.addAll(rule.elseActions);
        try {
            // The JSON round trip detaches the branch from the rule's lists.
            return AutomationStore.Branch.parse(branch.toJson());
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    static AutomationStore.Rule restoreBranch(AutomationStore.Rule rule, AutomationStore.Branch branch) {
        // Works on a copy, so rule is left unchanged, and the result has no branches.
        AutomationStore.Rule next = copyState(rule);
        next.branches.clear();
        next.elseActions = new ArrayList<>(branch.elseActions);
        next.actions = new ArrayList<>(branch.actions);
        List<AutomationStore.ExtraCondition> steps = branch.conditions;
        applySteps(next, steps);
        // Set after applySteps, which nulls conditionTree, so a branch tree survives.
        next.conditionTree = branch.conditionTree == null ? null : branch.conditionTree.normalize();
        next.anyCondition = branch.anyCondition;
        next.fromTime = branch.fromTime;
        next.untilTime = branch.untilTime;
        return copyState(next);
    }

    /**
     * The first step fills the primary condition fields and the rest become extraConditions in
     * order; with no steps condition is null and hold time zero.
     */
    static void applySteps(AutomationStore.Rule rule, List<AutomationStore.ExtraCondition> steps) {
        rule.conditionTree = null;
        rule.condition = null;
        rule.conditionHoldMs = 0;
        rule.extraConditions.clear();
        for (int index = 0; index < steps.size(); index++) {
            AutomationStore.ExtraCondition step = steps.get(index);
            if (index == 0) {
                rule.condition = step.property;
                rule.conditionOperator = step.operator;
                rule.conditionValue = step.value;
                rule.conditionValue2 = step.value2;
                rule.conditionValueLabel = step.label;
                rule.conditionHoldMs = step.holdMs;
            } else {
                rule.extraConditions.add(step);
            }
        }
    }

    static AutomationStore.Rule copyState(AutomationStore.Rule rule) {
        try {
            return AutomationStore.Rule.parseVersionedRule(rule.toJson());
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * The extra fields are set on the parsed copy by hand; extraValues entries are added by
     * reference.
     */
    static AutomationStore.PropertyRef copyEntry(AutomationStore.PropertyRef entry) {
        try {
            AutomationStore.PropertyRef copy = AutomationStore.PropertyRef.parse(entry.toJson());
            copy.extraValues.addAll(entry.extraValues);
            copy.extraText = entry.extraText;
            copy.extraNote = entry.extraNote;
            return copy;
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    static void swapItems(List<?> items, int left, int right) {
        // Out-of-range or negative indexes leave the list unchanged instead of throwing.
        if (left >= 0 && right >= 0 && left < items.size() && right < items.size()) {
            Collections.swap(items, left, right);
        }
    }

    static AutomationStore.Branch createDraft(AutomationStore.Rule rule) {
        AutomationStore.Branch draft = new AutomationStore.Branch();
        // Only a rule with no branches yet lends its actions to the draft.
        if (rule.branches.isEmpty()) {
            draft.actions.addAll(rule.actions);
        }
        return draft;
    }

    /**
     * Finds a string value equal to value anywhere in nested JSON; keys and non-string values
     * never match. In {"a":["x",{"b":"y"}]}, "y" is found but "a" is not.
     */
    static boolean containsText(Object node, String value) {
        if (node instanceof String) {
            return value.equals(node);
        }
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (Iterator<String> it = object.keys(); it.hasNext();) {
                if (containsText(object.opt(it.next()), value)) {
                    return true;
                }
            }
        }
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int index = 0; index < array.length(); index++) {
                if (containsText(array.opt(index), value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
