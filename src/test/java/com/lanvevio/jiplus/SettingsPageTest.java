/*
 * Launches MainActivity at 1280x720 landscape and opens the settings page. The first test checks
 * that the category rail shows one group at a time and that each card starts the activation
 * activity or opens a new dialog. pick clicks a card, then a row in the choice_list of the dialog
 * that opens, idling the looper after each click so the dialog exists before its rows are read.
 * The second test reads the stored choices back through DeviceRepository and the activity, then
 * enables logs and sends a KnobService.LOG_ACTION broadcast to see the line appear in page_log.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings page from the home stage's settings action: the category rail and the cards it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class SettingsPageTest {

    @Test public void railSwitchesGroupsAndCardsOpenWhatTheyName() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        ShadowLooper.idleMainLooper();
        // At first the common group is visible and the help group is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_settings).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_group_common).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_group_help).getVisibility());

        // Clicking a chip swaps which group is visible and marks that chip selected.
        activity.findViewById(R.id.settings_category_help).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_group_help).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_group_common).getVisibility());
        assertTrue(activity.findViewById(R.id.settings_category_help).isSelected());

        // Licence opens the activation page (after the owner page that the start asked for).
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.settings_license).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ActivationActivity.class.getName(), started.getComponent().getClassName());

        // The EVCC site card shows its page as a dialog.
        activity.findViewById(R.id.settings_evcc_website).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // With no knob set up for a menu, the overlay card explains how to get one.
        activity.findViewById(R.id.settings_category_common).performClick();
        activity.findViewById(R.id.settings_overlay).performClick();
        ShadowLooper.idleMainLooper();
        Dialog overlay = ShadowDialog.getLatestDialog();
        // Comparing with the EVCC dialog proves that a new dialog was shown, rather than the
        // earlier one still being reported as the latest.
        assertTrue(overlay != dialog && overlay.isShowing());
        dialog = overlay;

        // Interface scale opens its dialog too.
        activity.findViewById(R.id.settings_category_display).performClick();
        activity.findViewById(R.id.settings_ui_scale).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Clicks a settings card, then the row at index of the choice dialog it opens. */
    private static void pick(MainActivity activity, int card, int index) {
        // The card must open a dialog that has a choice_list, and index is the zero-based row that
        // gets clicked in it.
        activity.findViewById(card).performClick();
        ShadowLooper.idleMainLooper();
        ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void lookCardsStoreTheirChoiceAndTheLogShowsServiceLines() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_display).performClick();
        // Row 1 of the shell choices must be stored as "board", and row 3 of the size choices must
        // be read back as 3 under STAGE_FIT_SIZE_KEY.
        pick(activity, R.id.settings_stage_shell, 1);
        assertEquals("board", new DeviceRepository(activity).getShellStyle());
        pick(activity, R.id.settings_stage_size, 3);
        assertEquals(3, activity.getDeviceStatus(DeviceRepository.STAGE_FIT_SIZE_KEY));

        activity.findViewById(R.id.settings_category_maintenance).performClick();
        activity.findViewById(R.id.settings_toggle_logs).performClick();
        // The broadcast is limited to this app's package; after the looper is idled, its msg must
        // appear in the page_log text.
        activity.sendBroadcast(new Intent(KnobService.LOG_ACTION).setPackage(activity.getPackageName()).putExtra("msg", "测试日志行"));
        ShadowLooper.idleMainLooper();
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.page_log)).getText().toString().contains("测试日志行"));
    }
}
