/*
 * Maps string path keys ("then", "else", "branch-if:N", "branch-actions:N", "branch-else:N") onto
 * a rule's action lists, and decides which node types may attach to a path. branchIndex parses the
 * trailing number, and resolveActions, describePath and normalizePath use it to pick a branch.
 * canResolve wraps resolveActions so that isAllowedChild can test a path without throwing.
 * allPaths lists every path that resolveActions accepts for the rule's current branch count.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class BranchNodes {
    static final String BRANCH_IF_PREFIX = "branch-if:";
    static final String BRANCH_ACTIONS_PREFIX = "branch-actions:";
    static final String BRANCH_ELSE_PREFIX = "branch-else:";
    /**
     * Any sceneType outside these eleven is rejected by isAllowedChild before any path is checked.
     */
    private static final Set<String> KNOWN_TYPES = new HashSet<>(
        Arrays.asList("trigger", "branch", "condition", "action", "wait", "speak", "preset", "property", "variable", "repeat", "jilisten")
    );

    /**
     * A new branch is refused once the rule has 16 branches, even when raw is null. Otherwise a
     * null raw is accepted for any known type. Example: with 2 branches, "branch" accepts
     * "branches" or "branch-if:1" but not "branch-if:2".
     */
    static boolean isAllowedChild(AutomationStore.Rule rule, String sceneType, String raw) {
        if (!KNOWN_TYPES.contains(sceneType)) return false;
        if ("branch".equals(sceneType) && rule.branches.size() >= 16) return false;
        if (raw == null) return true;
        int index = branchIndex(raw);
        boolean branchPath = index >= 0 && index < rule.branches.size();
        if ("trigger".equals(sceneType)) return "trigger".equals(raw);
        if ("branch".equals(sceneType)) return "branches".equals(raw) || branchPath;
        if ("condition".equals(sceneType)) return "conditions".equals(raw) || "branches".equals(raw) || branchPath;
        // normalizePath turns "branch-if:0" into "branch-actions:0", so an action dropped on a
        // branch's condition resolves to that branch's actions list.
        return "branches".equals(raw) || canResolve(rule, normalizePath(raw));
    }

    static List<String> resolveActions(AutomationStore.Rule rule, String raw) {
        // The rule's own lists are returned, so callers that add to them change the rule.
        if ("then".equals(raw)) return rule.actions;
        if ("else".equals(raw)) return rule.elseActions;
        int index = branchIndex(raw);
        // The prefix test is needed because branchIndex also parses "branch-if:" keys; such keys
        // fall through to the exception.
        if (raw != null && raw.startsWith(BRANCH_ACTIONS_PREFIX) && index >= 0 && index < rule.branches.size()) {
            return rule.branches.get(index).actions;
        }
        if (raw != null && raw.startsWith(BRANCH_ELSE_PREFIX) && index >= 0 && index < rule.branches.size()) {
            return rule.branches.get(index).elseActions;
        }
        throw new IllegalArgumentException("请选择动作路径，触发和条件不能当作动作连接");
    }

    /**
     * Returns -1 for null, an unknown prefix or a non-integer suffix ("branch-else:2" gives 2,
     * "branch-if:x" gives -1). A negative or oversized number still passes through, so callers
     * must range-check it.
     */
    static int branchIndex(String raw) {
        if (raw == null) return -1;
        String prefix = raw.startsWith(BRANCH_IF_PREFIX) ? BRANCH_IF_PREFIX
            : raw.startsWith(BRANCH_ACTIONS_PREFIX) ? BRANCH_ACTIONS_PREFIX
            : raw.startsWith(BRANCH_ELSE_PREFIX) ? BRANCH_ELSE_PREFIX : null;
        if (prefix == null) return -1;
        try { return Integer.parseInt(raw.substring(prefix.length())); }
        catch (NumberFormatException ignored) { return -1; }
    }

    static String describePath(AutomationStore.Rule rule, String raw) {
        // The "then" label depends on the branches: with none, it runs when the condition is met;
        // with finalActions set, it is the common ending; with one branch, it runs when that
        // branch fails; otherwise it is the fallback.
        if ("then".equals(raw)) return rule.branches.isEmpty() ? "满足时执行" : rule.finalActions ? "统一收尾" : rule.branches.size() == 1 ? "分支不满足时执行" : "分支兜底";
        if ("else".equals(raw)) return "不满足时执行";
        int index = branchIndex(raw);
        if (index < 0 || index >= rule.branches.size()) throw new IllegalArgumentException("动作路径已不存在");
        // The branch is shown 1-based: "branch-actions:0" gives "分支 1 · name · 满足时执行". Both
        // "branch-if:" and "branch-actions:" keys get the "met" wording.
        return "分支 " + (index + 1) + " · " + rule.branches.get(index).name + (raw.startsWith(BRANCH_ELSE_PREFIX) ? " · 不满足时执行" : " · 满足时执行");
    }

    static String normalizePath(String raw) {
        int index = branchIndex(raw);
        return index >= 0 && !raw.startsWith(BRANCH_ELSE_PREFIX) ? BRANCH_ACTIONS_PREFIX + index : raw;
    }

    /**
     * "branch-if:" keys are never listed; 2 branches give 6 entries in the order then, else,
     * actions:0, else:0, actions:1, else:1.
     */
    static List<String> allPaths(AutomationStore.Rule rule) {
        List<String> paths = new ArrayList<>();
        paths.add("then"); paths.add("else");
        for (int index = 0; index < rule.branches.size(); index++) {
            paths.add(BRANCH_ACTIONS_PREFIX + index);
            paths.add(BRANCH_ELSE_PREFIX + index);
        }
        return paths;
    }

    static boolean canResolve(AutomationStore.Rule rule, String raw) {
        try { resolveActions(rule, raw); return true; }
        catch (IllegalArgumentException ignored) { return false; }
    }
}
