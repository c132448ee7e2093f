/*
 * Bridges a JSON request protocol onto native property subscriptions. A "subscribe" request
 * replaces the whole subscription set: it validates and resolves each selector, subscribes the
 * native bridge to the collected property ids, and increments the revision. An "events" request
 * must carry the current revision. Raw callbacks land in the bounded pendingEvents queue and are
 * fanned out through every subscription's metadata into bufferedEvents, then returned a few at a
 * time. Closing the session, or any failed subscribe, clears all state and unregisters everything.
 */
package com.lanvevio.jiplus;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSubscriptionSession implements AutoCloseable {
    private final NativeService nativeBridge;
    private final AdaptApiSession adapterBridge;
    /**
     * The queue holds at most 128 raw events. arm and disarm control whether callbacks are
     * currently collected.
     */
    private final BoundedEventQueue<Object> pendingEvents = new BoundedEventQueue<>(128);
    private final ArrayDeque<JSONObject> bufferedEvents = new ArrayDeque<>();
    private final Map<String, JSONObject> subscriptions = new LinkedHashMap<>();
    /**
     * The revision changes only on a successful subscribe, which lets stale event requests be
     * detected.
     */
    private long revision;

    NativeSubscriptionSession(NativeService nativeBridge, AdaptApiSession adapterBridge) {
        this.nativeBridge = nativeBridge;
        this.adapterBridge = adapterBridge;
    }

    @Override
    public void close() {
        try { resetSubscriptions(); } catch (Exception ignored) { }
    }

    JSONObject handleRequest(JSONObject request) throws Exception {
        String op = request.getString("op");
        if ("subscribe".equals(op)) {
            // Every subscribe starts from an empty state, so selectors from an earlier request
            // never survive into the new set.
            resetSubscriptions();
            JSONArray selectors = request.getJSONArray("selectors");
            if (selectors.length() > 100) {
                throw new IllegalArgumentException("Too many native subscriptions");
            }
            // The first pass only validates identities and collects native ids, so that the
            // catalog can be refreshed before any selector is resolved.
            Set<Integer> propertyIds = new LinkedHashSet<>();
            try {
                for (int i = 0; i < selectors.length(); i++) {
                    JSONObject selector = selectors.getJSONObject(i);
                    String source = selector.getString("source");
                    int id = NativeService.toPropertyId(selector.get("id"));
                    if (id <= 0 || NativeService.toPropertyId(selector.get("area")) < 0)
                        throw new IllegalArgumentException("Invalid native subscription identity");
                    if (!"CAPI".equals(source) && !"ADAPT_API".equals(source))
                        throw new UnsupportedOperationException("Source event ABI is not verified");
                    // ADAPT_API ids are translated to native ids through the adapter, because the
                    // native bridge subscribes by native id.
                    if (!"CAPI".equals(source)) id = adapterBridge.nativeIdOf(id);
                    propertyIds.add(id);
                }
                nativeBridge.refreshCatalog(propertyIds);
                // The second pass resolves each selector through its own source and rejects any
                // property whose access lacks "R". Subscriptions are keyed by source/id/area, so a
                // duplicate selector overwrites its entry, and count reports unique keys only.
                for (int i = 0; i < selectors.length(); i++) {
                    JSONObject selector = selectors.getJSONObject(i);
                    String source = selector.getString("source");
                    int id = selector.getInt("id");
                    int zone = selector.getInt("area");
                    if (!"CAPI".equals(source) && !"ADAPT_API".equals(source))
                        throw new UnsupportedOperationException("Source event ABI is not verified");
                    JSONObject resolveQuery = new JSONObject(selector.toString()).put("op", "resolve");
                    JSONObject resolved = "CAPI".equals(source)
                            ? nativeBridge.handleGeneralRequest(resolveQuery)
                            : adapterBridge.resolveRequest(resolveQuery);
                    if (!resolved.getString("access").contains("R")) throw new IllegalArgumentException("Write-only subscription");
                    int nativeId = "CAPI".equals(source) ? id : adapterBridge.nativeIdOf(id);
                    // Metadata is always fetched from CAPI using the native id, because
                    // convertEvent interprets raw native events against that metadata.
                    JSONObject metadata = nativeBridge.handleGeneralRequest(new JSONObject()
                            .put("op", "resolve").put("source", "CAPI").put("id", nativeId).put("area", zone));
                    subscriptions.put(source + "/" + id + "/" + zone,
                            new JSONObject().put("source", source).put("id", id).put("metadata", metadata.getJSONObject("metadata")));
                    propertyIds.add(nativeId);
                }
                if (!propertyIds.isEmpty()) {
                    // The queue is armed before subscribing, so events that arrive right after the
                    // subscribe call are kept rather than dropped.
                    pendingEvents.arm();
                    nativeBridge.subscribe(propertyIds, pendingEvents::offer);
                }
                return new JSONObject().put("status", "OK").put("revision", ++revision)
                        .put("count", subscriptions.size());
            } catch (Exception error) {
                // Any failure undoes the partially built subscriptions and native registrations
                // before rethrowing, and the revision is left unchanged.
                resetSubscriptions();
                throw error;
            }
        }
        // Any op other than subscribe or events is rejected here, as is a stale revision. For
        // example, after two subscribes the revision is 2, so an events request carrying 1 throws.
        if (!"events".equals(op) || request.getLong("revision") != revision)
            throw new IllegalArgumentException("Native subscription changed");
        if (!subscriptions.isEmpty()) nativeBridge.checkSubscribed();
        JSONArray events = new JSONArray();
        // Each call runs at most 16 scans and returns at most 8 events. Buffered events are served
        // first. One raw event can yield several normalized events, one per subscription that
        // accepts it, and the extras wait in bufferedEvents for the next call.
        for (int scans = 0; scans < 16 && events.length() < 8; scans++) {
            if (!bufferedEvents.isEmpty()) {
                events.put(bufferedEvents.removeFirst());
                continue;
            }
            Object raw = pendingEvents.poll();
            if (raw == null) break;
            for (JSONObject subscription : subscriptions.values()) {
                JSONObject metadata = subscription.getJSONObject("metadata");
                JSONObject normalized = nativeBridge.convertEvent(metadata, raw);
                if (normalized != null) {
                    if ("ADAPT_API".equals(subscription.getString("source")))
                        normalized = adapterBridge.mapEvent(subscription.getInt("id"), normalized);
                    bufferedEvents.addLast(normalized);
                }
            }
        }
        // more is true while buffered or queued events remain, telling the caller to poll again.
        return new JSONObject().put("status", "OK").put("revision", revision).put("events", events)
                .put("more", !bufferedEvents.isEmpty() || pendingEvents.hasPending());
    }

    private void resetSubscriptions() throws Exception {
        // Disarming first means callbacks that arrive during cleanup are discarded instead of
        // queued.
        pendingEvents.disarm();
        bufferedEvents.clear();
        subscriptions.clear();
        nativeBridge.unregisterAll();
    }
}
