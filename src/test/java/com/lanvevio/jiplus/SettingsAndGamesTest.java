/*
 * Drives MainActivity under Robolectric in a 1280x720 landscape configuration to check the
 * settings page's chips and cards and the knob games' sounds. openSettings launches through
 * Start.launch, switches to the settings page and drains the main looper, so each test can click
 * chips and cards at once. The tests then read back chip colours, the windows recorded by the
 * WindowManager shadow, dialog texts and the positions stored in DeviceRepository. The game test
 * runs with AudioTrackStandIn registered as a shadow and reads its CLIPS list. play wraps a
 * MainActivity.KnobGame in a GameSession whose host does nothing, so only the test's own input
 * moves the game.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioTrackStandIn;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The settings page's selected category chip and its 操作反馈 / 灯效与后台 cards, and the knob games'
 * tones, from the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {android.car.CarStandIn.class, AudioTrackStandIn.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAndGamesTest {

    // Idling the main looper after showPage runs the work the page switch posted, so the settings
    // views exist and are laid out when the caller starts clicking.
    private static MainActivity openSettings() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        ShadowLooper.idleMainLooper();
        return activity;
    }

    // WCAG contrast ratio: 0.05 is added to each relative luminance and the larger is divided by
    // the smaller, so the order of a and b does not matter; black on white gives 1.05 / 0.05 = 21,
    // and equal colours give 1.
    private static double contrast(int a, int b) {
        double la = Color.luminance(a) + 0.05, lb = Color.luminance(b) + 0.05;
        return Math.max(la, lb) / Math.min(la, lb);
    }

    /** The selected chip of the category rail is readable: its text stands out from the chip (WCAG 4.5:1). */
    @Test public void selectedSettingsChipIsReadable() throws Exception {
        MainActivity activity = openSettings();
        // Both chips are clicked in turn, so the selected look is checked on a chip that was not
        // selected at the start too, not just on the default one.
        for (int id : new int[]{R.id.settings_category_common, R.id.settings_category_display}) {
            activity.findViewById(id).performClick();
            TextView chip = activity.findViewById(id);
            assertTrue(chip.isSelected());
            // The chip's fill is read as the solid colour of a GradientDrawable background; a
            // background of any other drawable type fails this cast and the test.
            int fill = ((GradientDrawable) chip.getBackground()).getColor().getDefaultColor();
            assertTrue("chip text unreadable", contrast(chip.getCurrentTextColor(), fill) >= 4.5);
        }
    }

    /** 操作反馈 in its default mode (可定位文字提示) offers the reminder's preview; a long-press drag stores its place. */
    @Test public void reminderDraggedStoresItsPosition() throws Exception {
        // Overlay drawing is allowed before the page opens, because the reminder preview is added
        // as its own window through WindowManager.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = openSettings();
        activity.findViewById(R.id.settings_operation_feedback).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(Views.find(activity, "可定位文字提示"));
        Views.click(activity, "吉+提示位置预览");
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        TextView reminder = null;
        // The preview is found by its text prefix among every view the WindowManager shadow has
        // recorded; if more than one matches, the last one is used.
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("长按拖动，松手保存")) reminder = (TextView) view;
        }
        assertNotNull("no preview window", reminder);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) reminder.getLayoutParams();
        int startX = lp.x, startY = lp.y;
        long down = SystemClock.uptimeMillis();
        // The finger goes down at (300, 400) and the looper clock moves past the long-press
        // timeout, plus 50 ms, before any move, so the press already counts as a long press when
        // the drag starts.
        reminder.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 400, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        // Moving to (200, 250) is a shift of −100 in x and −150 in y, which the window's layout x
        // and y must follow exactly, as the asserts below check.
        reminder.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_MOVE, 200, 250, 0));
        reminder.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, 200, 250, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(startX - 100, lp.x);
        assertEquals(startY - 150, lp.y);
        // A fresh DeviceRepository reads what was written for the current car model; the anchor
        // read with true must equal lp.x in basis points of the screen width, and the one read
        // with false is only checked to be non-negative.
        DeviceRepository settings = new DeviceRepository(activity);
        String car = CarModels.getCurrent().id;
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(BasisPointMath.toBasisPoints(lp.x, 0, width), settings.getToastAnchor(car, true));
        assertTrue(settings.getToastAnchor(car, false) >= 0);
    }

    /** 灯效与后台 shows the auto-recovery permission beside the accessibility link, as it is granted. */
    @Test public void lightsAndBackgroundShowsAutoRecoveryState() throws Exception {
        MainActivity activity = openSettings();
        activity.findViewById(R.id.settings_category_devices).performClick();
        activity.findViewById(R.id.settings_lights_background).performClick();
        ShadowLooper.idleMainLooper();
        // Before the permission is granted, the dialog must show both the accessibility link and
        // the not-ready text.
        assertTrue(dialogTexts().contains("无障碍辅助") && dialogTexts().contains("自动恢复权限未就绪"));
        // After WRITE_SECURE_SETTINGS is granted, the card is clicked again, so the new dialog
        // must read the permission when it opens and show the ready text.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        activity.findViewById(R.id.settings_lights_background).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialogTexts().contains("自动恢复权限就绪"));
    }

    // Gathers every text under the latest dialog's decor view through Start.collectTexts and joins
    // them with newlines, so a single contains call can look for a phrase in any of the dialog's
    // rows.
    private static String dialogTexts() {
        List<String> texts = new ArrayList<>();
        Start.collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return String.join("\n", texts);
    }

    /**
     * 趣味玩法 from the plaza stops at the licence gate; behind it the game host sounds the rain and
     * wind dial's turn (looped, its mix as pitch) and the turret's turn (machine gun) and click
     * (grenade), each the clip TonePlayer synthesises for that game, and the game's end stops them.
     */
    @Test public void knobGamesPlayTheirTonesAndStop() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("plaza");
        ShadowLooper.idleMainLooper();
        Views.click(activity, "趣味玩法");
        Views.click(activity, "声音转盘");
        Views.click(activity, "进入玩法");
        // Without an activation, the entry button only shows this toast; the rest of the test
        // builds the game session directly, past this gate.
        assertEquals("请先激活吉+", ShadowToast.getTextOfLatestToast());

        // CLIPS is emptied before each game, so index 0 and the last entry can refer only to clips
        // that this game created.
        AudioTrackStandIn.CLIPS.clear();
        // Voice dial: key 53 turned 2 steps must leave, as the newest clip, synthesizeTone(2, 60),
        // looping and playing; aborting the session must then stop it.
        GameSession voice = play(activity, PuzzleGameState.ITEM_VOICE_DIAL, 53, 2);
        AudioTrackStandIn.Clip mix = AudioTrackStandIn.CLIPS.get(AudioTrackStandIn.CLIPS.size() - 1);
        assertArrayEquals(TonePlayer.synthesizeTone(2, 60), mix.samples);
        assertTrue(mix.looping && mix.playing);
        voice.abort("已退出玩法");
        ShadowLooper.idleMainLooper();
        assertFalse(mix.playing);

        AudioTrackStandIn.CLIPS.clear();
        GameSession turret = play(activity, PuzzleGameState.ITEM_CANNON_PLATFORM, 54, 1);
        // For the turret, the first clip is its turn sound synthesizeTone(7, 0); key 49 pressed
        // with 0 steps then adds a second clip, synthesizeTone(7, 60), which plays once without
        // looping.
        assertArrayEquals(TonePlayer.synthesizeTone(7, 0), AudioTrackStandIn.CLIPS.get(0).samples);
        assertTrue(turret.handleInput(KNOB, true, 49, 0));
        ShadowLooper.idleMainLooper();
        AudioTrackStandIn.Clip grenade = AudioTrackStandIn.CLIPS.get(1);
        assertArrayEquals(TonePlayer.synthesizeTone(7, 60), grenade.samples);
        assertTrue(grenade.playing && !grenade.looping);
        turret.abort("已退出玩法");
        ShadowLooper.idleMainLooper();
        assertFalse(grenade.playing);
    }

    // One normalised knob key serves as both the game's only device and the source of every input
    // the session receives.
    private static final String KNOB = DeviceRepository.normalizeKey("AA:BB:CC:DD:EE:07");

    /** Behind the gate: the game in a knob's session, as the service starts it, then one turn. */
    private static GameSession play(MainActivity activity, int type, int key, int steps) {
        // The host's methods do nothing and uptime stays at 0, so no timed game work ever runs;
        // only start, startCallback and one handleInput move the game. The looper is idled after
        // each step, so posted audio work has run before the caller reads CLIPS.
        MainActivity.KnobGame game = new MainActivity.KnobGame(activity.knobService, type, Collections.singletonList(KNOB));
        GameSession session = new GameSession(new GameSession.Host() {
            @Override public void postDelayed(Runnable action, long delayMs) { }
            @Override public long uptime() { return 0L; }
            @Override public void flushInput() { }
            @Override public void cancel(Runnable action) { }
            @Override public void releaseKey(String action) { }
        });
        // start must accept this knob and game before startCallback runs, and the single input
        // must also be taken, or the helper fails the test.
        assertTrue(session.start(KNOB, game));
        session.startCallback();
        ShadowLooper.idleMainLooper();
        assertTrue(session.handleInput(KNOB, true, key, steps));
        ShadowLooper.idleMainLooper();
        return session;
    }
}
