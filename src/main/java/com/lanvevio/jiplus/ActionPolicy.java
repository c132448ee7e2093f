/*
 * Provides gesture helpers and tracks one pending action. The static methods treat "rotate" as a
 * composite gesture: it is available when both "left" and "right" are present or any entry ends in
 * "_rotate", and it matches any of those. The instance state holds a pending id with a screen
 * argument and a posted value. begin sets that state and complete clears it, and each successful
 * call bumps a revision counter so callers can see that something changed.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.List;

final class ActionPolicy {
    static final String EMPTY_ID = "";

    /**
     * Incremented by every successful begin and complete, so comparing two readings shows whether
     * the pending state changed in between.
     */
    private long revision;
    private String pendingId = EMPTY_ID;
    private String pendingArg = "";
    /**
     * Set to -1 whenever nothing is pending; isPending compares it exactly with the posted value.
     */
    private long pendingValue = -1;

    /**
     * Collects the gestures present in the given list. Left and right
     * together, or any *_rotate entry, count as rotate.
     */
    static List<String> buildGestureList(List<String> scans) {
        List<String> list = new ArrayList<>();
        if (scans == null) return list;
        String[] singles = {"click", "double", "long"};
        for (String s : singles) if (scans.contains(s)) list.add(s);
        // && binds tighter than ||, so rotate needs both sides or a single *_rotate entry:
        // ["left","double"] yields only ["double"], while ["x_rotate"] yields ["rotate"].
        if (scans.contains("left") && scans.contains("right") || containsSuffix(scans, "_rotate"))
            list.add("rotate");
        return list;
    }

    /** Expands rotate to the matching entries of the list; any other gesture maps to itself. */
    static List<String> filterGestures(String gesture, List<String> available) {
        ArrayList<String> matches = new ArrayList<>();
        if ("rotate".equals(gesture)) {
            // A null list gives an empty result only for rotate; any other non-empty gesture is
            // returned without checking the list.
            if (available == null) return matches;
            for (String scan : available) if ("left".equals(scan) || "right".equals(scan)
                    || scan.endsWith("_rotate")) matches.add(scan);
        } else if (gesture != null && !gesture.isEmpty()) {
            matches.add(gesture);
        }
        return matches;
    }

    private static boolean containsSuffix(List<String> values, String suffix) {
        for (String v : values)
            if (v != null && v.endsWith(suffix)) return true;
        return false;
    }

    /** Rotate matches rotate, left, right or any *_rotate gesture. */
    static boolean matchesGesture(String target, String incoming) {
        if (target == null || target.isEmpty() || incoming == null) return false;
        if ("rotate".equals(target))
            return "rotate".equals(incoming) || "left".equals(incoming)
                    || "right".equals(incoming) || incoming.endsWith("_rotate");
        return target.equals(incoming);
    }

    /** True when the gesture is empty or available in the list. */
    static boolean hasGesture(String target, List<String> available) {
        // An empty target counts as present, so an unset gesture never blocks.
        if (target == null || target.isEmpty()) return true;
        if (available == null) return false;
        if ("rotate".equals(target))
            return available.contains("left") && available.contains("right")
                    || containsSuffix(available, "_rotate");
        return available.contains(target);
    }

    boolean hasPending() { return !pendingId.isEmpty(); }
    boolean isPending(String reportedId, String screen, long posted) {
        // The pending id, the screen and the posted value must all match; a null screen is
        // compared as "".
        return hasPending() && pendingId.equals(DeviceRepository.normalizeKey(reportedId))
                && pendingArg.equals(screen == null ? "" : screen) && pendingValue == posted;
    }
    String getPendingId() { return pendingId; }
    boolean complete(String reportedId) {
        // A null or empty reportedId completes whatever is pending; a non-empty one must normalize
        // to the pending id, otherwise nothing changes and false is returned.
        if (!hasPending() || reportedId != null && !reportedId.isEmpty()
                && !pendingId.equals(DeviceRepository.normalizeKey(reportedId))) return false;
        revision++; pendingId = EMPTY_ID; pendingArg = ""; pendingValue = -1; return true;
    }
    long getRevision() { return revision; }

    /** Records a new pending id; fails when the normalized id is empty. */
    boolean begin(String id, String screen, long posted) {
        String key = DeviceRepository.normalizeKey(id);
        // An id that normalizes to empty is rejected without touching the revision or the current
        // pending state.
        if (key.isEmpty()) return false;
        revision++;
        pendingId = key; pendingArg = screen == null ? "" : screen; pendingValue = posted; return true;
    }
}
