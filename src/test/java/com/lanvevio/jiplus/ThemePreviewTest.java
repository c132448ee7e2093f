/*
 * Covers how drive-mode preview images are chosen and how the cluster card is placed on a
 * secondary display. Image lookup falls back to the lynk08 set and folds mode numbers into four
 * slots, and mode names map to indices. SecondaryScreenPreview refuses the default display and
 * shows its card as a dialog on an added 1920x720 display. It places the card from relative
 * bounds, which are clamped before they are applied.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

/** Drive-mode previews and the instrument-cluster card on a second display. */
@RunWith(RobolectricTestRunner.class)
public class ThemePreviewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void driveModePreviewsWrapAndFallBack() {
        // Unknown models use the lynk08 set; modes wrap by four and negative modes become 0.
        assertEquals(R.drawable.drive_model_lynk08_1, ThemePreviewLoader.resolveDefaultDrawableId("unknown", 5));
        assertEquals(R.drawable.drive_model_lynk08_0, ThemePreviewLoader.resolveDefaultDrawableId("unknown", -3));
        assertEquals(R.drawable.drive_model_lynk08_3, ThemePreviewLoader.resolveDrawableId(app, "unknown", 3));
        // 纯电优先, 运动 and 雪地 map to indices 1 to 3; 舒适 and any unknown name map to 0.
        assertEquals(1, ThemePreviewLoader.resolveDriveModeIndex(null, "纯电优先"));
        assertEquals(2, ThemePreviewLoader.resolveDriveModeIndex(null, "运动"));
        assertEquals(3, ThemePreviewLoader.resolveDriveModeIndex(null, "雪地"));
        assertEquals(0, ThemePreviewLoader.resolveDriveModeIndex(null, "舒适"));
        assertEquals(0, ThemePreviewLoader.resolveDriveModeIndex(null, "未知"));
    }

    @Test public void clusterCardIsShownOnTheSecondDisplay() throws Exception {
        // The added display is 1920x720 at mdpi, so its pixels equal the dp values used in the
        // bound checks below.
        int id = ShadowDisplayManager.addDisplay("w1920dp-h720dp-mdpi");
        Display display = ((DisplayManager) app.getSystemService(DisplayManager.class)).getDisplay(id);
        SecondaryScreenPreview preview = new SecondaryScreenPreview(app);
        assertNotNull(preview.createPanel());
        try {
            // The main display is refused with a message that points to the preview above.
            preview.showOn(((DisplayManager) app.getSystemService(DisplayManager.class)).getDisplay(Display.DEFAULT_DISPLAY));
            fail("shown on the main display");
        } catch (IllegalArgumentException expected) {
            assertEquals("请选择副屏，中控用上方预览调整", expected.getMessage());
        }
        preview.showOn(display);
        ShadowLooper.idleMainLooper();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        WindowManager.LayoutParams attrs = shown.getWindow().getAttributes();
        // Default bounds: 28% by 34% of 1920x720, at 62% and 56% of the free space.
        assertEquals(537, attrs.width);
        assertEquals(244, attrs.height);
        assertEquals(857, attrs.x);
        assertEquals(266, attrs.y);
        // A long press let go without a drag puts the card back where it was, not a unit smaller.
        View card = ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // The touch target is the first child of the first child of the dialog's content frame.
        card = ((ViewGroup) card).getChildAt(0);
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 100, 100, 0));
        attrs = shown.getWindow().getAttributes();
        assertEquals(537, attrs.width);
        assertEquals(244, attrs.height);
        assertEquals(857, attrs.x);
        assertEquals(266, attrs.y);
        // Stored bounds are clamped to the card's range before they are applied.
        preview.setRelativeBounds(0, 1000, 1000, 0);
        attrs = shown.getWindow().getAttributes();
        // The clamped results are 921, which is 48% of 1920 rounded down; 115, which is 16% of
        // 720; x of 0; and 605, the whole free height of 720 - 115.
        assertEquals(921, attrs.width);
        assertEquals(115, attrs.height);
        assertEquals(0, attrs.x);
        assertEquals(605, attrs.y);
        preview.dismiss();
        assertTrue(!shown.isShowing());
    }
}
