/*
 * Builds the Android dialogs that edit a scenario rule's own variables and custom states,
 * conditions that test them, actions that change them, and bounded repeat steps. Each editor puts
 * views in a column, registers live checks with InputValidator, and hands the panel to
 * Callbacks.showPanel. The confirm lambda either writes an error and returns false, or passes its
 * result to a caller-supplied consumer and returns true. Variable edits change rule.variables in
 * place and then rename every reference in the rule's conditions, actions, branches and nested
 * repeat steps.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/**
 * Holds no state beyond the host activity and its callbacks, so one instance can serve any number
 * of rules.
 */
final class VariableEditor {
    private final Activity activity;
    private final Callbacks callbacks;

    /**
     * The panel's confirm callback always runs onChanged and returns true, so closing the list
     * never fails; each add, edit or delete inside it rebuilds the list through the shared
     * runnable.
     */
    void showVariables(AutomationStore.Rule rule, Runnable onChanged) {
        LinearLayout content = ViewFactory.createColumn(activity);
        // A one-element array lets the lambda call itself: every option row gets the same holder
        // and calls show[0] to rebuild the content in place.
        final Runnable[] show = new Runnable[1];
        show[0] = () -> fillVariableList(content, rule, show);
        show[0].run();
        callbacks.showPanel("变量与自定义状态", "名称、初始值和使用范围", content, () -> {
            onChanged.run();
            return true;
        });
    }

    /**
     * On an empty list the consumer is never called; only the guidance dialog appears.
     */
    void pickVariable(AutomationStore.Rule rule, Consumer<DelayCodec.SharedVariable> consumer) {
        if (rule.variables.isEmpty()) {
            callbacks.showInfo("还没有变量或自定义状态", "当前场景还没有变量或自定义状态。\n\n"
                    + "请返回流程画布，打开左侧“变量与状态”，选择“＋ 新建变量 / 自定义状态”，填写名称和初始值。\n\n"
                    + "创建后再回来选择，已添加的条件和动作会保留。");
            return;
        }
        // Labels follow rule.variables order, so the index chosen in showChoices maps straight
        // back to the same variable, e.g. "提醒次数 · 变量".
        String[] names = new String[rule.variables.size()];
        for (int index = 0; index < names.length; index += 1) {
            names[index] = rule.variables.get(index).name + " · "
                    + ("BOOLEAN".equals(rule.variables.get(index).type) ? "自定义状态" : "变量");
        }
        callbacks.showChoices("选择变量或自定义状态", "仅使用本场景的值", names,
                index -> consumer.accept(rule.variables.get(index)));
    }

    /**
     * A null current starts a fresh RepeatStep; an unparsable one shows the parse error and opens
     * no panel. The same repeat object is changed by the inner-step editor and by the confirm
     * handler.
     */
    void editRepeat(AutomationStore.Rule rule, String current, Consumer<String> consumer) {
        RepeatStep repeat;
        try {
            repeat = current == null ? new RepeatStep() : RepeatStep.parse(current);
        } catch (Exception exception) {
            callbacks.showError(exception.getMessage());
            return;
        }
        final LinearLayout content = ViewFactory.createColumn(activity);
        EditText count = ViewFactory.createTextField(activity, "重复次数 1～20");
        EditText interval = ViewFactory.createTextField(activity, "每轮间隔秒数 1～60");
        count.setText(String.valueOf(repeat.count));
        // intervalMs is shown as seconds, e.g. 1500 becomes "1.5".
        interval.setText(String.valueOf(repeat.intervalMs / 1000.0));
        content.addView(ViewFactory.createBodyText(activity, "重复次数"));
        content.addView(count);
        content.addView(ViewFactory.createBodyText(activity, "两轮之间等待几秒"));
        content.addView(interval);
        TextView stepCount = ViewFactory.createBodyText(activity, "");
        content.addView(stepCount);
        // The label reads repeat.steps when it runs, so calling it again after the inner-step
        // editor returns shows the new count.
        Runnable showCount = () -> stepCount.setText("内部步骤：" + repeat.steps.size() + " 步（每轮从头按顺序执行）");
        showCount.run();
        callbacks.addActionRow(content, "设置重复内部的步骤", "支持长按排序；不嵌套重复或引用场景",
                () -> runRepeatInSandbox(rule, repeat, showCount));
        content.addView(ViewFactory.createSecondaryText(activity,
                "先完成本轮所有步骤，再等待间隔。最后一轮结束后接下一步。每轮重新检查所属路径的条件；条件变化或不可读就停止。点击“停止本次执行”会取消等待及后续轮次。"));
        TextView error = ViewFactory.createSecondaryText(activity, "");
        content.addView(error);
        InputValidator.addIntRangeCheck(content, count, 1, 20, "重复次数请填写 1～20");
        // The bounds are given in milliseconds, 1000 to 60000, matching the 1 to 60 seconds shown
        // in the field.
        InputValidator.addDecimalRangeCheck(content, interval, 1000L, 60000L, "重复间隔请填写 1～60 秒，最多三位小数");
        InputValidator.addCheck(content, () -> repeat.steps.isEmpty() ? "请先设置重复内部的步骤" : "");
        callbacks.showPanel("重复执行", "有明确次数，不会无限运行", content, () -> {
            try {
                // A non-number or empty count throws here, and the catch below writes the message
                // and keeps the panel open.
                repeat.count = Integer.parseInt(count.getText().toString().trim());
                // Seconds with up to three decimals, stored as milliseconds.
                repeat.intervalMs = new BigDecimal(interval.getText().toString().trim())
                        .multiply(new BigDecimal(1000)).longValueExact();
                // The edited object is serialized and then parsed again, so anything
                // RepeatStep.parse rejects fails before the consumer sees it.
                String encoded = repeat.toJson();
                RepeatStep.parse(encoded);
                // The whole encoded step is counted as a one-item list; any total above 128 is
                // rejected and the panel stays open.
                if (RepeatStep.totalStepCount(Collections.singletonList(encoded)) > 128) {
                    throw new IllegalArgumentException("重复展开后超过 128 步，请减少次数或内部步骤");
                }
                consumer.accept(encoded);
                return true;
            } catch (Exception exception) {
                // An exception with no message falls back to a generic prompt about the count and
                // seconds ranges.
                error.setText(exception.getMessage() == null ? "请填写范围内的次数和秒数" : exception.getMessage());
                return false;
            }
        });
    }

    /**
     * The operators offered depend on target.dataType: BOOLEAN gets eq and neq, DOUBLE adds the
     * four comparisons and between, and any other type gets eq, neq, contains and not_contains.
     */
    void showConditionEditor(AutomationStore.PropertyRef target, String current,
                             String value, String maximum, Consumer<AutomationStore.ExtraCondition> consumer) {
        LinearLayout content = ViewFactory.createColumn(activity);
        boolean isBoolean = "BOOLEAN".equals(target.dataType);
        boolean isNumber = "DOUBLE".equals(target.dataType);
        // values and labels are parallel arrays; a spinner position indexes both.
        String[] values = isBoolean ? new String[]{"eq", "neq"}
                : isNumber ? new String[]{"eq", "neq", "lt", "lte", "gt", "gte", "between"}
                : new String[]{"eq", "neq", "contains", "not_contains"};
        String[] labels = isBoolean ? new String[]{"等于", "不等于"}
                : isNumber ? new String[]{"等于", "不等于", "小于", "小于或等于", "大于", "大于或等于", "介于"}
                : new String[]{"等于", "不等于", "包含", "不包含"};
        Spinner operator = new Spinner(ViewFactory.themedContext(activity));
        operator.setAdapter(new ArrayAdapter<>(ViewFactory.themedContext(activity),
                android.R.layout.simple_spinner_dropdown_item, labels));
        // A null or unknown current gives indexOf -1, which Math.max turns into 0, so eq is
        // selected.
        operator.setSelection(Math.max(0, Arrays.asList(values).indexOf(current)));
        content.addView(operator);
        EditText text = ViewFactory.createTextField(activity, "预期值");
        EditText secondText = ViewFactory.createTextField(activity, "范围上限");
        text.setText(value);
        secondText.setText(maximum);
        // The switch starts on only when value is exactly "true"; any other text, including null,
        // starts it off.
        Switch bool = ViewFactory.createSwitch(activity, "预期状态为“是”", "true".equals(value));
        if (isBoolean) content.addView(bool);
        else content.addView(text);
        // The upper-limit field exists only for numbers; the listener below shows it just while
        // between is selected.
        if (isNumber) content.addView(secondText);
        operator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes values directly because the adapter was built from the parallel
                // labels array.
                secondText.setVisibility("between".equals(values[position]) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        content.addView(ViewFactory.createSecondaryText(activity,
                "读取本场景记住的值，不需要查询 EVCC；运行时会重新判断。"));
        TextView error = ViewFactory.createSecondaryText(activity, "");
        content.addView(error);
        InputValidator.addCheck(content, new DeferredMessage(isBoolean, values, operator, target, text, secondText));
        callbacks.showPanel("条件 · " + target.name, "变量 / 自定义状态", content, new ConditionListener(values, operator, isBoolean, bool, target, text, secondText, consumer, error));
    }

    /**
     * Booleans always pass because the switch cannot hold a bad value. Otherwise the text is
     * coerced to the target's type and validated with the operator; the second value is coerced
     * only for between and is "" otherwise. It returns "" when valid, or the thrown message.
     */
    static String validateCondition(boolean isBoolean, String[] values, Spinner operator, AutomationStore.PropertyRef target, EditText text, EditText secondText) {
        if (isBoolean) return "";
        try {
            String operatorValue = values[operator.getSelectedItemPosition()];
            AutomationStore.validateCondition(operatorValue,
                    DelayCodec.coerceValue(target.dataType, text.getText().toString()),
                    "between".equals(operatorValue)
                            ? DelayCodec.coerceValue(target.dataType, secondText.getText().toString()) : "");
            return "";
        } catch (Exception exception) {
            return exception.getMessage();
        }
    }

    /**
     * Repeats the validation and then builds the condition. A boolean's expected value comes from
     * the switch as "true" or "false" and its display text is "是" or "否"; other types show the
     * coerced value itself. On failure the message goes to the error view and false is returned.
     */
    static boolean saveCondition(String[] values, Spinner operator, boolean isBoolean, Switch bool, AutomationStore.PropertyRef target, EditText text, EditText secondText, Consumer<AutomationStore.ExtraCondition> consumer, TextView error) {
        try {
            String operatorValue = values[operator.getSelectedItemPosition()];
            String expected = isBoolean ? String.valueOf(bool.isChecked())
                    : DelayCodec.coerceValue(target.dataType, text.getText().toString());
            String expectedSecond = "between".equals(operatorValue)
                    ? DelayCodec.coerceValue(target.dataType, secondText.getText().toString()) : "";
            AutomationStore.validateCondition(operatorValue, expected, expectedSecond);
            consumer.accept(new AutomationStore.ExtraCondition(target, operatorValue, expected, expectedSecond,
                    isBoolean ? (bool.isChecked() ? "是" : "否") : expected));
            return true;
        } catch (Exception exception) {
            error.setText(exception.getMessage());
            return false;
        }
    }

    VariableEditor(Activity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    /**
     * Operations the host activity supplies. The lambdas passed to showPanel here return true
     * after they accept input and false after they write an error.
     */
    interface Callbacks {
        void showPanel(String title, String subtitle, View content, MainActivity.Condition callback);

        void runScenario(AutomationStore.Rule rule, Runnable callback);

        void addActionRow(LinearLayout target, String title, String subtitle, Runnable callback);

        void showInfo(String title, String message);

        void showChoices(String title, String subtitle, String[] items, IntConsumer callback);

        void showError(String message);
    }

    /**
     * Clears and rebuilds the whole list, so it can run again after any change. It loops over a
     * copy of rule.variables, and a read failure marks only that row "不可读" instead of stopping the
     * list.
     */
    private void fillVariableList(LinearLayout content, AutomationStore.Rule rule, Runnable[] reload) {
        content.removeAllViews();
        content.addView(ViewFactory.createBodyText(activity, "只属于本场景，按车型隔离。运行后的值会记住，重启仍保留；分享或复制从初始值开始；配置备份只保存定义，不包含运行中的值。"));
        for (DelayCodec.SharedVariable variable : new ArrayList<>(rule.variables)) {
            String current;
            try {
                // A new DelayCodec is made for each variable to read its remembered value for this
                // rule.
                current = DelayCodec.formatValue(variable, new DelayCodec(activity).readValue(rule, variable));
            } catch (Exception exception) {
                current = "不可读";
            }
            callbacks.addActionRow(content, variable.name,
                    ("BOOLEAN".equals(variable.type) ? "自定义状态" : "DOUBLE".equals(variable.type) ? "数字变量" : "文字变量")
                            + " · 当前：" + current + " · 初始：" + DelayCodec.formatValue(variable, variable.initial),
                    () -> showVariableOptions(variable, rule, reload));
        }
        // The add row always comes last, after every variable row.
        callbacks.addActionRow(content, "＋ 新建变量 / 自定义状态", "例如：迎宾已完成、提醒次数、当前模式", () -> showAddVariableMenu(rule, reload));
    }

    private void showAddVariableMenu(AutomationStore.Rule rule, Runnable[] reload) {
        // The limit of 16 is checked before the type menu opens, so a seventeenth item can never
        // be started.
        if (rule.variables.size() >= 16) {
            callbacks.showError("每个场景最多 16 项");
            return;
        }
        callbacks.showChoices("新建哪一种", "每项都有中文名称和初始值",
                new String[]{"自定义状态 · 是 / 否", "数字变量 · 计数或数值", "文字变量 · 名称或模式"},
                choice -> addVariableOfType(rule, reload, choice));
    }

    /**
     * choice 0, 1, 2 picks BOOLEAN, DOUBLE or STRING and the matching initial value, in the same
     * order as the menu labels. The new variable is not in the rule yet; showVariableEditor adds
     * it on confirm.
     */
    private void addVariableOfType(AutomationStore.Rule rule, Runnable[] reload, int choice) {
        DelayCodec.SharedVariable variable = new DelayCodec.SharedVariable();
        // Positive random id derived from a UUID.
        variable.id = Math.abs(UUID.randomUUID().getMostSignificantBits() >>> 12) + 1;
        variable.type = new String[]{"BOOLEAN", "DOUBLE", "STRING"}[choice];
        variable.initial = new String[]{"false", "0", "默认"}[choice];
        showVariableEditor(rule, variable, reload[0]);
    }

    private void showVariableOptions(DelayCodec.SharedVariable variable, AutomationStore.Rule rule,
                                     Runnable[] reload) {
        // Both menu entries go to removeVariable, which branches on the choice index.
        callbacks.showChoices(variable.name, "已有类型保持不变；修改名称会同步更新本场景",
                new String[]{"修改名称和初始值", "删除"}, choice -> removeVariable(rule, variable, reload, choice));
    }

    private void removeVariable(AutomationStore.Rule rule, DelayCodec.SharedVariable variable,
                                 Runnable[] reload, int choice) {
        // choice 0 is "修改名称和初始值" and opens the editor; any other choice deletes.
        if (choice == 0) {
            showVariableEditor(rule, variable, reload[0]);
            return;
        }
        // The index is saved before removal so a failed delete can put the variable back in its
        // old position.
        int index = rule.variables.indexOf(variable);
        rule.variables.remove(variable);
        try {
            // Validating the rule without the variable finds conditions or actions that still
            // refer to it; if it throws, the variable goes back in and the list is left as it was.
            DelayCodec.validateRule(rule);
            reload[0].run();
        } catch (Exception exception) {
            rule.variables.add(index, variable);
            callbacks.showError("还有条件或动作使用它，请先移除引用");
        }
    }

    /**
     * Serves both new and existing variables; the type is never editable here.
     */
    private void showVariableEditor(AutomationStore.Rule rule, DelayCodec.SharedVariable variable,
                                     Runnable callback) {
        LinearLayout content = ViewFactory.createColumn(activity);
        EditText name = ViewFactory.createTextField(activity, "中文名称，例如迎宾已完成");
        EditText initial = ViewFactory.createTextField(activity, "初始值");
        name.setText(variable.name);
        initial.setText(variable.initial);
        content.addView(ViewFactory.createBodyText(activity, "名称"));
        content.addView(name);
        Switch initialBoolean = ViewFactory.createSwitch(activity, "初始状态为“是”", "true".equals(variable.initial));
        if ("BOOLEAN".equals(variable.type)) content.addView(initialBoolean);
        else {
            content.addView(ViewFactory.createBodyText(activity, "初始值"));
            content.addView(initial);
        }
        content.addView(ViewFactory.createSecondaryText(activity,
                "修改初始值不会覆盖已记住的当前值。需要重置时，请添加“恢复初始值”动作。"));
        TextView error = ViewFactory.createSecondaryText(activity, "");
        content.addView(error);
        InputValidator.addLengthCheck(content, name, 1, 40, "请填写 1～40 个字的变量名称");
        // The live check compares ids, not names, so a variable may keep its own name. For
        // non-boolean types the initial text must also coerce to the type.
        InputValidator.addCheck(content, () -> {
            for (DelayCodec.SharedVariable item : rule.variables) {
                if (item.id != variable.id && item.name.equals(InputValidator.getTrimmedText(name))) {
                    return "名称已存在，请换一个名称";
                }
            }
            try {
                if (!"BOOLEAN".equals(variable.type)) {
                    DelayCodec.coerceValue(variable.type, initial.getText().toString());
                }
                return "";
            } catch (Exception exception) {
                return exception.getMessage();
            }
        });
        callbacks.showPanel("设置变量", "完成后还需保存场景", content, () -> {
            try {
                // A copy is built from the old JSON with the new name and initial, so the original
                // object stays untouched until the save succeeds. The name is trimmed but the
                // initial text is not.
                DelayCodec.SharedVariable next = DelayCodec.SharedVariable.fromJson(variable.toJson()
                        .put("name", name.getText().toString().trim())
                        .put("initial", "BOOLEAN".equals(variable.type)
                                ? String.valueOf(initialBoolean.isChecked()) : initial.getText().toString()));
                // The uniqueness rule is checked again against the final name, so a duplicate is
                // never written.
                for (DelayCodec.SharedVariable item : rule.variables) {
                    if (item.id != next.id && item.name.equals(next.name)) {
                        throw new IllegalArgumentException("名称已存在，请换一个容易区分的名称");
                    }
                }
                int index = rule.variables.indexOf(variable);
                // A negative index means the variable is new and is appended; otherwise it is
                // replaced in place and keeps its position.
                if (index < 0) rule.variables.add(next);
                else rule.variables.set(index, next);
                // Renaming runs after the list update, so references take the saved name.
                renameVariableReferences(rule, next);
                callback.run();
                return true;
            } catch (Exception exception) {
                error.setText(exception.getMessage());
                return false;
            }
        });
    }

    /**
     * reset and toggle need no value and are encoded at once with an empty one. A boolean set asks
     * for 是 or 否. Other cases open a text panel.
     */
    private void showActionInput(List<String> operations, DelayCodec.SharedVariable variable,
                                  Consumer<String> consumer, String current, int choice) {
        String operation = operations.get(choice);
        if ("reset".equals(operation) || "toggle".equals(operation)) {
            applyAction(variable, operation, "", consumer);
            return;
        }
        if ("BOOLEAN".equals(variable.type)) {
            callbacks.showChoices("把“" + variable.name + "”设为", "自定义状态",
                    new String[]{"是", "否"}, selected -> applyBoolAction(variable, operation, consumer, selected));
            return;
        }
        LinearLayout content = ViewFactory.createColumn(activity);
        EditText value = ViewFactory.createTextField(activity, "add".equals(operation) ? "增加填正数，减少填负数" : "目标值");
        // The default is "1" for add or the variable's initial value for set; an existing action's
        // stored value replaces it, and if that cannot be read the default stays.
        value.setText("add".equals(operation) ? "1" : variable.initial);
        if (current != null) {
            try { value.setText(DelayCodec.parseJsonRef(current).getString("value")); }
            catch (Exception ignored) { }
        }
        content.addView(value);
        TextView error = ViewFactory.createSecondaryText(activity, "");
        content.addView(error);
        InputValidator.addCheck(content, () -> applyActionText(variable, operation, value));
        callbacks.showPanel(variable.name, "add".equals(operation) ? "每次执行，在当前值上增减"
                : "运行到这一步时更新", content, () -> applyActionWithView(consumer, variable, operation, value, error));
    }

    /**
     * Starting a new action passes null as current, so no stored value is filled in.
     */
    private void pickVariableAction(AutomationStore.Rule rule, Consumer<String> consumer,
                                     DelayCodec.SharedVariable variable) {
        chooseActionForVariable(rule, variable, null, consumer);
    }

    /**
     * set and reset are always offered, toggle only for BOOLEAN and add only for DOUBLE. For a
     * DOUBLE the list is set, reset, add, so choice 2 maps to add.
     */
    private void chooseActionForVariable(AutomationStore.Rule rule, DelayCodec.SharedVariable variable,
                                          String current, Consumer<String> consumer) {
        List<String> operations = new ArrayList<>(Arrays.asList("set", "reset"));
        List<String> labels = new ArrayList<>(Arrays.asList("设为指定值", "恢复初始值"));
        if ("BOOLEAN".equals(variable.type)) {
            operations.add("toggle"); labels.add("切换是 / 否");
        }
        if ("DOUBLE".equals(variable.type)) {
            operations.add("add"); labels.add("增加 / 减少数值");
        }
        callbacks.showChoices(variable.name, "此操作作为一步动作，运行时才更新",
                labels.toArray(new String[0]), choice -> showActionInput(operations, variable, consumer, current, choice));
    }

    /**
     * With an existing action, the variable is found again by its stored id and the operation menu
     * reopens; a bad reference shows its error instead. Without one, a variable is picked first.
     */
    void editAction(AutomationStore.Rule rule, String current, Consumer<String> consumer) {
        if (current != null) {
            try {
                JSONObject ref = DelayCodec.parseJsonRef(current);
                DelayCodec.SharedVariable variable = DelayCodec.findVariable(rule, ref.getLong("id"));
                chooseActionForVariable(rule, variable, current, consumer);
            } catch (Exception exception) { callbacks.showError(exception.getMessage()); }
            return;
        }
        pickVariable(rule, variable -> pickVariableAction(rule, consumer, variable));
    }

    private void applyBoolAction(DelayCodec.SharedVariable variable, String operation,
                                  Consumer<String> consumer, int selected) {
        // Choice 0 is "是", so it encodes "true"; every other choice encodes "false".
        applyAction(variable, operation, selected == 0 ? "true" : "false", consumer);
    }

    private void applyAction(DelayCodec.SharedVariable variable, String operation, String expected,
                              Consumer<String> consumer) {
        try {
            consumer.accept(DelayCodec.encodeOperation(variable, operation, expected));
        } catch (Exception exception) { callbacks.showError(exception.getMessage()); }
    }

    /**
     * Validation only: the encoded result is dropped and only the error message, or "", is
     * returned.
     */
    private static String applyActionText(DelayCodec.SharedVariable variable, String operation,
                                          EditText value) {
        try {
            DelayCodec.encodeOperation(variable, operation, value.getText().toString());
            return "";
        } catch (Exception exception) {
            return exception.getMessage();
        }
    }

    /**
     * Same encoding as the live check, but the result goes to the consumer; on failure the error
     * view gets the message and false is returned.
     */
    private static boolean applyActionWithView(Consumer<String> consumer, DelayCodec.SharedVariable variable,
                                               String operation, EditText value, TextView error) {
        try {
            consumer.accept(DelayCodec.encodeOperation(variable, operation, value.getText().toString()));
            return true;
        } catch (Exception exception) {
            error.setText(exception.getMessage());
            return false;
        }
    }

    // Edits the repeat's inner steps as a stripped-down copy of the scenario.
    private void runRepeatInSandbox(AutomationStore.Rule rule, RepeatStep repeat, Runnable callback) {
        // The sandbox is a copy of the rule whose main actions are the inner steps and whose
        // branches and else actions are cleared. When the editor finishes, its actions become the
        // new steps and the count label is refreshed.
        AutomationStore.Rule sandbox = BranchUtils.copyState(rule);
        sandbox.actions = new ArrayList<>(repeat.steps);
        sandbox.branches.clear();
        sandbox.elseActions.clear();
        sandbox.extraFlag = true;
        callbacks.runScenario(sandbox, () -> { repeat.steps = new ArrayList<>(sandbox.actions); callback.run(); });
    }

    // Propagates a renamed variable to bound conditions and stored actions.
    private static void renameVariableReferences(AutomationStore.Rule rule, DelayCodec.SharedVariable variable) {
        // The rule target and the property of every condition are collected; only local references
        // whose id matches get both name and displayName changed.
        List<AutomationStore.PropertyRef> refs = new ArrayList<>();
        if (rule.target != null) refs.add(rule.target);
        for (AutomationStore.ExtraCondition condition : rule.allConditions()) refs.add(condition.property);
        for (AutomationStore.PropertyRef ref : refs) {
            if (DelayCodec.isLocalRef(ref) && ref.id == variable.id) {
                ref.name = variable.name;
                ref.displayName = variable.name;
            }
        }
        // The main, else, and each branch's action lists are handled the same way.
        renameInList(rule.actions, variable);
        renameInList(rule.elseActions, variable);
        for (AutomationStore.Branch branch : rule.branches) {
            renameInList(branch.actions, variable);
            renameInList(branch.elseActions, variable);
        }
    }

    /**
     * Variable actions with the matching id get the new name and are written back with the
     * automation-variable: prefix. Repeat steps are handled recursively and then encoded again.
     * Any other entry is skipped.
     */
    private static void renameInList(List<String> actions, DelayCodec.SharedVariable variable) {
        for (int index = 0; index < actions.size(); index += 1) {
            try {
                String code = actions.get(index);
                if (DelayCodec.isVariableRef(code)) {
                    JSONObject ref = DelayCodec.parseJsonRef(code);
                    // Actions for other variables are left unchanged.
                    if (ref.getLong("id") != variable.id) {
                        continue;
                    }
                    ref.put("name", variable.name);
                    code = "automation-variable:" + ref;
                } else if (RepeatStep.isRepeatStep(code)) {
                    RepeatStep repeat = RepeatStep.parse(code);
                    renameInList(repeat.steps, variable);
                    code = repeat.toJson();
                } else {
                    continue;
                }
                // Writing happens only after the entry was rebuilt; an exception on one entry
                // leaves it unchanged and the loop goes on with the next.
                actions.set(index, code);
            } catch (Exception ignored) { }
        }
    }
}
