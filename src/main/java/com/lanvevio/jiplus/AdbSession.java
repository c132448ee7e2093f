/*
 * Wraps one ADB client for the app. Each connect variant funnels into connectWithRetry, which
 * probes candidate ports from three sources in turn, connects on the first port that answers, and
 * records the chosen port. Every connect, stream and shell call runs ensureValid. That check
 * compares the ADB port and configuration captured at construction with the current preferences,
 * and also checks consent and the closed flag. A settings change, or close() from another thread,
 * therefore aborts work at the next check.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import dadb.AdbConnection;
import dadb.AdbStream;

import java.io.Closeable;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one ADB connection and re-checks cancellation, consent and the ADB
 * configuration around every connect and shell call.
 */
final class AdbSession implements Closeable {
    private final Context context;
    private final boolean restrictMode;
    private final AdbServiceDiscovery.PropertyReader discoveryStrategy;
    /**
     * Snapshot of AdbPrefs.getAdbPort taken at construction; it seeds the port candidate lists,
     * and ensureValid rejects the session once the stored value differs.
     */
    private final int configHash;
    /**
     * Snapshot of the ADB configuration value; ensureValid compares it, and it is passed along
     * when the connected port is saved.
     */
    private final long configStamp;
    /**
     * Set by close() and never cleared, so a closed session stays invalid.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Volatile so that close() on another thread sees, and can abort, an in-flight connection or
     * port probe.
     */
    private volatile AdbClient connection;
    private volatile AdbHandshake activeProbe;

    AdbSession(Context context) {
        this(context, true);
    }

    AdbSession(Context context, boolean restrictMode) {
        this(context, restrictMode, AdbServiceDiscovery.propertyReader);
    }

    AdbSession(Context context, boolean restrictMode, AdbServiceDiscovery.PropertyReader discoveryStrategy) {
        // Keeps the application context rather than the caller's context.
        this.context = context.getApplicationContext();
        this.restrictMode = restrictMode;
        this.discoveryStrategy = discoveryStrategy;
        // Captured once; any later change to these preferences makes ensureValid throw instead of
        // quietly continuing with new settings.
        configHash = AdbPrefs.getAdbPort(context);
        configStamp = AdbPrefs.getAdbConfiguration(context);
    }

    @Override
    public void close() {
        // The flag is set before resources are closed, so any thread that passes through
        // ensureValid afterwards fails, even if it raced the close.
        closed.set(true);
        // Each volatile is read once into a local, so a concurrent reassignment cannot slip in
        // between the null check and the close.
        AdbHandshake probe = activeProbe;
        if (probe != null) probe.close();
        AdbClient stream = connection;
        if (stream != null) stream.close();
    }

    AdbConnection getConnection() throws IOException {
        ensureValid();
        AdbClient client = connection;
        if (client == null) throw new IOException("Not connected");
        return client.getConnection();
    }

    void connect(AdbKeyStore credentials, Runnable onCancelRequested) throws Exception {
        // Default dial timeout of 45000, with persistAfterTls enabled via connectSecure.
        connectSecure(credentials, onCancelRequested, 45000);
    }

    void connectSecure(AdbKeyStore credentials, Runnable onCancelRequested, int dialTimeoutMs) throws Exception {
        connectWithRetry(credentials, onCancelRequested, dialTimeoutMs, true);
    }

    void connectLocal(AdbKeyStore identity, int dialTimeoutMs) throws Exception {
        // No cancel callback and persistAfterTls false: non-TLS ports use connectPlain, and a
        // successful connect skips UsageTracker.
        connectWithRetry(identity, () -> {}, dialTimeoutMs, false);
    }

    private void connectWithRetry(AdbKeyStore credentials, Runnable onCancelRequested, int dialTimeoutMs, boolean persistAfterTls)
            throws Exception {
        ensureValid();
        // Two passes: a connection refused on the first pass triggers a fresh port search.
        for (int pass = 0; pass < 2; pass++) {
            // Fresh for each pass, so the second pass may re-probe ports; within a pass, a port
            // listed by several sources is probed only once.
            HashSet<Integer> attempted = new HashSet<>();
            int cached = AdbPrefs.getConnectedPort(context);
            // Sources are tried in order (built-in detect list, discovery properties, then service
            // discovery), stopping at the first that yields a responsive port.
            AdbPortScanner.PortCandidate target = findOpenPort(
                AdbPortScanner.buildDetectPorts(configHash, cached), attempted);
            if (target == null) {
                target = findOpenPort(AdbServiceDiscovery.getAdbPorts(configHash, cached, discoveryStrategy), attempted);
            }
            if (target == null) {
                // Service discovery receives the closed flag, so close() can cut it short.
                target = findOpenPort(
                    AdbServiceDiscovery.discoverAdbServices(context, closed), attempted);
            }
            if (target == null) {
                // Thrown on either pass when no source yields a port; this case is not retried.
                throw new AdbClient.AdbSetupRequiredException("未发现本机 ADB 连接端口，请确认车机已开启调试");
            }
            ensureValid();
            AdbClient client = new AdbClient();
            // Published before connecting so that close() can abort a connect in progress.
            connection = client;
            ConnectException retry = null;
            try {
                ensureValid();
                // The mode comes from the probe handshake, since findOpenPort returns the detected
                // mode rather than the listed one.
                if (target.mode == AdbPortScanner.ConnectMode.TLS) {
                    client.connectTls(target.port, credentials.keyPair, credentials.publicKeyLine,
                        onCancelRequested, dialTimeoutMs);
                } else if (persistAfterTls) {
                    client.connectWithAuthTimeout(target.port, credentials.keyPair,
                        credentials.publicKeyLine, onCancelRequested, dialTimeoutMs);
                } else {
                try {
                    client.connectPlain(target.port, credentials.keyPair, dialTimeoutMs);
                } catch (ConnectException connectError) {
                    retry = connectError;
                }
                }
                // Validity is re-checked before persisting, so a session cancelled or reconfigured
                // during the connect saves no port.
                if (retry == null) {
                    ensureValid();
                    AdbPrefs.saveConnectedPort(context, configStamp, target.port,
                        target.mode == AdbPortScanner.ConnectMode.TLS);
                    if (persistAfterTls) UsageTracker.onIdentityChanged(context, configStamp);
                    return;
                }
            } catch (ConnectException connectError) {
                retry = connectError;
            } catch (Exception fatal) {
                client.close();
                throw fatal;
            }
            // A refused connection closes the client; the first pass loops to rescan, and the
            // second rethrows the refusal.
            client.close();
            if (pass == 0) continue;
            throw retry;
        }
    }

    /**
     * Returns the first candidate whose handshake succeeds and matches its expected mode, or null
     * if none does. For example, (port p, DETECT) answering as TLS comes back as (p, TLS), while a
     * candidate fixed to TLS that answers in another mode is skipped.
     */
    private AdbPortScanner.PortCandidate findOpenPort(List<AdbPortScanner.PortCandidate> ports, Set<Integer> attempted)
            throws IOException {
        for (AdbPortScanner.PortCandidate candidate : ports) {
            ensureValid();
            // Set.add returns false for a port already probed in this pass.
            if (!attempted.add(candidate.port)) continue;
            try (AdbHandshake handshake = new AdbHandshake()) {
                activeProbe = handshake;
                ensureValid();
                // Each probe is given 450 as its limit, much shorter than the dial timeout used
                // for the real connect.
                AdbPortScanner.ConnectMode mode = handshake.performHandshake(candidate.port, 450);
                if (candidate.mode == AdbPortScanner.ConnectMode.DETECT || candidate.mode == mode) {
                    return new AdbPortScanner.PortCandidate(candidate.port, mode);
                }
            } catch (IOException ignored) {
                // Probe failures are swallowed so the next port can be tried, but validity is
                // re-checked so a close or config change during the probe still aborts the scan.
                ensureValid();
            } finally {
                // Cleared so that close() does not act on a probe that try-with-resources has
                // already closed.
                activeProbe = null;
            }
        }
        return null;
    }

    /**
     * Fails when the session is closed, when restrictMode is on and consent is missing, or when
     * either captured preference has changed; restrictMode false skips only the consent check.
     */
    private void ensureValid() throws IOException {
        if (closed.get() || (restrictMode && !AdbPrefs.isAdbConsent(context))
                || configStamp != AdbPrefs.getAdbConfiguration(context)
                || configHash != AdbPrefs.getAdbPort(context)) {
            throw new AdbClient.AdbSetupRequiredException("ADB 配置已取消或变化");
        }
    }

    AdbStream openStream() throws Exception {
        ensureValid();
        AdbClient client = connection;
        if (client == null) throw new IOException("Not connected");
        AdbStream shell = client.openShell();
        // If the session became invalid while the shell was opening, the stream is closed before
        // rethrowing so it is not leaked.
        try { ensureValid(); return shell; } catch (IOException stale) { shell.close(); throw stale; }
    }

    AdbClient.ShellOutput execute(String command) throws Exception {
        ensureValid();
        AdbClient client = connection;
        if (client == null) throw new IOException("Not connected");
        AdbClient.ShellOutput out = client.execute(command);
        // Re-checked after the command, so output obtained after a close or config change surfaces
        // as an error instead.
        ensureValid();
        return out;
    }

    AdbClient.ShellOutput executeWithTimeout(String command, boolean longOperation) throws Exception {
        ensureValid();
        AdbClient client = connection;
        if (client == null) throw new IOException("Not connected");
        // Long operations get 30 as the deadline instead of 8, and the flag is also forwarded to
        // the client.
        AdbClient.ShellOutput out = client.executeWithDeadline(command, longOperation ? 30 : 8, longOperation);
        ensureValid();
        return out;
    }
}
