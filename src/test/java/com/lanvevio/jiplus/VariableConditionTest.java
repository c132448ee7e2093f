/*
 * Checks a "between" condition on a DOUBLE property through two pairs of entry points. With min 10
 * and max 5, DeferredMessage and ConditionListener.check must both give the min-greater-than-max
 * message, check() must return false and the message must land in the error view. With max changed
 * to 20.50, VariableEditor.validateCondition must give no message and saveCondition must add a
 * condition to saved.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A variable condition's check and save steps: an invalid range is refused with the code's message. */
@RunWith(RobolectricTestRunner.class)
public class VariableConditionTest {
    private final String[] ops = {"eq", "neq", "lt", "lte", "gt", "gte", "between"};

    @Test public void rangeIsCheckedAndSaved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Spinner operator = new Spinner(activity);
        operator.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, ops));
        // Index 6 of ops is "between", the operator the saved condition is expected to carry.
        operator.setSelection(6);
        AutomationStore.PropertyRef target = new AutomationStore.PropertyRef();
        target.dataType = "DOUBLE";
        target.name = "count";
        EditText min = new EditText(activity), max = new EditText(activity);
        TextView error = new TextView(activity);
        List<AutomationStore.ExtraCondition> saved = new ArrayList<>();
        min.setText("10");
        max.setText("5");
        assertEquals("最小值不能大于最大值", new DeferredMessage(false, ops, operator, target, min, max).message());
        assertFalse(new ConditionListener(ops, operator, false, new Switch(activity), target, min, max, c -> saved.add((AutomationStore.ExtraCondition) c), error).check());
        assertEquals("最小值不能大于最大值", error.getText().toString());
        max.setText("20.50");
        // An empty string is how validateCondition reports that the range is valid.
        assertEquals("", VariableEditor.validateCondition(false, ops, operator, target, min, max));
        assertTrue(VariableEditor.saveCondition(ops, operator, false, new Switch(activity), target, min, max, saved::add, error));
        assertEquals("between", saved.get(0).operator);
        // The text typed was "20.50" but "20.5" is stored, so the upper bound is saved as a
        // normalised number rather than as typed.
        assertEquals("20.5", saved.get(0).value2);
    }
}
