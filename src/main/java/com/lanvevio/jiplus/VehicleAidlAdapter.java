/*
 * Serves JSON requests that resolve, read, validate or write one vehicle property through the
 * VEHICLE_AIDL native service, reaching vendor classes only by reflection. A request first checks
 * the vendor API shapes once, then reuses or opens a NativeSession bound to the car_signal binder.
 * It then finds the property in the service catalog, checks its type, access and area, and finally
 * reads, validates or submits a value. The session, a generation counter and a per-session catalog
 * cache are shared state guarded by the synchronized entry points. Binder death, disconnect or
 * close marks a session stale, and requireCurrent rechecks this after native calls so results from
 * a replaced session are rejected.
 */
package com.lanvevio.jiplus;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class VehicleAidlAdapter implements AutoCloseable {

    /**
     * Only requests whose "source" equals this name are served, and this name is written into the
     * metadata of every response.
     */
    private static final String SOURCE_NAME = "VEHICLE_AIDL";

    private static final String PROPERTY_MANAGER_CLASS = "ecarx.car.hardware.property.ECarXCarPropertyManagerBase";

    private static final String PROPERTY_VALUE_CLASS = "ecarx.car.hardware.ECarXCarPropertyValue";

    private static final String PROPERTY_CONFIG_CLASS = "android.car.hardware.CarPropertyConfig";

    /**
     * Uses the constructing thread's context class loader, or this class's own loader when none is
     * set. Every vendor class is loaded through it.
     */
    private final ClassLoader classLoader;

    /**
     * Set only after verifyAbi fully succeeds. A failed check leaves it false, so the check runs
     * again on the next session attempt.
     */
    private boolean abiVerified;

    /**
     * Once close sets this, every later request fails at the first check in handleRequest, and
     * nothing resets it.
     */
    private boolean closed;

    /**
     * Created lazily on the first connect and kept across reconnections. Its looper backs the
     * Handler given to each new property manager.
     */
    private HandlerThread handlerThread;

    private NativeSession session;

    /**
     * Incremented for each session built, so the first connect gives 1 and a reconnect gives 2. A
     * write must quote the current value as expectedSourceGeneration.
     */
    private long generation;

    VehicleAidlAdapter() {

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        this.classLoader = loader != null ? loader : VehicleAidlAdapter.class.getClassLoader();

    }

    /**
     * The client entry point. privilegedVinRead is always false here, so reads get the full
     * value-ABI and timestamp checks.
     */
    synchronized JSONObject resolveRequest(JSONObject req) throws Exception {

        return handleRequest(req, false);

    }

    synchronized JSONObject readVin() throws Exception {

        // Runs a read of one fixed id in area 0 with privilegedVinRead set. This skips
        // verifyValueAbi and the timestamp requirement but demands a String property.
        return handleRequest(new JSONObject()
                .put("op", "read")
                .put("source", SOURCE_NAME)
                .put("id", 561023692)
                .put("area", 0), true);

    }

    @Override
    public synchronized void close() {

        // closed is set first so that any request arriving after this point fails immediately.
        closed = true;
        disconnect();

        if (handlerThread != null) {

            // quitSafely lets messages already queued on the looper finish before it stops.
            handlerThread.quitSafely();
            handlerThread = null;

        }

    }

    /**
     * The op picks the path: resolve returns metadata only, read fetches a value, validate runs
     * every write check except the setter call, and write also calls the setter.
     */
    private JSONObject handleRequest(JSONObject req, boolean privilegedVinRead) throws Exception {

        require(!closed, "Native adapter is closed");

        String source = req.getString("source");

        if (!SOURCE_NAME.equals(source)) {
            throw new UnsupportedOperationException("Native ABI not verified for source " + source + "; VEHICLE_AIDL cannot substitute for another source");
        }

        String op = req.getString("op");

        require("resolve".equals(op) || "read".equals(op) || "validate".equals(op) || "write".equals(op), "Unsupported native operation");

        // VIN reads skip verifyValueAbi, so they still work where the value class lacks getStatus
        // or getTimestamp or does not extend CarPropertyValue.
        if ("read".equals(op) && !privilegedVinRead) {
            verifyValueAbi();
        }

        // The id must be positive and the area non-negative, so area 0 is accepted while id 0 is
        // rejected.
        int id = toPropertyId(req.get("id"));

        int area = toPropertyId(req.get("area"));

        require(id > 0 && area >= 0, "Invalid property identity");

        NativeSession active;

        // Writes never open a session; they reuse the one that served the preceding validate. A
        // reconnect in between, for example generation 3 becoming 4, makes the write fail.
        if ("write".equals(op)) {

            active = session;

            require(active != null, "Write requires an existing validated native session");

            requireCurrent(active);

            Object expectedGeneration = req.get("expectedSourceGeneration");

            // Only Integer or Long are accepted here. A Double such as 3.0 fails even when it is
            // numerically equal to the generation.
            require((expectedGeneration instanceof Integer || expectedGeneration instanceof Long)
                    && ((Number) expectedGeneration).longValue() == active.generation,
                    "Native source changed after write validation");

        } else {

            active = ensureSession();

        }

        // Validate and write force a fresh catalog scan, while resolve and read may use the
        // session's cached entry.
        Object property = findProperty(active, id, "write".equals(op) || "validate".equals(op));

        // Primitive types are boxed so they can be compared with the class of the object that
        // getValue returns.
        Class<?> kind = boxedType((Class<?>) invokeNoArg(property, "getPropertyType"));

        String type = typeName(kind);

        if (privilegedVinRead) {

            require(kind == String.class, "VIN must be a string");

        }

        int access = ((Number) invokeNoArg(property, "getAccess")).intValue();

        // Access bits: 1 = read, 2 = write, 3 = read/write
        require(access >= 1 && access <= 3, "Native property has no access");

        // For a global property only area 0 passes, whatever getAreaIds lists.
        require(isAreaInCatalog(property, area), "Area is absent from native catalog");

        JSONObject meta = new JSONObject()
                .put("source", SOURCE_NAME)
                .put("id", id)
                .put("area", area)
                .put("type", type)
                .put("access", access == 1
                        ? "R"
                        : access == 2 ? "W" : "RW")
                .put("name", "")
                .put("generation", active.generation)
                .put("sourceGeneration", active.generation);

        // Rebuilding from meta's string form gives a separate object, so later puts on resp leave
        // the nested metadata unchanged.
        JSONObject resp = new JSONObject(meta.toString())
                .put("metadata", meta)
                .put("status", "OK");

        if ("resolve".equals(op)) {

            requireCurrent(active);

            return resp;

        }

        if ("read".equals(op)) {

            // A write-only property (access 2) passes the range check above but is rejected here.
            require((access & 1) != 0, "Native property is not readable");

            // The boxed class is passed, for example Integer.class for an int property, to match
            // the exact-type check on the returned value.
            Object propertyValue = invokeMethod(active.managerClass, active.manager, "getProperty",
                    new Class[]{Class.class, int.class, int.class}, kind, id, area);

            // Rechecked after the call because the binder can die, and the death recipient can
            // mark the session stale, while the call runs.
            requireCurrent(active);

            require(propertyValue != null && loadClass(PROPERTY_VALUE_CLASS).isInstance(propertyValue), "Native read returned no value");

            // The returned value must echo the requested id and area.
            require(((Number) invokeNoArg(propertyValue, "getPropertyId")).intValue() == id
                    && ((Number) invokeNoArg(propertyValue, "getAreaId")).intValue() == area, "Native read identity mismatch");

            int status = ((Number) invokeNoArg(propertyValue, "getStatus")).intValue();

            require(status == 0, "Native value is unavailable: " + status);

            Object value = invokeNoArg(propertyValue, "getValue");

            // The class must match exactly, so a Double returned for a FLOAT property fails.
            require(value != null && value.getClass() == kind, "Native value type mismatch");

            checkFinite(value);

            // VIN reads report timestamp 0 with the clock STATIC_IDENTITY. Other reads need a
            // positive timestamp, which is labelled as elapsed-realtime nanoseconds.
            long timestamp = privilegedVinRead ? 0L : ((Number) invokeNoArg(propertyValue, "getTimestamp")).longValue();

            require(privilegedVinRead || timestamp > 0L, "Native value has no valid timestamp");

            requireCurrent(active);

            // toString supplies the raw text, for example Float 21.5 gives "21.5". The text is
            // stored both nested under "value" and at top level.
            return resp.put("value", new JSONObject().put("type", type).put("raw", value.toString()))
                    .put("raw", value.toString())
                    .put("valueStatus", status)
                    .put("timestamp", timestamp)
                    .put("timestampClock", privilegedVinRead ? "STATIC_IDENTITY" : "ELAPSED_REALTIME_NANOS");

        }

        // Only validate and write reach this point.
        require((access & 2) != 0, "Native property is not writable");

        JSONObject payload = req.getJSONObject("value");

        // The client must state the catalog's type name, for example "INT32". parseValue then
        // converts the raw text and can throw NumberFormatException on bad input.
        require(type.equals(payload.getString("type")), "Write type differs from native catalog");

        Object value = parseValue(type, payload.getString("raw"));

        checkBounds(property, area, value);

        Class<?> setterType;

        // INT64 values get through parsing and bounds checks but have no setter mapping. They
        // therefore fail here for both validate and write.
        if (kind == Boolean.class) {
            setterType = boolean.class;
        } else if (kind == Integer.class) {
            setterType = int.class;
        } else if (kind == Float.class) {
            setterType = float.class;
        } else if (kind == String.class) {
            setterType = String.class;
        } else {
            throw new UnsupportedOperationException("VEHICLE_AIDL setter ABI is not verified for " + type);
        }

        // The setter is looked up before the validate return, so validate also fails when the
        // setter is missing.
        Method setter = active.managerClass.getMethod("setProperty", Class.class, int.class, int.class, Object.class);

        requireCurrent(active);

        if ("validate".equals(op)) {
            return resp.put("result", "VALIDATED");
        }

        // The first argument is the primitive class token, for example int.class, and the last is
        // the boxed parsed value.
        invokeUnwrapped(setter, active.manager, setterType, id, area, value);

        // confirmed is false because the response only shows that setProperty returned without an
        // exception.
        return resp.put("result", "SUBMITTED").put("confirmed", false);

    }

    /**
     * Reuses the session while it is not stale and its binder is alive. Otherwise it drops the
     * session and follows ServiceManager "ecarxcar_service" to IECarXCar, then
     * getCarService("car_signal"), for a fresh binder.
     */
    private NativeSession ensureSession() throws Exception {

        NativeSession current = session;

        if (current != null && !current.stale && session.binder.isBinderAlive()) {
            return session;
        }

        verifyAbi();
        // The old session is torn down before the lookup, so if the lookup fails no session
        // remains and the next request starts over.
        disconnect();

        Class<?> serviceManager = loadClass("android.os.ServiceManager");

        IBinder manager = (IBinder) serviceManager.getMethod("getService", String.class).invoke(null, "ecarxcar_service");

        require(manager != null && manager.isBinderAlive(), "VEHICLE_AIDL ecarxcar_service is unavailable");

        Object carManager = loadClass("ecarx.car.IECarXCar$Stub").getMethod("asInterface", IBinder.class).invoke(null, manager);

        IBinder binder = (IBinder) invokeMethod(loadClass("ecarx.car.IECarXCar"), carManager, "getCarService", new Class[]{String.class}, "car_signal");

        require(binder != null && binder.isBinderAlive(), "VEHICLE_AIDL car_signal is unavailable");

        return connect(binder);

    }

    private NativeSession connect(IBinder binder) throws Exception {

        verifyAbi();
        disconnect();

        if (handlerThread == null) {

            handlerThread = new HandlerThread("jiplus-native-aidl");
            handlerThread.start();

        }

        Class<?> propertyManagerClass = loadClass(PROPERTY_MANAGER_CLASS);

        Object property = propertyManagerClass
                .getConstructor(IBinder.class, Handler.class, boolean.class, String.class)
                .newInstance(binder, new Handler(handlerThread.getLooper()), Boolean.TRUE,
                        "JiPlusNativeAidl");

        // generation is incremented before linking, so a failed link still uses up a number and
        // later numbers skip it.
        NativeSession created = new NativeSession(binder, propertyManagerClass, property, ++generation);

        try {

            binder.linkToDeath(created.deathRecipient, 0);

            // The session is published only after linkToDeath succeeds.
            session = created;

            requireCurrent(created);

            return created;

        } catch (Exception linkError) {

            // On failure the half-built session is marked stale, unlinked and disconnected.
            // Cleanup errors are ignored so the original linkError is the one that propagates.
            if (session == created) {
                session = null;
            }

            created.stale = true;

            try {

                binder.unlinkToDeath(created.deathRecipient, 0);

            } catch (RuntimeException ignored) {

            }

            try {

                invokeMethod(propertyManagerClass, property, "onCarDisconnected", new Class[]{});

            } catch (Exception ignored) {

            }

            throw linkError;

        }

    }

    /**
     * The field is cleared before cleanup so requireCurrent fails for any holder of the old
     * reference. Each cleanup step ignores its own error so the remaining steps still run.
     */
    private void disconnect() {

        NativeSession current = session;
        session = null;

        if (current == null) {
            return;
        }

        current.stale = true;

        try {

            current.binder.unlinkToDeath(current.deathRecipient, 0);

        } catch (RuntimeException ignored) {

        }

        // Cached catalog entries belong to this session and are never carried into a new one.
        current.valueCache.clear();

        try {

            invokeMethod(current.managerClass, current.manager, "onCarDisconnected", new Class[]{});

        } catch (Exception ignored) {

        }

    }

    /**
     * Scans the whole catalog for exactly one entry with the id: two matches fail as ambiguous and
     * none fails as absent. The entry found is cached per session, and a refresh overwrites the
     * cached entry.
     */
    private Object findProperty(NativeSession active, int id, boolean refresh) throws Exception {

        if (!refresh && active.valueCache.containsKey(id)) {
            return active.valueCache.get(id);
        }

        Object raw = invokeMethod(active.managerClass, active.manager, "getPropertyList", new Class[]{});

        require(raw instanceof List, "Native catalog is unavailable");

        Class<?> configClass = loadClass(PROPERTY_CONFIG_CLASS);

        Object found = null;

        for (Object item : (List<?>) raw) {

            require(item != null && configClass.isInstance(item), "Invalid native catalog entry");

            int itemId = ((Number) invokeNoArg(item, "getPropertyId")).intValue();

            if (itemId == id) {

                require(found == null, "Ambiguous native property catalog");
                found = item;

            }

        }

        requireCurrent(active);

        require(found != null, "Property is absent or not permitted in native AIDL catalog");

        active.valueCache.put(id, found);

        return found;

    }

    private boolean isAreaInCatalog(Object property, int area) throws Exception {

        int[] areas = (int[]) invokeNoArg(property, "getAreaIds");

        require(areas != null, "Native area catalog is unavailable");

        // getAreaIds must be non-null even for a global property, although its contents are then
        // ignored.
        if (Boolean.TRUE.equals(invokeNoArg(property, "isGlobalProperty"))) {
            return area == 0;
        }

        for (int item : areas) {

            if (item == area) {
                return true;
            }

        }

        return false;

    }

    /**
     * Only Number values are checked. With no bounds any value passes; with only one bound, or
     * bounds of a class different from the value's, the request fails. Comparing BigDecimal forms
     * of toString, Float 25.5 between 16.0 and 32.0 passes, while 33.0 fails.
     */
    private void checkBounds(Object property, int area, Object value) throws Exception {

        if (!(value instanceof Number)) {
            return;
        }

        Object min = invokeMethod(property.getClass(), property, "getMinValue", new Class[]{int.class}, area);

        Object max = invokeMethod(property.getClass(), property, "getMaxValue", new Class[]{int.class}, area);

        if (min == null && max == null) {
            return;
        }

        require(min != null && max != null && min.getClass() == value.getClass()
                        && max.getClass() == value.getClass(),
                "Invalid native catalog bounds");

        checkFinite(min);

        checkFinite(max);

        BigDecimal minNumber = new BigDecimal(min.toString());
        BigDecimal maxNumber = new BigDecimal(max.toString());
        BigDecimal current = new BigDecimal(value.toString());

        require(minNumber.compareTo(maxNumber) <= 0
                        && current.compareTo(minNumber) >= 0
                        && current.compareTo(maxNumber) <= 0,
                "Native value is outside catalog bounds");

    }

    /**
     * Checks that the vendor classes and the members used for sessions, catalog lookup, reading
     * and writing exist with the expected return types. A missing class or method is reported as
     * UnsupportedOperationException.
     */
    private void verifyAbi() throws Exception {

        if (abiVerified) {
            return;
        }

        try {

            Class<?> managerClass = loadClass(PROPERTY_MANAGER_CLASS);

            Class<?> propertyValueClass = loadClass(PROPERTY_VALUE_CLASS);

            Class<?> configClass = loadClass(PROPERTY_CONFIG_CLASS);

            Class<?> stubClass = loadClass("ecarx.car.IECarXCar$Stub");

            stubClass.getMethod("asInterface", IBinder.class);

            checkMethodReturn(loadClass("ecarx.car.IECarXCar"), "getCarService", IBinder.class, String.class);

            managerClass.getConstructor(
                    IBinder.class,
                    Handler.class,
                    boolean.class,
                    String.class);

            checkMethodReturn(managerClass, "getPropertyList", List.class);

            checkMethodReturn(managerClass, "getProperty", propertyValueClass, Class.class, int.class, int.class);

            checkMethodReturn(managerClass, "setProperty", void.class, Class.class, int.class, int.class, Object.class);

            checkMethodReturn(managerClass, "onCarDisconnected", void.class);

            checkMethodReturn(configClass, "getPropertyId", int.class);

            checkMethodReturn(configClass, "getPropertyType", Class.class);

            checkMethodReturn(configClass, "getAccess", int.class);

            checkMethodReturn(configClass, "getAreaIds", int[].class);

            checkMethodReturn(configClass, "isGlobalProperty", boolean.class);

            checkMethodReturn(propertyValueClass, "getPropertyId", int.class);

            checkMethodReturn(propertyValueClass, "getAreaId", int.class);

            checkMethodReturn(propertyValueClass, "getValue", Object.class);

            abiVerified = true;

        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new UnsupportedOperationException("This vehicle's VEHICLE_AIDL SDK ABI is incomplete", e);
        }

    }

    /**
     * Non-VIN reads also require the value class to extend CarPropertyValue and expose getStatus
     * and getTimestamp. No flag records success, so these checks repeat on every such read.
     */
    private void verifyValueAbi() throws Exception {

        verifyAbi();

        try {

            Class<?> propertyValueClass = loadClass(PROPERTY_VALUE_CLASS);

            if (!loadClass("android.car.hardware.CarPropertyValue").isAssignableFrom(propertyValueClass)) {
                throw new UnsupportedOperationException("VEHICLE_AIDL value clock/status contract is not verified");
            }

            checkMethodReturn(propertyValueClass, "getStatus", int.class);

            checkMethodReturn(propertyValueClass, "getTimestamp", long.class);

        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new UnsupportedOperationException("VEHICLE_AIDL value clock/status ABI is incomplete", e);
        }

    }

    /**
     * Long 5000000000 exceeds Integer.MAX_VALUE and fails here. Integer -1 passes here but the
     * caller's range check rejects it.
     */
    private int toPropertyId(Object value) {

        require(value instanceof Integer || value instanceof Long, "Property identity must be an integer");

        long id = ((Number) value).longValue();

        require(id >= Integer.MIN_VALUE && id <= Integer.MAX_VALUE, "Property identity overflow");

        return (int) id;

    }

    private Class<?> loadClass(String name) throws ClassNotFoundException {

        // Passing true runs the class's static initializers on first load.
        return Class.forName(name, true, classLoader);

    }

    private void requireCurrent(NativeSession active) {

        require(session == active && !active.stale && active.binder.isBinderAlive(),
                "Native service changed or disconnected");

    }

    private Object invokeNoArg(Object target, String methodName) throws Exception {

        // Looks up a public method on the target's runtime class, so overloads with arguments are
        // never chosen.
        return invokeUnwrapped(target.getClass().getMethod(methodName), target);

    }

    private Object invokeMethod(Class<?> ownerClass, Object target, String methodName, Class<?>[] parameterTypes, Object... arguments) throws Exception {
        Method method = ownerClass.getMethod(methodName, parameterTypes);
        return invokeUnwrapped(method, target, arguments);
    }

    /**
     * Rethrows the invoked method's own exception instead of the reflection wrapper. A cause that
     * is neither an Exception nor an Error rethrows the wrapper itself.
     */
    private Object invokeUnwrapped(Method method, Object target, Object... arguments) throws Exception {

        try {

            return method.invoke(target, arguments);

        } catch (InvocationTargetException e) {

            Throwable cause = e.getCause();

            if (cause instanceof Exception) {
                throw (Exception) cause;
            }

            if (cause instanceof Error) {
                throw (Error) cause;
            }

            throw e;

        }

    }

    private void checkMethodReturn(Class<?> ownerClass, String methodName, Class<?> expectedReturn, Class<?>... parameterTypes) throws NoSuchMethodException {

        Method method = ownerClass.getMethod(methodName, parameterTypes);

        // A return-type mismatch is turned into NoSuchMethodException, so verifyAbi's catch treats
        // it like a missing method.
        if (method.getReturnType() != expectedReturn) {
            throw new NoSuchMethodException(ownerClass.getName() + "." + methodName + " return type mismatch");
        }

    }

    /**
     * Only these four primitives are boxed; any other class, such as String, is returned
     * unchanged.
     */
    private Class<?> boxedType(Class<?> raw) {

        if (raw == boolean.class) {
            return Boolean.class;
        }

        if (raw == int.class) {
            return Integer.class;
        }

        if (raw == long.class) {
            return Long.class;
        }

        if (raw == float.class) {
            return Float.class;
        }

        return raw;

    }

    private String typeName(Class<?> type) {

        if (type == Boolean.class) {
            return "BOOL";
        }

        if (type == Integer.class) {
            return "INT32";
        }

        if (type == Long.class) {
            return "INT64";
        }

        if (type == Float.class) {
            return "FLOAT";
        }

        if (type == String.class) {
            return "STRING";
        }

        // Any other class, for example Double or an array type, fails the request before the
        // access checks.
        throw new UnsupportedOperationException("Unsupported native property type: " + type);

    }

    /**
     * BOOL accepts only the exact lowercase "true" or "false". Integer.valueOf and Long.valueOf
     * throw NumberFormatException on non-numeric or out-of-range text, for example "3000000000" as
     * INT32.
     */
    private Object parseValue(String type, String raw) {

        switch (type) {

            case "BOOL":

                require("true".equals(raw) || "false".equals(raw), "Boolean must be true or false");

                return Boolean.valueOf(raw);

            case "INT32":
                return Integer.valueOf(raw);

            case "INT64":
                return Long.valueOf(raw);

            case "FLOAT":

                Float result = Float.valueOf(raw);

                checkFinite(result);

                return result;

            case "STRING":

                // The limit counts UTF-16 chars, not bytes.
                require(raw.length() <= 4096, "Native string exceeds limit");

                return raw;

            default:
                throw new UnsupportedOperationException("Unsupported native value type");
        }

    }

    private void checkFinite(Object value) {

        if (value instanceof Float) {

            Float number = (Float) value;
            require(!number.isNaN() && !number.isInfinite(), "Native float is not finite");

        }

    }

    /**
     * Every validation failure in this class is reported as IllegalStateException with the given
     * message.
     */
    private static void require(boolean valid, String error) {

        if (!valid) {
            throw new IllegalStateException(error);
        }

    }

    private static final class NativeSession {

        final IBinder binder;

        final Class<?> managerClass;

        final Object manager;

        final long generation;

        /**
         * volatile because the death recipient sets this flag from a binder thread, outside the
         * synchronized request methods.
         */
        volatile boolean stale;

        final IBinder.DeathRecipient deathRecipient = this::markStale;

        /**
         * The third argument, true, makes the map access-ordered. When a 129th id is stored, the
         * least recently used catalog entry is evicted.
         */
        final LinkedHashMap<Integer, Object> valueCache = new LinkedHashMap<Integer, Object>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Object> eldest) {
                return size() > 128;
            }
        };

        NativeSession(IBinder binder, Class<?> managerClass, Object manager, long generation) {
            this.binder = binder;
            this.managerClass = managerClass;
            this.manager = manager;
            this.generation = generation;
        }

        private void markStale() {
            stale = true;
        }

    }

}
