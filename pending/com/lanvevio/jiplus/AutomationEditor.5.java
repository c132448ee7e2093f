package com.lanvevio.jiplus;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class AutomationEditor {
    final Activity activity;
    final KnobService knobService;
    private final RuleStore ruleStore;
    private final ControlBindingStore store;
    private Consumer<String> logSink;
    private String searchText = "";
    private ReservedStub pendingGesture;
    private final Map<String, SceneBinding> actionCache = new HashMap<>();
    private boolean dirty;

    private static final class ConditionSpec {
        final String kind;
        final String value;
        final String operator;
        final String label;

        ConditionSpec(String kind, String value, String operator, String label) {
            this.kind = kind;
            this.value = value;
            this.operator = operator;
            this.label = label;
        }
    }

    private VariableEditor createVariableEditor() {
        return new VariableEditor(activity, new VariableEditor.Callbacks() {
            @Override
            public void showToast(String message) {
                AutomationEditor.this.showToast(message);
            }

            @Override
            public void showMessage(String title, String message) {
                AutomationEditor.this.showUnsupportedMessage(title, message);
            }

            @Override
            public void showDialog(String title, String message, View body,
                                   MainActivity.DialogCallback callback) {
                AutomationEditor.this.showFormDialog(title, message, body, "完成", "取消", callback);
            }

            @Override
            public void editRule(RuleStore.Rule rule, Runnable callback) {
                AutomationEditor.this.runBranch(rule, false, callback, true);
            }

            @Override
            public void showChoices(String title, String message, String[] options, IntConsumer callback) {
                AutomationEditor.this.showListDialog(title, message, options,
                        (dialog, which) -> callback.accept(which));
            }

            @Override
            public void addTile(LinearLayout row, String label, String value, Runnable action) {
                AutomationEditor.this.addTile(row, label, value, action);
            }
        });
    }

    private RuleStore.Rule cloneNode(RuleStore.Rule rule) {
        try {
            // A JSON round trip yields a separate copy, so edits to it leave the source rule
            // untouched; parse failures are rethrown unchecked.
            return RuleStore.Rule.parseVersionedRule(rule.toJson());
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    private View buildOptionsView(RuleStore.Rule source) {
        LinearLayout root = ViewFactory.createColumn(activity);
        Runnable[] rebuild = new Runnable[1];
        // The array lets the lambda pass itself on, so the summary can redraw itself after each
        // change.
        rebuild[0] = () -> renderConditionSummary(root, source, rebuild);
        rebuild[0].run();
        return root;
    }

    private static void toggleSelection(Set<String> selected, RuleStore.Rule rule, Runnable afterChange, View view) {
        if (selected.contains(rule.id)) {
            selected.remove(rule.id);
        } else {
            selected.add(rule.id);
        }
        afterChange.run();
    }

    private void processFirst(RuleStore.Rule[] holder, Runnable[] rebuild) {
        // Edits go to a copy, and holder[0] is left as is until the completion callback runs.
        RuleStore.Rule working = cloneNode(holder[0]);
        runBranch(working, true,
                () -> assignAndRun(holder, working, rebuild), true);
    }

    // Turns the rule into a plain "changed" trigger on the target, optionally comparing the new value.
    private static void applyConfig(RuleStore.Rule rule, RuleStore.Condition target,
                                    Runnable next, ConditionSpec condition) {
        // Read before the fields below are overwritten, so it reflects the rule as it was
        // configured.
        boolean structured = DeviceStatePoller.isDeviceReadable(rule);
        rule.type = "changed";
        rule.target = target;
        rule.holdMs = 0;
        rule.fromValue = rule.toValue = "";
        rule.onEveryChange = false;
        rule.bleAddress = rule.bleName = rule.blePreset = "";
        rule.executionPolicy = "ignore";
        // Structured rules keep their own cooldown and others get 60000 ms, then both are floored
        // at 30000 ms: a structured rule with 5000 ms becomes 30000, one with 90000 stays 90000,
        // and any other rule becomes 60000.
        rule.cooldownMs = Math.max(structured ? rule.cooldownMs : 60000L, 30000L);
        // A null condition means every change fires, with operator reset to "eq" and an empty
        // value.
        rule.compareChangedValue = condition != null;
        rule.operator = condition == null ? "eq" : condition.kind;
        rule.value = condition == null ? "" : condition.value;
        rule.value2 = condition == null ? "" : condition.operator;
        rule.valueLabel = condition == null ? "" : condition.label;
        next.run();
    }

    private void dismissAndRemove(DialogWrapper[] dialog, RuleStore.Rule node) {
        try {
            // The dialog is closed before committing; any failure, including a parse error, ends
            // as a toast.
            if (dialog[0] != null) dialog[0].dismiss();
            commitRule(RuleStore.Rule.parseRule(node.toJson()));
        } catch (Exception error) {
            showToast(error.getMessage());
        }
    }

    private void applyAction(RuleStore.Rule node, Runnable afterChange) {
        showTriggerTypePicker(node, afterChange);
    }

    private void applyOption(RuleStore.Rule rule, String sourcePath, int sourceIndex,
                              String targetPath, int targetIndex, Runnable afterChange) {
        confirmMoveStep(rule, sourcePath, sourceIndex, targetPath, targetIndex, afterChange);
    }

    private static void replaceItem(List<String> items, int index, Runnable afterChange, String value) {
        items.set(index, value);
        afterChange.run();
    }

    private void applyChange(RuleStore.Rule node, Runnable afterChange) {
        scheduleAction(node, true, afterChange);
    }

    // Returns an error message for the expected value field, or "" when it is valid.
    private static String validateExpectedValue(EditText input, boolean stateOnly) {
        // The length limit is checked on the trimmed text; blank input gets a message that depends
        // on whether only a state may be chosen.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return stateOnly ? "请先选择预期状态" : "请选择预期状态或填写预期值";
        }
        return text.length() > 256 ? "预期值最多 256 个字符" : "";
    }

    private void handleAddChoice(RuleStore.Rule rule, String path, String mode, Runnable afterChange) {
        if ("trigger".equals(path)) {
            // While a gesture is pending, the trigger is picked on the device operation page
            // instead of this menu.
            if (pendingGesture != null) {
                showToast("触发手势在设备操作页选择");
                return;
            }
            showTriggerMenu(rule, afterChange);
        } else if ("branch".equals(path)) {
            // At most 16 branches; adding stops at the limit with a toast.
            if (rule.branches.size() >= 16) {
                showToast("最多 16 个分支");
            } else {
                showBranchEditor(rule, -1, afterChange);
            }
        } else if ("condition".equals(path)) {
            int branchIndex = ConditionLookup.branchIndexOf(mode);
            if (branchIndex >= 0) {
                editBranch(rule, branchIndex, true, afterChange);
            } else if ("conditions".equals(mode) || rule.branches.isEmpty()) {
                editExecCondition(rule, afterChange);
            } else {
                List<String> options = new ArrayList<>();
                // Option 0 is the execution condition and option i + 1 is branch i.
                options.add("执行条件 · 影响所有分支");
                for (int i = 0; i < rule.branches.size(); i++) {
                    options.add("分支 " + (i + 1) + " · " + rule.branches.get(i).name);
                }
                showListDialog("条件加在哪里", "执行条件与分支条件分别判断",
                        options.toArray(new String[0]), (dialog, index) ->
                                handleMoveChoice(rule, afterChange, dialog, index));
            }
        } else {
            String owner = ConditionLookup.ownerOf(mode);
            if (ConditionLookup.isKnownOwner(rule, owner)) {
                addActionToList(rule, path, ConditionLookup.pathsOf(rule, owner), afterChange);
            } else {
                List<String> ownerPaths = ConditionLookup.allPaths(rule);
                if ("branches".equals(mode)) {
                    // Drops the first two paths for "branches" mode; subList throws if fewer than
                    // two paths exist.
                    ownerPaths = ownerPaths.subList(2, ownerPaths.size());
                }
                // Copied so the callback holds its own list rather than a view of ownerPaths.
                List<String> choices = new ArrayList<>(ownerPaths);
                String[] labels = new String[choices.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = ConditionLookup.pathLabel(rule, choices.get(i));
                }
                showListDialog("添加到哪条路径", "点选或拖到目标节点，配置完成后自动连线", labels,
                        (dialog, index) -> onListItemPicked(rule, path, choices, afterChange, dialog, index));
            }
        }
    }
}
