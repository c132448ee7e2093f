/*
 * Builds the canvas cards for a rule's conditional branches: one summary card, then for each
 * branch a condition card plus a "met" and a "not met" action card, joined by labelled links.
 * buildBranches drives the pass, buildBranchCard renders each branch and its condition tree
 * through addConditionNode, and buildActionsCard is called twice per branch. Cards and links are
 * addressed by string keys such as "branch-if:0" and "branch-else:0", so a link names the cards by
 * key. Step text, condition text, expansion state and every tap handler come from the BranchHost
 * callbacks.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class BranchCardBuilder {
    /**
     * Callbacks the canvas owner supplies: text for steps and conditions, the expanded state for
     * each card key, and the handlers wired to card taps and add-step buttons.
     */
    interface BranchHost {
        String formatStep(String step);
        boolean isExpanded(String branchKey);
        void setBranchEnabled(int index);
        void openActions(String branchKey);
        String describeCondition(AutomationStore.ExtraCondition item);
        void editBranch(int index, boolean condition);
        void manageBranches();
    }

    private final Context context;
    /**
     * Canvas that receives every card, link and add-step button, and also creates the labels.
     */
    private final CanvasView cardKit;
    private final BranchHost host;

    BranchCardBuilder(Context context, CanvasView cardKit, BranchHost host) {
        this.context = context;
        this.cardKit = cardKit;
        this.host = host;
    }

    /**
     * A rule with no branches adds nothing, not even the summary card or links. The summary text
     * and the closing link depend on allBranches and finalActions, and the links are added only
     * after all branch cards are built.
     */
    void buildBranches(AutomationStore.Rule rule) {
        if (rule.branches.isEmpty()) return;
        LinearLayout box = newColumn();
        box.addView(newText(rule.allBranches ? "从上往下判断，执行每条满足的分支"
                                     : "从上往下判断，命中一条就停止寻找",
                R.dimen.car_text_secondary, false));
        box.addView(newText("共 " + rule.branches.size() + " 条分支 · 已全部展开",
                R.dimen.car_text_secondary, true));
        String branchesKey = "branches";
        cardKit.addCard(branchesKey, rule.allBranches ? "执行所有满足的分支"
                        : "只执行首个满足的分支", box, "管理分支 / 调整判断顺序",
                0xff805bdb, host::manageBranches);
        for (int i = 0; i < rule.branches.size(); i++) buildBranchCard(rule, i);
        // The entry link always targets the first branch's condition card; the early return
        // guarantees index 0 exists.
        cardKit.addLink(branchesKey, "branch-if:0", "开始判断", 0xff805bdb, 0.5f, true);
        // In first-match mode without final actions, the flow leaves from the last branch's
        // not-met card (two branches give "branch-else:1"); otherwise it leaves from the summary
        // card.
        String tail = !rule.allBranches && !rule.finalActions
                ? "branch-else:" + (rule.branches.size() - 1) : branchesKey;
        cardKit.addLink(tail, "then", rule.finalActions ? "可靠判断后统一收尾"
                        : "所有分支均不满足",
                rule.finalActions ? 0xff38b747 : 0xffff6663, 0.5f, false);
    }

    private void buildBranchCard(AutomationStore.Rule rule, int index) {
        AutomationStore.Branch branch = rule.branches.get(index);
        String ifKey = "branch-if:" + index;
        String thenKey = "branch-actions:" + index;
        LinearLayout box = newColumn();
        box.addView(newText((index + 1) + " · " + branch.name, R.dimen.car_text_body, true));
        // Branches without a condition tree get one built by BranchRule.ofGroup from the flat
        // any/all flag and condition list.
        BranchRule tree = branch.conditionTree != null ? branch.conditionTree
                : BranchRule.ofGroup(branch.anyCondition, branch.conditions);
        // The single-element array is a counter shared through the recursion, capping the card at
        // three condition rows in total.
        int[] shown = {3};
        addConditionNode(box, tree, 0, shown);
        // The overflow note counts getConditions() beyond three; five conditions give "另有 2".
        if (tree.getConditions().size() > 3)
            box.addView(newText("另有 " + (tree.getConditions().size() - 3) + " 个条件 · 点此查看完整组合",
                    R.dimen.car_text_secondary, false));
        // The time window line appears only when a start time is set; untilTime is printed as it
        // is.
        if (!branch.fromTime.isEmpty())
            box.addView(newText("并且在 " + branch.fromTime + "～" + branch.untilTime,
                    R.dimen.car_text_secondary, false));
        String next = index + 1 < rule.branches.size() ? "继续判断下一条分支" : "结束分支判断";
        box.addView(newText("不满足：执行本分支不满足动作（可留空）\n"
                + (rule.allBranches ? "本分支结束：" : "不满足后：") + next + "\n无法判断：停止本次执行",
                R.dimen.car_text_secondary, false));
        cardKit.addCard(ifKey, "分支条件 · " + (index + 1), box, "编辑这条分支的条件",
                0xff00aaa4, () -> host.editBranch(index, true));
        buildActionsCard(branch.actions, thenKey, index, false);
        String elseKey = "branch-else:" + index;
        buildActionsCard(branch.elseActions, elseKey, index, true);
        // The chain to the next branch starts at this condition card in all-branches mode, or at
        // the not-met card in first-match mode, because there only a miss continues the search.
        // The last branch adds no chain link; buildBranches closes the flow instead.
        if (index + 1 < rule.branches.size())
            cardKit.addLink(rule.allBranches ? ifKey : elseKey, "branch-if:" + (index + 1),
                    rule.allBranches ? "下一条判断" : "继续判断", 0xff805bdb, 0.5f, true);
        cardKit.addLink(ifKey, thenKey, "满足", 0xff38b747, 0.3f, false);
        cardKit.addLink(ifKey, elseKey, "不满足", 0xffff6663, 0.76f, false);
    }

    /**
     * Previews at most two steps, and a repeat step among them gets a nested box with up to three
     * of its inner steps. If a repeat step fails to parse, only its nested box is dropped and the
     * step line stays.
     */
    private void buildActionsCard(List<String> steps, String key, int index, boolean elseMode) {
        int color = elseMode ? 0xffff6663 : 0xff38b747;
        LinearLayout box = newColumn();
        if (steps.isEmpty()) box.addView(newText("尚未添加动作", R.dimen.car_text_body, false));
        for (int i = 0; i < Math.min(2, steps.size()); i++) {
            TextView line = newText((i + 1) + " · " + host.formatStep(steps.get(i)),
                    R.dimen.car_text_body, true);
            line.setPadding(0, dp(8), 0, dp(8));
            box.addView(line);
            if (RepeatStep.isRepeatStep(steps.get(i))) {
                try {
                    RepeatStep repeat = RepeatStep.parse(steps.get(i));
                    LinearLayout body = newColumn();
                    body.setPadding(dp(12), dp(12), dp(12), dp(12));
                    body.setBackground(CanvasView.createRoundedBackground(
                            CardViews.chooseCardColor(context), 0xff805bdb, dp(12)));
                    // With five inner steps, three are listed and the note reads "另有 2 步"; three
                    // or fewer end with the continue note instead.
                    for (int child = 0; child < Math.min(3, repeat.steps.size()); child++)
                        body.addView(newText((child + 1) + " · " + host.formatStep(repeat.steps.get(child)),
                                R.dimen.car_text_secondary, false));
                    body.addView(newText(repeat.steps.size() > 3
                            ? "另有 " + (repeat.steps.size() - 3) + " 步 · 点击查看"
                            : "重复结束后继续下一步", R.dimen.car_text_secondary, false));
                    box.addView(body);
                } catch (Exception ignored) { }
            }
        }
        // More than two steps adds a "more" icon and a count hint below the two previewed lines.
        if (steps.size() > 2) {
            ImageView toggle = CardViews.createIconView(context,
                    "more", color, 40);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(dp(40), dp(28));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            box.addView(toggle, params);
            box.addView(newText("共 " + steps.size() + " 步 · 点此展开完整顺序",
                    R.dimen.car_text_secondary, false));
        }
        // This check runs last, so an expanded card loses everything built above, including the
        // icon and nested repeat boxes, and shows only the step count.
        if (host.isExpanded(key)) {
            box.removeAllViews();
            box.addView(newText("共 " + steps.size() + " 步 · 已展开独立动作节点",
                    R.dimen.car_text_body, false));
        }
        cardKit.addCard(key, elseMode ? "不满足时执行 · 分支 " + (index + 1)
                                      : "满足时执行 · 分支 " + (index + 1),
                box, "编辑动作 / 调整顺序", color, () -> {
                    if (elseMode) host.setBranchEnabled(index);
                    else host.editBranch(index, false);
                });
        // Each action card gets its own add-step button, bound to the same key as the card.
        cardKit.addAddStepButton(key, () -> host.openActions(key));
    }

    private LinearLayout newColumn() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }

    /**
     * All labels share the text colour resource; only the size and the emphasis flag vary.
     */
    private TextView newText(String value, int sizeRes, boolean emphasis) {
        return cardKit.createLabel(value, sizeRes, context.getResources()
                .getColor(R.color.text), emphasis);
    }

    private int dp(int value) { return CardViews.dpToPx(context, value); }

    /**
     * Depth-first walk of the condition tree. Leaves draw a rounded row while the budget lasts.
     * Groups draw an and/or heading and nest their children, indented 10dp below the top level. A
     * group with no children is shown as automatically satisfied.
     */
    private void addConditionNode(LinearLayout parent, BranchRule node, int depth, int[] shown) {
        if (node.condition != null) {
            // Post-decrement: at 1 the row is drawn and the counter drops to 0; at 0 nothing is
            // drawn and it drops to -1.
            if (shown[0]-- <= 0) return;
            TextView row = newText(host.describeCondition(node.condition),
                    R.dimen.car_text_body, true);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setBackground(CanvasView.createRoundedBackground(
                    CardViews.chooseCardColor(context), 0, dp(8)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(8);
            parent.addView(row, params);
            return;
        }
        if (node.children.isEmpty()) {
            parent.addView(newText("无额外条件，直接满足", R.dimen.car_text_body, false));
            return;
        }
        // Once the budget is spent, later groups add no heading, so no bare and/or labels follow
        // the last shown row.
        if (shown[0] <= 0) return;
        LinearLayout group = newColumn();
        group.setPadding(dp(depth == 0 ? 0 : 10), dp(8), 0, dp(4));
        group.addView(newText(node.orLogic ? "任一满足（或）" : "全部满足（且）",
                R.dimen.car_text_secondary, true));
        parent.addView(group);
        for (BranchRule child : node.children) {
            // Checked before each child so the loop stops as soon as a nested call uses up the
            // budget.
            if (shown[0] <= 0) break;
            addConditionNode(group, child, depth + 1, shown);
        }
    }
}
