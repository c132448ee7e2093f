/*
 * Keeps a polling subscription to native property events for a list of selectors and forwards new
 * records to a RecordSink on the callback handler. startListening validates the selectors,
 * subscribes, and schedules pollTask on the poll handler. pollTask resubscribes while
 * unsubscribed; otherwise it fetches events, keeps only records newer than the last timestamp for
 * each key, and queues them for drain. A generation counter rises on every subscribe, error and
 * stop, so work from an older generation is dropped. Errors and stop release the connection and
 * ask the sink to reset its baseline.
 */
package com.lanvevio.jiplus;

import android.os.Handler;

import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SubscriptionManager {
    interface RecordSink {
        void onRecord(EvccPropertyRecord record, long position);
        void onBaselineReset();
    }

    interface Connection {
        long currentGeneration();
        org.json.JSONObject request(org.json.JSONObject request) throws Exception;
        void reset();
    }

    private final Handler pollHandler;
    private final Handler callbackHandler;
    private final Connection connection;
    private final PropertyGateway recordConverter;
    private final RecordSink sink;
    /**
     * Holds the last accepted event timestamp for each "source/id/area" key; it is cleared on each
     * successful subscribe and on stop.
     */
    private final Map<String, Long> lastTimestamps = new HashMap<>();
    /**
     * Records waiting for drain. This queue and the draining flag are guarded by the queue's own
     * monitor.
     */
    private final ArrayDeque<EvccPropertyRecord> pendingRecords = new ArrayDeque<>();
    /**
     * The channel generation from the last successful subscribe. stop sets it back to 0, and a
     * nonzero value tells stop that a channel needs releasing.
     */
    private long channelGeneration;
    private long revision;
    private long sequence;
    private List<EvccPropertySelector> selectors = Collections.emptyList();
    private boolean running;
    /**
     * True while a drain task is posted but has not yet run, so later batches join the queue
     * without posting another task.
     */
    private boolean draining;
    /**
     * Failed resubscribes in pollTask double this value up to 30000 ms, and a successful subscribe
     * resets it to 2000 ms. For example, repeated failures give 4000, 8000, 16000 and then 30000.
     */
    private long retryDelay = 2000L;
    private volatile boolean subscribed;
    /**
     * Rises on every subscribe, poll error and stop; pending and drained records carry the value
     * they were queued under.
     */
    private volatile long generation;
    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long delay;
            // While unsubscribed, each run tries to subscribe again. On success the first poll
            // follows after 1000 ms; on failure the doubled backoff is used.
            if (!subscribed) {
                String error = subscribe();
                if (error == null) delay = 1000L;
                else {
                    retryDelay = Math.min(30000L, retryDelay * 2L);
                    delay = retryDelay;
                }
                if (running) pollHandler.postDelayed(this, delay);
                return;
            }
            try {
                // A channel replaced since subscribing is handled like any other poll error.
                if (connection.currentGeneration() != channelGeneration) throw new IllegalStateException();
                org.json.JSONObject response = connection.request(new org.json.JSONObject()
                        .put("op", "events").put("revision", revision));
                // The response must echo the same channel generation and revision. revision
                // changes only in subscribe, so every poll sends the value obtained at subscribe
                // time.
                if (!"OK".equals(response.optString("status"))
                        || response.getLong("channelGeneration") != channelGeneration
                        || response.getLong("revision") != revision) throw new IllegalStateException();
                org.json.JSONArray events = response.getJSONArray("events");
                List<EvccPropertyRecord> batch = new ArrayList<>();
                for (int i = 0; i < events.length(); i++) {
                    org.json.JSONObject event = events.getJSONObject(i);
                    // The channel generation is stamped onto the event before it is converted.
                    EvccPropertyRecord record = recordConverter.recordFromNative(event.put("channelGeneration", channelGeneration));
                    String key = record.resolvedSource + "/" + record.descriptor.canonicalId
                            + "/" + record.descriptor.areaId;
                    boolean requested = false;
                    for (EvccPropertySelector selector : selectors) {
                        String requestedKey = selector.source + "/" + selector.id + "/" + selector.areaId;
                        // Keys are compared as "source/id/area", and the first matching selector
                        // decides.
                        if (!key.equals(requestedKey)) continue;
                        requested = true;
                        long ts = event.getLong("timestamp");
                        Long previous = lastTimestamps.get(key);
                        // Only strictly newer timestamps pass. For example, a key last seen at 500
                        // skips an event at 500 and accepts one at 501.
                        if (previous == null || ts > previous) {
                            lastTimestamps.put(key, ts);
                            batch.add(record);
                        }
                        break;
                    }
                    // An event for a key that no selector asked for aborts the whole batch through
                    // the catch path.
                    if (!requested) throw new IllegalStateException("Unrequested native event");
                }
                enqueue(batch);
                boolean more = response.optBoolean("more");
                // When the response says more events are waiting, the next poll runs after 10 ms
                // instead of 1000 ms.
                delay = more ? 10L : 1000L;
                if (running) pollHandler.postDelayed(this, delay);
            } catch (Exception e) {
                subscribed = false;
                generation++;
                clearPending();
                connection.reset();
                notifyBaselineReset();
                if (running) pollHandler.postDelayed(this, retryDelay);
            }
        }
    };

    SubscriptionManager(Handler pollHandler, Handler callbackHandler,
                        NativeChannelManager manager, PropertyGateway recordConverter,
                        RecordSink sink) {
        // Maps currentGeneration, request and reset onto the manager's getChannelGeneration,
        // request and releaseChannel.
        this(pollHandler, callbackHandler, new Connection() {
            @Override public long currentGeneration() {
                return manager.getChannelGeneration();
            }

            @Override public org.json.JSONObject request(org.json.JSONObject request)
                    throws Exception {
                return manager.request(request);
            }

            @Override public void reset() {
                manager.releaseChannel();
            }
        }, recordConverter, sink);
    }

    SubscriptionManager(Handler pollHandler, Handler callbackHandler,
                        Connection connection, PropertyGateway recordConverter,
                        RecordSink sink) {
        this.pollHandler = pollHandler;
        this.callbackHandler = callbackHandler;
        this.connection = connection;
        this.recordConverter = recordConverter;
        this.sink = sink;
    }

    private void notifyResult(EvccClient.WriteCallback callback, String unavailable) {
        // The accepted count is captured on the calling thread before the result is posted.
        int accepted = selectors.size();
        if (callback != null) callbackHandler.post(() -> deliverResult(callback, unavailable, accepted));
    }

    private String subscribe() {
        try {
            org.json.JSONArray array = new org.json.JSONArray();
            Set<String> keys = new HashSet<>();
            for (EvccPropertySelector selector : selectors) {
                String key = selector.source + "/" + selector.id + "/" + selector.areaId;
                // Duplicate selectors are sent once, and the response count must equal the number
                // of distinct keys.
                if (!keys.add(key)) continue;
                array.put(new org.json.JSONObject().put("source", selector.source)
                        .put("id", selector.id).put("area", selector.areaId));
            }
            org.json.JSONObject response = connection.request(new org.json.JSONObject()
                    .put("op", "subscribe").put("selectors", array));
            if (!"OK".equals(response.optString("status")) || response.optInt("count") != keys.size()) {
                throw new IllegalStateException();
            }
            revision = response.getLong("revision");
            channelGeneration = response.getLong("channelGeneration");
            lastTimestamps.clear();
            // Raising the generation discards anything still queued from the previous
            // subscription, and the sink is told to reset its baseline.
            generation++;
            subscribed = true;
            retryDelay = 2000L;
            notifyBaselineReset();
            return null;
        } catch (Exception e) {
            // A failure leaves retryDelay unchanged; the caller chooses the backoff.
            subscribed = false;
            connection.reset();
            return "原生属性监听未就绪";
        }
    }

    private void clearPending() {
        synchronized (pendingRecords) {
            pendingRecords.clear();
            draining = false;
        }
    }

    private void enqueue(List<EvccPropertyRecord> batch) {
        if (batch.isEmpty()) return;
        // The generation and channel are captured here, so a reset between enqueue and drain turns
        // the drain into a no-op.
        long eventGeneration = generation;
        long eventChannel = channelGeneration;
        synchronized (pendingRecords) {
            if (generation != eventGeneration) return;
            // The queue is capped at 128 records; for example, 100 pending plus 30 new throws, and
            // pollTask's catch then resets the subscription.
            if (pendingRecords.size() + batch.size() > 128) {
                throw new IllegalStateException("Native consumer backlog requires baseline reset");
            }
            pendingRecords.addAll(batch);
            if (draining) return;
            draining = true;
        }
        // The drain is posted outside the lock, and only by the call that set draining.
        callbackHandler.post(() -> drain(eventGeneration, eventChannel));
    }

    private void notifyBaselineReset() {
        callbackHandler.post(sink::onBaselineReset);
    }

    private void drain(long eventGeneration, long eventChannel) {
        List<EvccPropertyRecord> batch;
        synchronized (pendingRecords) {
            // A drain from an older generation returns and leaves the queue alone.
            if (generation != eventGeneration) return;
            batch = new ArrayList<>(pendingRecords);
            pendingRecords.clear();
            draining = false;
        }
        // Each record is checked again, so a stop, an error or a channel change in the middle of a
        // batch skips the rest.
        for (EvccPropertyRecord record : batch) {
            if (!subscribed || generation != eventGeneration
                    || connection.currentGeneration() != eventChannel) continue;
            // sequence rises by one for each delivered record and is never reset, so positions
            // keep increasing across subscriptions.
            sink.onRecord(record, ++sequence);
        }
    }

    private static void deliverResult(EvccClient.WriteCallback callback, String unavailable,
                                      int accepted) {
        // Success yields an OK result carrying the accepted count; failure passes a null result
        // with the message.
        EvccOperationResult result = unavailable == null
                ? new EvccOperationResult("", "OK", "", accepted, 0) : null;
        callback.onResult(result, unavailable);
    }

    void startListening(List<EvccPropertySelector> rawSelectors,
                        EvccClient.WriteCallback callback) {
        // Stopping first clears any previous subscription before the new selector list is copied
        // in.
        stop();
        selectors = new ArrayList<>(rawSelectors);
        // An empty list reports success with a count of 0 and starts no polling.
        if (selectors.isEmpty()) {
            notifyResult(callback, null);
            return;
        }
        String unavailable = null;
        for (EvccPropertySelector selector : selectors) {
            // Every selector must be valid, have an empty name and come from CAPI or ADAPT_API. A
            // single bad selector rejects the whole call before any subscribe.
            if (!PropertyGateway.isValidSelector(selector) || !selector.name.isEmpty()
                    || (!"CAPI".equals(selector.source) && !"ADAPT_API".equals(selector.source))) {
                unavailable = "当前来源没有已核实的原生监听接口";
                break;
            }
        }
        if (unavailable != null) {
            notifyResult(callback, unavailable);
            return;
        }
        running = true;
        retryDelay = 2000L;
        unavailable = subscribe();
        notifyResult(callback, unavailable);
        // Polling starts at once after a successful subscribe, or after retryDelay (2000 ms) after
        // a failed one.
        pollHandler.postDelayed(pollTask, unavailable == null ? 0L : retryDelay);
    }

    long getGeneration() {
        return generation;
    }

    void stop() {
        running = false;
        subscribed = false;
        generation++;
        clearPending();
        pollHandler.removeCallbacks(pollTask);
        // The release and the baseline notice happen only when a nonzero channel generation was
        // recorded since the last stop.
        if (channelGeneration != 0L) {
            connection.reset();
            channelGeneration = 0L;
            notifyBaselineReset();
        }
        selectors = Collections.emptyList();
        lastTimestamps.clear();
    }

    Set<String> getActiveKeys() {
        if (!isActive()) return Collections.emptySet();
        Set<String> keys = new HashSet<>();
        for (EvccPropertySelector selector : selectors) {
            keys.add(PropertyGateway.selectorKey(selector));
        }
        return keys;
    }

    boolean isActive() {
        // Reports active only while subscribed and while the connection still shows the subscribed
        // channel generation.
        return subscribed && connection.currentGeneration() == channelGeneration;
    }
}
