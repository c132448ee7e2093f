package com.lanvevio.jiplus;

import java.util.ArrayList;

/** Edits the colon-delimited list of enabled accessibility services for this app's service. */
final class AccessibilityServiceNames {
    static final String SERVICE_SHORT_NAME = "com.lanvevio.jiplus/.KeepAliveAccessibilityService";
    static final String SERVICE_FULL_NAME =
            "com.lanvevio.jiplus/com.lanvevio.jiplus.KeepAliveAccessibilityService";

    /**
     * Appends the short form only when neither form is present. Null or empty input becomes just
     * the short name.
     */
    static String appendService(String current) {
        if (containsService(current)) return current;
        return current == null || current.isEmpty()
                ? SERVICE_SHORT_NAME : current + ":" + SERVICE_SHORT_NAME;
    }

    static boolean containsService(String current) {
        if (current == null) return false;
        // split drops trailing empty entries, which does not affect the lookup.
        for (String component : current.split(":")) {
            if (isServiceComponent(component)) return true;
        }
        return false;
    }

    static boolean isServiceComponent(String component) {
        return SERVICE_SHORT_NAME.equals(component) || SERVICE_FULL_NAME.equals(component);
    }

    /** Remove all accepted service representations while preserving the other services exactly. */
    static String removeService(String current) {
        if (current == null) return "";
        ArrayList<String> components = new ArrayList<>();
        // Limit -1 keeps empty entries, so the other services and separators survive. For example,
        // "a::b:com.lanvevio.jiplus/.KeepAliveAccessibilityService" becomes "a::b".
        for (String component : current.split(":", -1)) {
            if (!isServiceComponent(component)) components.add(component);
        }
        return String.join(":", components);
    }
}
