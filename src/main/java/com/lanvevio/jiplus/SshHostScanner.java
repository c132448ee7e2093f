package com.lanvevio.jiplus;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class SshHostScanner {

    /**
     * True only if port 22 accepts within 350 ms and sends a line starting "SSH-2.0-" or
     * "SSH-1.99-" within the first 1024 bytes. Each read times out after 500 ms, and any error
     * counts as no host. Lines end at '\n' and '\r' is dropped.
     */
    private static boolean probeSshPort(String host) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, 22), 350);
            socket.setSoTimeout(500);
            InputStream input = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < 1024; i++) {
                int value = input.read();
                if (value < 0) return false;
                if (value == '\n') {
                    String banner = line.toString();
                    if (banner.startsWith("SSH-2.0-") || banner.startsWith("SSH-1.99-")) return true;
                    line.setLength(0);
                } else if (value != '\r') {
                    line.append((char) value);
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String checkSshHost(String host) throws Exception {
        return probeSshPort(host) ? host : null;
    }

    /**
     * Candidates are probed in insertion order: the current IP if private, the fixed addresses,
     * every other host on each private IPv4 interface, then the last range. LinkedHashSet drops
     * duplicates and keeps this order.
     */
    static List<String> scanLanHosts(String currentIp) throws Exception {
        Set<String> candidates = new LinkedHashSet<>();
        if (RootSshSession.isPrivateIPv4(currentIp)) candidates.add(currentIp);
        for (int gateway : new int[]{44, 43, 42, 41, 40, 0, 1}) {
            candidates.add("198.18." + gateway + ".2");
        }

        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                continue;
            }
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                if (!(interfaceAddress.getAddress() instanceof Inet4Address)) continue;
                String address = interfaceAddress.getAddress().getHostAddress();
                if (!RootSshSession.isPrivateIPv4(address)) continue;
                String prefix = address.substring(0, address.lastIndexOf('.') + 1);
                for (int host = 1; host < 255; host++) {
                    String candidate = prefix + host;
                    if (!address.equals(candidate)) candidates.add(candidate);
                }
            }
        }
        for (int host = 1; host < 255; host++) candidates.add("198.18.44." + host);

        ExecutorService executor = Executors.newFixedThreadPool(24);
        CompletionService<String> completion = new ExecutorCompletionService<>(executor);
        List<Future<String>> futures = new ArrayList<>();
        try {
            for (String candidate : candidates) {
                // At most 2048 probes are submitted.
                if (futures.size() >= 2048) break;
                futures.add(completion.submit(() -> checkSshHost(candidate)));
            }
            List<String> hosts = new ArrayList<>();
            // Overall budget of 16 seconds. Hosts found in time are returned and the rest are
            // abandoned.
            long deadline = System.nanoTime() + 16_000_000_000L;
            for (int received = 0; received < futures.size(); received++) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                Future<String> future = completion.poll(remaining, TimeUnit.NANOSECONDS);
                if (future == null) break;
                // poll only hands back completed futures, so get() does not block here.
                String host = future.get();
                if (host != null) hosts.add(host);
            }
            Collections.sort(hosts);
            return hosts;
        } finally {
            // Unfinished probes are cancelled with interrupt so they don't outlive the call.
            for (Future<String> future : futures) future.cancel(true);
            executor.shutdownNow();
        }
    }
}
