/*
 * Evaluates an automation rule and its branches into a preview result. Each node's conditions are
 * scored 1, 0 or -1, and those states drive ActionChain to pick which action texts go into
 * messages and which summary explains the path. Time-dependent conditions can come from an
 * optional preview provider; they are computed once, keyed by condition fields, and passed to
 * ConditionEvaluator through valueProvider along with the preloaded records. recordGroups and
 * branchStates are filled in node order, root first, and must be complete before ActionChain.start
 * runs, because visitBranch reads them by position.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ConditionRun {
    /**
     * Holds one record list per node: the root first, then the branches in rule.branches order.
     * Entries are null when no usable preload was given.
     */
    final List<List<EvccPropertyRecord>> recordGroups = new ArrayList<>();
    /**
     * Holds the state per node in the same order as recordGroups: 1 means met, 0 means not met
     * (also when outside the node's time range), and -1 means undecidable.
     */
    final List<Integer> branchStates = new ArrayList<>();
    final List<String> messages = new ArrayList<>();
    String summary = "";
    final AutomationStore.Rule rootNode;
    final String contextKey;
    ConditionEvaluator.RecordEvaluator valueProvider;

    static ConditionRun evaluate(AutomationStore.Rule rule, String contextKey, List<EvccPropertyRecord> preloadedRecords) {
        return evaluateWithValues(rule, contextKey, preloadedRecords, null);
    }

    static ConditionRun evaluateWithValues(AutomationStore.Rule rule, String contextKey, List<EvccPropertyRecord> preloadedRecords,
                                            ConditionEvaluator.RecordEvaluator previewProvider) {
        ConditionRun run = new ConditionRun(rule, contextKey);
        Map<List<String>, Integer> previewResults = new HashMap<>();
        if (previewProvider != null) {
            List<AutomationStore.ExtraCondition> all = rule.allConditions();
            for (int i = 0; i < all.size(); i++) {
                AutomationStore.ExtraCondition condition = all.get(i);
                // only time-dependent conditions are precomputed by the provider
                if (condition.holdMs > 0 || "changed_within".equals(condition.operator)) {
                    // Records are matched by position only when the preload has exactly one per
                    // condition; otherwise the provider gets null. Identical conditions share one
                    // key, so a later result overwrites an earlier one.
                    previewResults.put(recordKey(condition), previewProvider.evaluate(condition,
                            preloadedRecords == null || preloadedRecords.size() != all.size() ? null : preloadedRecords.get(i)));
                }
            }
        }
        // Anything not precomputed misses the map and yields -1. With no preview provider the map
        // is empty, so every lookup yields -1.
        run.valueProvider = (condition, record) -> previewResults.getOrDefault(recordKey(condition), -1);
        List<AutomationStore.Rule> nodes = new ArrayList<>();
        nodes.add(rule);
        for (AutomationStore.Branch branch : rule.branches) nodes.add(branch.toRule(rule.ruleId));
        // offset walks the flat preload. With a root of 2 conditions and branches of 1 and 3, the
        // slices are [0,2), [2,3) and [3,6). This relies on allConditions listing the root's
        // conditions and then each branch's conditions in that same order.
        int offset = 0;
        for (AutomationStore.Rule node : nodes) {
            int count = node.mainConditions().size();
            List<EvccPropertyRecord> records = preloadedRecords == null || preloadedRecords.size() != rule.allConditions().size()
                    ? new ArrayList<>(Collections.nCopies(count, null))
                    : new ArrayList<>(preloadedRecords.subList(offset, offset + count));
            run.recordGroups.add(records);
            // Outside its time window a node counts as 0, not -1, so a root outside its window
            // goes to the else actions.
            int result = AutomationStore.isInTimeRange(contextKey, node.fromTime, node.untilTime)
                    ? ConditionEvaluator.evaluateWithEvaluator(node.toBranchRule(), records, run.valueProvider)
                    : 0;
            run.branchStates.add(result);
            offset += count;
        }
        int rootState = run.branchStates.get(0);
        // An undecidable root stops here with no messages, so neither branch actions nor else
        // actions are added.
        if (rootState == -1) {
            run.summary = "执行条件无法判断：本次不执行，也不进入“不满足时执行”";
            return run;
        }
        if (rootState == 0) {
            run.summary = "执行条件不满足 → " + (rule.elseActions.isEmpty() ? "不执行动作" : "不满足时执行");
            run.messages.addAll(rule.elseActions);
            return run;
        }
        List<String> results = new ArrayList<>();
        // ActionChain calls visitBranch for each branch and then resolveFallback; results collects
        // the matched branch labels for the summary.
        ActionChain.start(rule,
                (branch, next) -> visitBranch(rule, run, results, branch, next),
                (fallback, finalActions) -> resolveFallback(run, rule, results, fallback, finalActions));
        return run;
    }

    private static List<String> recordKey(AutomationStore.ExtraCondition condition) {
        // Arrays.asList compares by value, so conditions with equal fields map to the same preview
        // entry.
        return Arrays.asList(condition.property.key(), condition.operator, condition.value, condition.value2,
                String.valueOf(condition.holdMs), String.valueOf(condition.property.area), condition.property.displayUnit);
    }

    private static String joinPath(List<String> labels) {
        StringBuilder value = new StringBuilder();
        for (String label : labels) {
            if (value.length() > 0) value.append(" → ");
            value.append(label);
        }
        return value.toString();
    }

    private static void visitBranch(AutomationStore.Rule rule, ConditionRun run,
                                    List<String> results, AutomationStore.Branch branch,
                                    ActionChain.ConfirmCallback next) {
        int index = rule.branches.indexOf(branch);
        // Index 0 of branchStates is the root, so branch i is stored at i+1.
        int result = run.branchStates.get(index + 1);
        if (result == 1) results.add("分支 " + (index + 1) + "「" + branch.name + "」");
        // Reports two flags: whether the branch matched, and whether it could be decided; a -1
        // branch is reported as not decidable.
        next.onConfirm(result == 1, result != -1);
    }

    private static void resolveFallback(ConditionRun run, AutomationStore.Rule rule,
                                         List<String> results, List<String> fallback, String finalActions) {
        // A null fallback means the chain stopped on an undecidable branch; messages stay empty.
        if (fallback == null) {
            run.summary = "分支无法判断：本次不执行，也不进入兜底或收尾动作";
            return;
        }
        run.messages.addAll(fallback);
        // Chooses the summary: with no branches, the plain satisfied text; with no branch matched,
        // fallback or final wording depending on rule.finalActions; otherwise the matched labels
        // joined by arrows, for example "A → B".
        run.summary = rule.branches.isEmpty() ? "执行条件满足 → 满足时执行"
                : results.isEmpty() ? "所有分支均不满足 → " + (rule.finalActions ? "统一收尾" : "分支兜底")
                : "执行条件满足 → " + joinPath(results) + (rule.finalActions ? " → 统一收尾" : "");
    }

    static String describeState(int state) {
        // Any state other than 1 or 0, such as -1, reads as unreadable or undecidable.
        return state == 1 ? "满足" : state == 0 ? "不满足" : "无法读取／判断";
    }

    private ConditionRun(AutomationStore.Rule rootRule, String contextKey) {
        this.rootNode = rootRule;
        this.contextKey = contextKey;
    }
}
