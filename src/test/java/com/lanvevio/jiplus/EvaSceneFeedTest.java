/*
 * Drives the scene layer's singletons and helpers with raw property ids, area masks and values,
 * and checks the scenes, labels, angles and motor steps they produce. EventMapper.INSTANCE keeps
 * state between calls, such as seat occupancy, the last gear and the last door value. For that
 * reason each test that uses it calls reset first and reports seats before doors or gears.
 * MediaStyleController.INSTANCE is shared as well, so its style is set before media events are
 * resolved. EventDeduplicator takes an injected clock, and each offer call is given an explicit
 * timestamp.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvevio.jiplus.scene.CodeRegistry;
import com.lanvevio.jiplus.scene.CueSplitter;
import com.lanvevio.jiplus.scene.EvaMediaMotionCue;
import com.lanvevio.jiplus.scene.EvaMediaMotorStep;
import com.lanvevio.jiplus.scene.EventDeduplicator;
import com.lanvevio.jiplus.scene.EventMapper;
import com.lanvevio.jiplus.scene.MediaEvaPlayMapping;
import com.lanvevio.jiplus.scene.MediaStyleController;
import com.lanvevio.jiplus.scene.MusicStyle;
import com.lanvevio.jiplus.scene.NodGesture;
import com.lanvevio.jiplus.scene.SceneType;
import com.lanvevio.jiplus.scene.SeatZone;
import com.lanvevio.jiplus.scene.VehicleSignalEvaMapping;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EVA scene feed: vehicle, seat, door and music signals become robot scenes and motions. */
@RunWith(RobolectricTestRunner.class)
public class EvaSceneFeedTest {
    /**
     * Property ids as the mapper receives them; each is passed straight to mapEvent together with
     * an area mask and a value.
     */
    private static final int POWER = 289408001, SEAT = 624981132, DOOR = 641758088;

    @Test public void passengerDoorOpensToFarewellAndClosesToWelcomeFacingTheSeat() {
        EventMapper mapper = EventMapper.INSTANCE;
        // The mapper is a process-wide singleton. State left by another test, such as occupied
        // seats or the last door value, would change which calls return null.
        mapper.reset();
        assertNull(mapper.mapEvent(POWER, 0, 4));          // power on, not reverse gear
        assertNull(mapper.mapEvent(SEAT, 0x4, 1));         // passenger seat occupied
        // With the passenger seat marked occupied, value 0 on area 0x4 is an opening transition.
        // The target angle of 120 is the same one SeatZone gives the passenger when the flag is
        // false.
        VehicleSignalEvaMapping open = mapper.mapEvent(DOOR, 0x4, 0);
        assertEquals(SceneType.FAREWELL_PASSENGER, open.getSceneType());
        assertEquals("副驾车门打开", open.getLabelZh());
        assertEquals(Integer.valueOf(120), open.getTargetAngle());
        // Value 1 on the same area after 0 flips the door to closed, and the mapper yields the
        // welcome scene instead of farewell.
        VehicleSignalEvaMapping closed = mapper.mapEvent(DOOR, 0x4, 1);
        assertEquals(SceneType.WELCOME_PASSENGER, closed.getSceneType());
        assertEquals("副驾车门关闭", closed.getLabelZh());
        // A repeated close report is not a transition.
        assertNull(mapper.mapEvent(DOOR, 0x4, 1));
    }

    @Test public void reverseGearNeedsTheDriverSeatAndFiresOnce() {
        EventMapper mapper = EventMapper.INSTANCE;
        mapper.reset();
        assertNull(mapper.mapEvent(POWER, 0, 2));           // R without a driver: nothing
        // Reset again so the R report above is not held as the last gear; the final assertion
        // shows that a repeated R report returns null.
        mapper.reset();
        // Area 0x1 with value 1 marks the driver seat occupied, which gear R needs before it
        // produces a scene.
        mapper.mapEvent(SEAT, 0x1, 1);
        assertEquals(SceneType.GEAR_R, mapper.mapEvent(POWER, 0, 2).getSceneType());
        // The same gear value again is no change, so nothing fires.
        assertNull(mapper.mapEvent(POWER, 0, 2));
    }

    @Test public void overspeedReadsTheKmhIdAsIsAndConvertsMetresPerSecond() {
        EventMapper mapper = EventMapper.INSTANCE;
        mapper.reset();
        assertNull(mapper.mapEvent(EventMapper.SPEED_KMH_ID, 0, 50));    // city speed, not 180 km/h
        // The km/h id passes its value through unchanged, so 140 appears in the label as it was
        // sent.
        assertEquals("超速 140 km/h", mapper.mapEvent(EventMapper.SPEED_KMH_ID, 0, 140).getLabelZh());
        // 40 m/s times 3.6 is 144 km/h, so the m/s id yields the same label format after
        // conversion.
        assertEquals("超速 144 km/h", mapper.mapEvent(291504647, 0, 40f).getLabelZh());   // PERF_VEHICLE_SPEED in m/s
    }

    @Test public void seatZonesMapDoaDoorsAndAngles() {
        // fromIndex takes the DOA index: 2 is the passenger, 4 the rear centre, and 6 lies outside
        // the zones, so it gives null.
        assertEquals(SeatZone.PASSENGER, SeatZone.REGISTRY.fromIndex(2));
        assertEquals(SeatZone.REAR_CENTER, SeatZone.REGISTRY.fromIndex(4));
        assertNull(SeatZone.REGISTRY.fromIndex(6));
        // Door lookups take bit masks rather than indexes.
        assertEquals(SeatZone.REAR_RIGHT, SeatZone.REGISTRY.byDoorId(0x40));
        assertNull(SeatZone.REGISTRY.byDoorId(0x20));       // the rear centre seat has no door
        // The angle depends on the boolean flag: for the passenger it is 120 without the flag and
        // 90 with it.
        assertEquals(120, SeatZone.REGISTRY.angleFor(SeatZone.PASSENGER, false));
        assertEquals(90, SeatZone.REGISTRY.angleFor(SeatZone.PASSENGER, true));
        // validIds holds only the bits 1, 4, 16 and 64, in ascending order; 0x20 is not one of
        // them.
        assertEquals(Arrays.asList(1, 4, 16, 64), CodeRegistry.INSTANCE.validIds());
        assertEquals(SceneType.VOICE_DRIVER_START, SeatZone.DRIVER.getWakeScene());
    }

    @Test public void musicStartsTheStyleAndATrackChangeMovesToTheNext() {
        MediaStyleController styles = MediaStyleController.INSTANCE;
        // The controller is shared, so the style is set explicitly before any event is resolved.
        styles.setStyle(MusicStyle.DANCE);
        // A start with the style DANCE returns that style's start scene, with its playing scene as
        // the follow-up to run next.
        MediaEvaPlayMapping start = styles.resolveMediaEvent(false, true, false, null);
        assertEquals(SceneType.MUSIC_DANCE_START, start.getSceneType());
        assertEquals(SceneType.MUSIC_DANCE_PLAYING, start.getFollowUpSceneType());
        // With all three flags set, resolution moves on from DANCE and starts SAXOPHONE.
        assertEquals(SceneType.MUSIC_SAXOPHONE_START, styles.resolveMediaEvent(true, true, true, null).getSceneType());
        // When playback stops, the end scene belongs to the style that is now current, SAXOPHONE,
        // not to the DANCE set earlier.
        assertEquals(SceneType.MUSIC_SAXOPHONE_END, styles.resolveMediaEvent(true, false, false, null).getSceneType());
        // All flags false gives no scene.
        assertNull(styles.resolveMediaEvent(false, false, false, null));
    }

    @Test public void aLargeTurnIsSplitIntoNoddingSteps() {
        EvaMediaMotionCue cue = new EvaMediaMotionCue(120, NodGesture.HEAVY, 2000L, 1);
        // Splitting a turn from 60 to 120, a span of 60 degrees, gives six steps. The last step
        // lands exactly on the cue angle, and the first carries the HEAVY pitch pattern.
        List<EvaMediaMotorStep> steps = CueSplitter.INSTANCE.splitCue(60, cue, true, 100);
        assertEquals(6, steps.size());
        assertEquals(120, steps.get(steps.size() - 1).getAngle());
        assertEquals(Arrays.asList(8, 14, 4, 8), steps.get(0).getPitches());
        // From 110 the turn to 120 is only 10 degrees, so the cue stays a single step.
        assertEquals(1, CueSplitter.INSTANCE.splitCue(110, cue, true, 100).size());   // under 15 degrees
        // An unknown gesture name falls back to NONE instead of failing.
        assertEquals(NodGesture.NONE, NodGesture.Companion.parse("bogus"));
    }

    @Test public void repeatedValuesAreDeduplicated() {
        // The injected clock always returns 1000; the timestamps passed to offer run from 1000 to
        // 17000.
        EventDeduplicator dedup = new EventDeduplicator(() -> 1000L);
        VehicleSignalEvaMapping on = new VehicleSignalEvaMapping(354419984, 0, "1", "空调开", SceneType.VEHICLE_HVAC, null);
        // The first report for a property and area pair is accepted.
        assertTrue(dedup.offer(354419984, 0, on, 0L, 1000L));
        // The same mapping one second later is rejected as a duplicate.
        assertFalse(dedup.offer(354419984, 0, on, 0L, 2000L));
        dedup.forget(354419984, 0);
        // HVAC keeps its 15 s floor even after the fingerprint was forgotten.
        assertFalse(dedup.offer(354419984, 0, on, 0L, 3000L));
        // A new value at 17000 comes 16 s after the accepted report at 1000. That clears the 15 s
        // floor, so it is accepted.
        assertTrue(dedup.offer(354419984, 0, on.copy(354419984, 0, "0", "空调关", SceneType.VEHICLE_HVAC, null), 0L, 17000L));
    }
}
