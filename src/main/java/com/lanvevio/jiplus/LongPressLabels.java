/*
 * Chooses the label shown for a button's long press: a menu shortcut, the config's own long
 * target, or the long target of the active set in a gesture scene.
 */
package com.lanvevio.jiplus;

import java.util.List;

final class LongPressLabels {
    static String resolveLongPressLabel(ActionConfig config, String buttonId,
            String rawGesture, List<String> combo,
            ActionUtil.GestureScene scene, String activeId) {
        if (config == null || !config.valid) return "";
        if (!"direct".equals(config.mode)
                && (rawGesture == null || rawGesture.isEmpty()
                || !ButtonActions.isMultiPress(combo)
                || !ActionPolicy.hasGesture(rawGesture, combo))) {
            return "menu".equals(config.mode) ? config.menuShortcut(buttonId, "long") : "";
        }
        if (scene == null) return config.target("long");
        // Empty when long press is the scene's switch gesture among multiple sets.
        if (scene.hasMultipleSets() && "long".equals(scene.switchGesture)) return "";
        return scene.findSet(activeId).getTarget("long");
    }
}
