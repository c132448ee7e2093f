/*
 * Serves JSON requests against the Android vehicle HAL by loading its classes through reflection
 * and calling one cached service handle. readVin and request both pass through invokeGuarded into
 * handleRequest. handleRequest checks the selector, connects unless the request is a write,
 * fetches the property config, and checks access and area. It then returns metadata, reads a
 * value, validates a typed value, or submits a write. Native calls report through proxy callbacks
 * whose recorded status and value are checked after the call returns. A write must carry the
 * generation from an earlier response, so it is refused once the connection has been replaced or
 * dropped.
 */
package com.lanvevio.jiplus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class VhalNativeAdapter {
    /**
     * Used only when no host loader was supplied.
     */
    private static final String carServiceApkPath = "/system/priv-app/CarService/CarService.apk";
    private static final String halPackagePrefix = "android.hardware.automotive.vehicle.V2_0.";
    /**
     * Null means classes are loaded from the CarService APK path instead.
     */
    private final ClassLoader hostClassLoader;
    /**
     * Resolved once and kept even after vehicleService is cleared, so a reconnect reuses the same
     * loaded classes.
     */
    private ClassLoader classLoader;
    private Class<?> vehicleInterfaceClass;
    private Class<?> propValueClass;
    /**
     * Null means not connected. It is cleared when a call fails with a RemoteException and set
     * again by connect.
     */
    private Object vehicleService;
    /**
     * Starts at 0 and is incremented on every successful connect, so a write's expected generation
     * must be positive to ever match.
     */
    private long sourceGeneration;

    VhalNativeAdapter() { this(null); }
    VhalNativeAdapter(ClassLoader classLoader) { this.hostClassLoader = classLoader; }

    /**
     * A read with requireString set: the property must be STRING-typed, a zero timestamp is
     * accepted, and the clock is reported as STATIC_IDENTITY. Both entry points are synchronized
     * because they share the cached service and generation.
     */
    synchronized JSONObject readVin() throws Exception {
        return invokeGuarded(new JSONObject()
            .put("op", "read").put("source", "VHAL").put("id", 0x11100100).put("area", 0), true);
    }

    synchronized JSONObject request(JSONObject request) throws Exception {
        return invokeGuarded(request, false);
    }

    // Drops the cached service handle when the HAL connection died, so the next request reconnects.
    private JSONObject invokeGuarded(JSONObject request, boolean requireString) throws Exception {
        try { return handleRequest(request, requireString); }
        catch (Exception e) {
            // Matches by class name up the superclass chain, so subclasses of
            // android.os.RemoteException also reset the handle; the exception is rethrown
            // unchanged either way.
            Class<?> clazz = e.getClass();
            while (clazz != null) {
                if ("android.os.RemoteException".equals(clazz.getName())) { vehicleService = null; break; }
                clazz = clazz.getSuperclass();
            }
            throw e;
        }
    }

    /**
     * Records the onValues calls made to a proxy implementing one HAL callback interface; each
     * native call gets a fresh instance.
     */
    private static final class ReplyCallback {
        final Class<?> interfaceType;
        final Object proxy;
        int callCount;
        Integer lastStatus;
        Object lastValue;
        ReplyCallback(Class<?> interfaceType) {
            this.interfaceType = interfaceType;
            proxy = Proxy.newProxyInstance(interfaceType.getClassLoader(), new Class[] { interfaceType },
                (p, method, args) -> {
                    if ("onValues".equals(method.getName())) {
                        callCount++;
                        // onValues must receive exactly two arguments, the first an Integer
                        // status; anything else fails the native call through the proxy.
                        if (args == null || args.length != 2 || !(args[0] instanceof Integer)) {
                            throw new IOException("MALFORMED_CALLBACK");
                        }
                        lastStatus = (Integer) args[0];
                        lastValue = args[1];
                        return null;
                    }
                    if ("toString".equals(method.getName())) return "JiPlusNativeVhalReply";
                    // hashCode and equals use proxy identity, so the proxy behaves consistently if
                    // the service stores or compares it.
                    if ("hashCode".equals(method.getName())) return System.identityHashCode(p);
                    if ("equals".equals(method.getName()))
                        return args != null && args.length == 1 && p == args[0];
                    throw new IOException("UNEXPECTED_CALLBACK");
                });
        }
        /**
         * Nothing blocks here: it only inspects what was recorded during the preceding native
         * call. Example: one call with status 0 returns the value. Status 4 with allowEmpty true
         * raises SecurityException; with false it gives "NATIVE_REQUEST_FAILED: 4/1". No call at
         * all gives "null/0".
         */
        Object awaitReply(boolean allowEmpty) throws IOException {
            if (allowEmpty && callCount == 1 && Integer.valueOf(4).equals(lastStatus))
                throw new SecurityException("VHAL_ACCESS_DENIED");
            if (callCount != 1 || !Integer.valueOf(0).equals(lastStatus))
                throw new IOException("NATIVE_REQUEST_FAILED: " + lastStatus + "/" + callCount);
            return lastValue;
        }
    }

    private JSONObject handleRequest(JSONObject request, boolean requireString) throws Exception {
        if (!"VHAL".equals(request.getString("source"))) throw new IOException(
            "UNSUPPORTED_SOURCE: no verified native adapter for " + request.getString("source"));
        String operation = request.getString("op");
        if (!"resolve".equals(operation) && !"read".equals(operation)
                && !"validate".equals(operation) && !"write".equals(operation))
            throw new IOException("UNSUPPORTED_OPERATION");
        // Ids up to 4294967295 are accepted and then cast to int, so 2147483648 becomes
        // -2147483648 for the HAL while the response keeps the long form. The area must fit in a
        // non-negative int.
        long longId = asLongValue(request.get("id"), "id"), longArea = asLongValue(request.get("area"), "area");
        if (longId <= 0L || longId > 4294967295L || longArea < 0L || longArea > Integer.MAX_VALUE)
            throw new IOException("INVALID_SELECTOR");
        int id = (int) longId, area = (int) longArea;
        // Writes never connect. After a RemoteException clears the handle, a later resolve, read
        // or validate reconnects and bumps the generation, so a generation obtained earlier no
        // longer matches.
        if ("write".equals(operation)) {
            long expectedGeneration = asLongValue(request.get("expectedSourceGeneration"), "generation");
            if (vehicleService == null || expectedGeneration <= 0 || expectedGeneration != sourceGeneration)
                throw new IOException("SOURCE_GENERATION_CHANGED");
        } else connect();
        // allowEmpty is true for non-writes, so a status 4 from the config lookup surfaces as
        // SecurityException only for resolve, read and validate.
        Object config = fetchPropConfig(id, !"write".equals(operation));
        String type = valueTypeOf(id);
        if (requireString && !"STRING".equals(type)) throw new IOException("VIN_TYPE_MISMATCH");
        int access = getIntField(config, "access");
        // Access 1, 2 and 3 map to R, W and RW; bit 1 and bit 2 are tested below for reading and
        // writing.
        if (access != 1 && access != 2 && access != 3) throw new IOException("INVALID_ACCESS");
        // May return null for a global property that has no area entry; checkValueRange then skips
        // range checks.
        Object areaConfig = findAreaConfig(config, id, area);
        JSONObject response = new JSONObject()
            .put("source", "VHAL").put("id", longId).put("area", area).put("type", type)
            .put("access", access == 1 ? "R" : access == 2 ? "W" : "RW")
            .put("name", propertyName(id)).put("status", "OK")
            .put("generation", sourceGeneration);
        if ("resolve".equals(operation)) return response;
        if ("read".equals(operation)) {
            if ((access & 1) == 0) throw new IOException("NOT_READABLE");
            Object propValue = newPropValue(id, area);
            ReplyCallback reply = createCallback("getCallback");
            invokeNative(vehicleInterfaceClass.getMethod("get", propValueClass, reply.interfaceType),
                vehicleService, propValue, reply.proxy);
            // The returned value must echo the requested prop and area, or the read is rejected.
            Object value = reply.awaitReply(true);
            if (value == null || !propValueClass.isInstance(value) || getIntField(value, "prop") != id
                    || getIntField(value, "areaId") != area) throw new IOException("READ_SELECTOR_MISMATCH");
            long timestamp = getLongField(value, "timestamp");
            int wireStatus = getIntField(value, "status");
            // A non-zero wire status is always rejected; the timestamp must be positive except for
            // readVin, where zero passes.
            if (wireStatus != 0 || (requireString ? timestamp < 0L : timestamp <= 0L))
                throw new IOException("VALUE_UNAVAILABLE");
            return response.put("value", new JSONObject().put("type", type)
                    .put("raw", extractRawValue(value.getClass().getField("value").get(value), type)))
                .put("timestamp", timestamp).put("valueStatus", 0)
                .put("timestampClock", requireString ? "STATIC_IDENTITY" : "ELAPSED_REALTIME_NANOS");
        }
        // Validate and write share everything from here up to the validate return.
        if ((access & 2) == 0) throw new IOException("NOT_WRITABLE");
        JSONObject value = request.getJSONObject("value");
        // raw must be a JSON string even for numeric types, for example "42" rather than 42.
        if (!type.equals(value.getString("type")) || !(value.get("raw") instanceof String))
            throw new IOException("WRITE_TYPE_MISMATCH");
        Object typed = parseTypedValue(value.getString("raw"), type);
        checkValueRange(areaConfig, type, typed);
        if ("validate".equals(operation)) return response.put("result", "VALIDATED");
        Object propValue = newPropValue(id, area);
        Object rawValue = propValue.getClass().getField("value").get(propValue);
        // BOOL values, already parsed to 1 or 0, go into int32Values, matching the layout
        // extractRawValue expects on reads.
        if ("STRING".equals(type)) rawValue.getClass().getField("stringValue").set(rawValue, typed);
        else getVectorField(rawValue, vectorFieldName(type)).add(typed);
        Object result = invokeNative(vehicleInterfaceClass.getMethod("set", propValueClass), vehicleService, propValue);
        // set reports a status code; only Integer 0 counts as accepted. The result is marked
        // unconfirmed because nothing reads the value back.
        if (!(result instanceof Integer) || (Integer) result != 0)
            throw new IOException("WRITE_FAILED: " + result);
        return response.put("result", "SUBMITTED").put("confirmed", false);
    }

    // Each new service connection bumps the generation that writes must match.
    private void connect() throws Exception {
        if (vehicleService != null) return;
        if (classLoader == null) {
            ClassLoader loader = hostClassLoader;
            if (loader == null) {
                File apk = new File(carServiceApkPath);
                // The canonical path must equal the literal, so a path that resolves elsewhere
                // through a link is rejected.
                if (!apk.isFile() || !carServiceApkPath.equals(apk.getCanonicalPath()))
                    throw new IOException("VHAL_SDK_UNAVAILABLE");
                loader = (ClassLoader) Class.forName("dalvik.system.PathClassLoader")
                    .getConstructor(String.class, ClassLoader.class)
                    .newInstance(carServiceApkPath, VhalNativeAdapter.class.getClassLoader());
            }
            classLoader = loader;
        }
        vehicleInterfaceClass = Class.forName(halPackagePrefix + "IVehicle", true, classLoader);
        propValueClass = Class.forName(halPackagePrefix + "VehiclePropValue", true, classLoader);
        // Static getService with the "default" instance name; the returned object must implement
        // the loaded IVehicle interface.
        Object service = invokeNative(vehicleInterfaceClass.getMethod("getService", String.class, boolean.class),
            null, "default", false);
        if (service == null || !vehicleInterfaceClass.isInstance(service)) throw new IOException("VHAL_UNAVAILABLE");
        vehicleService = service;
        sourceGeneration++;
    }

    /**
     * Asks for one property id and requires exactly one VehiclePropConfig whose prop equals it.
     */
    private Object fetchPropConfig(int propertyId, boolean allowEmpty) throws Exception {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(propertyId);
        ReplyCallback reply = createCallback("getPropConfigsCallback");
        invokeNative(vehicleInterfaceClass.getMethod("getPropConfigs", ArrayList.class, reply.interfaceType),
            vehicleService, ids, reply.proxy);
        Object value = reply.awaitReply(allowEmpty);
        if (!(value instanceof List) || ((List<?>) value).size() != 1)
            throw new IOException("CATALOG_UNAVAILABLE_OR_AMBIGUOUS");
        Object config = ((List<?>) value).get(0);
        if (!Class.forName(halPackagePrefix + "VehiclePropConfig", true, classLoader).isInstance(config)
                || getIntField(config, "prop") != propertyId)
            throw new IOException("CATALOG_SELECTOR_MISMATCH");
        return config;
    }

    /**
     * Callback interfaces are nested types of IVehicle named by the callback method.
     */
    private ReplyCallback createCallback(String methodName) throws Exception {
        return new ReplyCallback(Class.forName(halPackagePrefix + "IVehicle$" + methodName, true, classLoader));
    }

    /**
     * Global properties, mask 0x01000000, need area 0 and catalog entries that are all area 0, and
     * return the match or null. Masks 0x03000000 through 0x07000000 need a non-zero area with
     * exactly one matching entry. Any other mask is rejected.
     */
    private Object findAreaConfig(Object propertyConfig, int propertyId, int area) throws Exception {
        Object areaConfigs = propertyConfig.getClass().getField("areaConfigs").get(propertyConfig);
        if (!(areaConfigs instanceof List)) throw new IOException("INVALID_AREA_CATALOG");
        int propertyType = propertyId & 0x0F000000;
        boolean global = propertyType == 0x01000000;
        if (global && area != 0) throw new IOException("INVALID_GLOBAL_AREA");
        if (!global && propertyType != 0x03000000 && propertyType != 0x04000000
                && propertyType != 0x05000000 && propertyType != 0x06000000
                && propertyType != 0x07000000) throw new IOException("UNSUPPORTED_AREA_TYPE");
        Class<?> areaConfigType = Class.forName(halPackagePrefix + "VehicleAreaConfig", true, classLoader);
        Object selected = null;
        for (Object config : (List<?>) areaConfigs) {
            if (!areaConfigType.isInstance(config)) throw new IOException("INVALID_AREA_CATALOG");
            int candidate = getIntField(config, "areaId");
            if (global && candidate != 0) throw new IOException("INVALID_GLOBAL_CATALOG");
            if (candidate == area) {
                if (selected != null) throw new IOException("DUPLICATE_AREA");
                selected = config;
            }
        }
        if (!global && (area == 0 || selected == null)) throw new IOException("AREA_NOT_SUPPORTED");
        return selected;
    }

    private Object newPropValue(int propertyId, int area) throws Exception {
        Object value = propValueClass.getConstructor().newInstance();
        propValueClass.getField("prop").setInt(value, propertyId);
        propValueClass.getField("areaId").setInt(value, area);
        return value;
    }

    /**
     * Falls back to a hex form when the name lookup fails or returns a non-string, for example 255
     * becomes "0xff".
     */
    private String propertyName(int propertyId) {
        try {
            Object name = invokeNative(Class.forName(halPackagePrefix + "VehicleProperty", true, classLoader)
                .getMethod("toString", int.class), null, propertyId);
            if (name instanceof String) return (String) name;
        } catch (Exception ignored) {}
        return "0x" + Integer.toHexString(propertyId);
    }

    private static int getIntField(Object object, String field) throws Exception {
        return object.getClass().getField(field).getInt(object);
    }

    private static long getLongField(Object object, String field) throws Exception {
        return object.getClass().getField(field).getLong(object);
    }

    /**
     * Only Integer and Long are accepted, so JSON doubles or numeric strings fail with an error
     * such as INVALID_id.
     */
    private static long asLongValue(Object value, String field) throws IOException {
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new IOException("INVALID_" + field);
        return ((Number) value).longValue();
    }

    /**
     * Unwraps reflection failures so callers see the native exception itself, which lets
     * invokeGuarded recognize a RemoteException.
     */
    private static Object invokeNative(Method method, Object target, Object... args) throws Exception {
        try { return method.invoke(target, args); }
        catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IOException("NATIVE_CALL_FAILED", cause);
        }
    }

    /**
     * The type comes from bits 16 to 23 of the id; other values in that byte are unsupported.
     */
    private static String valueTypeOf(int propertyId) throws IOException {
        switch (propertyId & 0x00FF0000) {
            case 0x00100000: return "STRING";
            case 0x00200000: return "BOOL";
            case 0x00400000: return "INT32";
            case 0x00500000: return "INT64";
            case 0x00600000: return "FLOAT";
            default: throw new IOException("UNSUPPORTED_VALUE_TYPE");
        }
    }

    /**
     * Exactly one element must sit in the vector for the type and all other vectors must be empty.
     * For STRING no listed vector matches "stringValue", so all four must be empty.
     */
    private static String extractRawValue(Object value, String type) throws Exception {
        if (value == null) throw new IOException("EMPTY_VALUE");
        String expectedVector = "STRING".equals(type) ? "stringValue" : vectorFieldName(type);
        String[] vectors = new String[] { "int32Values", "int64Values", "floatValues", "bytes" };
        for (String vector : vectors)
            if (getVectorField(value, vector).size() != (vector.equals(expectedVector) ? 1 : 0))
                throw new IOException("INVALID_VALUE_VECTOR");
        Object stringValue = value.getClass().getField("stringValue").get(value);
        // stringValue must be a String in every case and must be empty unless the type is STRING.
        if (!(stringValue instanceof String) || (!"STRING".equals(type) && !((String) stringValue).isEmpty()))
            throw new IOException("INVALID_STRING_VALUE");
        if ("STRING".equals(type)) return (String) stringValue;
        Object item = getVectorField(value, expectedVector).get(0);
        // Booleans arrive as Integer 0 or 1 and are returned as "false" or "true".
        if ("BOOL".equals(type)) {
            if (!(item instanceof Integer) || ((Integer) item) < 0 || ((Integer) item) > 1)
                throw new IOException("INVALID_BOOLEAN");
            return ((Integer) item) == 1 ? "true" : "false";
        }
        if ("INT32".equals(type) && !(item instanceof Integer)
                || "INT64".equals(type) && !(item instanceof Long)
                || "FLOAT".equals(type) && (!(item instanceof Float) || !Float.isFinite((Float) item)))
            throw new IOException("INVALID_TYPED_VALUE");
        return item.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> getVectorField(Object object, String field) throws Exception {
        Object value = object.getClass().getField(field).get(object);
        if (!(value instanceof List)) throw new IOException("INVALID_VALUE_VECTOR");
        return (List<Object>) value;
    }

    /**
     * BOOL and INT32 both map to int32Values.
     */
    private static String vectorFieldName(String type) {
        return "INT64".equals(type) ? "int64Values"
            : "FLOAT".equals(type) ? "floatValues" : "int32Values";
    }

    private static Object parseTypedValue(String rawValue, String type) throws IOException {
        try {
            switch (type) {
                case "STRING": return rawValue;
                case "BOOL":
                    // Both word and digit forms are accepted, for example "1" and "true" both give
                    // 1.
                    if ("true".equals(rawValue) || "1".equals(rawValue)) return 1;
                    if ("false".equals(rawValue) || "0".equals(rawValue)) return 0;
                    throw new IOException("INVALID_BOOLEAN");
                case "INT32":
                    // Rejects leading zeros and a plus sign. A well-formed but overflowing value
                    // such as "2147483648" fails in Integer.valueOf and becomes INVALID_NUMBER.
                    if (!rawValue.matches("-?(0|[1-9][0-9]*)")) throw new IOException("INVALID_INT32");
                    return Integer.valueOf(rawValue);
                case "INT64":
                    if (!rawValue.matches("-?(0|[1-9][0-9]*)")) throw new IOException("INVALID_INT64");
                    return Long.valueOf(rawValue);
                case "FLOAT":
                    // Rejects NaN, Infinity and hex text. "1e39" passes the pattern but parses to
                    // infinity and is caught by the finite check below.
                    if (!rawValue.matches("-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?"))
                        throw new IOException("INVALID_FLOAT");
                    float value = Float.parseFloat(rawValue);
                    if (!Float.isFinite(value)) throw new IOException("INVALID_FLOAT");
                    return Float.valueOf(value);
                default: throw new IOException("INVALID_TYPE");
            }
        } catch (NumberFormatException ex) { throw new IOException("INVALID_NUMBER", ex); }
    }

    // A zero/zero range means the area config declares no limits.
    private static void checkValueRange(Object areaConfig, String type, Object value) throws Exception {
        // Strings, booleans and global properties without an area entry have no range to check.
        if (areaConfig == null || "STRING".equals(type) || "BOOL".equals(type)) return;
        String suffix = "FLOAT".equals(type) ? "FloatValue" : "INT64".equals(type)
            ? "Int64Value" : "Int32Value";
        Object min = areaConfig.getClass().getField("min" + suffix).get(areaConfig);
        Object max = areaConfig.getClass().getField("max" + suffix).get(areaConfig);
        if ("FLOAT".equals(type)) {
            float minimum = ((Number) min).floatValue(), maximum = ((Number) max).floatValue();
            float candidate = ((Number) value).floatValue();
            if (!Float.isFinite(minimum) || !Float.isFinite(maximum) || minimum > maximum)
                throw new IOException("INVALID_RANGE");
            // Example: min 0 and max 10 rejects 12 as OUT_OF_RANGE, while an area with min 0 and
            // max 0 accepts any value.
            if ((minimum != 0.0F || maximum != 0.0F) && (candidate < minimum || candidate > maximum))
                throw new IOException("OUT_OF_RANGE");
        } else {
            // INT32 and INT64 are both compared as long, so INT32 limits never overflow here.
            long minimum = ((Number) min).longValue(), maximum = ((Number) max).longValue();
            long candidate = ((Number) value).longValue();
            if (minimum > maximum) throw new IOException("INVALID_RANGE");
            if ((minimum != 0 || maximum != 0) && (candidate < minimum || candidate > maximum))
                throw new IOException("OUT_OF_RANGE");
        }
    }
}
