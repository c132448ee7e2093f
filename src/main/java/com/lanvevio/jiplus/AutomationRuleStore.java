package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draft automation rules kept as one JSON array in SharedPreferences. A generation counter is
 * bumped on every successful write, and all access locks on the class.
 */
final class AutomationRuleStore {

    static final class RuleEntry {
        final AutomationStore.Rule rule;
        final String stage;
        final JSONObject deviceBindings;

        RuleEntry(AutomationStore.Rule rule, String stage, JSONObject deviceBindings) {
            this.rule = rule;
            this.stage = stage;
            this.deviceBindings = deviceBindings;
        }
    }

    private final SharedPreferences prefs;

    AutomationRuleStore(Context context) {
        prefs = context.getSharedPreferences("automation_editor_draft_v1", Context.MODE_PRIVATE);
    }

    /**
     * The value changes after each successful save. It reads "0" before any save.
     */
    String getGeneration() {
        return Long.toString(prefs.getLong("generation", 0L));
    }

    /**
     * Without "entries", a single legacy draft is migrated to a one-element array. It is only
     * persisted on the next save.
     */
    private JSONArray loadEntries() throws Exception {
        if (prefs.contains("entries")) {
            return new JSONArray(prefs.getString("entries", "[]"));
        }
        JSONArray migrated = new JSONArray();
        String legacy = prefs.getString("rule", "");
        if (!legacy.isEmpty()) {
            String legacyBindings = prefs.getString("deviceBindings", "");
            migrated.put(new JSONObject()
                    .put("rule", new JSONObject(legacy))
                    .put("stage", prefs.getString("stage", "review"))
                    .put("deviceBindings", legacyBindings.isEmpty()
                            ? JSONObject.NULL
                            : new JSONObject(legacyBindings)));
        }
        return migrated;
    }

    /**
     * commit is synchronous, so failure is known here, and both the previous entries and
     * generation are restored. Legacy keys are removed only after the new array is saved, so a
     * failed save leaves the legacy draft readable.
     */
    private boolean saveEntries(JSONArray entries) {
        String oldEntries = prefs.getString("entries", null);
        long generation = prefs.getLong("generation", 0L);
        boolean saved = prefs.edit()
                .putString("entries", entries.toString())
                .putLong("generation", generation + 1L)
                .commit();
        if (!saved) {
            SharedPreferences.Editor rollback = prefs.edit()
                    .putLong("generation", generation);
            if (oldEntries == null) rollback.remove("entries");
            else rollback.putString("entries", oldEntries);
            rollback.commit();
            return false;
        }
        prefs.edit().remove("vehicle").remove("stage").remove("rule")
                .remove("deviceBindings").commit();
        return true;
    }

    boolean saveRule(AutomationStore.Rule rule, String stage) {
        return saveRuleWithBindings(rule, stage, null);
    }

    boolean saveRuleWithBindings(
            AutomationStore.Rule rule,
            String stage,
            CardModel deviceBindings
    ) {
        synchronized (AutomationRuleStore.class) {
            try {
                JSONObject json = rule.toJson();
                // Round-trips the rule through the versioned parser so a rule that cannot be read
                // back is rejected before saving.
                AutomationStore.Rule.parseVersionedRule(json);
                JSONArray entries = loadEntries();
                JSONArray updated = new JSONArray();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    JSONObject oldRule = entry.getJSONObject("rule");
                    // An entry with the same vehicle and id is replaced. The new entry always goes
                    // at the end.
                    if (!rule.vehicle.equals(oldRule.optString("vehicle"))
                            || !rule.ruleId.equals(oldRule.optString("id"))) {
                        updated.put(entry);
                    }
                }
                // Caps other entries at 100. The save fails rather than evicting older rules.
                if (updated.length() >= 100) return false;
                updated.put(new JSONObject()
                        .put("rule", json)
                        .put("stage", stage)
                        .put("deviceBindings", deviceBindings == null
                                ? JSONObject.NULL : deviceBindings.toJson()));
                return saveEntries(updated);
            } catch (Exception error) {
                return false;
            }
        }
    }

    boolean removeRule(String vehicle, String ruleId) {
        synchronized (AutomationRuleStore.class) {
            try {
                JSONArray entries = loadEntries();
                JSONArray updated = new JSONArray();
                boolean removed = false;
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    JSONObject oldRule = entry.getJSONObject("rule");
                    if (vehicle.equals(oldRule.optString("vehicle"))
                            && ruleId.equals(oldRule.optString("id"))) {
                        removed = true;
                    } else {
                        updated.put(entry);
                    }
                }
                // If nothing matched, this counts as success without a write.
                return !removed || saveEntries(updated);
            } catch (Exception e) {
                return false;
            }
        }
    }

    RuleEntry findFirstRule(String vehicle) {
        List<RuleEntry> rules = listRulesForVehicle(vehicle);
        return rules.isEmpty() ? null : rules.get(0);
    }

    List<RuleEntry> listRulesForVehicle(String vehicle) {
        List<RuleEntry> rules = new ArrayList<>();
        synchronized (AutomationRuleStore.class) {
            try {
                JSONArray entries = loadEntries();
                // Walks newest first, so findFirstRule returns the most recently saved rule for
                // the vehicle. Unparseable entries are skipped.
                for (int i = entries.length() - 1; i >= 0; i--) {
                    try {
                        JSONObject entry = entries.getJSONObject(i);
                        AutomationStore.Rule rule = AutomationStore.Rule
                                .parseVersionedRule(entry.getJSONObject("rule"));
                        if (vehicle.equals(rule.vehicle)) {
                            rules.add(new RuleEntry(rule,
                                    entry.optString("stage", "review"),
                                    entry.optJSONObject("deviceBindings")));
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return rules;
    }
}
