/*
 * Runs a rule's branches one at a time without blocking: the handler evaluates each branch and
 * reports back through a callback, and the next step starts from inside that callback. Actions
 * from every visited branch build up in one shared list, and the MessageCallback receives either
 * that list or null with a warning.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.List;

final class ActionChain {
    interface ConfirmCallback {
        void onConfirm(boolean matched, boolean allowed);
    }

    interface StepHandler {
        void handle(AutomationStore.Branch branch, ConfirmCallback callback);
    }

    interface MessageCallback {
        void onComplete(List<String> actions, String warning);
    }

    static void start(AutomationStore.Rule rule, StepHandler handler, MessageCallback callback) {
        step(rule, handler, callback, 0, new ArrayList<String>(), false);
    }

    // Evaluates the rule's branches one after another, collecting their actions, then appends the rule's own actions.
    private static void step(
            AutomationStore.Rule rule,
            StepHandler handler,
            MessageCallback callback,
            int index,
            List<String> actions,
            boolean anyMatched
    ) {
        // Stops once every branch has been visited or, unless allBranches is set, as soon as any
        // branch has matched; e.g. with two branches where the first matches, only branch 0's
        // actions are kept.
        if (index >= rule.branches.size() || (anyMatched && !rule.allBranches)) {
            // The rule's own actions are added when no branch matched, or after a match only if
            // finalActions is set.
            if (!anyMatched || rule.finalActions) actions.addAll(rule.actions);
            callback.onComplete(actions, "");
            return;
        }
        final AutomationStore.Branch branch = rule.branches.get(index);
        handler.handle(branch, (matched, allowed) -> {
            if (!allowed) {
                // A branch whose state could not be read aborts the whole chain: the actions
                // gathered so far are dropped and the callback gets null.
                callback.onComplete(null, "分支车辆状态暂时不可读，本次不执行");
                return;
            }
            actions.addAll(matched ? branch.actions : branch.elseActions);
            step(rule, handler, callback, index + 1, actions, anyMatched || matched);
        });
    }
}
