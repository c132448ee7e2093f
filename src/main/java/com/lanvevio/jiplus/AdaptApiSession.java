/*
 * Translates property requests and events between AdaptAPI ids and native CAPI ids, using mappings
 * from a vendor wrapper that is loaded by reflection on the first call and cached until close.
 * resolveRequest sends a resolve to NativeService first and requires an INT32 type. It converts
 * outgoing values with convert(..., true) and read results with convert(..., false), then stamps
 * replies with the AdaptAPI identity. Every entry point and close is synchronized on the session,
 * so loading and clearing the bridge never overlap.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Maps AdaptAPI property requests onto native CAPI requests. The vendor
 * wrapper is loaded lazily by reflection on first use.
 */
final class AdaptApiSession implements AutoCloseable {

    private final NativeService nativeService;
    private AdaptApiBridge adapter;

    AdaptApiSession(NativeService service) {
        this.nativeService = service;
    }

    /**
     * Relabels a native event in place: its id must equal the mapped native id and its type must
     * be INT32. The raw string is converted in the read direction (false), and the same object is
     * returned with source, AdaptAPI id and native id added.
     */
    synchronized JSONObject mapEvent(int adaptId, JSONObject event)
            throws Exception {
        ensureWrapper();
        AdaptApiBridge.PropertyMapping mapping = adapter.getMapping(adaptId);
        if (event.getInt("id") != mapping.nativeId) {
            throw new IllegalArgumentException("AdaptAPI event mapping changed");
        }
        if (!"INT32".equals(event.getString("type"))) {
            throw new UnsupportedOperationException("AdaptAPI event type is not verified");
        }
        JSONObject value = event.getJSONObject("value");
        int raw = Integer.parseInt(value.getString("raw"));
        value.put("raw", String.valueOf(mapping.convert(raw, false)));
        return event.put("source", "ADAPT_API")
            .put("id", adaptId)
            .put("mappedNativeId", mapping.nativeId);
    }

    synchronized JSONObject resolveRequest(JSONObject request) throws Exception {
        if (!"ADAPT_API".equals(request.getString("source"))) {
            throw new IllegalArgumentException("AdaptAPI source required");
        }
        ensureWrapper();
        // id must be positive, while an area of zero is accepted.
        int adaptId = NativeService.toPropertyId(request.get("id"));
        int area = NativeService.toPropertyId(request.get("area"));
        if (adaptId <= 0 || area < 0) {
            throw new IllegalArgumentException("Invalid AdaptAPI identity");
        }
        AdaptApiBridge.PropertyMapping mapping = adapter.getMapping(adaptId);
        String operation = request.getString("op");

        // Copying through toString leaves the caller's request untouched while source and id move
        // to the native side.
        JSONObject backingRequest = new JSONObject(request.toString())
            .put("source", "CAPI")
            .put("id", mapping.nativeId);
        // The resolve reply decides whether conversion is allowed, and its generation is the
        // reference for the real call that follows.
        JSONObject resolve = nativeService.handleGeneralRequest(new JSONObject(
            backingRequest.toString()).put("op", "resolve"));
        if (!"INT32".equals(resolve.getString("type"))) {
            throw new UnsupportedOperationException(
                "AdaptAPI non-integer conversion contract is not verified");
        }
        // Only validate and write carry a value; it is rebuilt as a fresh INT32 object holding the
        // converted raw string, so other fields of the caller's value are not forwarded.
        if ("validate".equals(operation) || "write".equals(operation)) {
            JSONObject value = request.getJSONObject("value");
            if (!"INT32".equals(value.getString("type"))) {
                throw new IllegalArgumentException("AdaptAPI value type mismatch");
            }
            int converted = mapping.convert(
                Integer.parseInt(value.getString("raw")), true);
            backingRequest.put("value", new JSONObject()
                .put("type", "INT32").put("raw", String.valueOf(converted)));
        }
        // A resolve reuses the earlier reply, so the generation check below always passes for it.
        JSONObject response = "resolve".equals(operation)
            ? resolve : nativeService.handleGeneralRequest(backingRequest);
        // A different generation means the native service changed between the two calls, so the
        // result is rejected rather than mapped.
        if (response.getLong("generation") != resolve.getLong("generation")) {
            throw new IllegalStateException("AdaptAPI native service changed");
        }
        // Read results are converted back and written both inside value and as a top-level raw
        // field.
        if ("read".equals(operation)) {
            JSONObject value = response.getJSONObject("value");
            int converted = mapping.convert(
                Integer.parseInt(value.getString("raw")), false);
            value.put("raw", String.valueOf(converted));
            response.put("raw", String.valueOf(converted));
        }
        response.put("source", "ADAPT_API")
            .put("id", adaptId).put("mappedNativeId", mapping.nativeId);
        JSONObject metadata = response.optJSONObject("metadata");
        if (metadata != null) {
            metadata.put("source", "ADAPT_API")
                .put("id", adaptId).put("mappedNativeId", mapping.nativeId);
        }
        return response;
    }

    synchronized int nativeIdOf(int adaptId) throws Exception {
        ensureWrapper();
        return adapter.getMapping(adaptId).nativeId;
    }

    private void ensureWrapper() throws Exception {
        if (adapter != null) return;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> package_ = Class.forName("com.ecarx.xui.adaptapi.AdaptAPI", true, loader);
        Object version = package_.getField("VERSION").get(null);
        if (!"2.18.1.1".equals(String.valueOf(version))) {
            throw new UnsupportedOperationException("Vehicle AdaptAPI version has not been verified");
        }
        Class<?> wrapperClass = Class.forName("com.ecarx.xui.adaptapi.car.IWrapper", true, loader);
        Class<?> idClass = Class.forName(
            "com.ecarx.xui.adaptapi.car.IWrapper$IPropertyId", true, loader);
        Class<?> implClass = Class.forName(
            "com.ecarx.xui.adaptapi.car.WrapperImpl", true, loader);
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
        if (thread == null) {
            if (Looper.myLooper() == null) Looper.prepare();
            thread = activityThread.getMethod("systemMain").invoke(null);
        }
        Context context = (Context) activityThread.getMethod("getSystemContext").invoke(thread);
        Object wrapper = implClass.getMethod("create", Context.class).invoke(null, context);
        if (wrapper == null || !wrapperClass.isInstance(wrapper)) {
            throw new IllegalStateException("AdaptAPI Wrapper unavailable");
        }
        Object state = wrapperClass.getMethod("isWrapperSupported").invoke(wrapper);
        if (!(state instanceof Enum<?>) || !"active".equals(((Enum<?>) state).name())) {
            throw new UnsupportedOperationException("AdaptAPI Wrapper is not active");
        }
        adapter = new AdaptApiBridge(AdaptApiBridge.createWrapper(
            wrapper, wrapperClass, idClass));
    }

    @Override
    public synchronized void close() {
        // After clearing, the next call reloads the wrapper from scratch.
        if (adapter != null) adapter.clear();
        adapter = null;
    }
}
