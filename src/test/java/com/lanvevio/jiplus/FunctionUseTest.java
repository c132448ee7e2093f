/*
 * Checks stored function bindings against the rules their users rely on. A saved unit survives a
 * reload, and slider bindings prefer live reads unless marked write-only. Withdrawn or local-ADB
 * bindings are blocked from submission. A car command matches only a writable binding with a
 * nonzero property id. Each test builds its bindings directly, with no activity launched, and
 * setUp empties the preferences file first so every catalog starts from nothing.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored functions as their users see them: unit and live reads, the submission gate, car commands. */
@RunWith(RobolectricTestRunner.class)
public class FunctionUseTest {
    /**
     * The "startx_funcs" preferences that each FunctionCatalog in this class reads and writes.
     */
    private SharedPreferences prefs;

    @Before public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("startx_funcs", Context.MODE_PRIVATE);
        // commit writes synchronously, so no bindings from an earlier test are left for the first
        // catalog to read.
        prefs.edit().clear().commit();
    }

    @Test public void unitIsKeptAndAdjustableValuesReadLive() {
        FunctionCatalog catalog = new FunctionCatalog(prefs);
        FunctionCatalog.Binding binding = new FunctionCatalog.Binding(catalog.newFunctionId(), "空调温度",
                "HVAC_TEMP", 358614275, 1, "AUTO", "", "0.5", FunctionCatalog.TYPE_SLIDER, "16", "32");
        binding.unit = "°C";
        catalog.saveBinding(binding);
        // A second catalog over the same preferences reads the binding back from storage, so the
        // unit is shown to be persisted and not just held in memory.
        FunctionCatalog.Binding read = new FunctionCatalog(prefs).findBinding(binding.id);
        assertEquals("°C", read.unit);
        assertTrue(FunctionCatalog.prefersLive(read));
        // Marking the same binding write-only is enough to turn live reads off.
        read.writeOnly = true;
        assertFalse(FunctionCatalog.prefersLive(read));
        // A binding built with the shorter constructor and no slider type does not prefer live
        // reads, and null gives false rather than throwing.
        assertFalse(FunctionCatalog.prefersLive(
                new FunctionCatalog.Binding("d", "门锁", "DOOR_LOCK", 371198722, 1, "AUTO", "1")));
        assertFalse(FunctionCatalog.prefersLive(null));
    }

    @Test public void withdrawnOrAdbEntriesAreBlockedFromSubmission() {
        FunctionCatalog.Binding binding = new FunctionCatalog.Binding("p", "座椅加热", "SEAT_HEAT", 356517131, 1, "VHAL");
        assertTrue(SubmissionPanel.blockingReasons(binding).isEmpty());
        binding.catalogWithdrawn = true;
        // The withdrawn flag alone adds exactly one blocking reason.
        assertEquals(1, SubmissionPanel.blockingReasons(binding).size());
        assertFalse(SubmissionPanel.isSubmittable(binding));
        // Clearing the withdrawn flag first isolates the other cause, so the single reason left
        // comes from the local ADB action.
        binding.catalogWithdrawn = false;
        binding.action = AdbCommands.LOCAL_ADB_KEY;
        assertEquals(1, SubmissionPanel.blockingReasons(binding).size());
    }

    @Test public void carCommandNeedsAWritableProperty() {
        FunctionCatalog.Binding power = new FunctionCatalog.Binding("c", "空调电源", "HVAC_POWER", 354419984, 5,
                "AUTO", "", "1", FunctionCatalog.TYPE_OPTIONS, "", "");
        power.mapping = "1=开启;0=关闭";
        power.capabilityWritable = true;
        // "climate_off" resolves through the mapping entry "0=关闭" to write value "0"; power keeps
        // "", so the match is a separate object and the stored binding is left unchanged.
        FunctionCatalog.Binding match = VehicleTools.matchVehicleCommand(
                Collections.singletonList(power), "climate_off", Integer.MIN_VALUE);
        assertEquals("0", match.writeValue);
        assertEquals("", power.writeValue);
        power.capabilityWritable = false;
        // Without the writable capability, no match is returned.
        assertNull(VehicleTools.matchVehicleCommand(Collections.singletonList(power), "climate_on", Integer.MIN_VALUE));
        power.capabilityWritable = true;
        // A property id of 0 also gives no match, even when the binding is writable.
        power.propertyId = 0;
        assertNull(VehicleTools.matchVehicleCommand(Collections.singletonList(power), "climate_on", Integer.MIN_VALUE));
    }
}
