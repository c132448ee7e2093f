/*
 * Rebuilds an automation rule from a shared JSON envelope by walking its trigger, conditions,
 * branches and action lists in a fixed order, handing targets, comparisons and action arrays to an
 * ActionVisitor. Every step passes a continuation, so the next step starts only when the visitor
 * calls back, and the visitor may do so later. The order is trigger targets, then the rule's
 * conditions, then each branch in array order, then actions and else-actions, and finally
 * ActionSink.onRuleReady. buildSharedRule wraps the caller's visitor so that targets marked with
 * localType resolve against the share's own variables.
 */
package com.lanvevio.jiplus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RuleTreeParser {

    /**
     * Each implementation must call the given Runnable or sink to let parsing continue; if it
     * never does, the rule is never delivered.
     */
    interface ActionVisitor {
        void handleTarget(JSONObject rule, AutomationStore.Rule target, Runnable onComplete);

        void handleComparison(JSONObject condition, ComparisonSink sink);

        /**
         * actions may be null when the key is absent, since callers pass optJSONArray.
         */
        void handleActions(JSONArray actions, List<String> target, Runnable onComplete);
    }

    interface ComparisonSink {
        void onComparisonReady(AutomationStore.ExtraCondition condition);
    }

    interface ActionSink {
        void onRuleReady(AutomationStore.Rule rule);
    }

    /**
     * Receives a parsed group, which is either a single-condition leaf or a group with children.
     */
    private interface GroupSink {
        void onGroupReady(BranchRule group);
    }

    // Rebuilds a shared rule for the current vehicle. Targets that refer to a shared
    // variable are resolved locally; everything else goes to the given visitor.
    static void buildSharedRule(AutomationShareCodec.ParsedShare parsed, String currentVehicle,
            ActionVisitor visitor, ActionSink sink) {
        JSONObject envelope = parsed.rule;
        JSONObject trigger = envelope.optJSONObject("trigger");
        JSONObject settings = envelope.optJSONObject("settings");
        // The imported rule starts disabled and bound to the receiving vehicle, whatever the share
        // held.
        AutomationStore.Rule rule = new AutomationStore.Rule();
        rule.name = parsed.getName();
        rule.vehicle = currentVehicle;
        rule.enabled = false;
        try {
            // Variables are loaded before any target is read, because variableTarget looks them up
            // on this same rule by id.
            JSONArray variables = envelope.optJSONArray("variables");
            if (variables != null) {
                for (int i = 0; i < variables.length(); i++) {
                    rule.variables.add(DelayCodec.SharedVariable.fromJson(variables.getJSONObject(i)));
                }
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("分享变量定义无效", ex);
        }
        // Targets and comparisons whose target carries localType resolve to the share's variables;
        // all others, and every action list, go to the caller's visitor.
        ActionVisitor shareVisitor = new ActionVisitor() {
            AutomationStore.PropertyRef variableTarget(JSONObject target) {
                try {
                    DelayCodec.SharedVariable variable = DelayCodec.findVariable(
                            rule, target.getLong("id"));
                    String expectedType = target.getString("localType");
                    // The type recorded in the target must equal the variable's declared type.
                    // This throw is caught below and rewrapped, so callers see only the combined
                    // message.
                    if (!variable.type.equals(expectedType)) {
                        throw new IllegalArgumentException("变量类型不匹配");
                    }
                    return variable.toCondition();
                } catch (Exception ex) {
                    throw new IllegalArgumentException("分享变量不存在或类型不匹配", ex);
                }
            }

            @Override
            public void handleTarget(JSONObject node, AutomationStore.Rule t, Runnable done) {
                JSONObject target = node.optJSONObject("target");
                // A variable target completes synchronously by running done directly.
                if (target != null && target.has("localType")) {
                    t.target = variableTarget(target);
                    done.run();
                } else {
                    visitor.handleTarget(node, t, done);
                }
            }

            @Override
            public void handleComparison(JSONObject node, ComparisonSink ready) {
                JSONObject target = node.optJSONObject("target");
                if (target != null && target.has("localType")) {
                    ready.onComparisonReady(new AutomationStore.ExtraCondition(
                            variableTarget(target), node.optString("operator"),
                            node.optString("value"), node.optString("value2"),
                            node.optString("label")));
                } else {
                    visitor.handleComparison(node, ready);
                }
            }

            @Override
            public void handleActions(JSONArray actions, List<String> target, Runnable done) {
                visitor.handleActions(actions, target, done);
            }
        };
        // readRuleFields writes these trigger fields again from the same trigger, and there
        // operator defaults to eq instead of empty.
        rule.type = trigger.optString("type");
        rule.operator = trigger.optString("operator");
        rule.value = trigger.optString("value");
        rule.value2 = trigger.optString("value2");
        rule.valueLabel = trigger.optString("label");
        rule.time = settings.optString("time");
        rule.intervalMs = settings.optLong("intervalMs");
        rule.holdMs = settings.optLong("holdMs");
        rule.cooldownMs = settings.optLong("cooldownMs");
        rule.fromTime = settings.optString("fromTime");
        rule.untilTime = settings.optString("untilTime");
        rule.compareChangedValue = trigger.optBoolean("compareChangedValue");
        rule.fromValue = trigger.optString("fromValue");
        rule.toValue = trigger.optString("toValue");
        rule.onEveryChange = trigger.optBoolean("onEveryChange");
        rule.executionPolicy = settings.optString("executionPolicy", "ignore");
        // Only the exact string OR selects any-condition matching; anything else, including a
        // missing key, leaves it false.
        rule.anyCondition = "OR".equals(envelope.optString("conditionLogic"));
        rule.allBranches = envelope.optBoolean("allBranches");
        rule.finalActions = envelope.optBoolean("finalActions");
        rule.importSource = "吉+离线分享";
        rule.importNotes = "已显示中文预览，并按接收车机的当前车型重新匹配。";
        // The trigger is read first; conditions, branches and actions are parsed only from its
        // completion callback.
        readRuleFields(trigger, rule, shareVisitor,
                () -> parseConditionRoot(envelope, shareVisitor, rule, sink));
    }

    private static void parseConditionRoot(JSONObject parent, ActionVisitor visitor,
            AutomationStore.Rule rule, ActionSink sink) {
        parseConditionTree(parent, visitor,
                group -> applyConditionTree(parent, rule, visitor, sink, group));
    }

    private static void applyConditionTree(JSONObject parent, AutomationStore.Rule rule,
            ActionVisitor visitor, ActionSink sink, BranchRule root) {
        // A nested tree is kept as a tree, while a flat conditions list is flattened into rule
        // steps through BranchUtils.applySteps.
        if (parent.optJSONObject("conditionTree") != null) {
            rule.conditionTree = root;
        } else {
            BranchUtils.applySteps(rule, root.getConditions());
        }
        // Branches come after the rule's own conditions and before its actions, and the sink fires
        // last from runElseActions.
        parseBranches(parent.optJSONArray("branches"), 0, rule, visitor,
                () -> runActions(visitor, parent, rule, sink));
    }

    private static void runActions(ActionVisitor visitor, JSONObject parent,
            AutomationStore.Rule rule, ActionSink sink) {
        visitor.handleActions(parent.optJSONArray("actions"), rule.actions,
                () -> runElseActions(visitor, parent, rule, sink));
    }

    private static void runElseActions(ActionVisitor visitor, JSONObject parent,
            AutomationStore.Rule rule, ActionSink sink) {
        visitor.handleActions(parent.optJSONArray("elseActions"), rule.elseActions,
                () -> notifyRuleReady(sink, rule));
    }

    private static void notifyRuleReady(ActionSink sink, AutomationStore.Rule rule) {
        sink.onRuleReady(rule);
    }

    // Reads either a nested "conditionTree" or a flat "conditions" list into one group.
    private static void parseConditionTree(JSONObject parent, ActionVisitor visitor, GroupSink ready) {
        // In the flat form the group's orLogic comes from conditionLogic; e.g. conditionLogic OR
        // with two conditions yields one OR group holding two leaves.
        JSONObject node = parent.optJSONObject("conditionTree");
        if (node != null) {
            parseConditionNode(node, visitor, ready);
            return;
        }
        BranchRule root = new BranchRule();
        root.orLogic = "OR".equals(parent.optString("conditionLogic"));
        parseConditionList(parent.optJSONArray("conditions"), 0, root, visitor,
                () -> ready.onGroupReady(root));
    }

    private static void parseConditionList(JSONArray conditions, int index, BranchRule target,
            ActionVisitor visitor, Runnable done) {
        // Condition index+1 is requested only after index is ready, which keeps children in array
        // order even if the visitor answers later.
        if (index >= conditions.length()) {
            done.run();
            return;
        }
        visitor.handleComparison(conditions.optJSONObject(index), condition -> {
            target.children.add(BranchRule.ofCondition(condition));
            parseConditionList(conditions, index + 1, target, visitor, done);
        });
    }

    private static void parseConditionNode(JSONObject node, ActionVisitor visitor, GroupSink ready) {
        // A node of kind condition is a leaf wrapping one comparison; any other kind becomes a
        // group whose orLogic is set only when logic is OR.
        if ("condition".equals(node.optString("kind"))) {
            visitor.handleComparison(node.optJSONObject("condition"),
                    condition -> ready.onGroupReady(BranchRule.ofCondition(condition)));
            return;
        }
        BranchRule group = new BranchRule();
        group.orLogic = "OR".equals(node.optString("logic"));
        parseConditionChildren(node.optJSONArray("children"), 0, group, visitor,
                () -> ready.onGroupReady(group));
    }

    private static void parseConditionChildren(JSONArray children, int index, BranchRule group,
            ActionVisitor visitor, Runnable done) {
        if (index >= children.length()) {
            done.run();
            return;
        }
        // Each child may itself be a group, so this recurses to any depth before moving to the
        // next sibling.
        parseConditionNode(children.optJSONObject(index), visitor, child -> {
            group.children.add(child);
            parseConditionChildren(children, index + 1, group, visitor, done);
        });
    }

    private static void parseBranches(JSONArray branches, int index, AutomationStore.Rule rule,
            ActionVisitor visitor, Runnable done) {
        // A missing branches array counts as empty, so the rule goes straight on to its actions.
        if (branches == null || index >= branches.length()) {
            done.run();
            return;
        }
        JSONObject node = branches.optJSONObject(index);
        AutomationStore.Branch branch = new AutomationStore.Branch();
        branch.name = node.optString("name");
        branch.anyCondition = "OR".equals(node.optString("conditionLogic"));
        branch.fromTime = node.optString("fromTime");
        branch.untilTime = node.optString("untilTime");
        // Branches use the same tree-or-flat choice as the top level, but flat conditions are
        // appended to the branch's list directly.
        parseConditionTree(node, visitor, root -> {
            if (node.optJSONObject("conditionTree") != null) {
                branch.conditionTree = root;
            } else {
                branch.conditions.addAll(root.getConditions());
            }
            visitor.handleActions(node.optJSONArray("actions"), branch.actions, () -> {
                // The branch is added only after its actions and optional else-actions finish, so
                // rule.branches keeps array order; e.g. branches A and B end up as [A, B].
                Runnable appendAndContinue = () -> {
                    rule.branches.add(branch);
                    parseBranches(branches, index + 1, rule, visitor, done);
                };
                // Else-actions are requested only when the key exists, so a branch without it
                // never passes a null array to the visitor.
                if (node.has("elseActions")) {
                    visitor.handleActions(node.optJSONArray("elseActions"), branch.elseActions, appendAndContinue);
                } else {
                    appendAndContinue.run();
                }
            });
        });
    }

    // A "sequence-v1" trigger holds two nested triggers that are read recursively.
    private static void readRuleFields(JSONObject node, AutomationStore.Rule r, ActionVisitor visitor,
            Runnable done) {
        // Runs for the top-level trigger and for each sequence half; operator defaults to eq when
        // absent.
        r.type = node.optString("type");
        r.operator = node.optString("operator", "eq");
        r.value = node.optString("value");
        r.value2 = node.optString("value2");
        r.valueLabel = node.optString("label");
        r.compareChangedValue = node.optBoolean("compareChangedValue");
        r.fromValue = node.optString("fromValue");
        r.toValue = node.optString("toValue");
        r.onEveryChange = node.optBoolean("onEveryChange");
        // Plain triggers get their target from the visitor; a sequence-v1 node has no target of
        // its own, and only its halves reach the visitor.
        if (!"sequence-v1".equals(r.type)) {
            visitor.handleTarget(node, r, done);
            return;
        }
        SequenceAutomation sequence = new SequenceAutomation();
        sequence.windowMs = node.optLong("windowMs");
        sequence.first = new AutomationStore.Rule();
        sequence.second = new AutomationStore.Rule();
        // Both halves inherit the enclosing rule's vehicle, and a half may itself be sequence-v1
        // and recurse again.
        sequence.first.vehicle = r.vehicle;
        sequence.second.vehicle = r.vehicle;
        // The second half is read only after the first completes, and the sequence is attached
        // last, so r.sequence stays unset until both halves are filled.
        readRuleFields(node.optJSONObject("first"), sequence.first, visitor, () ->
                readRuleFields(node.optJSONObject("second"), sequence.second, visitor, () ->
                        attachSequence(r, sequence, done)));
    }

    private static void attachSequence(AutomationStore.Rule r, SequenceAutomation sequence,
            Runnable done) {
        r.sequence = sequence;
        done.run();
    }

    private RuleTreeParser() {}
}
