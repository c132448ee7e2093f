/*
 * Finds the first step of an automation rule for which the text function returns a non-empty
 * string, and returns that text prefixed with where the step sits. It searches the then actions,
 * then the else actions, then each numbered branch's actions followed by that branch's else
 * actions. Within a list, steps are checked in order, and the search descends into repeat steps.
 * An empty result means no step produced text.
 */
package com.lanvevio.jiplus;

import java.util.List;
import java.util.function.Function;

final class BranchTextResolver {
    static String resolveCondition(AutomationStore.Rule rule,
            Function<String, String> text) {
        String result = resolveBranch(BranchNodes.describePath(rule, "then"), rule.actions, text);
        if (!result.isEmpty()) {
            return result;
        }
        result = resolveBranch(BranchNodes.describePath(rule, "else"), rule.elseActions, text);
        if (!result.isEmpty()) {
            return result;
        }
        for (int i = 0; i < rule.branches.size(); i++) {
            AutomationStore.Branch branch = rule.branches.get(i);
            // Branch numbers are one-based, so index 2 in branches is labelled branch 3. The
            // branch name is added in corner brackets only when it is non-empty.
            result = resolveBranch("分支 " + (i + 1)
                    + (branch.name.isEmpty() ? "" : "「" + branch.name + "」"),
                    branch.actions, text);
            if (!result.isEmpty()) return result;
            result = resolveBranch("分支 " + (i + 1) + " 不满足时执行",
                    branch.elseActions, text);
            if (!result.isEmpty()) return result;
        }
        return "";
    }

    private static String resolveBranch(String label, List<String> steps,
            Function<String, String> text) {
        for (int i = 0; i < steps.size(); i++) {
            String step = steps.get(i);
            String result = text.apply(step);
            // Look inside repeat steps when the step itself yields nothing
            if (result.isEmpty() && RepeatStep.isRepeatStep(step)) {
                try {
                    result = resolveBranch("重复内部", RepeatStep.parse(step).steps, text);
                } catch (Exception error) {
                    // A repeat step that cannot be parsed reports its exception message as the
                    // found text instead of being skipped.
                    result = error.getMessage();
                }
            }
            if (!result.isEmpty()) {
                // Step numbers are one-based, so a match at index 0 is reported as step 1.
                return label + " · 第 " + (i + 1) + " 步：" + result;
            }
        }
        return "";
    }
}
