/*
 * Drives another app's panel through accessibility nodes: it looks up views by id under a list of
 * window roots, clicks buttons, reads or flips a checkable switch, reads a 0–39 number from a
 * spinner, and scrolls or taps list rows to pick a number. Each StateStepper.StepCallbacks method
 * makes one such probe or click, and answers false or -1 when its view is absent. Any node a
 * helper returns belongs to its caller, who recycles it; the roots stay held until recycleNodes.
 */
package com.lanvevio.jiplus;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class A8PanelController implements StateStepper.StepCallbacks {
    /**
     * Window roots are searched in list order, so a match under an earlier root wins; only
     * recycleNodes recycles them and empties the list.
     */
    private final List<AccessibilityNodeInfo> nodes;

    A8PanelController() {
        this(KeepAliveAccessibilityService.collectKtvRoots());
    }

    /**
     * Returns false when no visible, enabled view has the id, otherwise what ACTION_CLICK reports;
     * the found node is recycled either way.
     */
    private boolean clickById(String id) {
        AccessibilityNodeInfo node = findVisibleById(id);
        if (node == null) {
            return false;
        }
        try {
            return node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        } finally {
            node.recycle();
        }
    }

    /**
     * Returns the first visible, enabled match across the roots in order, or null; every other
     * match is recycled. The id gets the package and id prefix because
     * findAccessibilityNodeInfosByViewId expects the fully qualified resource name.
     */
    private AccessibilityNodeInfo findVisibleById(String id) {
        String target = "com.geely.gpt.ktv:id/" + id;
        AccessibilityNodeInfo selected = null;
        for (AccessibilityNodeInfo root : nodes) {
            List<AccessibilityNodeInfo> matches = root.findAccessibilityNodeInfosByViewId(target);
            for (AccessibilityNodeInfo node : matches) {
                // The visibility test applies only until a node is picked; after that every match
                // goes to the recycle branch below, as does a visible but disabled one.
                if (selected == null && !node.isVisibleToUser()) {
                    node.recycle();
                    continue;
                }
                if (selected == null && node.isEnabled()) {
                    selected = node;
                } else {
                    node.recycle();
                }
            }
            if (selected != null) {
                return selected;
            }
        }
        return selected;
    }

    private AccessibilityNodeInfo findListView() {
        for (AccessibilityNodeInfo root : nodes) {
            AccessibilityNodeInfo listView = findListViewIn(root, 0);
            if (listView != null) {
                return listView;
            }
        }
        return null;
    }

    /**
     * Depth-first search for a visible node whose class name ends in ListView, giving up below
     * depth 16 to bound recursion.
     */
    private AccessibilityNodeInfo findListViewIn(AccessibilityNodeInfo root, int depth) {
        if (depth > 16) {
            return null;
        }
        if (root.isVisibleToUser()
                && root.getClassName() != null
                && root.getClassName().toString().endsWith("ListView")) {
            // Returns a copy because the parent frame recycles child as soon as this returns.
            return AccessibilityNodeInfo.obtain(root);
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            AccessibilityNodeInfo child = root.getChild(i);
            if (child == null) {
                continue;
            }
            AccessibilityNodeInfo listView = findListViewIn(child, depth + 1);
            child.recycle();
            if (listView != null) {
                return listView;
            }
        }
        return null;
    }

    /**
     * Adds every node text in the subtree, down to depth 8, that parses as an integer from 0 to
     * 39: for texts " 12 ", "40" and "Vol" the set gains only 12.
     */
    private void collectNumbers(AccessibilityNodeInfo root, Set<Integer> numbers, int depth) {
        if (depth > 8) {
            return;
        }
        try {
            // Null text becomes "", which like any non-numeric text makes parseInt throw; the
            // catch skips this node but its children are still walked.
            int value = Integer.parseInt(root.getText() == null ? "" : root.getText().toString().trim());
            if (value >= 0 && value <= 39) {
                numbers.add(value);
            }
        } catch (Exception ignored) {
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            AccessibilityNodeInfo child = root.getChild(i);
            if (child != null) {
                collectNumbers(child, numbers, depth + 1);
                child.recycle();
            }
        }
    }

    @Override
    public boolean confirmSlot() {
        return clickById("btnOpenA8");
    }

    @Override
    public int readSlot() {
        AccessibilityNodeInfo spinner = findVisibleById("spinnerA8Volume");
        if (spinner == null) {
            return -1;
        }
        try {
            Set<Integer> numbers = new HashSet<>();
            collectNumbers(spinner, numbers, 0);
            // Yields -1 for no number or several distinct numbers, so an ambiguous reading is
            // never taken as the slot.
            return numbers.size() == 1 ? numbers.iterator().next() : -1;
        } finally {
            spinner.recycle();
        }
    }

    @Override
    public boolean hasInput() {
        AccessibilityNodeInfo open = findVisibleById("btnOpenA8");
        AccessibilityNodeInfo close = findVisibleById("btnCloseA8");
        AccessibilityNodeInfo spinner = findVisibleById("spinnerA8Volume");
        // True only when all three views are found visible and enabled; each found node is
        // recycled.
        boolean ready = open != null && close != null && spinner != null;
        if (open != null) {
            open.recycle();
        }
        if (close != null) {
            close.recycle();
        }
        if (spinner != null) {
            spinner.recycle();
        }
        return ready;
    }

    @Override
    public int readDelta() {
        AccessibilityNodeInfo switchView = findVisibleById("switch_ktv");
        if (switchView == null) {
            return -1;
        }
        try {
            return switchView.isCheckable() ? (switchView.isChecked() ? 1 : 0) : -1;
        } finally {
            switchView.recycle();
        }
    }

    @Override
    public boolean confirm() {
        AccessibilityNodeInfo switchView = findVisibleById("switch_ktv");
        if (switchView == null) {
            return false;
        }
        try {
            // Clicks only while the switch is unchecked; an already checked switch gives false
            // without a click.
            return switchView.isCheckable()
                    && !switchView.isChecked()
                    && switchView.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        } finally {
            switchView.recycle();
        }
    }

    @Override
    public boolean select(int value) {
        AccessibilityNodeInfo list = findListView();
        if (list == null) {
            return false;
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_ROW_INT, value);
            if (list.performAction(
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION.getId(),
                    bundle)) {
                return true;
            }
            Set<Integer> visible = new HashSet<>();
            collectNumbers(list, visible, 0);
            if (visible.isEmpty()) {
                return false;
            }
            // Fallback scrolls one page, judged against the smallest number on screen: with 10 to
            // 15 visible, value 3 scrolls backward, while 12 or 20 scroll forward.
            int action = value < Collections.min(visible)
                    ? AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                    : AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
            return list.performAction(action);
        } finally {
            list.recycle();
        }
    }

    @Override
    public boolean isRetryable() {
        return clickById("spinnerA8Volume");
    }

    @Override
    public boolean matches(int value) {
        AccessibilityNodeInfo list = findListView();
        if (list == null) {
            return false;
        }
        try {
            // Clicks the first direct child that is visible, enabled and whose subtree shows
            // exactly one number, equal to value; false if none qualifies.
            for (int i = 0; i < list.getChildCount(); i++) {
                AccessibilityNodeInfo child = list.getChild(i);
                if (child == null) {
                    continue;
                }
                try {
                    Set<Integer> numbers = new HashSet<>();
                    collectNumbers(child, numbers, 0);
                    if (!child.isVisibleToUser()
                            || !child.isEnabled()
                            || numbers.size() != 1
                            || !numbers.contains(value)) {
                        continue;
                    }
                    return child.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                } finally {
                    child.recycle();
                }
            }
            return false;
        } finally {
            list.recycle();
        }
    }

    @Override
    public boolean isPressed() {
        AccessibilityNodeInfo list = findListView();
        if (list == null) {
            return false;
        }
        list.recycle();
        return true;
    }

    @Override
    public boolean dismiss() {
        return clickById("iv_close");
    }

    @Override
    public boolean close() {
        return clickById("btnCloseA8");
    }

    @Override
    public boolean isHeld() {
        AccessibilityNodeInfo switchView = findVisibleById("switch_ktv");
        if (switchView == null) {
            return false;
        }
        try {
            // Mirror of confirm: clicks only while the switch is checked.
            return switchView.isCheckable()
                    && switchView.isChecked()
                    && switchView.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        } finally {
            switchView.recycle();
        }
    }

    /**
     * After this every lookup finds nothing; the list must be mutable for clear to succeed.
     */
    public void recycleNodes() {
        for (AccessibilityNodeInfo root : nodes) {
            root.recycle();
        }
        nodes.clear();
    }

    A8PanelController(List<AccessibilityNodeInfo> nodes) {
        this.nodes = nodes;
    }

}
