/*
 * Pins the arithmetic and view rules that the theme screens rely on. It covers dashboard boxes
 * stored as basis points, wrapping carousel indices, card sizes derived from the frame, and dial
 * kinds with panel style keys. It also covers system bar flags per API level and an interface
 * scale trial that is committed only before its timeout. Results are compared as exact integers or
 * tight floats, so any change in rounding or clamping shows up here.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The layout and rendering rules behind the overlay cards, the dashboard boxes and the interface scale. */
@RunWith(RobolectricTestRunner.class)
public class ThemeLayoutTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void dashboardBoxesAreStoredInBasisPoints() {
        // DashboardLayoutView stores a dragged box as basis points of the free span.
        assertEquals(5000, BasisPointMath.toBasisPoints(30, 0, 60));
        assertEquals(10000, BasisPointMath.toBasisPoints(90, 0, 60));
        assertEquals(0, BasisPointMath.toBasisPoints(-5, 0, 60));
        assertEquals(0, BasisPointMath.toBasisPoints(5, 0, 0));
        assertEquals(30, BasisPointMath.fromBasisPoints(5000, 0, 60));
        // On the way back 12000 is clamped as well and lands on the span's end, 60.
        assertEquals(60, BasisPointMath.fromBasisPoints(12000, 0, 60));
    }

    @Test public void carouselIndicesWrapAndSnap() {
        // In a ring of 6, index 5 plus 1 wraps to 0 and 0 minus 1 wraps to 5; a ring of size 0
        // yields 0.
        assertEquals(0, CarouselMath.wrapAdd(5, 1, 6));
        assertEquals(5, CarouselMath.wrapAdd(0, -1, 6));
        // 4 moved by 2.6 rounds to 7, which wraps to 2 in a ring of 5.
        assertEquals(2, CarouselMath.wrapRounded(4, 2.6f, 5));
        assertEquals(0, CarouselMath.wrapAdd(3, 1, 0));
        // 2.5 rounds up to 3, leaving a fraction of -0.5.
        assertEquals(-0.5f, CarouselMath.fractionFromRound(2.5f), 0.0001f);
        assertEquals(0f, CarouselMath.stepDistance(2, 2, 5, 1), 0f);
        // From 0 to 4 in a ring of 5, stepping forward takes 4 steps and stepping backward gives
        // -1, one step the other way.
        assertEquals(4f, CarouselMath.stepDistance(0, 4, 5, 1), 0f);
        assertEquals(-1f, CarouselMath.stepDistance(0, 4, 5, -1), 0f);
    }

    @Test public void cardSizeFollowsTheFrameWithinBounds() {
        android.widget.FrameLayout frame = new android.widget.FrameLayout(context);
        // Unmeasured frames fall back to the default sizes.
        assertEquals(Math.round(504f * 1.5f), ThemeCardRenderer.computeCardWidth(frame, 1.5f));
        frame.layout(0, 0, 1920, 720);
        // Once laid out, the frame decides the size. 1920x720 gives 576 by 634 and 400x200 gives
        // 330 by 420, so the height is not limited to the frame's own height.
        assertEquals(576, ThemeCardRenderer.computeCardWidth(frame, 1.5f));
        assertEquals(634, ThemeCardRenderer.computeCardHeight(frame, 1.5f));
        frame.layout(0, 0, 400, 200);
        assertEquals(330, ThemeCardRenderer.computeCardWidth(frame, 1.5f));
        assertEquals(420, ThemeCardRenderer.computeCardHeight(frame, 1.5f));
    }

    @Test public void dialKindsAndPanelKeys() {
        // Every kind in kindOrder needs a label at the same index.
        assertEquals(ThemeDetailView.kindOrder.length, ThemeDetailView.kindLabels.length);
        FunctionCatalog.Binding temp = new FunctionCatalog.Binding("t", "主驾温度", "HVAC_TEMP_UP", 0, 0, "AUTO");
        FunctionCatalog.Binding fan = new FunctionCatalog.Binding("f", "空调风速", "", 0, 0, "AUTO");
        FunctionCatalog.Binding other = new FunctionCatalog.Binding("o", "座椅通风", "SEAT_VENT", 0, 0, "AUTO");
        // The fan binding has an empty action and still maps to KIND_FAN, so kindOf looks at more
        // than the action; a null binding maps to KIND_OTHER.
        assertEquals(ThemeDetailView.KIND_TEMPERATURE, ThemeDetailView.kindOf(temp));
        assertEquals(ThemeDetailView.KIND_FAN, ThemeDetailView.kindOf(fan));
        assertEquals(ThemeDetailView.KIND_OTHER, ThemeDetailView.kindOf(other));
        assertEquals(ThemeDetailView.KIND_OTHER, ThemeDetailView.kindOf(null));
        // "panel" and numbered variants are panel keys, but panel_3 passes while panel_9 does not,
        // so only a bounded range of numbers is accepted.
        assertTrue(ThemeDetailView.isPanelKey("panel"));
        assertTrue(ThemeDetailView.isPanelKey("panel_3"));
        assertFalse(ThemeDetailView.isPanelKey("bar"));
        assertFalse(ThemeDetailView.isPanelKey("panel_9"));
        // At scale 2 the temperature panel prefers a width of 720, a raw value of 500 formats as
        // 24.0°C, and setValue shows the given text unchanged.
        ThemeDetailView.PanelCard card = ThemeDetailView.createPanelWithMode(context, ThemeDetailView.KIND_TEMPERATURE, "night_pro", 2f, true);
        assertEquals("panel", card.styleKey());
        assertEquals(720, card.preferredWidth());
        assertEquals("24.0°C", card.formatValue(500));
        card.setValue("24.0°C", 500);
        assertEquals("24.0°C", card.value.getText().toString());
    }

    @Test public void systemBarsDropImmersiveFlagsAndFollowTheIconShade() {
        // The fullscreen and hide-navigation flags are dropped. With true on API 35 both light-bar
        // flags are set, and with false an existing light status flag is cleared to 0.
        int flags = ThemeColors.computeSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true, 35);
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, flags);
        assertEquals(0, ThemeColors.computeSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, false, 35));
        // Below API 23 the light bits pass through unchanged.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, ThemeColors.computeSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, false, 21));
    }

    @Test public void interfaceScaleTrialIsKeptOnlyWhileItLasts() {
        // parseScale trims its input. Values out of range such as 0.2 and 3.5, non-numbers and
        // null all throw IllegalArgumentException.
        assertEquals(1.2f, InterfaceScale.parseScale(" 1.2 "), 0f);
        assertEquals("2×", InterfaceScale.formatScale(2.0f));
        for (String bad : new String[]{"0.2", "3.5", "abc", null}) {
            try { InterfaceScale.parseScale(bad); fail(bad); } catch (IllegalArgumentException expected) { }
        }
        // A pending scale shows through getScale before it is committed, and committing stores it
        // under the context's key.
        InterfaceScale.setPendingScale(context, 1.4f);
        assertEquals(1.4f, InterfaceScale.getScale(context), 0f);
        assertTrue(InterfaceScale.commitPending(context));
        assertEquals(1.4f, InterfaceScale.loadScale(context, InterfaceScale.getContextKey(context)), 0f);
        // A trial that ran out is dropped and the stored scale stays.
        InterfaceScale.setPendingScale(context, 0.8f);
        // Advancing the clock one millisecond past TIMEOUT_MS ends the trial. No time remains, the
        // commit fails, and getScale returns the committed 1.4 instead of 0.8.
        ShadowSystemClock.advanceBy(Duration.ofMillis(InterfaceScale.TIMEOUT_MS + 1));
        assertEquals(0, InterfaceScale.getPendingRemainingMs());
        assertFalse(InterfaceScale.commitPending(context));
        assertEquals(1.4f, InterfaceScale.getScale(context), 0f);
        assertTrue(SystemClock.elapsedRealtime() > InterfaceScale.TIMEOUT_MS);
    }
}
