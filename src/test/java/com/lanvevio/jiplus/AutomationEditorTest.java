package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * From the start: the automation page and its flow canvas. A daily rule is created, listed and
 * deleted; variables, condition groups, branches and step order are edited; common plans ask for
 * their trigger first; a saved rule is edited, run and its run log opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class AutomationEditorTest {

    private Activity activity;

    private void openPage() throws Exception {
        // Start.launch returns the running activity; later lookups and stores use it.
        activity = Start.launch();
        // The car model is applied before the page is shown, so the page is built for it.
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        ((MainActivity) activity).showPage("automation");
        // Runs the work the page posted to the main looper so its views exist before the first
        // lookup.
        ShadowLooper.idleMainLooper();
    }

    /** A new scene in the flow canvas: boot trigger, back-home step, saved paused. */
    private AutomationStore.Rule saveBootRule() throws Exception {
        // Assumes the flow canvas is already open for a new scene; the caller has set its
        // variables and conditions first.
        click("点击选择什么时候开始");
        click("开机触发");
        // Index 0 picks the first add-step node, which is the main path.
        click("●  添加下一步", 0);
        click("回桌面");
        click("保存并暂停");
        // The scene is the only saved rule in these tests, so the first loaded rule is the one
        // just saved.
        return new AutomationStore(activity).loadRules().get(0);
    }

    @Test
    public void canvasCreatesListsAndDeletesADailyRule() throws Exception {
        openPage();
        click("＋ 新建场景");
        click("流程画布");
        click("点击选择什么时候开始");
        click("定点时间");
        // The hour field is found by its default text 08 and set out of range to check the error.
        find("08").setText("25");
        click("下一步");
        assertNotNull("an invalid time is refused", find("小时请填 0～23，分钟请填 0～59，例如 9 时 35 分。"));
        // The same field now reads 25, so it is found by that text and corrected.
        find("25").setText("07");
        find("00").setText("30");
        click("下一步");
        assertNull("the trigger picker closed with its choice", find("定点时间"));
        assertNotNull(find("每天 07:30"));
        click("●  添加下一步", 0);
        click("回桌面");
        click("保存并暂停");

        AutomationStore store = new AutomationStore(activity);
        List<AutomationStore.Rule> rules = store.loadRules();
        assertEquals(1, rules.size());
        assertEquals("daily", rules.get(0).type);
        assertEquals("07:30", rules.get(0).time);
        // Actions are stored as step ids, so the back-home step appears as app-home.
        assertEquals("[app-home]", rules.get(0).actions.toString());
        assertNotNull(find("每天 07:30 → 回桌面"));

        // Opens and cancels the prompt dialog so the delete that follows starts from the list
        // again.
        click("更多");
        click("提示与播报");
        assertNotNull(find("场景提示与播报"));
        click("取消");
        click("更多");
        click("删除");
        // The second tap on 删除 confirms the delete in the dialog opened by the first.
        click("删除");
        assertTrue(store.loadRules().isEmpty());
        assertNull(find("每天 07:30 → 回桌面"));
    }

    @Test
    public void canvasGroupsConditionsOnARuleVariable() throws Exception {
        openPage();
        click("＋ 新建场景");
        click("流程画布");
        click("变量与状态");
        click("＋ 新建变量 / 自定义状态");
        click("数字变量 · 计数或数值");
        hint("中文名称，例如迎宾已完成").setText("提醒次数");
        click("完成");
        // The first 完成 closes the new-variable editor and the second closes the variable panel.
        click("完成");
        click("执行条件");
        click("按组组合条件");
        click("＋ 添加条件到组 1");
        click("本场景变量 / 自定义状态");
        click("提醒次数");
        // A number variable refuses text, so the condition is not accepted and the range message
        // shows.
        hint("预期值").setText("abc");
        click("完成");
        assertNotNull("an invalid condition is refused", find("数值范围为 ±10亿、最多 6 位小数；文字最多 200 字；状态请选择是或否"));
        hint("预期值").setText("3");
        click("完成");
        // Tapping the current AND label opens the choice, and the next tap switches the group to
        // OR.
        click("全部满足（且）");
        click("任一满足（或）");
        click("完成");
        assertNotNull(find("执行条件 · 任一满足（或）"));

        AutomationStore.Rule rule = saveBootRule();
        assertEquals("提醒次数", rule.variables.get(0).name);
        assertTrue(rule.conditionTree.orLogic);
        // The expected value is stored as the string typed, not as a number.
        assertEquals("3", rule.conditionTree.children.get(0).condition.value);
    }

    @Test
    public void canvasReordersAndReplacesStepsAndCarriesThemIntoABranch() throws Exception {
        openPage();
        click("＋ 新建场景");
        click("流程画布");
        click("●  添加下一步", 0);
        click("回桌面");
        click("●  添加下一步", 0);
        click("延时");
        click("3 秒");
        // The ＋ form of the add node shows once the main path already has steps.
        click("＋ 添加下一步", 0);
        click("延时 3 秒");
        // Moves the 3-second delay above back-home, so the delay runs first.
        click("上移一步");
        click("回桌面");
        // Back-home is replaced by a 1-second delay, giving the two waits the branch is expected
        // to hold.
        click("更换这一步");
        click("延时");
        click("1 秒");
        click("完成");
        click("分支条件");
        click("完成");

        AutomationStore.Rule rule = saveBootRule();
        assertEquals(1, rule.branches.size());
        // Delays are stored in milliseconds: 3 秒 becomes automation-wait:3000.
        assertEquals("[automation-wait:3000, automation-wait:1000]", rule.branches.get(0).actions.toString());
    }

    /** 早安: a daily 07:30 rule for the current car that goes to the home screen. */
    private static AutomationStore.Rule morningRule() {
        AutomationStore.Rule rule = new AutomationStore.Rule();
        // Tied to the car applied in openPage, so the list page shows the rule for that car.
        rule.vehicle = CarModels.getCurrent().id;
        rule.name = "早安";
        rule.type = "daily";
        rule.time = "07:30";
        rule.actions.add("app-home");
        return rule;
    }

    @Test
    public void savedRuleIsEditedRunAndItsLogOpened() throws Exception {
        openPage();
        AutomationStore store = new AutomationStore(activity);
        AutomationStore.Rule seeded = morningRule();
        // An else action gives the rule a second path, so the canvas has a second add-step node.
        seeded.elseActions.add("app-home");
        store.saveRule(seeded);
        ((MainActivity) activity).showPage("automation");
        ShadowLooper.idleMainLooper();

        click("修改");
        click("流程画布");
        // Index 1 picks the add-step node of the else path.
        click("●  添加下一步", 1);
        click("展开步骤连线");
        assertNotNull("the else path's steps show as their own nodes", find("第 1 步 · 不满足时执行"));
        click("按顺序执行动作");
        assertNotNull("the then card opens its step order", find("动作 · 执行顺序"));
        click("每天 07:30", 0);
        click("修改当前触发参数");
        // The trigger editor's fields are found by the saved time's parts, 07 and 30.
        find("07").setText("08");
        find("30").setText("15");
        click("下一步");
        click("保存并暂停");
        List<AutomationStore.Rule> rules = store.loadRules();
        assertEquals(1, rules.size());
        assertEquals("08:15", rules.get(0).time);

        // Run now reaches the service, whose run waits behind the licence check (no licence verifies).
        click("运行一次");
        // The service refuses the run while no licence verifies, and the page shows this refusal.
        assertNotNull(find("未运行：本条正在运行或当前状态已改变"));
        // Behind the check the service records the run in the history that the page's log shows.
        new AutomationHistory(activity).addEntry(rules.get(0), "手动运行", "已完成：回桌面");
        // Advancing one second lets the page's timed refresh read the new history entry.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(find("执行日志 (1)"));
        View row = find("成功 · 早安");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView log = (ListView) row.getParent();
        log.performItemClick(row, log.getPositionForView(row), 0);
        ShadowLooper.idleMainLooper();
        assertNotNull(find("执行详情"));
        click("编辑此自动化");
        click("卡片视图");
        assertNotNull("the canvas switches back to the card view", find("编辑自动执行"));
        click("运行一次");
        // The refusal is looked for in the first window Views.windows returns.
        assertNotNull(Views.find(Views.windows(activity).get(0), "未运行：本条正在运行或当前状态已改变"));
    }

    /** The list page's once-a-second refresh keeps the cards it built and brings their state line up to date. */
    @Test
    public void listPageRefreshKeepsItsCardsAndUpdatesTheirStateLine() throws Exception {
        openPage();
        AutomationStore.Rule seeded = morningRule();
        new AutomationStore(activity).saveRule(seeded);
        ((MainActivity) activity).showPage("automation");
        ShadowLooper.idleMainLooper();
        // Holds on to the card's title view to check later that the refresh did not replace it.
        TextView title = find("早安");

        new AutomationHistory(activity).addEntry(seeded, "手动运行", "已完成：回桌面");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // A rebuilt page would have detached this view from the window.
        assertTrue("the unchanged page is not rebuilt", title.isAttachedToWindow());
        List<String> texts = new java.util.ArrayList<>();
        Start.collectTexts(activity.getWindow().getDecorView(), texts);
        // The refreshed state line ends with the last run's result after the 上次 label.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(" · 上次：已完成：回桌面")));
    }

    /** Common plans: the P-gear preset asks for the gear state; an interval plan asks for its interval, then a step. */
    @Test
    public void commonPlansAskForTheirTriggerFirst() throws Exception {
        openPage();
        // Switches the model after opening the page; the P-gear preset then offers that car's gear
        // state.
        CarModels.applyCurrent(CarModels.GEELY_GALAXY_E5, true);
        click("常用方案");
        click("挂 P 挡回桌面");
        assertNotNull(find("搜索本车状态"));
        assertNotNull(find("当前档位"));
        click("返回");
        click("常用方案");
        click("更多简单方案");
        click("每隔一段时间执行");
        // The field's default 3600 is in seconds; 120 is stored as 120000 ms.
        find("3600").setText("120");
        click("下一步");
        click("回桌面");
        click("保存并暂停");
        AutomationStore.Rule rule = new AutomationStore(activity).loadRules().get(0);
        assertEquals("interval", rule.type);
        assertEquals(120000, rule.intervalMs);
        assertEquals("[app-home]", rule.actions.toString());
    }

    /** The visible text view reading exactly this text, else the first one starting with it. */
    private TextView find(String text) {
        // Runs the exact pass over every window before any prefix pass, so an exact match in any
        // window beats a prefix match.
        for (boolean exact : new boolean[]{true, false}) {
            for (View root : Views.windows(activity)) {
                TextView found = find(root, text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView find(View view, String text, boolean exact) {
        // A view that is not visible hides its whole subtree, so the search does not descend into
        // it.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            // Trimming lets a label with padding spaces still match.
            String shown = ((TextView) view).getText().toString().trim();
            if (exact ? shown.equals(text) : shown.startsWith(text)) return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched from last to first, so a later-added view with the same text
            // is found first.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The nth visible text view reading exactly this text, in layout order, newest dialog first. */
    private void click(String text, int nth) {
        Views.click(activity, text, nth);
    }

    /** The visible field showing this hint. */
    private EditText hint(String hint) {
        for (View root : Views.windows(activity)) {
            EditText found = hint(root, hint);
            if (found != null) return found;
        }
        return null;
    }

    private static EditText hint(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Children here are searched first to last, so the earliest field with the hint wins.
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = hint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String text) {
        View target = find(text);
        // Fails with the missing text instead of a null pointer at the click.
        assertNotNull("no view " + text, target);
        Views.click(target);
    }
}
