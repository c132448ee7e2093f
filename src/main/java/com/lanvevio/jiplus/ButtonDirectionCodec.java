/*
 * Decides whether a function binding can be driven as repeated single steps of -1 or +1, and which
 * direction a button press applies. isStepSlider narrows bindings to numeric step sliders.
 * canStepRepeat adds a check that buttonDirection is exactly -1 or 1. resolveStep and
 * getStepDirection then pick that direction or fall back.
 */
package com.lanvevio.jiplus;

import java.util.Locale;

final class ButtonDirectionCodec {
    private ButtonDirectionCodec() {}

    /**
     * True only when continuous adjustment is not allowed, the binding passes isStepSlider, and
     * its buttonDirection sanitizes to a nonzero value.
     */
    static boolean canStepRepeat(FunctionCatalog.Binding item, boolean continuousAllowed) {
        return !continuousAllowed && isStepSlider(item) && sanitizeStep(item.buttonDirection) != 0;
    }

    static int getStepDirection(FunctionCatalog.Binding item) {
        // A stored direction of -1 or 1 wins. Otherwise VOLUME_DOWN gives -1 and anything else,
        // including a null item, gives 1. For example, buttonDirection 5 with action VOLUME_DOWN
        // gives -1.
        if (item != null && sanitizeStep(item.buttonDirection) != 0) return item.buttonDirection;
        return item != null && "VOLUME_DOWN".equals(item.action) ? -1 : 1;
    }

    static String normalizeKeyName(String keyName) {
        // Folds each up/down key pair into one shared name. Other names, including null, are
        // returned unchanged.
        if ("VOLUME_UP".equals(keyName) || "VOLUME_DOWN".equals(keyName)) return "VOLUME";
        if ("HVAC_TEMP_UP".equals(keyName) || "HVAC_TEMP_DOWN".equals(keyName)) return "HVAC_TEMP";
        if ("HVAC_FAN_UP".equals(keyName) || "HVAC_FAN_DOWN".equals(keyName)) return "HVAC_FAN";
        return keyName;
    }

    static int sanitizeStep(int step) {
        // Any value other than -1 or 1 becomes 0, which the callers here treat as having no
        // direction.
        return step == -1 || step == 1 ? step : 0;
    }

    static int resolveStep(FunctionCatalog.Binding item, int fallbackStep, boolean continuousAllowed) {
        // fallbackStep is returned as given and is not passed through sanitizeStep.
        return canStepRepeat(item, continuousAllowed) ? item.buttonDirection : fallbackStep;
    }

    static boolean isStepSlider(FunctionCatalog.Binding item) {
        if (item == null) return false;
        // A binding with a non-blank capability description is never a step slider. A null or
        // whitespace-only description passes this check.
        if (!(item.capabilityDescription == null || item.capabilityDescription.trim().isEmpty())) return false;
        if (!"slider".equals(FunctionCatalog.controlType(item))) return false;
        if (!"step".equals(FunctionCatalog.adjustmentMode(item))) return false;
        // The checks from here down reject bindings owned by other handlers, special keys,
        // drive-mode properties, one fixed property id and the FOG_STROBE action.
        if (AccountStore.isSupportedAction(item.action)) return false;
        if (StateStepper.isSpecialKey(item.action)) return false;
        if (DriveModes.matchesCurrentMode(item.propertyId)) return false;
        if ("DRIVE_MODE".equals(item.action)) return false;
        if (item.propertyId == 289410579) return false;
        if ("FOG_STROBE".equals(item.action)) return false;
        // Upper-cases with Locale.ROOT so the match does not depend on the device locale. A null
        // type becomes empty and passes the check below.
        String vt = item.capabilityDataType == null ? "" : item.capabilityDataType.toUpperCase(Locale.ROOT);
        if (vt.contains("BOOL") || vt.contains("STRING") || vt.contains("BYTES")) return false;
        // A binding that passes every exclusion still needs a nonzero property id or a numeric key
        // action.
        return item.propertyId != 0 || FunctionCatalog.isNumericKey(item.action);
    }

    static boolean isPositiveNumber(String text) {
        try {
            // Null text throws inside the try and yields false. "0", "-2", "NaN" and "abc" give
            // false, while " 1.5 " gives true.
            double v = Double.parseDouble(text.trim());
            return !Double.isInfinite(v) && !Double.isNaN(v) && v > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
