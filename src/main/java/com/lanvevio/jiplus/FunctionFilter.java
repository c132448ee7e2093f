/*
 * Decides which catalog bindings apply to the currently selected car model and checks a binding
 * against a property record from an EVCC API session. The scope checks combine the binding's
 * profile tag, property id and action with CarModels.getCurrent(). checkRecord compares source,
 * area, name, access, id and data type in that order. It returns the first mismatch message, or an
 * empty string when every check passes or the binding has no explicit source. The parse helpers
 * turn text into typed values and share the same normalizeType aliases.
 */
package com.lanvevio.jiplus;

import android.os.RemoteException;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.IEvccApiSession;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class FunctionFilter {
    public static boolean isActionAllowed(String key) {
        // FOG_STROBE passes on any model; otherwise the default model allows every key, and other
        // models allow only keys with no id pair.
        if ("FOG_STROBE".equals(key)) return true;
        return CarModels.isDefaultModel(CarModels.getCurrent().id) || FunctionCatalog.idPairForKey(key) == null;
    }

    public static boolean matchesCurrentCar(FunctionCatalog.Binding item) {
        if (item == null) return false;
        // A null tag counts as empty; a tagged binding matches only the exact current model id,
        // even on the default model.
        String tag = item.vehicleProfileId == null ? "" : item.vehicleProfileId;
        if (tag.length() > 0) return tag.equals(CarModels.getCurrent().id);
        if (CarModels.isDefaultModel(CarModels.getCurrent().id)) return true;
        // On a model other than the default, an untagged binding needs propertyId 0 and an allowed
        // action.
        return item.propertyId == 0 && isActionAllowed(item.action);
    }

    public static boolean matchesCurrentModel(FunctionCatalog.Binding item) {
        return matchesCurrentCar(item);
    }

    /**
     * Copies scope and state fields one by one; only source is normalized, and the other fields
     * are assigned as they are.
     */
    public static void copyScope(FunctionCatalog.Binding source, FunctionCatalog.Binding target) {
        target.showInSelector = source.showInSelector;
        target.propertyId = source.propertyId;
        target.areaId = source.areaId;
        target.vehicleProfileId = source.vehicleProfileId;
        target.source = AdaptApiNames.normalizeAdaptApi(source.source);
        PropertyStateHelper.copyStateFields(source, target);
        target.controlMode = source.controlMode;
        target.verificationStatus = source.verificationStatus;
        target.nativeName = source.nativeName;
        target.writeOnly = source.writeOnly;
        target.extra = source.extra;
        target.catalogWithdrawn = source.catalogWithdrawn;
        target.title = source.title;
        target.timeout = source.timeout;
        target.minValue = source.minValue;
        target.action = source.action;
    }

    public static boolean hasExplicitSource(FunctionCatalog.Binding item) {
        // "AUTO" counts as no explicit source, the same as null or an empty string.
        return item != null && item.source != null && item.source.length() > 0
                && !"AUTO".equals(item.source);
    }

    /** The sources of the car's own properties, as EVCC and the cloud catalog name them. */
    static final List<String> CAR_PROPERTY_SOURCES = Arrays.asList("VHAL", "ECARX_VHAL", "APVP", "CAPI",
            "VEHICLE_AIDL", "ADAPT_API", "GEELY_CAPI", "GEELY_AIDL");

    /**
     * An EVCC property feature names a car-property source (as ParamMatcher.normalizeSource reads
     * it); app, built-in, Mijia and local sources (ANDROID, CATALOG, APP, MIJIA, LOCAL) are not.
     */
    public static boolean isEvccProperty(FunctionCatalog.Binding item) {
        // The normalized source is uppercased with Locale.US before the lookup, so "vhal" matches
        // VHAL.
        return item != null && CAR_PROPERTY_SOURCES.contains(ParamMatcher.normalizeSource(item.source).toUpperCase(Locale.US));
    }

    /** Visible, catalog enabled and made for the current car. */
    public static boolean belongsToCurrentModel(FunctionCatalog.Binding item) {
        return isSelectedForCar(item);
    }

    public static boolean isSelectedForCar(FunctionCatalog.Binding item) {
        // A withdrawn binding or a current model with its catalog disabled fails before
        // matchesCurrentCar is consulted.
        return item != null && !item.catalogWithdrawn && !CarModels.getCurrent().catalogDisabled && matchesCurrentCar(item);
    }

    public static String describeMismatch(FunctionCatalog.Binding item, EvccPropertyRecord record) {
        return checkRecord(item, record, false);
    }

    /**
     * Runs its checks in a fixed order and returns the message of the first one that fails; an
     * empty string means nothing to check or no mismatch.
     */
    static String checkRecord(FunctionCatalog.Binding item,
                                        EvccPropertyRecord actual,
                                        boolean allowEnumRename) {
        if (!hasExplicitSource(item)) return "";
        // A needs-configuration status stops the check when the config hint is blank, or when a
        // non-blank write value is still set.
        if ("needs-configuration".equals(item.verificationStatus)
                && (item.configHint == null || item.configHint.trim().isEmpty()
                || (item.writeValue != null && !item.writeValue.trim().isEmpty()))) {
            return "请先在 EVCC 核对 " + item.nativeName
                    + " 的选项数值，编辑本功能填写映射并清空临时固定值";
        }
        if (actual == null || actual.descriptor == null) return "缺少属性描述";
        EvccPropertyDescriptor desc = actual.descriptor;
        // The record's resolved source and the descriptor's source must both match the binding's
        // source.
        if (!AdaptApiNames.isSameAdaptApi(item.source, actual.resolvedSource)
                || !AdaptApiNames.isSameAdaptApi(item.source, desc.source)) {
            return "属性来源与所选车型资料不一致";
        }
        if (item.areaId != desc.areaId) {
            return "属性区域与所选配置不一致";
        }
        // With allowEnumRename true, a differing descriptor name that is empty is tolerated; with
        // false, any differing name fails.
        if (item.nativeName != null && item.nativeName.length() > 0
                && !item.nativeName.equals(desc.name)
                && (!allowEnumRename || desc.name == null || !desc.name.isEmpty())) {
            return allowEnumRename ? "属性接口名称已变化，请更新对应车机版本的功能配置"
                    : "属性接口名称已变化，请更新对应车机版本的功能配置";
        }
        // Access is compared only when allowEnumRename is true; describeMismatch passes false, so
        // it skips this step.
        if (allowEnumRename && item.capabilityAccess != null && !item.capabilityAccess.isEmpty()
                && !item.capabilityAccess.equals(desc.access)) {
            return "属性读写能力与所选配置不一致";
        }
        try {
            // A blank nativeId falls back to canonicalId; Long.decode accepts decimal, 0x hex and
            // leading-zero octal, so "0x10" gives 16.
            long actualId = desc.nativeId == null || desc.nativeId.length() == 0
                    ? desc.canonicalId : Long.decode(desc.nativeId);
            if (actualId != item.propertyId) return "实际属性 ID 与所选配置不一致";
        } catch (NumberFormatException ignored) {
            return "无法核对实际属性 ID";
        }
        // Both types pass through normalizeType, so "boolean" and "BOOL" compare as equal.
        if (item.capabilityDataType != null && item.capabilityDataType.length() > 0
                && !normalizeType(item.capabilityDataType).equals(normalizeType(desc.dataType))) {
            return "属性类型与车型资料不一致";
        }
        return "";
    }

    public static EvccPropertyRecord resolveOrRead(IEvccApiSession apiSession, EvccPropertySelector selector,
                                                   boolean verifyOnly) throws RemoteException {
        // verifyOnly only resolves the selector; otherwise the property is read with the flag
        // false.
        return verifyOnly ? apiSession.resolveProperty(selector) : apiSession.readProperty(selector, false);
    }

    public static EvccPropertySelector selectorOf(FunctionCatalog.Binding item) {
        // Without an explicit source the selector asks for AUTO; the int propertyId is widened to
        // long.
        return new EvccPropertySelector((long) item.propertyId, "",
                hasExplicitSource(item) ? AdaptApiNames.normalizeAdaptApi(item.source) : "AUTO",
                item.areaId, "AUTO_PRIORITY");
    }

    /**
     * Returns a neutral value for the normalized type: false, 0 or 0.0f; any other type throws.
     */
    public static Object defaultWriteOnlyValue(String type) {
        String dataType = normalizeType(type);
        if ("BOOL".equals(dataType)) return Boolean.FALSE;
        if ("INT32".equals(dataType) || "ENUM".equals(dataType)) return 0;
        if ("FLOAT".equals(dataType)) return 0.0f;
        throw new IllegalArgumentException("尚不支持该仅写属性类型：" + type);
    }

    public static Object parseValue(String text, String type) {
        String value = text == null ? "" : text.trim();
        String dataType = normalizeType(type);
        if ("BOOL".equals(dataType)) {
            // Accepts true or false in any letter case, or 1 or 0; anything else, such as "yes",
            // throws.
            if ("true".equalsIgnoreCase(value) || "1".equals(value)) return Boolean.TRUE;
            if ("false".equalsIgnoreCase(value) || "0".equals(value)) return Boolean.FALSE;
            throw new IllegalArgumentException("布尔属性只接受 true、false、1 或 0");
        }
        // Integer.valueOf accepts decimal text only, so "0x10" or "2147483648" throw
        // NumberFormatException.
        if ("INT32".equals(dataType) || "ENUM".equals(dataType)) return Integer.valueOf(value);
        if ("FLOAT".equals(dataType)) {
            // Float.parseFloat accepts "NaN" and "Infinity", so those results are rejected here.
            float parsed = Float.parseFloat(value);
            if (Float.isNaN(parsed) || Float.isInfinite(parsed)) {
                throw new IllegalArgumentException("Float 数值必须有限");
            }
            return parsed;
        }
        throw new IllegalArgumentException("尚不支持该车型属性类型：" + type);
    }

    private static String normalizeType(String type) {
        // The text is uppercased before the aliases are checked, so "int" becomes INT32; null
        // becomes an empty string, and other names pass through unchanged.
        String value = type == null ? "" : type.toUpperCase(Locale.US);
        if ("BOOLEAN".equals(value)) return "BOOL";
        if ("INT".equals(value) || "INTEGER".equals(value)) return "INT32";
        return value;
    }

    public static boolean isValidInt32Range(String vehicleId, long value) {
        // Accepts values from 0 to Integer.MAX_VALUE; a negative value passes only when it is
        // Integer.MIN_VALUE and the vehicleId is the one named here.
        return (value >= 0 && value <= Integer.MAX_VALUE) ||
                ("GEELY_CAPI".equals(vehicleId) && value == Integer.MIN_VALUE);
    }

    public static int parseInt32(String text) {
        String value = text == null ? "" : text.trim();
        // Hex text is parsed as a long and then cast, so "0xFFFFFFFF" becomes -1 and "0x7FFFFFFF"
        // stays 2147483647.
        if (value.matches("(?i)0x[0-9a-f]{1,8}")) {
            return (int) Long.parseLong(value.substring(2), 16);
        }
        // Decimal text must be an optional sign followed by digits; Integer.parseInt still throws
        // on overflow, for example "2147483648".
        if (!value.matches("[+-]?[0-9]+")) {
            throw new NumberFormatException("必须为 Int32");
        }
        return Integer.parseInt(value);
    }

    /**
     * Private constructor: the class holds only static members.
     */
    private FunctionFilter() {
    }
}
