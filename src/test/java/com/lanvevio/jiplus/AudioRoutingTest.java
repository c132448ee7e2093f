/*
 * Robolectric tests of AudioRouteManager and AudioFunctions against the global car model set
 * through CarModels.applyCurrent. They check the routes each model offers and how the Say route is
 * added after them. They also check that a saved route choice holds only for the car it was made
 * on, and that channel settings load with defaults, save with clamping and resolve to a route.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Outside-audio routing: routes per car model, the Say route, the saved choice, channel settings. */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // AudioRouteManager calls made with only the app read the current car model, so it is
        // cleared to keep tests independent.
        CarModels.applyCurrent(null, false);
    }

    @Test
    public void routesFollowTheCarModel() {
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        // Lynk 08 offers a single route, channel 72 with sub-channel 56.
        AudioRouteManager.AudioRoute lynk = AudioRouteManager.findSingleRoute(app);
        assertEquals(72, lynk.channel);
        assertEquals(56, lynk.subChannel);
        assertTrue(lynk.hasSubChannel());
        assertEquals("车机直接输出 · 通道 72", AudioRouteManager.describeOutput(lynk));

        CarModels.applyCurrent(CarModels.GEELY_GALAXY_L6, true);
        List<AudioRouteManager.AudioRoute> l6 = AudioRouteManager.buildRoutes(app);
        assertEquals(2, l6.size());
        assertEquals(9, l6.get(0).channel);
        assertEquals(29, l6.get(1).channel);
        // The Galaxy L6 has two routes, 9 and 29, so findSingleRoute has no single answer and
        // returns null.
        assertNull(AudioRouteManager.findSingleRoute(app));
        assertTrue(AudioRouteManager.describeCurrentRoute(app).endsWith("自选通道 9 / 29"));
        List<AudioRouteManager.AudioRoute> withSay = AudioRouteManager.buildRoutesWithSay(app);
        // buildRoutesWithSay adds the Say route after the model's two routes, so it sits at index
        // 2.
        AudioRouteManager.AudioRoute say = withSay.get(2);
        assertTrue(say.usesSay);
        assertTrue(say.key().endsWith("|say-pcm-v1"));
        assertEquals("通过 Say 车外播放", AudioRouteManager.describeOutput(say));
    }

    @Test
    public void theSavedChoiceHoldsOnlyForItsCar() {
        CarModels.applyCurrent(CarModels.GEELY_GALAXY_L6, true);
        List<AudioRouteManager.AudioRoute> l6 = AudioRouteManager.buildRoutes(app);
        // Nothing has been saved yet, so no choice is returned.
        assertNull(AudioRouteManager.loadSelectedRoute(app));
        AudioRouteManager.saveSelectedRoute(app, l6.get(1));
        assertEquals(29, AudioRouteManager.loadSelectedRoute(app).channel);
        AudioRouteManager.saveSelectedRoute(app, l6.get(0));
        assertEquals(9, AudioRouteManager.loadSelectedRoute(app).channel);

        CarModels.applyCurrent(CarModels.LYNK_08, true);
        assertFalse(AudioRouteManager.isRouteAvailable(app, l6.get(0)));
        // Under Lynk 08 the L6 route is unavailable and the L6 choice is not returned.
        assertNull(AudioRouteManager.loadSelectedRoute(app));
        // A route of another car is never saved.
        AudioRouteManager.saveSelectedRoute(app, l6.get(0));
        CarModels.applyCurrent(CarModels.GEELY_GALAXY_L6, true);
        // Saving the L6 route while Lynk 08 was current changed nothing, so switching back still
        // returns channel 9.
        assertEquals(9, AudioRouteManager.loadSelectedRoute(app).channel);
    }

    @Test
    public void channelSettingsAreClampedAndResolveTheirConfirmedRoute() {
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        AudioFunctions.ChannelSetting fresh = AudioFunctions.loadSettings(app, "fn-talk");
        // Settings never saved load with usage 1, volume 35 and 60 seconds.
        assertEquals(1, fresh.usage);
        assertEquals(35, fresh.volume);
        assertEquals(60, fresh.seconds);
        // No confirmed route and no saved choice: nothing to play on.
        assertNull(AudioFunctions.resolveRoute(app, "fn-talk"));

        fresh.volume = 450;
        fresh.seconds = 5;
        fresh.routeKey = AudioRouteManager.buildSayRoute(app).key();
        AudioFunctions.saveSettings(app, "fn-talk", fresh);
        AudioFunctions.ChannelSetting saved = AudioFunctions.loadSettings(app, "fn-talk");
        // Saved values are clamped: a volume of 450 is stored as 300 and 5 seconds as 10.
        assertEquals(300, saved.volume);
        assertEquals(10, saved.seconds);
        assertTrue(AudioFunctions.resolveRoute(app, "fn-talk").usesSay);

        saved.routeKey = "lynk-08||v1|9|0";
        // This key names channel 9 on lynk-08, but that car's only route is channel 72, so no
        // route matches.
        assertNull(AudioFunctions.findRouteByKey(app, saved));
        // Category 12 is known and 7 is not.
        assertTrue(AudioFunctions.isKnownCategory(12));
        assertFalse(AudioFunctions.isKnownCategory(7));
        assertTrue(AudioFunctions.isAudioAction(ActionNames.ACTION_PLAY));
        assertTrue(AudioFunctions.isStopAction("outside_audio_stop"));
        assertTrue(AudioFunctions.isOutsideTalkAction("outside_talk_hold"));
    }
}
