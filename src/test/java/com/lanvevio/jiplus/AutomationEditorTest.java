package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** From the start: the automation page creates a daily rule in its editor, stores and lists it, then deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class AutomationEditorTest {

    private Activity activity;

    @Test
    public void pageCreatesListsAndDeletesADailyRule() throws Exception {
        activity = Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        ((MainActivity) activity).showPage("automation");
        ShadowLooper.idleMainLooper();

        click("＋ 新建场景");
        click("＋ 点一下选择触发方式");
        click("定点时间");
        find("08").setText("07");
        find("00").setText("30");
        click("下一步");
        assertNotNull(find("当 每天 07:30"));
        click("＋ 添加下一步");
        click("回桌面");
        click("保存并暂停");

        AutomationStore store = new AutomationStore(activity);
        List<AutomationStore.Rule> rules = store.loadRules();
        assertEquals(1, rules.size());
        assertEquals("daily", rules.get(0).type);
        assertEquals("07:30", rules.get(0).time);
        assertEquals("[app-home]", rules.get(0).actions.toString());
        assertNotNull(find("每天 07:30 → 回桌面"));

        click("更多");
        click("删除");
        click("删除");
        assertTrue(store.loadRules().isEmpty());
        assertNull(find("每天 07:30 → 回桌面"));
    }

    /** The activity and every open dialog, newest dialog first. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The visible text view reading exactly this text, else the first one starting with it. */
    private TextView find(String text) {
        for (boolean exact : new boolean[]{true, false}) {
            for (View root : roots()) {
                TextView found = find(root, text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString().trim();
            if (exact ? shown.equals(text) : shown.startsWith(text)) return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String text) {
        View target = find(text);
        assertNotNull("no view " + text, target);
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        ShadowLooper.idleMainLooper();
    }
}
