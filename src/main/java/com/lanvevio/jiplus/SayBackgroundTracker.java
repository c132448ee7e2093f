/*
 * Tracks one pending and one active background-talk source under a single lock, with version used
 * as a request token. beginPending records a source and returns a new token; startBackground
 * succeeds only with the latest token while a source is still pending, then sends the start
 * message and moves pending to active. Every path that clears the pending source also bumps
 * version, so tokens issued earlier stop matching. Stop paths send "say-background-stop:" when
 * they clear an active source; forceStop sends it even with nothing active. An empty string means
 * no source.
 */
package com.lanvevio.jiplus;

final class SayBackgroundTracker {
    private long version;
    private String pendingSource = "";
    private String activeSource = "";

    synchronized long beginPending(String source) {
        // Null, empty or "|" becomes "manual|", so a pending source is never empty and isCurrent
        // can test emptiness.
        pendingSource = source == null || source.isEmpty() || "|".equals(source)
                ? "manual|" : source;
        return ++version;
    }

    synchronized boolean isCurrent(long token) {
        // True only for the latest token while its source is still pending, not started or
        // cleared.
        return token == version && !pendingSource.isEmpty();
    }

    synchronized boolean startBackground(long token, MessageSender sender) {
        if (!isCurrent(token)) return false;
        sender.send("say-background-start:");
        activeSource = pendingSource;
        pendingSource = "";
        return true;
    }

    synchronized long switchSource(String source, MessageSender sender) {
        // Returns 0 and starts nothing if anything was pending or active, because stopAll then
        // clears it; beginPending always returns at least 1, so 0 never names a request.
        return stopAll(sender) ? 0 : beginPending(source);
    }

    synchronized void invalidate() {
        ++version;
        pendingSource = "";
    }

    synchronized boolean stopBackground(MessageSender sender) {
        ++version;
        pendingSource = "";
        if (activeSource.isEmpty()) return false;
        sender.send("say-background-stop:");
        activeSource = "";
        return true;
    }

    synchronized void clearIfCurrent(long token) {
        // Clears only when the token is still current, so late cleanup from an older request
        // cannot cancel a newer one.
        if (isCurrent(token)) {
            ++version;
            pendingSource = "";
        }
    }

    synchronized void forceStop(MessageSender sender) {
        ++version;
        pendingSource = "";
        sender.send("say-background-stop:");
        activeSource = "";
    }

    synchronized boolean stopMatching(String sourcePrefix, MessageSender sender) {
        if (sourcePrefix == null || sourcePrefix.isEmpty()) {
            return false;
        }
        // Pending and active sources are matched separately, and the result reports only the
        // active stop: prefix "nav|" with pending "nav|x" and active "manual|" clears the pending
        // one and returns false.
        if (pendingSource.startsWith(sourcePrefix)) {
            ++version;
            pendingSource = "";
        }
        if (activeSource.isEmpty() || !activeSource.startsWith(sourcePrefix)) {
            return false;
        }
        sender.send("say-background-stop:");
        activeSource = "";
        return true;
    }

    /** Stops pending and active talk whose source does not start with keepPrefix. */
    synchronized boolean stopOthers(String keepPrefix, MessageSender sender) {
        // A null or empty keepPrefix keeps nothing, so both sources are stopped.
        boolean keep = keepPrefix != null && !keepPrefix.isEmpty();
        if (!pendingSource.isEmpty() && !(keep && pendingSource.startsWith(keepPrefix))) {
            ++version;
            pendingSource = "";
        }
        if (activeSource.isEmpty() || keep && activeSource.startsWith(keepPrefix)) return false;
        sender.send("say-background-stop:");
        activeSource = "";
        return true;
    }

    synchronized boolean stopAll(MessageSender sender) {
        // When nothing is pending or active, version is left unchanged and outstanding tokens stay
        // valid.
        if (pendingSource.isEmpty() && activeSource.isEmpty()) return false;
        ++version;
        pendingSource = "";
        if (!activeSource.isEmpty()) {
            sender.send("say-background-stop:");
            activeSource = "";
        }
        return true;
    }

    interface MessageSender {
        void send(String action);
    }
}
