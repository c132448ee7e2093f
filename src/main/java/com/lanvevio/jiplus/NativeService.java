/*
 * Talks to the vehicle property service through reflection over a binder found with
 * ServiceManager, turning JSON requests into catalog lookups, reads, validations and writes, and
 * turning incoming property events into JSON. One NativeSession holds the binder, the service
 * proxy, a generation number, a bounded catalog cache, the registered ids and a listener callback.
 * Each new session gets the next generation, and after each remote call the operations use
 * checkSession to confirm the session is still current and its binder alive. A write needs an
 * existing session whose generation matches the one the caller got from an earlier call, so a
 * validate on the same session must come first. subscribe registers the session's callback binder,
 * which passes event batches to the volatile eventConsumer off the lock, and convertEvent checks
 * each event against a subscription object.
 */
package com.lanvevio.jiplus;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Reflective adapter over the car property service for the CAPI source. */
final class NativeService implements AutoCloseable {
    /**
     * Only requests whose "source" equals this tag are served, and the tag is stamped into every
     * response's metadata.
     */
    private static final String SOURCE_TAG = "CAPI";
    private static final String PROPERTY_VALUE_CLASS = "android.car.hardware.CarPropertyValue";

    /**
     * Prefers the thread's context loader at construction and falls back to this class's loader;
     * every reflective class lookup goes through it.
     */
    private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader() == null
            ? NativeService.class.getClassLoader() : Thread.currentThread().getContextClassLoader();
    /**
     * Null until the first ensureSession and again after releaseSession; replaced when its binder
     * dies and a later call reconnects.
     */
    private NativeSession session;
    /**
     * Pre-incremented in bindSession, so the first session gets 1, and never reset, so a
     * generation taken from an earlier session cannot match a later one.
     */
    private long generation;
    /**
     * Set only by close; once true, handleRequest, refreshCatalog and subscribe fail immediately.
     */
    private boolean closed;
    /**
     * Volatile because the callback binder thread reads it without holding this object's lock.
     */
    private volatile Consumer<Object> eventConsumer;

    /**
     * Accepts only boxed Integer or Long, so JSON decimals or strings are rejected, then narrows
     * to int after a range check; 4294967296L fails with "Property identity overflow", while -1
     * passes here and is rejected later by the caller's sign checks.
     */
    static int toPropertyId(Object value) {
        require(value instanceof Integer || value instanceof Long, "Property identity must be an integer");
        long candidate = ((Number) value).longValue();
        require(candidate >= Integer.MIN_VALUE && candidate <= Integer.MAX_VALUE, "Property identity overflow");
        return (int) candidate;
    }

    /**
     * With vinRead false, the String-type requirement and the zero-timestamp allowance of the VIN
     * path do not apply.
     */
    synchronized JSONObject handleGeneralRequest(JSONObject request) throws Exception {
        return handleRequest(request, false);
    }

    synchronized JSONObject readVin() throws Exception {
        // Reads the vehicle identification number from the global area.
        JSONObject command = new JSONObject().put("op", "read").put("source", SOURCE_TAG)
                .put("id", 286261504).put("area", 0);
        // Passing true makes handleRequest demand a String-typed property, accept a zero timestamp
        // and label the clock STATIC_IDENTITY.
        return handleRequest(command, true);
    }

    /**
     * Replaces the cached catalog entries for the requested ids using a single getPropertyList
     * call; at most 100 ids, and an empty set returns before any session is opened.
     */
    synchronized void refreshCatalog(Set<Integer> requestedIds) throws Exception {
        require(!closed, "Native adapter is closed");
        require(requestedIds.size() <= 100, "Too many native targets");
        if (requestedIds.isEmpty()) return;
        NativeSession current = ensureSession();
        Object configurations = invokeMethod(current.interfaceClass, current.service, "getPropertyList",
                new Class<?>[0]);
        require(configurations instanceof List, "Native catalog is unavailable");
        Map<Integer, Object> refreshed = new LinkedHashMap<>();
        Class<?> configurationClass = loadClass("android.car.hardware.CarPropertyConfig");
        for (Object configuration : (List<?>) configurations) {
            require(configuration != null && configurationClass.isInstance(configuration),
                    "Invalid native catalog entry");
            int id = ((Number) invokeNoArg(configuration, "getPropertyId")).intValue();
            if (requestedIds.contains(id)) {
                // A duplicated id in the service list is an error rather than last-one-wins.
                require(!refreshed.containsKey(id), "Ambiguous native property catalog");
                refreshed.put(id, configuration);
            }
        }
        // Checked after the remote call and before the cache is touched, so a catalog fetched from
        // a replaced or dead session is never stored.
        checkSession(current);
        // Removing every requested id first means an id missing from the fresh list leaves no
        // stale entry; putAll may then evict older entries past the 128-entry cap.
        for (int id : requestedIds) current.valueCache.remove(id);
        current.valueCache.putAll(refreshed);
    }

    /**
     * Runs one shared path for all four operations: source and operation checks, id range checks,
     * session choice, catalog entry, type, access and area checks, and only then the
     * operation-specific step.
     */
    private JSONObject handleRequest(JSONObject request, boolean vinRead) throws Exception {
        require(!closed, "Native adapter is closed");
        String source = request.getString("source");
        // Any other source throws UnsupportedOperationException instead of IllegalStateException,
        // so callers can tell an unsupported source from a failed check.
        if (!SOURCE_TAG.equals(source)) {
            throw new UnsupportedOperationException("Native ABI not verified for source " + source
                    + "; CAPI cannot substitute for VEHICLE_AIDL, ADAPT_API or GEELY_CAPI");
        }
        String operation = request.getString("op");
        require("resolve".equals(operation) || "read".equals(operation)
                || "validate".equals(operation) || "write".equals(operation), "Unsupported native operation");
        int id = toPropertyId(request.get("id"));
        int areaId = toPropertyId(request.get("area"));
        // Area 0 is accepted for global properties, but a property id of 0 or below is rejected.
        require(id > 0 && areaId >= 0, "Invalid property identity");
        NativeSession current;
        // A write never opens a session; if validate returned sourceGeneration 3 and the binder
        // then died and a later call created session 4, the write carrying 3 fails here.
        if ("write".equals(operation)) {
            current = session;
            require(current != null, "Write requires an existing validated native session");
            checkSession(current);
            Object expectedGeneration = request.get("expectedSourceGeneration");
            require((expectedGeneration instanceof Integer || expectedGeneration instanceof Long)
                    && ((Number) expectedGeneration).longValue() == current.sessionGeneration,
                    "Native source changed after write validation");
        } else {
            // Resolve, read and validate may create or reconnect the session.
            current = ensureSession();
        }
        // Validate and write bypass the cache and refetch the catalog, so type, access and bounds
        // reflect the service at that moment; resolve and read may reuse a cached entry.
        Object configuration = findCatalogEntry(current, id, "write".equals(operation) || "validate".equals(operation));
        Class<?> valueType = (Class<?>) invokeNoArg(configuration, "getPropertyType");
        String nativeType = toNativeTypeName(valueType);
        if (vinRead) require(valueType == String.class, "VIN must be a string");
        int access = ((Number) invokeNoArg(configuration, "getAccess")).intValue();
        // Access is treated as bits, 1 for read and 2 for write, giving R, W or RW below; 3 passes
        // both the read and write tests.
        require(access >= 1 && access <= 3, "Native property has no access");
        require(isAreaSupported(configuration, areaId), "Area is absent from native catalog");
        // The name is always empty, and generation and sourceGeneration both carry the session
        // generation.
        JSONObject accessGroup = new JSONObject().put("source", SOURCE_TAG).put("id", id).put("area", areaId)
                .put("type", nativeType).put("access", access == 1 ? "R" : access == 2 ? "W" : "RW")
                .put("name", "").put("generation", current.sessionGeneration)
                .put("sourceGeneration", current.sessionGeneration);
        // The metadata is copied through a string round trip, so the top-level fields added below
        // do not change the nested metadata object.
        JSONObject response = new JSONObject(accessGroup.toString()).put("metadata", accessGroup).put("status", "OK");
        // Resolve returns the metadata only, after confirming the session survived the catalog
        // lookup.
        if ("resolve".equals(operation)) {
            checkSession(current);
            return response;
        }
        if ("read".equals(operation)) {
            require((access & 1) != 0, "Native property is not readable");
            // The session is checked right after the remote read, so a value from a session
            // replaced during the call is rejected.
            Object value = invokeMethod(current.interfaceClass, current.service, "getProperty",
                    new Class<?>[]{int.class, int.class}, id, areaId);
            checkSession(current);
            require(value != null && loadClass(PROPERTY_VALUE_CLASS).isInstance(value),
                    "Native read returned no value");
            // Confirms the returned value belongs to the requested id and area, not a different
            // property.
            require(((Number) invokeNoArg(value, "getPropertyId")).intValue() == id
                    && ((Number) invokeNoArg(value, "getAreaId")).intValue() == areaId, "Native read identity mismatch");
            int valueStatus = ((Number) invokeNoArg(value, "getStatus")).intValue();
            require(valueStatus == 0, "Native value is unavailable: " + valueStatus);
            Object raw = invokeNoArg(value, "getValue");
            // Exact class equality, so an Integer value for an INT64 property fails instead of
            // being widened.
            require(raw != null && raw.getClass() == valueType, "Native value type mismatch");
            checkFinite(raw);
            long timestamp = ((Number) invokeNoArg(value, "getTimestamp")).longValue();
            // The VIN path accepts a zero timestamp; every other read needs a positive one.
            require(vinRead ? timestamp >= 0 : timestamp > 0, "Native value has no valid timestamp");
            return response.put("value", new JSONObject().put("type", nativeType).put("raw", raw.toString()))
                    .put("raw", raw.toString()).put("valueStatus", valueStatus)
                    .put("timestamp", timestamp).put("timestampClock",
                            vinRead ? "STATIC_IDENTITY" : "ELAPSED_REALTIME_NANOS");
        }
        // Only validate and write reach this point.
        require((access & 2) != 0, "Native property is not writable");
        JSONObject encoded = request.getJSONObject("value");
        require(nativeType.equals(encoded.getString("type")), "Write type differs from native catalog");
        // Malformed numbers surface as NumberFormatException from parseValue, for example "1.5"
        // for INT32.
        Object parsed = parseValue(nativeType, encoded.getString("raw"));
        // Bounds are enforced only for numeric values; booleans and strings skip this check.
        checkBounds(configuration, areaId, parsed);
        // Validate runs every write step short of the remote call, including creating the callback
        // and value object and resolving setProperty, so failures in those steps appear at
        // validation.
        Object callback = current.getCallback();
        Object propertyValue = loadClass(PROPERTY_VALUE_CLASS)
                .getConstructor(int.class, int.class, Object.class)
                .newInstance(id, areaId, parsed);
        Method setProperty = current.interfaceClass.getMethod("setProperty",
                loadClass(PROPERTY_VALUE_CLASS), loadClass("android.car.hardware.property.ICarPropertyEventListener"));
        checkSession(current);
        if ("validate".equals(operation)) return response.put("result", "VALIDATED");
        invokeReflective(setProperty, current.service, propertyValue, callback);
        // Reports submission only; nothing here waits for the service to confirm the value.
        return response.put("result", "SUBMITTED").put("confirmed", false);
    }

    /**
     * Converts one event against a subscription object that must carry id, area, type and
     * generation; returns null when the event is for another id or area, and throws for error
     * events, nonzero status, a type mismatch or a nonpositive timestamp.
     */
    synchronized JSONObject convertEvent(JSONObject subscription, Object event) throws Exception {
        checkSubscribed();
        // Rejects events for a subscription made against an earlier session generation.
        require(subscription.getLong("generation") == session.sessionGeneration, "Native event service changed");
        require(loadClass("android.car.hardware.property.CarPropertyEvent").isInstance(event), "Invalid native event");
        require(((Number) invokeNoArg(event, "getEventType")).intValue() == 0, "Native property error event");
        Object value = invokeNoArg(event, "getCarPropertyValue");
        int valueId = ((Number) invokeNoArg(value, "getPropertyId")).intValue();
        int area = ((Number) invokeNoArg(value, "getAreaId")).intValue();
        // One callback serves every registered id, so an event for another property is skipped
        // with null rather than treated as an error.
        if (valueId != subscription.getInt("id") || area != subscription.getInt("area")) return null;
        require(((Number) invokeNoArg(value, "getStatus")).intValue() == 0,
                "Native event value unavailable");
        Object raw = invokeNoArg(value, "getValue");
        // The type is derived from the runtime class of the value, so a Float value matches only a
        // subscription typed "FLOAT".
        require(raw != null && subscription.getString("type").equals(toNativeTypeName(raw.getClass())),
                "Native event type mismatch");
        checkFinite(raw);
        long timestamp = ((Number) invokeNoArg(value, "getTimestamp")).longValue();
        require(timestamp > 0, "Native event timestamp absent");
        // Starts from a copy of the subscription fields so the caller's object is left unchanged.
        return new JSONObject(subscription.toString()).put("status", "OK").put("valueStatus", 0)
                .put("value", new JSONObject().put("type", subscription.getString("type")).put("raw", raw.toString()))
                .put("timestamp", timestamp).put("timestampClock", "ELAPSED_REALTIME_NANOS");
    }

    /**
     * Replaces any previous subscription: clears old registrations, then registers the session's
     * single callback for each id at rate 0.0f.
     */
    synchronized void subscribe(Set<Integer> ids, Consumer<Object> consumer) throws Exception {
        require(!closed, "Native adapter is closed");
        // Clearing first leaves registeredIds holding only the new ids; it also nulls the
        // consumer, which is set again below.
        unregisterAll();
        NativeSession current = ensureSession();
        Method register = current.interfaceClass.getMethod("registerListener", int.class, float.class,
                loadClass("android.car.hardware.property.ICarPropertyEventListener"));
        // Fails early when the service cannot unregister listeners.
        current.interfaceClass.getMethod("unregisterListener", int.class,
                loadClass("android.car.hardware.property.ICarPropertyEventListener"));
        // Set before registering so events that arrive during the loop are delivered.
        this.eventConsumer = consumer;
        try {
            for (int id : ids) {
                // Added before the remote call, so a rollback also tries to unregister an id whose
                // registration failed midway.
                current.registeredIds.add(id);
                invokeReflective(register, current.service, id, 0.0f, current.getCallback());
                checkSession(current);
            }
        } catch (Exception exception) {
            // Rolls back every registration made so far and clears the consumer; if unregisterAll
            // itself throws, that exception replaces the original one.
            unregisterAll();
            throw exception;
        }
    }

    /**
     * Verifies only that a live current session exists, not that any id is registered.
     */
    synchronized void checkSubscribed() {
        require(session != null, "Native subscription is absent");
        checkSession(session);
    }

    /**
     * Clears the consumer first so the callback drops later batches, keeps going past failures,
     * and rethrows the last failure after every id has been tried; ids that failed to unregister
     * stay in registeredIds.
     */
    synchronized void unregisterAll() throws Exception {
        Exception failure = null;
        eventConsumer = null;
        NativeSession current = session;
        // Registrations on a dead session ended with its binder, so there is nothing to remove.
        if (current == null || current.closed || !current.binder.isBinderAlive()) return;
        // Iterates a copy because entries are removed inside the loop.
        for (int id : new HashSet<>(current.registeredIds)) {
            try {
                invokeMethod(current.interfaceClass, current.service, "unregisterListener",
                        new Class<?>[]{int.class, loadClass("android.car.hardware.property.ICarPropertyEventListener")},
                        id, current.getCallback());
                current.registeredIds.remove(id);
            } catch (Exception exception) {
                failure = exception;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public synchronized void close() {
        try { unregisterAll(); } catch (Exception ignored) { }
        closed = true;
        releaseSession();
    }

    /**
     * Reuses a live session; otherwise releases the old one, gets car_service from ServiceManager,
     * asks it for the "property" binder and binds a new session.
     */
    private NativeSession ensureSession() throws Exception {
        NativeSession current = session;
        if (current != null && !current.closed && session.binder.isBinderAlive()) return session;
        releaseSession();
        IBinder manager = (IBinder) loadClass("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "car_service");
        require(manager != null && manager.isBinderAlive(), "CAPI car_service is unavailable");
        Object car = loadClass("android.car.ICar$Stub").getMethod("asInterface", IBinder.class).invoke(null, manager);
        IBinder binder = (IBinder) invokeMethod(loadClass("android.car.ICar"), car, "getCarService",
                new Class<?>[]{String.class}, "property");
        require(binder != null && binder.isBinderAlive(), "CAPI property service is unavailable");
        return bindSession(binder);
    }

    /**
     * Probes the required methods before the session is created and the generation advanced, so a
     * missing method throws NoSuchMethodException and leaves no half-built session.
     */
    private NativeSession bindSession(IBinder binder) throws Exception {
        releaseSession();
        Class<?> interfaceClass = loadClass("android.car.hardware.property.ICarProperty");
        interfaceClass.getMethod("getPropertyList");
        interfaceClass.getMethod("getProperty", int.class, int.class);
        loadClass("android.car.hardware.CarPropertyConfig").getMethod("getPropertyType");
        Object service = loadClass("android.car.hardware.property.ICarProperty$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        require(service != null, "CAPI property interface is unavailable");
        NativeSession created = new NativeSession(binder, interfaceClass, service, ++generation);
        // Links the death recipient so binder death flips the session's closed flag; if linking
        // throws, the session is never installed, though the generation has already advanced.
        binder.linkToDeath(created.deathRecipient, 0);
        this.session = created;
        checkSession(created);
        return created;
    }

    /**
     * Detaches the current session and marks it closed, so anyone still holding it fails
     * checkSession and its callback drops incoming batches; unlink failures are ignored.
     */
    private void releaseSession() {
        eventConsumer = null;
        NativeSession previous = session;
        session = null;
        if (previous != null) {
            previous.closed = true;
            try { previous.binder.unlinkToDeath(previous.deathRecipient, 0); } catch (RuntimeException ignored) { }
            previous.valueCache.clear();
            previous.callback = null;
            previous.callbackBinder = null;
        }
    }

    /**
     * Compares by identity with the current field, so it fails when the session was replaced,
     * released or its binder died.
     */
    private void checkSession(NativeSession current) {
        require(session == current && !current.closed && current.binder.isBinderAlive(),
                "Native service changed or disconnected");
    }

    /**
     * Returns a cached entry unless forced; otherwise scans the full list for exactly one matching
     * entry and caches it, subject to the 128-entry cap.
     */
    private Object findCatalogEntry(NativeSession current, int id, boolean forceRefresh) throws Exception {
        if (!forceRefresh && current.valueCache.containsKey(id)) return current.valueCache.get(id);
        Object configurations = invokeMethod(current.interfaceClass, current.service, "getPropertyList",
                new Class<?>[0]);
        require(configurations instanceof List, "Native catalog is unavailable");
        Class<?> configurationClass = loadClass("android.car.hardware.CarPropertyConfig");
        Object found = null;
        for (Object configuration : (List<?>) configurations) {
            require(configuration != null && configurationClass.isInstance(configuration),
                    "Invalid native catalog entry");
            if (((Number) invokeNoArg(configuration, "getPropertyId")).intValue() == id) {
                require(found == null, "Ambiguous native property catalog");
                found = configuration;
            }
        }
        checkSession(current);
        // A missing entry is split into two cases: a nonempty read permission from the service
        // yields a SecurityException naming it, otherwise an IllegalStateException reports the
        // property as absent.
        if (found == null) {
            Object permission = invokeReflective(current.interfaceClass.getMethod("getReadPermission", int.class),
                    current.service, id);
            if (permission instanceof String && !((String) permission).isEmpty()) {
                throw new SecurityException("Native catalog requires " + permission);
            }
            throw new IllegalStateException("Property is absent from native catalog");
        }
        current.valueCache.put(id, found);
        return found;
    }

    /**
     * A null area array fails even for global properties because it is checked first; a global
     * property accepts only area 0, whatever its array lists.
     */
    private static boolean isAreaSupported(Object configuration, int areaId) throws Exception {
        int[] areaIds = (int[]) invokeNoArg(configuration, "getAreaIds");
        require(areaIds != null, "Native area catalog is unavailable");
        if (Boolean.TRUE.equals(invokeNoArg(configuration, "isGlobalProperty"))) return areaId == 0;
        for (int candidate : areaIds) if (candidate == areaId) return true;
        return false;
    }

    private Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, classLoader);
    }

    /**
     * Resolves the public method on the object's runtime class.
     */
    private static Object invokeNoArg(Object object, String methodName) throws Exception {
        return invokeReflective(object.getClass().getMethod(methodName), object);
    }

    private static Object invokeMethod(Class<?> owner, Object object, String name, Class<?>[] types,
            Object... arguments) throws Exception {
        Method method = owner.getMethod(name, types);
        return invokeReflective(method, object, arguments);
    }

    /**
     * Unwraps InvocationTargetException so callers see the exception thrown by the invoked method
     * itself; a cause that is neither Exception nor Error leaves the wrapper to be thrown.
     */
    private static Object invokeReflective(Method method, Object object, Object... arguments) throws Exception {
        try {
            return method.invoke(object, arguments);
        } catch (InvocationTargetException target) {
            Throwable cause = target.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw target;
        }
    }

    /**
     * Maps only these five boxed classes; any other property type, such as an array, throws.
     */
    private static String toNativeTypeName(Class<?> type) {
        if (type == Boolean.class) return "BOOL";
        if (type == Integer.class) return "INT32";
        if (type == Long.class) return "INT64";
        if (type == Float.class) return "FLOAT";
        if (type == String.class) return "STRING";
        throw new UnsupportedOperationException("Unsupported native property type: " + type);
    }

    /**
     * Parses the wire text for a write: booleans must be exactly lowercase "true" or "false",
     * numeric parse errors propagate, "NaN" or "Infinity" fail the finite check, and strings are
     * capped at 4096 characters.
     */
    private static Object parseValue(String type, String raw) {
        switch (type) {
            case "BOOL":
                require("true".equals(raw) || "false".equals(raw), "Boolean must be true or false");
                return Boolean.valueOf(raw);
            case "INT32":
                return Integer.valueOf(raw);
            case "INT64":
                return Long.valueOf(raw);
            case "FLOAT":
                Float value = Float.valueOf(raw);
                checkFinite(value);
                return value;
            case "STRING":
                require(raw.length() <= 4096, "Native string exceeds limit");
                return raw;
            default:
                throw new UnsupportedOperationException("Unsupported native value type");
        }
    }

    /**
     * Returns when the catalog has neither bound; if only one exists, or a bound's boxed class
     * differs from the value's, the check fails.
     */
    private static void checkBounds(Object configuration, int areaId, Object value) throws Exception {
        if (!(value instanceof Number)) return;
        Object minimum = invokeMethod(configuration.getClass(), configuration, "getMinValue",
                new Class<?>[]{int.class}, areaId);
        Object maximum = invokeMethod(configuration.getClass(), configuration, "getMaxValue",
                new Class<?>[]{int.class}, areaId);
        if (minimum == null && maximum == null) return;
        require(minimum != null && maximum != null && minimum.getClass() == value.getClass()
                && maximum.getClass() == value.getClass(), "Invalid native catalog bounds");
        checkFinite(minimum);
        checkFinite(maximum);
        // Compares through BigDecimal built from the text form, so every numeric type uses one
        // exact comparison; with min 16, max 28 and value 30 the check fails, and min above max
        // fails too.
        BigDecimal min = new BigDecimal(minimum.toString());
        BigDecimal max = new BigDecimal(maximum.toString());
        BigDecimal candidate = new BigDecimal(value.toString());
        require(min.compareTo(max) <= 0 && candidate.compareTo(min) >= 0 && candidate.compareTo(max) <= 0,
                "Native value is outside catalog bounds");
    }

    /**
     * Only Float values are checked; every other type passes unchanged.
     */
    private static void checkFinite(Object value) {
        if (value instanceof Float) {
            Float float32 = (Float) value;
            require(!float32.isNaN() && !float32.isInfinite(), "Native float is not finite");
        }
    }

    /**
     * Every failed check becomes an IllegalStateException carrying the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Holds the state of one binder connection; not static so getCallback can reach loadClass and
     * eventConsumer.
     */
    private final class NativeSession {
        final IBinder binder;
        final Class<?> interfaceClass;
        final Object service;
        final long sessionGeneration;
        /**
         * Invoked when the binder dies, after which checkSession fails for this session.
         */
        final IBinder.DeathRecipient deathRecipient = this::markClosed;
        /**
         * The third constructor argument true makes the map access-ordered, so removeEldestEntry
         * evicts the least recently used catalog entry once a 129th id is added.
         */
        final LinkedHashMap<Integer, Object> valueCache = new LinkedHashMap<Integer, Object>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Integer, Object> eldest) {
                return size() > 128;
            }
        };
        /**
         * Ids for which registration was attempted; unregisterAll works from this set.
         */
        final Set<Integer> registeredIds = new HashSet<>();
        /**
         * Volatile because the death recipient and the callback binder thread touch it outside the
         * lock.
         */
        volatile boolean closed;
        Object callback;
        Binder callbackBinder;

        NativeSession(IBinder nativeBinder, Class<?> nativeInterfaceClass, Object nativeService, long generation) {
            this.binder = nativeBinder;
            this.interfaceClass = nativeInterfaceClass;
            this.service = nativeService;
            this.sessionGeneration = generation;
        }

        private void markClosed() { closed = true; }

        /**
         * Builds one listener binder per session on first use and reuses it, so unregisterListener
         * and setProperty receive the same object passed to registerListener.
         */
        Object getCallback() throws Exception {
            if (callback != null) return callback;
            Parcelable.Creator<?> creator = (Parcelable.Creator<?>) loadClass(
                    "android.car.hardware.property.CarPropertyEvent").getField("CREATOR").get(null);
            callbackBinder = new Binder() {
                @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                    // Answers interface descriptor queries with the listener interface name.
                    if (code == INTERFACE_TRANSACTION) {
                        if (reply != null) reply.writeString("android.car.hardware.property.ICarPropertyEventListener");
                        return true;
                    }
                    // Only the first call transaction is treated as an event batch; other codes
                    // get default Binder handling.
                    if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
                    data.enforceInterface("android.car.hardware.property.ICarPropertyEventListener");
                    Consumer<Object> consumer = eventConsumer;
                    // A closed session or a missing consumer consumes the batch without reading or
                    // delivering it.
                    if (closed || consumer == null) return true;
                    int size = data.readInt();
                    // A length outside 0 to 128 delivers a single null and drops the rest of the
                    // batch.
                    if (size < 0 || size > 128) { ConsumerHelper.acceptValue(consumer, null); return true; }
                    for (int index = 0; index < size; index++) {
                        // Each entry is preceded by a presence flag; 0 means an absent entry,
                        // which then fails the check below.
                        Object event = data.readInt() == 0 ? null : creator.createFromParcel(data);
                        try {
                            require(event != null, "Native event is absent");
                            Object value = invokeNoArg(event, "getCarPropertyValue");
                            Object raw = invokeNoArg(value, "getValue");
                            // Only five value kinds are accepted, and strings are capped at 2048
                            // characters, tighter than the 4096 limit for writes.
                            require(raw instanceof Integer || raw instanceof Long || raw instanceof Float
                                    || raw instanceof Boolean || raw instanceof String, "Native event value kind is invalid");
                            require(!(raw instanceof String) || ((String) raw).length() <= 2048,
                                    "Native event value is too long");
                            // Forwards the raw event object; conversion to JSON does not happen
                            // here.
                            ConsumerHelper.acceptValue(consumer, event);
                        } catch (Exception exception) {
                            // An invalid entry is reported as null and ends the batch.
                            ConsumerHelper.acceptValue(consumer, null);
                            break;
                        }
                    }
                    return true;
                }
            };
            Method asInterface = loadClass("android.car.hardware.property.ICarPropertyEventListener$Stub")
                    .getMethod("asInterface", IBinder.class);
            // Wraps the local binder through the listener Stub so it can be passed to the
            // service's listener parameters.
            callback = asInterface.invoke(null, callbackBinder);
            require(callback != null, "Native write callback is unavailable");
            return callback;
        }
    }
}
