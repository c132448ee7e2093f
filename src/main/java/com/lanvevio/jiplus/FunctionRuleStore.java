/*
 * Keeps one DialStepper per function binding in memory. It also persists, per binding, the first
 * element of the segment last observed, so that a fresh stepper can be seeded after the cache is
 * cleared or the process restarts. Keys start with the current car model id, so the same binding
 * on different models is stored separately.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

final class FunctionRuleStore {
    private final SharedPreferences prefs;
    /**
     * Once the cache holds 64 entries, adding a new binding clears the whole cache instead of
     * evicting single entries.
     */
    private final Map<String, DialStepper> entries = new LinkedHashMap<>();

    FunctionRuleStore(Context context) {
        prefs = context.getSharedPreferences("function_rule_observations", Context.MODE_PRIVATE);
    }

    void recordValue(FunctionCatalog.Binding binding, FeatureRule rule, Object rawValue) {
        int[] segment = rule.findSegment(rawValue);
        // A value for which the rule finds no segment is ignored entirely: no stepper is touched
        // and nothing is persisted.
        if (segment == null) return;
        DialStepper stepper = getEntry(binding, rule);
        stepper.captureBase(rule, rawValue);
        String key = cacheKey(binding);
        // The write happens only when the stored value is missing or different, which avoids
        // redundant preference writes. The offValue default is never returned here because
        // contains is checked first.
        if (!prefs.contains(key) || prefs.getInt(key, rule.offValue) != segment[0]) {
            prefs.edit().putInt(key, segment[0]).apply();
        }
    }

    void clearCache() {
        entries.clear();
    }

    DialStepper getEntry(FunctionCatalog.Binding binding, FeatureRule rule) {
        String key = cacheKey(binding);
        DialStepper entry = entries.get(key);
        if (entry == null) {
            if (entries.size() >= 64) entries.clear();
            entry = new DialStepper();
            if (prefs.contains(key)) {
                int value = prefs.getInt(key, rule.offValue);
                // A stored value is used only if the rule still maps it to a segment; otherwise
                // lastIndex stays null.
                if (rule.findSegment(value) != null) entry.lastIndex = value;
            }
            entries.put(key, entry);
        } else if (entry.lastIndex == null && prefs.contains(key)) {
            int value = prefs.getInt(key, rule.offValue);
            if (rule.findSegment(value) != null) entry.lastIndex = value;
        }
        return entry;
    }

    private String cacheKey(FunctionCatalog.Binding binding) {
        return CarModels.getCurrent().id + "/"
                + binding.source + "/" + binding.action + "/"
                + binding.propertyId + "/" + binding.areaId;
    }
}
