package com.lanvevio.jiplus;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * The head unit's side of finding EVA on the network: it opens the local-only hotspot that the
 * robot is provisioned to join, and listens for the robot's UDP announcement of its SN, address
 * and port. Callbacks run on the handler's thread; an empty error means success.
 */
final class EvaDiscovery {
    /** UDP port the robot announces itself on, with a JSON body {"sn":"...","port":443}. */
    static final int ANNOUNCE_PORT = 40443;

    static final class Hotspot {
        final String ssid;
        final String password;

        Hotspot(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
        }
    }

    interface HotspotCallback {
        void onResult(Hotspot hotspot, String error);
    }

    interface AnnounceListener {
        void onAnnounce(String sn, String host, int port);
    }

    private final Context context;
    private final Handler handler;
    private final ExecutorService executor;
    private WifiManager.LocalOnlyHotspotReservation reservation;
    private DatagramSocket socket;
    // Bumped by each hotspot request and by cancel, and by each listen and stopListening, so late
    // callbacks of an older request are dropped.
    private long generation;
    private long listenGeneration;

    EvaDiscovery(Context context, Handler handler, ExecutorService executor) {
        this.context = context;
        this.handler = handler;
        this.executor = executor;
    }

    /** Opens (or reuses) the local-only hotspot and reports its SSID and password. */
    void prepareHotspot(HotspotCallback callback) {
        final long token = ++generation;
        if (reservation != null) {
            reportHotspot(token, reservation, callback);
            return;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            callback.onResult(null, "\u8f66\u673a\u6ca1\u6709\u53ef\u7528\u7684 Wi-Fi");
            return;
        }
        try {
            wifi.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation started) {
                    if (token != generation) {
                        started.close();
                        return;
                    }
                    reservation = started;
                    reportHotspot(token, started, callback);
                }

                @Override
                public void onFailed(int reason) {
                    if (token == generation) {
                        callback.onResult(null, "\u8f66\u673a\u70ed\u70b9\u5f00\u542f\u5931\u8d25\uff08" + reason + "\uff09");
                    }
                }
            }, handler);
        } catch (RuntimeException e) {
            // Missing location or nearby-Wi-Fi permission, or Wi-Fi tethering is not allowed.
            callback.onResult(null, "\u8f66\u673a\u70ed\u70b9\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u5b9a\u4f4d\u548c Wi-Fi \u6743\u9650");
        }
    }

    private void reportHotspot(long token, WifiManager.LocalOnlyHotspotReservation started, HotspotCallback callback) {
        String ssid = "";
        String password = "";
        if (Build.VERSION.SDK_INT >= 30) {
            SoftApConfiguration config = started.getSoftApConfiguration();
            ssid = config.getSsid() == null ? "" : config.getSsid();
            password = config.getPassphrase() == null ? "" : config.getPassphrase();
        }
        if (token != generation) return;
        if (ssid.isEmpty()) {
            callback.onResult(null, "\u8f66\u673a\u70ed\u70b9\u4fe1\u606f\u4e0d\u53ef\u7528");
        } else {
            callback.onResult(new Hotspot(ssid, password), "");
        }
    }

    /** Starts listening for announcements; each one is reported with the sender's address. */
    void setAnnounceListener(AnnounceListener listener) {
        stopListening();
        final long token = listenGeneration;
        final DatagramSocket next;
        try {
            next = new DatagramSocket(null);
            next.setReuseAddress(true);
            next.bind(new InetSocketAddress(ANNOUNCE_PORT));
        } catch (Exception e) {
            return;
        }
        socket = next;
        executor.execute(() -> {
            byte[] buffer = new byte[1024];
            while (!next.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    next.receive(packet);
                    JSONObject body = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                    String sn = body.optString("sn");
                    int port = body.optInt("port", 443);
                    String host = packet.getAddress().getHostAddress();
                    if (sn.isEmpty() || port < 1 || port > 65535) continue;
                    handler.post(() -> {
                        if (token == listenGeneration && socket == next) listener.onAnnounce(sn, host, port);
                    });
                } catch (Exception e) {
                    // A closed socket ends the loop; a malformed packet is skipped.
                }
            }
        });
    }

    void stopListening() {
        listenGeneration++;
        if (socket != null) socket.close();
        socket = null;
    }

    /** Stops listening and gives the hotspot back. */
    void cancel() {
        generation++;
        stopListening();
        if (reservation != null) reservation.close();
        reservation = null;
    }
}
