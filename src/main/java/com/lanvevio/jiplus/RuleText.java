/*
 * Handles step node ids of the form action-step/<path>/<index>. It parses the path and index out
 * of an id, builds ids, and explains why a link between two nodes is refused. An accepted link is
 * applied by moving the target step to sit right after the source step in their path's action
 * list. Path resolution and action lists come from BranchNodes; linkError returning "" is the
 * precondition for reorderedSteps and moveStep.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.List;

final class RuleText {
    static final String STEP_PREFIX = "action-step/";

    private RuleText() {
    }

    /**
     * Reads the number after the last slash, so action-step/a/b/3 gives 3; null, non-step ids and
     * non-numeric tails give -1.
     */
    static int stepIndex(String nodeId) {
        try {
            return nodeId != null && nodeId.startsWith(STEP_PREFIX)
                    ? Integer.parseInt(nodeId.substring(nodeId.lastIndexOf('/') + 1))
                    : -1;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Inverse of pathOf and stepIndex: stepId("p", 2) gives action-step/p/2.
     */
    static String stepId(String act, int step) {
        return STEP_PREFIX + act + "/" + step;
    }

    /**
     * Checks run in order and the first failure wins; "" means the link is allowed.
     */
    static String linkError(AutomationStore.Rule rule, String from, String to) {
        if (to == null) return "没有落在动作节点上，请拖到同一路径的动作卡片。";
        if (!BranchNodes.canResolve(rule, pathOf(from))) {
            return "起点已不存在，请重新打开场景。";
        }
        if (!BranchNodes.canResolve(rule, pathOf(to))) {
            return "只能连接动作节点；触发、条件和停止节点不能作为下一步。";
        }
        if (!pathOf(from).equals(pathOf(to))) {
            return "不能跨条件路径连接：“" + BranchNodes.describePath(rule, pathOf(from))
                    + "”和“" + BranchNodes.describePath(rule, pathOf(to))
                    + "”由不同条件决定。两边动作均已保留，请在各自路径中添加下一步。";
        }
        if ((from.startsWith(STEP_PREFIX) && !isStepValid(rule, from))
                || (to.startsWith(STEP_PREFIX) && !isStepValid(rule, to))) {
            return "动作已改变或不存在，请收起后重新展开步骤，再选择要连接的动作。";
        }
        // Reached only when an id is a plain path rather than a step id, because step ids were
        // range-checked just above.
        if (!isStepValid(rule, from) || !isStepValid(rule, to)) {
            return "请先点击动作组的“添加下一步”，选择“展开步骤连线”，再连接具体动作。";
        }
        if (from.equals(to)) return "不能把动作连接到自身。";
        // Refuses a link that would leave the order unchanged.
        if (stepIndex(to) == stepIndex(from) + 1) return "这两个动作已经按顺序连接，无需重复连接。";
        return "";
    }

    /**
     * Works on a copy: it removes the target step, then reinserts it right after the source. When
     * the target comes earlier, removing it shifts the source down by one, so inserting at
     * fromIndex still lands after it. For [A,B,C,D], from 3 to 1 gives [A,C,D,B], and from 0 to 2
     * gives [A,C,B,D].
     */
    static List<String> reorderedSteps(
            AutomationStore.Rule rule, String from, String to) {
        String error = linkError(rule, from, to);
        if (!error.isEmpty()) throw new IllegalArgumentException(error);
        List<String> steps = new ArrayList<>(
                BranchNodes.resolveActions(rule, pathOf(from)));
        int fromIndex = stepIndex(from);
        int toIndex = stepIndex(to);
        String moved = steps.remove(toIndex);
        steps.add(fromIndex + (toIndex < fromIndex ? 0 : 1), moved);
        return steps;
    }

    /**
     * reorderedSteps runs first, so a refused link throws before anything is cleared. The list
     * that resolveActions returns is then refilled in place.
     */
    static void moveStep(AutomationStore.Rule rule, String from, String to) {
        List<String> ordered = reorderedSteps(rule, from, to);
        List<String> steps = BranchNodes.resolveActions(rule, pathOf(from));
        steps.clear();
        steps.addAll(ordered);
    }

    /**
     * True only when the index is non-negative and below the size of its path's action list.
     */
    static boolean isStepValid(AutomationStore.Rule rule, String id) {
        String path = pathOf(id);
        return stepIndex(id) >= 0 && BranchNodes.canResolve(rule, path)
                && stepIndex(id) < BranchNodes.resolveActions(rule, path).size();
    }

    /**
     * Strips the prefix and the trailing /index, so action-step/a/b/3 gives a/b. Null, non-step
     * ids and action-step/ with no later slash are returned unchanged.
     */
    static String pathOf(String nodeId) {
        if (nodeId == null || !nodeId.startsWith(STEP_PREFIX)) return nodeId;
        int slash = nodeId.lastIndexOf('/');
        return slash >= STEP_PREFIX.length() ? nodeId.substring(STEP_PREFIX.length(), slash) : nodeId;
    }
}
