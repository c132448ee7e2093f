/*
 * Keeps per-rule property choices in private SharedPreferences. Each value is keyed by rule id
 * plus a slot tag or property key. A slot can hold a pending text value until a chosen property
 * reference is saved, and saving the reference clears that pending entry. matchesRecord compares a
 * stored reference with a live record by id, area and source.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import org.json.JSONObject;

final class PropertyOverrideStore {
    private static final String PREFS_NAME = "automation_property_overrides_v1";

    private final SharedPreferences prefs;

    PropertyOverrideStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keys use a "kind/ruleId/slotTag" layout, so one rule can hold several slots without
     * collisions.
     */
    private static String selectorKey(String ruleId, String slotTag) {
        return "selector/" + ruleId + "/" + slotTag;
    }

    private static String pendingKey(String ruleId, String slotTag) {
        return "pending/" + ruleId + "/" + slotTag;
    }

    /**
     * Returns null when no value is stored, when the value is blank, or when its JSON or parse
     * step throws. Callers treat all three cases as "no override".
     */
    AutomationStore.PropertyRef loadOverride(String ruleId, String slotTag) {
        try {
            String raw = prefs.getString(selectorKey(ruleId, slotTag), "");
            return raw == null || raw.trim().isEmpty()
                    ? null
                    : AutomationStore.PropertyRef.parse(new JSONObject(raw));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A non-blank resolvedSource wins over the descriptor's source. For example, a blank
     * resolvedSource with descriptor source "obd" compares ref.source to "obd". Any null input
     * yields false.
     */
    boolean matchesRecord(AutomationStore.PropertyRef ref, EvccPropertyRecord record) {
        if (ref == null
                || record == null
                || record.descriptor == null) {
            return false;
        }
        String source = record.resolvedSource == null || record.resolvedSource.trim().isEmpty()
                ? record.descriptor.source
                : record.resolvedSource;
        EvccPropertyDescriptor descriptor = record.descriptor;
        return ref.id == descriptor.canonicalId
                && ref.area == descriptor.areaId
                && ref.source.equals(source);
    }

    /**
     * Names are keyed by the reference's key() instead of the slot, so slots that point at
     * the same property share one name.
     */
    String loadDisplayName(String ruleId, AutomationStore.PropertyRef ref) {
        String key = "name/" + ruleId + "/" + ref.key();
        return prefs.getString(key, "");
    }

    void saveDisplayName(String ruleId, AutomationStore.PropertyRef ref, String name) {
        String key = "name/" + ruleId + "/" + ref.key();
        prefs.edit().putString(key, name.trim()).apply();
    }

    String loadPending(String ruleId, String slotTag) {
        return prefs.getString(pendingKey(ruleId, slotTag), "");
    }

    /**
     * Null is stored as an empty string, which matches the default that loadPending returns.
     */
    void savePending(String ruleId, String slotTag, String value) {
        prefs.edit().putString(pendingKey(ruleId, slotTag), value == null ? "" : value.trim()).apply();
    }

    /**
     * The selector write and the pending removal go in one edit and are committed synchronously.
     * The result reports whether both were written, and any exception, such as from toJson, gives
     * false.
     */
    boolean saveOverride(String ruleId, String slotTag, AutomationStore.PropertyRef ref) {
        try {
            return prefs.edit()
                    .putString(selectorKey(ruleId, slotTag), ref.toJson().toString())
                    .remove(pendingKey(ruleId, slotTag))
                    .commit();
        } catch (Exception ignored) {
            return false;
        }
    }
}
