/*
 * Compares vehicle property descriptions, both JSON objects and catalog items, against
 * FunctionCatalog bindings, and fills bindings with capability metadata. Source strings are first
 * reduced by normalizeSource to a few labels, so sources that are spelled differently can still
 * compare equal. Native ids come from parseNativeId, whose result depends on the current car
 * model. updateProperty falls back to copying metadata from a target binding whenever the JSON
 * property is unusable.
 */
package com.lanvevio.jiplus;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 参数查找与元数据复制。
 * 属性查找 findProperty: 按 codeName 匹配 (NONE 不匹配任何项), 多个匹配项的 ID、区域或来源不一致时返回 null;
 * 复制 copyFromSpec/copyMeta/updateProperty 拷贝属性元数据; matches 判断绑定是否对应该属性 (ID、区域与来源)。
 */
final class ParamMatcher {

    /**
     * timing is the binding being filled. target only supplies fallback metadata, which is used
     * when the property is not ready, is missing, or has a different id or area.
     */
    static void updateProperty(FunctionCatalog.Binding target, FunctionCatalog.Binding timing,
                               JSONObject property, boolean propertyReady) {
        if (timing == null) {
            return;
        }
        if (target != null && !propertyReady) {
            ParamMatcher.copyMeta(target, timing);
            return;
        }
        if (property == null) {
            if (target != null) {
                ParamMatcher.copyMeta(target, timing);
            }
            return;
        }
        // The empty request source turns off the source comparison, so only id and area decide the
        // match here.
        if (!ParamMatcher.matchesIdentity(timing.propertyId, timing.areaId, "", property)) {
            if (target != null) {
                ParamMatcher.copyMeta(target, timing);
            }
            return;
        }
        timing.capabilityType = "property";
        timing.capabilityCategory = property.optString("group", "其他");
        timing.capabilityAccess = property.optString("access", "");
        timing.capabilityWritable = ParamMatcher.isWritable(timing.capabilityAccess);
        timing.capabilityName = property.optString("name", "");
        timing.capabilityDescription = property.optString("description", "");
        timing.capabilityAreaName = property.optString("areaName", "");
        timing.capabilityDataType = property.optString("dataType", "");
        // An unknown source keeps timing's existing source rather than overwriting it.
        String source = ParamMatcher.normalizeSource(property.optString("source", ""));
        if (source.length() > 0 && !"未知".equals(source)) {
            timing.source = source;
        }
        // capabilityName keeps the raw name, while nativeName takes the trimmed name only when it is non-blank.
        String codeName = property.optString("name", "").trim();
        if (codeName.length() > 0) {
            timing.nativeName = codeName;
        }
    }

    /**
     * Every capability field is overwritten from control. control.nativeName must not be null,
     * because its length is read.
     */
    static void copyFromSpec(CarControl.ControlItem control, FunctionCatalog.Binding binding) {
        if (control == null || binding == null) {
            return;
        }
        binding.vehicleProfileId = control.profileId;
        binding.source = ParamMatcher.normalizeSource(control.source);
        binding.sourceRecordId = control.sourceRecordId;
        binding.nativeName = control.nativeName;
        binding.vehicleSystemVersion = control.systemVersion;
        binding.verificationStatus = control.verificationStatus;
        binding.capabilityType = "property";
        binding.capabilityCategory = control.category;
        binding.capabilityAccess = control.access;
        binding.capabilityWritable = ParamMatcher.isWritable(binding.capabilityAccess);
        // capabilityName falls back to control.name when control.nativeName is empty.
        binding.capabilityName = control.nativeName.length() > 0 ? control.nativeName : control.name;
        binding.capabilityDescription = control.hint;
        binding.capabilityAreaName = control.areaName;
        binding.capabilityDataType = control.dataType;
        binding.inputModes = FunctionCatalog.normalizeInputModes(control.inputModes);
    }

    /**
     * Copies display metadata only, leaving propertyId and areaId as they are. source is passed through
     * AdaptApiNames.normalizeAdaptApi.
     */
    static void copyMeta(FunctionCatalog.Binding source, FunctionCatalog.Binding target) {
        if (source == null || target == null) {
            return;
        }
        target.capabilityType = source.capabilityType;
        target.capabilityCategory = source.capabilityCategory;
        target.menuCategory = source.menuCategory;
        target.capabilityAccess = source.capabilityAccess;
        target.capabilityWritable = source.capabilityWritable;
        target.capabilityName = source.capabilityName;
        target.capabilityDescription = source.capabilityDescription;
        target.capabilityAreaName = source.capabilityAreaName;
        target.capabilityDataType = source.capabilityDataType;
        target.source = AdaptApiNames.normalizeAdaptApi(source.source);
        target.nativeName = source.nativeName;
    }

    /**
     * A blank, unknown or AUTO request accepts any source. Example: request "sys" becomes VHAL,
     * and property source "vendor_vhal" also becomes VHAL, so they match when id and area agree. A
     * property with no source fails whenever a specific source is requested.
     */
    static boolean matchesIdentity(int propertyId, int areaId, String requestSource, JSONObject property) {
        if (property == null) {
            return false;
        }
        if (ParamMatcher.parseNativeId(property) != propertyId || property.optInt("areaId", 0) != areaId) {
            return false;
        }
        String wantedSource = ParamMatcher.normalizeSource(requestSource);
        if (wantedSource.length() == 0 || "未知".equals(wantedSource) || "AUTO".equals(wantedSource)) {
            return true;
        }
        String actualSource = ParamMatcher.normalizeSource(property.optString("source", ""));
        return actualSource.length() > 0 && !"未知".equals(actualSource) && wantedSource.equals(actualSource);
    }

    /**
     * The binding's own source is used, so a binding with a specific source needs a property from
     * that same source.
     */
    static boolean matches(FunctionCatalog.Binding binding, JSONObject property) {
        if (binding == null) {
            return false;
        }
        return ParamMatcher.matchesIdentity(binding.propertyId, binding.areaId, binding.source, property);
    }

    /**
     * On non-default car models a non-blank, parseable "nativeId" string takes precedence.
     * Otherwise "id" is used, and 0 is returned when it is absent or the property is null.
     */
    static int parseNativeId(JSONObject property) {
        if (property == null) {
            return 0;
        }
        if (!CarModels.isDefaultModel(CarModels.getCurrent().id)) {
            String nativeId = property.optString("nativeId", "").trim();
            if (nativeId.length() > 0) {
                try {
                    return Integer.parseInt(nativeId);
                } catch (NumberFormatException ignored) {
                    // Fall through to the plain "id" field.
                }
            }
        }
        return property.optInt("id", 0);
    }

    /**
     * The order of the checks matters. "ADAPTAPI_VHAL" becomes ADAPT_API because that check runs
     * first. Only exact "ECARX_VHAL" keeps its label, so "ECARX_VHAL2" becomes VHAL. Unrecognized
     * text is returned trimmed in its original case, and null or blank becomes "未知".
     */
    static String normalizeSource(String source) {
        String raw = source == null ? "" : source.trim();
        String upper = raw.toUpperCase(Locale.US);
        if (upper.contains("ADAPTAPI") || "ADAPT_API".equals(AdaptApiNames.normalizeAdaptApi(raw))) {
            return "ADAPT_API";
        }
        if (upper.contains("APVP")) {
            return "APVP";
        }
        if ("ECARX_VHAL".equals(upper)) {
            return "ECARX_VHAL";
        }
        if (upper.contains("VHAL") || "SYS".equals(upper) || "VENDOR".equals(upper)) {
            return "VHAL";
        }
        return raw.length() == 0 ? "未知" : raw;
    }

    /**
     * Underscores are removed after uppercasing, so "read_write" becomes "READWRITE" and is
     * writable. "R" and an empty value are not writable.
     */
    private static boolean isWritable(String access) {
        String value = access == null ? "" : access.toUpperCase(Locale.US).replace("_", "");
        return value.contains("WRITE") || value.contains("MUTABLE") || value.contains("READWRITE")
                || "RW".equals(value) || "W".equals(value);
    }

    static CarControl.ControlItem findProperty(CarControl catalog, String palParam) {
        if (catalog == null || palParam == null || palParam.length() == 0 || "NONE".equals(palParam)) {
            return null;
        }
        CarControl.ControlItem selected = null;
        for (CarControl.ControlItem item : catalog.getItems()) {
            // Items with propertyId of zero or below never match.
            if (item == null || item.propertyId <= 0) {
                continue;
            }
            // builtinAction must equal palParam exactly, with case significant.
            boolean matched = palParam.equals(item.builtinAction);
            // DRIVE_MODE also matches the item whose nativeName is DM_FUNC_DRIVE_MODE_SELECT.
            if (!matched && "DRIVE_MODE".equals(palParam)) {
                matched = "DM_FUNC_DRIVE_MODE_SELECT".equals(item.nativeName);
            }
            if (!matched) {
                continue;
            }
            // Several matches are accepted when they share propertyId, areaId and normalized source, and the
            // last one wins. Any disagreement makes the result null.
            if (selected != null && (selected.propertyId != item.propertyId || selected.areaId != item.areaId
                    || !ParamMatcher.normalizeSource(selected.source).equals(ParamMatcher.normalizeSource(item.source)))) {
                return null;
            }
            selected = item;
        }
        return selected;
    }

    private ParamMatcher() {
    }
}
