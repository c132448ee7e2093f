/*
 * Parses delimited key=value text into two parallel arrays and answers lookups over the keys:
 * finding a key by text or numeric equality, and stepping cyclically to a neighbouring key. The
 * static helpers pick the text for a catalog binding.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;

public final class KeyValueList {
    /**
     * Parallel to values, so keys[i] pairs with values[i]; the keys hold no duplicates and no
     * empty strings.
     */
    public final String[] keys;
    public final String[] values;

    private KeyValueList(String[] keys, String[] values) {
        this.keys = keys;
        this.values = values;
    }

    public static KeyValueList parse(String mapping) {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // A null mapping yields two empty arrays rather than null.
        if (mapping != null) {
            // Semicolons, commas and newlines all separate entries; for example "a=1, b, a=2"
            // gives keys [a, b] and values [1, b], since a bare token is its own value and a
            // repeated key is dropped, keeping the first.
            for (String token : mapping.split("[;\\n,]")) {
                String part = token.trim();
                int separator = part.indexOf('=');
                String key = (separator < 0 ? part : part.substring(0, separator)).trim();
                String value = (separator < 0 ? part : part.substring(separator + 1)).trim();
                if (key.length() == 0 || keys.contains(key)) continue;
                keys.add(key);
                values.add(value.length() == 0 ? key : value);
            }
        }
        return new KeyValueList(keys.toArray(new String[keys.size()]), values.toArray(new String[values.size()]));
    }

    public int indexOfValue(String value) {
        if (value == null) {
            return -1;
        }
        // Matching is against the keys, not the values: trimmed case-insensitive text first, then
        // numeric equality, so "1" finds the key "1.0".
        for (int index = 0; index < keys.length; index++) {
            if (keys[index].equalsIgnoreCase(value.trim())) {
                return index;
            }
            try {
                if (Double.parseDouble(keys[index]) == Double.parseDouble(value.trim())) {
                    return index;
                }
            } catch (NumberFormatException ignored) {
                // Non-numeric keys are compared as plain text only.
            }
        }
        return -1;
    }

    public String nextValue(String current, int direction) {
        if (keys.length == 0) {
            return "";
        }
        int index = indexOfValue(current);
        // Direction 0 counts as one step forward; long arithmetic keeps index plus step from
        // overflowing.
        long step = direction == 0 ? 1L : direction;
        // An unknown current value starts just outside the list, so with keys [a, b, c] a forward
        // step gives a and a backward step gives c (0 - 1 = -1, wrapped to 2).
        if (index < 0 && step < 0) {
            index = 0;
        } else if (index < 0) {
            index = -1;
        }
        long next = index + step;
        next %= keys.length;
        // Java's remainder keeps the sign of the dividend, so a negative result is shifted back
        // into range.
        if (next < 0) {
            next += keys.length;
        }
        return keys[(int) next];
    }

    /**
     * A non-blank mapping of the binding wins. Otherwise drive-mode bindings (the DRIVE_MODE action
     * or the current drive-mode property) show the current mode spec, and anything else gives an
     * empty string.
     */
    public static String mappingOf(FunctionCatalog.Binding binding) {
        return labelOf(binding);
    }

    public static String labelOf(FunctionCatalog.Binding binding) {
        if (binding == null) {
            return "";
        }
        // Whitespace-only mappings fall through; a non-blank one is returned untrimmed.
        if (binding.mapping != null && binding.mapping.trim().length() > 0) {
            return binding.mapping;
        }
        if ("DRIVE_MODE".equals(binding.action) || DriveModes.matchesCurrentMode(binding.propertyId)) {
            return DriveModes.currentModeSpec;
        }
        return "";
    }
}
