/*
 * Builds ordered, de-duplicated lists of ADB TCP ports to try, each tagged with how to connect:
 * detect, plain or TLS. A LinkedHashMap keyed by port keeps the order in which ports were added,
 * and addPort drops invalid or repeated ports, so the first source to supply a port sets its mode.
 * parsePort turns stored strings into ports, or -1 if a string is not a valid port. modeForService
 * maps an mDNS service type to a mode.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AdbPortScanner {
    enum ConnectMode {DETECT, PLAIN, TLS}

    /**
     * Immutable port and mode pair. The constructor rejects ports outside 1..65535, so every
     * candidate holds a usable TCP port number.
     */
    static final class PortCandidate {
        final int port;
        final ConnectMode mode;

        PortCandidate(int port, ConnectMode mode) {
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("ADB port");
            }
            this.port = port;
            this.mode = mode;
        }
    }

    /**
     * Silently skips ports outside 1..65535, including the -1 from parsePort, and ports that are
     * already present. For example, active discovery port 5555 followed by stored port 5555 leaves
     * a single DETECT entry.
     */
    private static void addPort(
            Map<Integer, PortCandidate> ports,
            int port,
            ConnectMode mode) {
        if (port <= 0 || port > 65535 || ports.containsKey(port)) return;
        ports.put(port, new PortCandidate(port, mode));
    }

    /**
     * DETECT 是未声明连接方式的候选；PLAIN 与 TLS 是明确的连接方式。
     * 先加入的端口优先，重复端口保留首次出现的方式。
     */
    static List<PortCandidate> buildPortCandidates(
            int storedPort,
            String storedPairPort,
            String storedTlsPort,
            String advertisedTlsPort,
            int activeTlsDiscoveryPort) {
        // The order of the addPort calls is the order the ports are tried in: active discovery
        // port, stored port, the two stored strings, then the advertised TLS port.
        Map<Integer, PortCandidate> ports = new LinkedHashMap<>();
        addPort(ports, activeTlsDiscoveryPort, ConnectMode.DETECT);
        addPort(ports, storedPort, ConnectMode.DETECT);
        addPort(ports, parsePort(storedPairPort), ConnectMode.PLAIN);
        addPort(ports, parsePort(storedTlsPort), ConnectMode.PLAIN);
        addPort(ports, parsePort(advertisedTlsPort), ConnectMode.TLS);
        return new ArrayList<>(ports.values());
    }

    static int parsePort(String raw) {
        // After trimming, the regex allows only 1 to 5 digits, so signs, inner spaces and longer
        // strings return -1 before parsing. For example, " 5555 " gives 5555, while "70000" passes
        // the regex but fails the range check and gives -1.
        if (raw == null || !raw.trim().matches("[0-9]{1,5}")) return -1;
        try {
            int result = Integer.parseInt(raw.trim());
            return result > 0 && result <= 65535 ? result : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * The discovered port is placed ahead of the paired port. If both are the same port, they
     * collapse into one DETECT candidate.
     */
    static List<PortCandidate> buildDetectPorts(
            int pairedPort,
            int discoveredPort) {
        Map<Integer, PortCandidate> ports = new LinkedHashMap<>();
        addPort(ports, discoveredPort, ConnectMode.DETECT);
        addPort(ports, pairedPort, ConnectMode.DETECT);
        return new ArrayList<>(ports.values());
    }

    /**
     * Accepts each service type with or without its trailing dot. Any other type returns null, so
     * callers must handle a null mode.
     */
    static ConnectMode modeForService(String serviceType) {
        if ("_adb._tcp.".equals(serviceType) || "_adb._tcp".equals(serviceType)) {
            return ConnectMode.PLAIN;
        }
        if ("_adb-tls-connect._tcp.".equals(serviceType)
                || "_adb-tls-connect._tcp".equals(serviceType)) {
            return ConnectMode.TLS;
        }
        return null;
    }
}
