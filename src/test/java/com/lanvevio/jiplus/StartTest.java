/*
 * Drives page switching in the launched main activity on a landscape 1280x720 configuration. The
 * home stage shows first. Its action buttons hide it and reveal the settings page or the function
 * library, and back returns to the stage. showPage and new intents carrying an owner target or an
 * onboarding target open the matching pages. Each step idles the main looper so that posted view
 * changes land before they are checked.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The start shows the home stage, and its actions open their pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class StartTest {

    @Test
    public void startShowsHomeStageAndActionsOpenTheirPages() throws Exception {
        // Start.launch prepares the car, key store and media services, binds the knob service and
        // starts the launcher activity, so the test sees the app as it opens.
        Activity activity = Start.launch();
        View stage = activity.findViewById(R.id.stage_home);
        assertNotNull(stage);
        assertEquals(View.VISIBLE, stage.getVisibility());

        activity.findViewById(R.id.stage_action_settings).performClick();
        ShadowLooper.idleMainLooper();
        // Opening a page hides the stage rather than layering the page over it.
        assertEquals(View.GONE, stage.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_settings).getVisibility());

        // Back from a page brings the stage back into view.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, stage.getVisibility());
        activity.findViewById(R.id.stage_action_functions).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.stage_library_cards));

        ((MainActivity) activity).showPage("automation");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_automation).getVisibility());
    }

    /** An owner build without a grant opens the owner page at the start; the targets it hands back open their pages. */
    @Test
    public void ownerPageOpensAtStartAndItsTargetsOpenTheirPages() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        // On this build the launch queues OwnerAccessActivity at once, and the test reads it from
        // the started-activity queue.
        assertEquals(OwnerAccessActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The owner page's answer arrives as a new intent to MainActivity carrying the restricted
        // target; TARGET_SETTINGS opens the settings page.
        activity.onNewIntent(new android.content.Intent(activity, MainActivity.class)
                .putExtra(OwnerAccessActivity.EXTRA_OWNER_RESTRICTED_TARGET, OwnerAccessActivity.TARGET_SETTINGS));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_settings).getVisibility());
        // The onboarding target "functions" lands on page_plaza, not on a page of the same name.
        activity.onNewIntent(new android.content.Intent(activity, MainActivity.class).putExtra("onboardingTarget", "functions"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_plaza).getVisibility());
    }
}
