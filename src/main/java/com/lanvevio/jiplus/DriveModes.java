/*
 * Keeps global drive-mode state for the selected vehicle profile in static fields: applyConfig
 * copies a CarModels profile's id, spec string and id/name arrays, and the lookup helpers read
 * them. Specs are semicolon-separated "id=name" entries, parsed by parseIds and parseNames when
 * the profile has no explicit arrays. The fields are plain statics with no synchronization, so
 * lookups see whatever applyConfig last stored and return not-found before it has run.
 */
package com.lanvevio.jiplus;

/** Drive-mode ids and names of the active vehicle profile. */
public final class DriveModes {
    /**
     * Spec in the "id=name;..." format; isDefaultSpec counts it as a default spec.
     */
    public static final String STANDARD_MODE_NAMES =
            "0=节能;1=舒适;2=标准;3=运动;4=纯电;5=混动;6=省电;7=自定义";
    public static final String PROFILE_NAMES = "0=节能;16=纯电;2=性能;21=混动;23=个性;3=越野";
    public static final int DEFAULT_MODE_ID = 557871372;

    public static final String FALLBACK_MODE_NAMES = STANDARD_MODE_NAMES;

    /**
     * Taken from profile.version; while it is zero, matchesCurrentMode is always false.
     */
    public static int currentModeId;
    public static String currentModeSpec = "";
    /**
     * Parallel with modeNames: modeNames[i] names modeIds[i]. Both start empty.
     */
    public static int[] modeIds = new int[0];
    public static String[] modeNames = new String[0];

    private DriveModes() {
    }

    public static void applyConfig(CarModels.CarModel profile) {
        // A null profile falls back to a fixed default profile from CarModels.
        if (profile == null) profile = CarModels.LYNK_08;
        currentModeId = profile.version;
        // A null configCode is stored as "".
        currentModeSpec = profile.configCode == null ? "" : profile.configCode;
        // Explicit id/name arrays of the profile take precedence over its parsed spec.
        modeIds = profile.configBits != null && profile.configBits.length > 0
                ? profile.configBits
                : parseIds(currentModeSpec);
        modeNames = profile.configNames != null && profile.configNames.length > 0
                ? profile.configNames
                : parseNames(currentModeSpec);
    }

    /**
     * Linear search returning the first match; -1 when absent or when the array is null.
     */
    public static int indexOfMode(int code) {
        if (modeIds == null) return -1;
        for (int i = 0; i < modeIds.length; i++) if (modeIds[i] == code) return i;
        return -1;
    }

    /**
     * True for the current id or DEFAULT_MODE_ID, but only while currentModeId is nonzero.
     */
    public static boolean matchesCurrentMode(int value) {
        return currentModeId != 0 && (value == currentModeId
                || value == DEFAULT_MODE_ID);
    }

    /**
     * Numbers go through intValue, so 2.9 checks id 2; anything else is trimmed text, so " 3 "
     * matches id 3. Null becomes "null", fails to parse and gives false.
     */
    public static boolean isModeValue(Object value) {
        if (value instanceof Number) {
            return indexOfMode(((Number) value).intValue()) >= 0;
        }
        try {
            return indexOfMode(Integer.parseInt(String.valueOf(value).trim())) >= 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Falls back to the decimal code when the id is unknown or has no name entry, e.g. code 99
     * gives "99".
     */
    public static String modeName(int code) {
        int index = indexOfMode(code);
        return index >= 0 && modeNames != null && index < modeNames.length
                ? modeNames[index] : String.valueOf(code);
    }

    public static String normalizeMode(String name) {
        if (name == null) return "";
        String trimmed = name.trim();
        // "ECO" in any letter case maps to a fixed name; other input is only trimmed.
        return "ECO".equalsIgnoreCase(trimmed) || "eco".equals(trimmed) ? "节能" : trimmed;
    }

    /**
     * True for null, blank, the standard spec, or any profile's configCode, all compared after
     * trimming.
     */
    public static boolean isDefaultSpec(String value) {
        if (value == null || value.trim().length() == 0) return true;
        if (STANDARD_MODE_NAMES.equals(value.trim())) return true;
        for (CarModels.CarModel profile : CarModels.MODELS) {
            if (profile.configCode.equals(value.trim())) return true;
        }
        return false;
    }

    public static boolean isCustomModeSpec(String value) {
        if (value == null) return false;
        // Plain substring tests: true if any of the first three entries appears, or if the last
        // three all appear together.
        return value.contains("4=\u7eaf\u7535") || value.contains("5=\u6df7\u52a8")
                || value.contains("7=\u81ea\u5b9a\u4e49")
                || (value.contains("1=\u8212\u9002") && value.contains("2=\u6807\u51c6")
                && value.contains("3=\u8fd0\u52a8"));
    }

    /**
     * Example with ids {0,16,2}: current 2 at index 2 with direction 1 gives (2+1)%3 = 0, so 0;
     * current 0 with direction -2 gives -2%3 = -2, plus 3 is 1, so 16.
     */
    public static int cycleMode(int current, int direction) {
        if (modeIds == null || modeIds.length == 0) {
            throw new IllegalStateException("\u5f53\u524d\u8f66\u578b\u9a7e\u9a76\u6a21\u5f0f\u6620\u5c04\u5f85\u8865\u5145");
        }
        int index = indexOfMode(current);
        // An unknown current id counts as index 0.
        if (index < 0) index = 0;
        int step = direction < 0 ? -1 : 1;
        // Direction 0 steps forward by one; other directions step by their magnitude.
        int amount = Math.max(1, Math.abs(direction == 0 ? 1 : direction));
        index = (index + step * amount) % modeIds.length;
        // Java's % keeps the dividend's sign, so a negative index is wrapped back into range.
        if (index < 0) index += modeIds.length;
        return modeIds[index];
    }

    /**
     * Empty names are dropped, so names line up with parseIds by index only when both parsers keep
     * the same entries. Parts whose key is not a number are dropped, as parseIds drops them.
     */
    public static String[] parseNames(String value) {
        String[] parts = splitSpec(value);
        String[] names = new String[parts.length];
        int count = 0;
        for (String part : parts) {
            int idx = part.indexOf('=');
            // Same key rule as parseIds, so a part like "x=B" is dropped from both lists.
            try { Integer.parseInt((idx >= 0 ? part.substring(0, idx) : part).trim()); } catch (Throwable ignored) { continue; }
            String name = idx >= 0 ? part.substring(idx + 1) : part;
            name = name.trim();
            if (name.length() > 0) names[count++] = name;
        }
        if (count == names.length) return names;
        String[] trimmed = new String[count];
        System.arraycopy(names, 0, trimmed, 0, count);
        return trimmed;
    }

    /**
     * A part with no '=' uses the whole part as its key; blank or non-numeric keys are skipped.
     * Example: "0=A;x=B;3" gives {0, 3}.
     */
    public static int[] parseIds(String value) {
        String[] parts = splitSpec(value);
        int[] ids = new int[parts.length];
        int count = 0;
        for (String raw : parts) {
            int idx = raw.indexOf('=');
            String key = (idx >= 0 ? raw.substring(0, idx) : raw).trim();
            if (key.length() == 0) continue;
            try { ids[count] = Integer.parseInt(key); count++; } catch (Throwable ignored) {}
        }
        if (count == ids.length) return ids;
        int[] trimmed = new int[count];
        System.arraycopy(ids, 0, trimmed, 0, count);
        return trimmed;
    }

    /**
     * Null or blank input gives no parts; String.split also drops trailing empty parts, so "0=A;"
     * yields one part.
     */
    private static String[] splitSpec(String value) {
        if (value == null || value.trim().length() == 0) return new String[0];
        return value.split(";");
    }
}
