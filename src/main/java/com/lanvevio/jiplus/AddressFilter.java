package com.lanvevio.jiplus;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Matches scanned devices against a saved device identity.
 */
final class AddressFilter {

    static final long SHORT_TIMEOUT_MS = 12_000L;
    static final long LONG_TIMEOUT_MS = 30_000L;
    static final long RETRY_TIMEOUT_MS = 2L * 60_000L;
    static final long PROBE_TIMEOUT_MS = 8_000L;

    private final String expectedId;
    private final String expectedKey;
    private final boolean strictMode;
    private final LinkedHashSet<String> candidateIds = new LinkedHashSet<>();
    private final LinkedHashSet<String> usedIds = new LinkedHashSet<>();
    private boolean sawUlanziDial;

    AddressFilter(String savedDeviceId, String savedDeviceKey, boolean strictUpgradeMode) {
        expectedId = savedDeviceId;
        expectedKey = savedDeviceKey;
        strictMode = strictUpgradeMode;
    }

    private static String hashedId(String prefix, byte[] id) {
        try {
            return prefix + ":" + DeviceConstants.toHex(MessageDigest.getInstance("SHA-256").digest(id));
        } catch (Exception ignored) {
            return "";
        }
    }

    static boolean isStale(long now, long connectStarted, long lastNotify,
                           boolean connected, boolean notifyReceived) {
        if (!connected) return now - connectStarted >= LONG_TIMEOUT_MS;
        return now - lastNotify >= PROBE_TIMEOUT_MS
                || (!notifyReceived && now - connectStarted >= RETRY_TIMEOUT_MS);
    }

    static String deriveDeviceId(byte[] serialNumMac, byte[] systemId) {
        if (serialNumMac != null && serialNumMac.length >= 8 && serialNumMac.length <= 64) {
            Charset charset = StandardCharsets.US_ASCII;
            String serial = new String(serialNumMac, charset).replace("\u0000", "").trim();
            String normalized = serial.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            boolean readableSerial = serial.matches("[A-Za-z0-9._ -]{8,64}");
            boolean weakSerial = Arrays.asList("unknown", "default", "serialnumber",
                    "12345678", "123456789", "1234567890", "0123456789",
                    "ulanzi", "ulanzidial", "ulanzid100h").contains(normalized)
                    || normalized.matches("0+[0-9]?");
            if (readableSerial && countDistinctBytes(serial.getBytes(charset)) >= 4
                    && !weakSerial) {
                return hashedId("serial", serial.getBytes(charset));
            }
        }
        if (systemId != null && systemId.length == 8 && countDistinctBytes(systemId) >= 4) {
            return hashedId("system", systemId);
        }
        return "";
    }

    private static int countDistinctBytes(byte[] data) {
        Set<Byte> values = new HashSet<>();
        for (byte b : data) values.add(b);
        return values.size();
    }

    // Linear backoff of 3 s per failure, capped at 30 s.
    static long backoffMillis(int consecutiveFailures) {
        long base = 3_000L;
        return Math.min(LONG_TIMEOUT_MS, Math.max(1, consecutiveFailures) * base);
    }

    static boolean isMacAddress(String address) {
        return address != null && address.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}");
    }

    static boolean isHashedId(String id) {
        return id != null && id.matches("(serial|system):[0-9a-f]{64}");
    }

    boolean matchesDevice(String address, String hashedId) {
        if (!isMacAddress(address)) return false;
        if (strictMode && !expectedId.equals(address)) return false;
        return isHashedId(expectedKey) ? expectedKey.equals(hashedId) : expectedId.equals(address);
    }

    boolean isUnresolved() {
        return sawUlanziDial && !isHashedId(expectedKey);
    }

    String nextCandidate() {
        if (candidateIds.contains(expectedId) && usedIds.add(expectedId)) return expectedId;
        for (String id : candidateIds) if (usedIds.add(id)) return id;
        return "";
    }

    boolean onScanResult(String address, String name) {
        if (!isMacAddress(address)) return false;
        if (expectedId.equals(address)) {
            candidateIds.add(address);
            return true;
        }
        if (!"Ulanzi Dial".equalsIgnoreCase(name)) return false;
        sawUlanziDial = true;
        if (!strictMode && isHashedId(expectedKey) && candidateIds.size() < 8) {
            candidateIds.add(address);
        }
        return false;
    }
}
