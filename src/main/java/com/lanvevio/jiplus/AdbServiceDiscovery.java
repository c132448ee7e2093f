/*
 * Finds candidate local ADB ports in two ways: an NSD browse for two DNS-SD service types, and
 * reading three adb port properties through getprop. discoverAdbServices starts one discovery
 * listener per type, queues each newly seen service, and resolves the queued services one at a
 * time. A resolved service becomes a candidate when its host is loopback or one of this device's
 * interface addresses. The calling thread blocks for up to two seconds while it polls the cancel
 * flag, then sets the shared stopped flag, stops every started listener and returns a snapshot of
 * the candidates. The property path passes raw strings to AdbPortScanner.buildPortCandidates
 * through a PropertyReader.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** 通过 NSD 和系统属性查找本机 ADB 端口。 */
final class AdbServiceDiscovery {
    /**
     * Looks up a property by key. getAdbPorts takes one as a parameter, so property values can
     * come from somewhere other than getprop.
     */
    interface PropertyReader {
        String get(String key);
    }

    /**
     * Default reader used by getAdbPortsFromSystem; each get call starts a getprop process.
     */
    static final PropertyReader propertyReader = key -> readSystemProperty(key);

    /**
     * Sleeps on the calling thread for up to 2000 ms unless cancelled earlier, while listener
     * callbacks may touch the shared collections, which is why those collections are synchronized.
     * Returns an empty list when NSD is unavailable, the call is already cancelled, or network
     * interfaces can't be listed.
     */
    static List<AdbPortScanner.PortCandidate> discoverAdbServices(
            Context context, AtomicBoolean cancelled) {
        NsdManager manager = (NsdManager)
                context.getSystemService(Context.NSD_SERVICE);
        if (manager == null || cancelled.get()) return Collections.emptyList();

        // Used later to accept only services that resolve to this device. If enumeration throws,
        // discovery is abandoned rather than accepting hosts without this filter.
        Set<InetAddress> localAddresses = new HashSet<>();
        try {
            for (NetworkInterface nif :
                    Collections.list(NetworkInterface.getNetworkInterfaces())) {
                localAddresses.addAll(
                        Collections.list(nif.getInetAddresses()));
            }
        } catch (Exception ignored) {
            return Collections.emptyList();
        }

        List<AdbPortScanner.PortCandidate> candidates =
                Collections.synchronizedList(new ArrayList<>());
        // Set in the finally block once the wait ends; callbacks that arrive after that stop
        // queuing, resolving and adding candidates.
        AtomicBoolean stopped = new AtomicBoolean();
        // Guards the single resolve in flight and is claimed by compareAndSet in resolveNext.
        AtomicBoolean resolving = new AtomicBoolean();
        // Keys are type/name, so a service reported twice is resolved once; the set size also caps
        // intake at 16 services.
        Set<String> seen = Collections.synchronizedSet(new HashSet<>());
        // Plain deque, touched only inside synchronized(queue) blocks.
        ArrayDeque<NsdServiceInfo> queue = new ArrayDeque<>();
        List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();
        String[] types = {"_adb._tcp.", "_adb-tls-connect._tcp."};

        for (String type : types) {
            NsdManager.DiscoveryListener listener =
                    new NsdManager.DiscoveryListener() {
                        @Override
                        public void onDiscoveryStarted(String serviceType) {
                        }

                        @Override
                        public void onServiceFound(NsdServiceInfo service) {
                            // Drops the service after stop or cancel, once 16 distinct services
                            // have been seen, or when AdbPortScanner maps its reported type to no
                            // mode.
                            if (stopped.get() || cancelled.get() ||
                                    seen.size() >= 16 ||
                                    AdbPortScanner.modeForService(
                                            service.getServiceType()) == null) {
                                return;
                            }
                            if (!seen.add(service.getServiceType() + "/" +
                                    service.getServiceName())) return;
                            synchronized (queue) {
                                queue.add(service);
                            }
                            // Starts resolving now if nothing is in flight; otherwise the entry
                            // waits until the current resolve's callback pulls it.
                            resolveNext();
                        }

                        // 一次只解析一个服务，其余排队
                        private void resolveNext() {
                            NsdServiceInfo service;
                            synchronized (queue) {
                                // The flag is claimed inside the queue lock, so two threads can't
                                // both dequeue and start resolves. A failed claim leaves the item
                                // queued for the running resolve to pick up.
                                if (stopped.get() || cancelled.get() ||
                                        queue.isEmpty() ||
                                        !resolving.compareAndSet(false, true)) {
                                    return;
                                }
                                service = queue.remove();
                            }
                            try {
                                // Every exit path (failure, success or a thrown RuntimeException)
                                // clears resolving and calls resolveNext, so the queue keeps
                                // draining until it is empty or stopped.
                                manager.resolveService(service,
                                        new NsdManager.ResolveListener() {
                                            @Override
                                            public void onResolveFailed(
                                                    NsdServiceInfo info,
                                                    int errorCode) {
                                                resolving.set(false);
                                                resolveNext();
                                            }

                                            @Override
                                            public void onServiceResolved(
                                                    NsdServiceInfo resolved) {
                                                // Cleared before the checks, so the next queued
                                                // service can start even if this one is rejected.
                                                resolving.set(false);
                                                AdbPortScanner.ConnectMode mode =
                                                        AdbPortScanner.modeForService(
                                                                resolved.getServiceType());
                                                InetAddress host = resolved.getHost();
                                                if (!stopped.get() && !cancelled.get() &&
                                                        mode != null && host != null &&
                                                        (host.isLoopbackAddress() ||
                                                                localAddresses.contains(host)) &&
                                                        resolved.getPort() >= 1 &&
                                                        resolved.getPort() <= 65535) {
                                                    candidates.add(new AdbPortScanner
                                                            .PortCandidate(resolved.getPort(),
                                                            mode));
                                                }
                                                resolveNext();
                                            }
                                        });
                            } catch (RuntimeException ignored) {
                                resolving.set(false);
                                resolveNext();
                            }
                        }

                        @Override
                        public void onServiceLost(NsdServiceInfo service) {
                        }

                        @Override
                        public void onDiscoveryStopped(String serviceType) {
                        }

                        @Override
                        public void onStartDiscoveryFailed(String serviceType,
                                                           int errorCode) {
                        }

                        @Override
                        public void onStopDiscoveryFailed(String serviceType,
                                                          int errorCode) {
                        }
                    };
            // A type whose discovery can't be started is skipped; only listeners that started are
            // kept for stopping later.
            try {
                manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
                listeners.add(listener);
            } catch (RuntimeException ignored) {
            }
        }

        try {
            // Polls every 100 ms, so a cancel is noticed within about that time; otherwise the
            // loop waits the full 2000 ms of elapsed realtime.
            long deadline = SystemClock.elapsedRealtime() + 2000L;
            while (!cancelled.get() &&
                    SystemClock.elapsedRealtime() < deadline) {
                Thread.sleep(100);
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; the finally block still stops discovery, and the
            // candidates found so far are returned.
            Thread.currentThread().interrupt();
        } finally {
            // Set before the listeners are stopped, so any resolve callback that lands afterwards
            // adds nothing.
            stopped.set(true);
            for (NsdManager.DiscoveryListener listener : listeners) {
                try {
                    manager.stopServiceDiscovery(listener);
                } catch (RuntimeException ignored) {
                }
            }
        }
        // Copied under the synchronized list's own lock, which iterating it requires; the returned
        // list no longer changes.
        synchronized (candidates) {
            return new ArrayList<>(candidates);
        }
    }

    static List<AdbPortScanner.PortCandidate> getAdbPortsFromSystem(int network,
            int config) {
        return getAdbPorts(network, config, propertyReader);
    }

    static List<AdbPortScanner.PortCandidate> getAdbPorts(int network,
            int config, PropertyReader properties) {
        // Passes the tcp port, persistent tcp port and tls port values in that order, with network
        // and config unchanged; parsing and validation happen in buildPortCandidates.
        return AdbPortScanner.buildPortCandidates(network,
                properties.get("service.adb.tcp.port"),
                properties.get("persist.adb.tcp.port"),
                properties.get("service.adb.tls.port"), config);
    }

    /** 调用 getprop 读取系统属性，最多等待 250 毫秒；失败或超时返回空串。 */
    private static String readSystemProperty(String key) {
        Process process = null;
        try {
            // Stderr is merged into stdout, but output is used only when getprop exits with code
            // 0.
            process = new ProcessBuilder("/system/bin/getprop", key)
                    .redirectErrorStream(true).start();
            long deadline = SystemClock.elapsedRealtime() + 250L;
            // Polls exitValue every 10 ms, because it throws IllegalThreadStateException while
            // getprop is still running. After 250 ms the method returns empty and the finally
            // block destroys the process.
            while (true) {
                int exitValue;
                try {
                    exitValue = process.exitValue();
                } catch (IllegalThreadStateException running) {
                    if (SystemClock.elapsedRealtime() >= deadline) return "";
                    Thread.sleep(10L);
                    continue;
                }
                if (exitValue != 0) return "";
                try (InputStream input = process.getInputStream()) {
                    byte[] buffer = new byte[64];
                    // A single read of at most 64 bytes, with the trailing newline removed by
                    // trim; for example, output "5555\n" gives read 5 and returns "5555".
                    int read = input.read(buffer);
                    // 读满缓冲区视为值过长，按空处理
                    return read > 0 && read != buffer.length
                            ? new String(buffer, 0, read, StandardCharsets.UTF_8).trim()
                            : "";
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return "";
        } catch (Exception ignored) {
            return "";
        } finally {
            // Runs on every path, including timeout and after a normal exit.
            if (process != null) {
                process.destroy();
            }
        }
    }
}
