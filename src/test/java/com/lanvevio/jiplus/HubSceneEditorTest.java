/*
 * Drives the hub's combo editor dialog in a launched MainActivity. A combo with one mute action is
 * created in settings and set as activity.activeCode. It is then edited through its switch and
 * cooldown picker and saved with the form's OK button. A second combo, opened with the second flag
 * true and then dismissed without saving, must be gone from settings.
 */
package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.click;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The combo (scene) editor of the hub: cooldown row, on/off and save; an unsaved new combo is dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class HubSceneEditorTest {

    @Test public void editorSavesCooldownAndSwitchAndDropsUnsavedNewCombo() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        // addScene stores the combo at once; its trigger is the key used below for the actions,
        // activeCode and the lookup after saving.
        DeviceRepository.FlowRule combo = activity.settings.addScene("长按：静音", "long", "AA:BB:CC:DD:EE:01");
        activity.settings.saveFlowActions(combo.trigger, Collections.singletonList(new DeviceRepository.ActionDelay("media-mute-on")));
        activity.activeCode = combo.trigger;
        boolean[] closed = {false};
        // The callback flips closed[0], which is checked only after OK is pressed; here the second
        // flag is false and the combo is expected to survive.
        activity.showSceneEditor(true, false, () -> closed[0] = true);
        ShadowLooper.idleMainLooper();
        View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(editor, Switch.class).setChecked(true);
        // 无冷却 opens a picker, so the next click goes to the newest dialog rather than the editor;
        // the editor's row then reads "3 秒冷却".
        click(editor, "无冷却");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "3 秒");
        assertEquals("3 秒冷却", ((TextView) find(editor, "3 秒冷却")).getText().toString());
        editor.findViewById(R.id.form_ok).performClick();
        ShadowLooper.idleMainLooper();
        DeviceRepository.FlowRule saved = activity.settings.findScene(combo.trigger);
        assertTrue(saved.enabled);
        // The 3-second choice is stored as 3000 ms in durationMs.
        assertEquals(3000L, saved.durationMs);
        assertTrue(closed[0]);

        // A new combo closed without saving is removed again.
        DeviceRepository.FlowRule fresh = activity.settings.addScene("双击：回家", "double", "AA:BB:CC:DD:EE:01");
        activity.activeCode = fresh.trigger;
        // With the second flag true, dismissing the dialog instead of pressing OK removes the
        // combo.
        activity.showSceneEditor(true, true, () -> {});
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
        // Idling lets the dismiss handling run before the lookup checks that the combo is gone.
        ShadowLooper.idleMainLooper();
        assertNull(activity.settings.findScene(fresh.trigger));
    }
}
