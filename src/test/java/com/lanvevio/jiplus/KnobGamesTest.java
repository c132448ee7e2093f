package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Knob mini-games: the rules in PuzzleGameState and GameEngine that knob turns and clicks drive,
 * and the merged BurstView drawing every game.
 */
@RunWith(RobolectricTestRunner.class)
public class KnobGamesTest {

    /** Password dial: turning to each target digit and clicking opens the lock; a wrong digit starts over. */
    @Test public void passwordDialOpensWithTheTargetCode() {
        PuzzleGameState state = new PuzzleGameState();
        state.randomizeCode();
        state.nudgeDial(state.codeTarget[0] + 1);
        assertEquals(0, state.checkCode());
        assertEquals(0, state.codeIndex);
        for (int i = 0; i < 3; i++) {
            state.nudgeDial(((state.codeTarget[i] - state.dialValue) % 10 + 10) % 10);
            assertEquals(i < 2 ? 1 : 2, state.checkCode());
        }
        assertTrue(state.codeDone);
        assertEquals(1, state.codeSolvedCount);
        state.nudgeDial(3);
        assertEquals(3, state.checkCode());
        assertFalse(state.codeDone);
    }

    /** Bubble wrap: a click pops the selected bubble, turns skip popped ones, the last pop starts a new sheet. */
    @Test public void bubbleSheetPlaysToItsEnd() {
        PuzzleGameState state = new PuzzleGameState();
        assertTrue(state.popBubble());
        assertEquals(1, state.bubbleIndex);
        state.rotateBubbles(-1);
        assertEquals(PuzzleGameState.BUBBLE_SIZE - 1, state.bubbleIndex);
        for (int i = 1; i < PuzzleGameState.BUBBLE_SIZE; i++) assertTrue(state.popBubble());
        assertEquals(0, state.bubblesPopped);
        assertEquals(PuzzleGameState.BUBBLE_SIZE, state.bubbleTotal);
        assertEquals((1 << PuzzleGameState.BUBBLE_SIZE) - 1, state.bubbleMask);
    }

    /** Gear aiming: a new target is never within a step of the dial, not even across the 11-0 wrap. */
    @Test public void aimTargetNeedsATurnAfterAReset() {
        PuzzleGameState state = new PuzzleGameState();
        for (int i = 0; i < 200; i++) {
            state.resetAim();
            assertEquals(PuzzleGameState.AIM_RESULT_MISS, state.advanceAimStage());
        }
    }

    /** Turret: firing spends charges with a cooldown; left alone, the enemies end the game. */
    @Test public void turretGameRunsToItsEnd() {
        GameEngine engine = new GameEngine();
        engine.reset(1);
        assertTrue(engine.tryFire(0));
        assertFalse(engine.tryFire(0));
        for (int i = 0; i < GameEngine.FIRE_COOLDOWN_TICKS; i++) engine.tick();
        assertTrue(engine.tryFire(0));
        engine.rotateAim(0, 3);
        assertTrue(engine.getAim(0) > 0f);
        int ticks = 0;
        while (!engine.gameOver && ticks++ < 200_000) engine.tick();
        assertTrue(engine.gameOver);
        assertEquals(0, engine.health);
        assertFalse(engine.tryFire(0));
        engine.restart();
        assertFalse(engine.gameOver);
        assertEquals(GameEngine.INITIAL_HEALTH, engine.health);
    }

    /** Every game draws in the overlay's compact view through turns, clicks and frames. */
    @Test public void burstViewPlaysEveryGame() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888));
        for (int mode = 0; mode < PuzzleGameState.ITEM_COUNT; mode++) {
            BurstView view = new BurstView(RuntimeEnvironment.getApplication(), mode, null, true);
            PuzzleGameState state = new PuzzleGameState();
            GameEngine engine = new GameEngine();
            view.setModel(state);
            view.setDelegate(engine);
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 300);
            view.draw(canvas);
            for (int frame = 0; frame < 40; frame++) {
                if (frame % 10 == 0) view.applyDelta(frame % 20 == 0 ? 2 : -1);
                if (frame % 15 == 5) {
                    view.startAction();
                    view.burstAt(frame % 6);
                    view.pulse();
                    engine.tryFire(0);
                }
                if (frame == 30) view.setCelebrating(true);
                engine.tick();
                view.advanceFrame();
                if (frame % 4 == 0) view.draw(canvas);
            }
            view.showMeritGain();
            view.stopBurst();
            view.draw(canvas);
        }
    }

    /** The fun hub's game of this type, started in the overlay for one bound knob. */
    private static MainActivity.KnobGame startInOverlay(int type) {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity.KnobGame game = new MainActivity.KnobGame(Robolectric.buildService(KnobService.class).get(), type,
                Collections.singletonList("AA:BB:CC:DD:EE:01"));
        game.onStart();
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** Password dial by touch: dragging the overlay's dial a fifth of a turn clockwise enters digit 2. */
    @Test public void draggingThePasswordDialEntersTheDigitItPoints() {
        MainActivity.KnobGame game = startInOverlay(PuzzleGameState.ITEM_PASSWORD_DIAL);
        BurstView view = game.panel.getContent();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = view.getWidth() / 2f, y = view.getHeight() * 0.54f, r = view.getHeight() * 0.3f;
        double turn = Math.toRadians(72);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + r, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE,
                x + r * (float) Math.cos(turn), y + r * (float) Math.sin(turn), 0));
        assertEquals(2, game.state.dialValue);
    }

    /** Ice blocks in the overlay: the hammer that follows the chosen block is drawn with its sprite. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void iceBlockGameDrawsItsHammer() {
        BurstView view = startInOverlay(PuzzleGameState.ITEM_ICE_BLOCK).panel.getContent();
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        Bitmap sprite = BitmapFactory.decodeResource(view.getResources(), R.drawable.play_lock_dial);
        int hammer = sprite.getPixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
        int count = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (frame.getPixel(x, y) == hammer) count++;
            }
        }
        assertTrue(count > 100);
    }

    /**
     * The wired path: the service's game session hands a bound knob's turns (53/54 with steps) and
     * clicks (49) to the fun hub's game, which shows the password dial in the overlay; three right
     * digits open it, and ending the session closes the overlay and gives the knob back.
     */
    @Test public void knobTurnsAndClicksOpenThePasswordDialInTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        KnobService service = Robolectric.buildService(KnobService.class).get();
        String knob = DeviceRepository.normalizeKey("AA:BB:CC:DD:EE:01");
        MainActivity.KnobGame game = new MainActivity.KnobGame(service, PuzzleGameState.ITEM_PASSWORD_DIAL,
                Collections.singletonList("AA:BB:CC:DD:EE:01"));
        List<String> released = new ArrayList<>();
        GameSession session = new GameSession(new GameSession.Host() {
            @Override public void postDelayed(Runnable action, long delayMs) { }
            @Override public long uptime() { return 0L; }
            @Override public void flushInput() { }
            @Override public void cancel(Runnable action) { }
            @Override public void releaseKey(String action) { released.add(action); }
        });
        assertTrue(session.start(knob, game));
        session.startCallback();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.panel.isShowing());
        PuzzleGameState state = game.state;
        for (int i = 0; i < 3; i++) {
            int turn = state.codeTarget[i] - state.dialValue;
            if (turn != 0) assertTrue(session.handleInput(knob, true, turn < 0 ? 54 : 53, Math.abs(turn)));
            assertTrue(session.handleInput(knob, true, 49, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(state.codeDone);
        assertEquals(1, state.codeSolvedCount);
        session.abort("已退出玩法");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.panel.isShowing());
        assertEquals(Collections.singletonList(knob), released);
    }
}
