/*
 * Runs one Bluetooth LE GATT session with a device. connectDevice tears down any previous session
 * and connects. It optionally requests a larger MTU, discovers services, takes the write and
 * notify characteristics from the 0x1820 service, and writes the notify descriptor; only the
 * confirmed descriptor write marks the session ready. Stack callbacks are reposted to a
 * main-looper handler, and each stage arms a timeout runnable that ends in fail, which reports to
 * the listener and resets. A generation counter, bumped by reset and by each connect, lets delayed
 * tasks and callbacks from an older session drop themselves. Notifications become text info,
 * battery levels or parsed frames for the listener.
 */
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

/**
 * 贴纸 GATT：1820 + 2A70(写) + 2A60(Notify)。连接入口仅有 {@link #connectDevice}；延迟任务用 {@link #generation} 校验同一会话，避免旧回调作用到新 GATT。
 */
public final class BleController {
    /**
     * Receives session results: onReady with ok false on any failure path, onLog with diagnostic
     * text, onInfo with key/value pairs such as "battery" and "text", and onPacket with a parsed
     * frame plus its raw bytes.
     */
    public interface GattListener {
        void onReady(boolean ok, String tip);
        void onDisconnected();
        void onLog(String msg);
        void onInfo(String key, String value);
        void onPacket(ModelCodeChecker.AdvFrame p, byte[] raw);
    }

    /**
     * Delays and timeouts in milliseconds, all posted on the main-looper handler; full setup waits
     * longer before asking for the MTU and allows 20 s for the handshake, against 8 s for the fast
     * path.
     */
    private static final long MTU_REQUEST_DELAY_MS = 250L;
    private static final long FAST_MTU_DELAY_MS = 50L;
    /**
     * If requestMtu was accepted but no MTU callback arrives within this time, service discovery
     * starts anyway.
     */
    private static final long MTU_TIMEOUT_MS = 900L;
    /**
     * Fails the attempt when the notify descriptor write is not confirmed within this time.
     */
    private static final long CCCD_TIMEOUT_MS = 1500L;
    /**
     * Wait before connecting when an older GATT existed at the time connectDevice was called.
     */
    private static final long CONNECT_DELAY_MS = 350L;
    private static final long CONNECT_TIMEOUT_FULL_MS = 20000L;
    private static final long CONNECT_TIMEOUT_FAST_MS = 8000L;

    private final Context context;
    /**
     * Reposted callbacks and every timeout run on this handler, so they execute one at a time on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GattListener listener;
    private String address = "";
    private boolean ready;
    private boolean discovering;
    private boolean connected;
    /**
     * Copied from withMtu; selects the MTU request, the longer delays and the initial commands
     * after ready.
     */
    private boolean fullSetup;
    /**
     * Counts discoverServices calls in the current session; two is the limit before fail.
     */
    private int discoverRetries;
    /**
     * Captured by delayed tasks and callbacks and compared when they run; any mismatch means the
     * session they belong to is gone.
     */
    private int generation;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Kept so reset can cancel a connect that is still waiting out CONNECT_DELAY_MS.
     */
    private Runnable pendingConnect;

    public BleController(Context context) {
        // The application context is used for connectGatt and for the license and repository
        // lookups.
        this.context = context.getApplicationContext();
    }

    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * The boolean from send is dropped, so a refused or unlicensed write is visible only in the
     * log.
     */
    public void sendCommand(int commandValue) {
        send(ModelCodeChecker.buildCmdType7(commandValue));
    }

    public synchronized String getAddress() {
        return address;
    }

    /** The address of the linked device, or "" while no link is up. */
    public String getConnectedAddress() { return connected ? address : ""; }

    public boolean isConnected() { return connected; }

    /**
     * Returns false without writing when the license check fails; otherwise true only means the
     * stack queued the write, since onCharacteristicWrite just logs the status.
     */
    public boolean send(byte[] frame) {
        if (!LicenseManager.isLicensed(context)) return false;
        return writeToCharacteristic(frame);
    }

    /**
     * Abandons the current session. Bumping generation first makes captured-generation tasks
     * discard themselves. Pending work and flags are then cleared and the listener is dropped, so
     * later logs go nowhere. Disconnect and close are guarded separately, so a throw from one
     * still lets the other run.
     */
    public void reset() {
        generation++;
        if (pendingConnect != null) {
            handler.removeCallbacks(pendingConnect);
            pendingConnect = null;
        }
        handler.removeCallbacks(connectTimeout);
        handler.removeCallbacks(mtuTimeout);
        handler.removeCallbacks(cccdTimeout);
        handler.removeCallbacks(discoverTimeout);
        ready = false;
        discovering = false;
        connected = false;
        discoverRetries = 0;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        listener = null;
        if (gatt != null) {
            try {
                gatt.disconnect();
            } catch (Exception ignored) {
            }
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
            gatt = null;
        }
    }

    public void connectDevice(BluetoothDevice device, boolean withMtu, GattListener listener) {
        // Read before reset clears gatt; decides whether the new connect is delayed.
        final boolean hadPending = gatt != null;
        reset();
        // Must come after reset, which nulls the listener.
        this.listener = listener;
        this.fullSetup = withMtu;
        this.ready = false;
        this.discovering = false;
        this.connected = false;
        this.discoverRetries = 0;
        // Empty when the device or its address is null; connect then returns without connecting.
        this.address = device != null && device.getAddress() != null
                ? device.getAddress().toUpperCase() : "";

        // Example: reset moves generation from 5 to 6 and this makes it 7, so any task that
        // captured 6 or less returns early.
        final int gen = ++generation;
        log("GATT 连接 " + this.address + (withMtu ? " (完整设置)" : " (快速增强)")
                + (hadPending ? " 等待释放" : ""));

        Runnable doConnect = new Runnable() {
            @Override
            public void run() {
                // A later connectDevice or reset changed generation, so this deferred connect is
                // stale.
                if (gen != generation) return;
                pendingConnect = null;
                connect(device, gen);
            }
        };
        // 仍有旧 GATT 时稍等其释放再连接
        if (hadPending) {
            pendingConnect = doConnect;
            // The delayed connect runs through doConnect, which rechecks the generation.
            handler.postDelayed(doConnect, CONNECT_DELAY_MS);
        } else {
            connect(device, gen);
        }
    }

    /**
     * Connects over LE without autoConnect; an exception or null result goes to fail, otherwise
     * the whole-handshake timeout is armed.
     */
    private void connect(BluetoothDevice device, int gen) {
        if (gen != generation || device == null) return;
        try {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception ex) {
            log("connectGatt 异常 " + ex);
            fail("connectGatt " + ex);
            return;
        }
        if (gatt == null) {
            log("connectGatt 返回 null");
            fail("connectGatt null");
            return;
        }
        handler.removeCallbacks(connectTimeout);
        handler.postDelayed(connectTimeout, fullSetup ? CONNECT_TIMEOUT_FULL_MS : CONNECT_TIMEOUT_FAST_MS);
    }

    /**
     * Ends an attempt that never reached ready; the discovering flag only chooses the message.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (ready) return;
            String phase = discovering ? "timeout after discover" : "timeout before discover";
            log("GATT 握手超时（" + (discovering ? "服务发现未完成" : "未开始服务发现") + "）");
            fail(phase);
        }
    };

    /**
     * Discovery fallback after an unanswered MTU request; skipped once discovery has started, the
     * session is ready or the link is down.
     */
    private final Runnable mtuTimeout = new Runnable() {
        @Override
        public void run() {
            BluetoothGatt g = gatt;
            if (ready || discovering || g == null || !connected) return;
            log("MTU 无回调，继续服务发现");
            discoverServices(g);
        }
    };

    /**
     * Gives up when the descriptor write has gone unconfirmed for CCCD_TIMEOUT_MS.
     */
    private final Runnable cccdTimeout = new Runnable() {
        @Override
        public void run() {
            if (ready || gatt == null) return;
            fail("CCCD 订阅未确认，保留广播输入");
        }
    };

    /**
     * Posted 400 ms after a refused discoverServices or 3.5 s after an accepted one. Clearing
     * discovering lets discoverServices pass its guard for one more attempt. After two attempts it
     * fails instead.
     */
    private final Runnable discoverTimeout = new Runnable() {
        @Override
        public void run() {
            if (ready || gatt == null) return;
            if (discoverRetries >= 2) {
                fail("discover no callback");
                return;
            }
            log("服务发现无回调，重试");
            discovering = false;
            discoverServices(gatt);
        }
    };

    /**
     * Connection, MTU, discovery and notification callbacks are reposted to the handler so they
     * touch session state on the main thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(new Runnable() {
                @Override public void run() {
                    onConnectionState(g, status, newState);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(new Runnable() {
                @Override public void run() {
                    log("MTU=" + mtu + " status=" + status);
                    // Drops the callback if the MTU timeout already started discovery or the GATT
                    // is no longer current.
                    if (ready || discovering || gatt != g) return;
                    handler.removeCallbacks(mtuTimeout);
                    discoverServices(g);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(new Runnable() {
                @Override public void run() {
                    handleServices(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Only writes to the notify descriptor matter; generation is captured here on the
            // callback thread so a reset before the posted task runs is detected.
            if (d == null || !UUID.fromString("00002902-0000-1000-8000-00805f9b34fb").equals(d.getUuid())) return;
            final int gen = generation;
            handler.post(new Runnable() {
                @Override public void run() {
                    if (gatt != g || gen != generation || ready) return;
                    handler.removeCallbacks(cccdTimeout);
                    log("CCCD write status=" + status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        markReady("2A60 Notify 已订阅");
                        // Initial commands follow only in full setup.
                        if (fullSetup) scheduleInitialCommands();
                    } else {
                        fail("CCCD status=" + status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            byte[] raw = ch.getValue();
            if (raw == null || raw.length == 0) return;
            // Copied before posting so that later changes to the characteristic's value cannot
            // alter the bytes this task reads.
            final byte[] copy = raw.clone();
            final String uuid = ch.getUuid() == null ? "" : ch.getUuid().toString();
            final int gen = generation;
            handler.post(new Runnable() {
                @Override public void run() {
                    if (g != gatt || gen != generation) return;
                    handleNotification(uuid, copy);
                }
            });
        }

        // Not reposted, so onInfo may be called on the stack's callback thread. The battery byte
        // is read unsigned, so 0xFF reports "255".
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] raw = ch.getValue();
            final GattListener l = listener;
            log("Read " + ch.getUuid() + " " + ModelCodeChecker.toHexString(raw));
            if ("00002a19-0000-1000-8000-00805f9b34fb".equals(ch.getUuid() == null ? "" : ch.getUuid().toString())
                    && raw != null && raw.length > 0 && l != null) {
                l.onInfo("battery", String.valueOf(raw[0] & 0xFF));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            log("Write status=" + status);
        }
    };

    /**
     * Ignores events from any GATT but the current one. On connect it raises connection priority,
     * then after 250 or 50 ms either requests the MTU (full setup) or starts discovery. On
     * disconnect it cancels all timeouts, reports failure if not yet ready, and tells the
     * listener.
     */
    private void onConnectionState(BluetoothGatt g, int status, int newState) {
        if (gatt != g) return;
        int bond = -1;
        try {
            BluetoothDevice dev = g.getDevice();
            if (dev != null) bond = dev.getBondState();
        } catch (Exception ignored) {
        }
        log("连接状态 status=" + status + " state=" + newState + " bond=" + bond);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            try {
                g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            } catch (Exception ignored) {
            }
            handler.removeCallbacks(mtuTimeout);
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!connected || gatt != g || ready) return;
                    if (fullSetup) {
                        boolean mtu = false;
                        try {
                            // When requestMtu returns false or throws, the code falls through to
                            // discovery at once.
                            mtu = g.requestMtu(247);
                        } catch (Exception ignored) {
                        }
                        log("requestMtu(247) → " + mtu);
                        if (mtu) {
                            handler.removeCallbacks(mtuTimeout);
                            handler.postDelayed(mtuTimeout, MTU_TIMEOUT_MS);
                            return;
                        }
                    }
                    discoverServices(g);
                }
            }, fullSetup ? MTU_REQUEST_DELAY_MS : FAST_MTU_DELAY_MS);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connected = false;
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(mtuTimeout);
            handler.removeCallbacks(cccdTimeout);
            handler.removeCallbacks(discoverTimeout);
            if (!ready) notifyReady(false, "disconnected status=" + status);
            ready = false;
            if (listener != null) listener.onDisconnected();
        }
    }

    /**
     * Each failing step (bad status, missing service or characteristic, notification refused,
     * descriptor write not queued) ends in fail.
     */
    private void handleServices(BluetoothGatt g, int status) {
        if (gatt != g) return;
        handler.removeCallbacks(mtuTimeout);
        handler.removeCallbacks(discoverTimeout);
        List<BluetoothGattService> list = null;
        try {
            list = g.getServices();
        } catch (Exception ignored) {
        }
        log("服务发现 status=" + status + " count=" + (list == null ? 0 : list.size()) + " " + describeServices(list));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail("discover status=" + status);
            return;
        }
        BluetoothGattService service = g.getService(UUID.fromString("00001820-0000-1000-8000-00805f9b34fb"));
        if (service == null) {
            fail("无 1820 服务");
            return;
        }
        notifyCharacteristic = service.getCharacteristic(UUID.fromString("00002a60-0000-1000-8000-00805f9b34fb"));
        writeCharacteristic = service.getCharacteristic(UUID.fromString("00002a70-0000-1000-8000-00805f9b34fb"));
        if (notifyCharacteristic == null || writeCharacteristic == null) {
            fail("缺 2A60/2A70");
            return;
        }
        boolean nok = false;
        try {
            nok = g.setCharacteristicNotification(notifyCharacteristic, true);
        } catch (Exception ignored) {
        }
        log("notify 2A60 → " + nok);
        if (!nok) {
            fail("无法启用 2A60 通知");
            return;
        }
        // Setting the descriptor is what asks the device to send notifications;
        // setCharacteristicNotification only enables local delivery.
        BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (cccd != null) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean cok = false;
            try {
                cok = g.writeDescriptor(cccd);
            } catch (Exception ignored) {
            }
            log("write CCCD → " + cok);
            // Ready waits for onDescriptorWrite, guarded by the CCCD timeout.
            if (cok) {
                handler.removeCallbacks(cccdTimeout);
                handler.postDelayed(cccdTimeout, CCCD_TIMEOUT_MS);
                return;
            }
        }
        fail(cccd == null ? "缺少 Notify CCCD" : "CCCD 写入未排队");
    }

    private void notifyReady(boolean ok, String tip) {
        log("GATT ready=" + ok + " " + tip);
        if (listener != null) listener.onReady(ok, tip);
    }

    /**
     * Does nothing once ready. It notifies before reset because reset nulls the listener and
     * closes the GATT.
     */
    private void fail(String tip) {
        if (ready) return;
        handler.removeCallbacks(connectTimeout);
        handler.removeCallbacks(mtuTimeout);
        handler.removeCallbacks(cccdTimeout);
        handler.removeCallbacks(discoverTimeout);
        notifyReady(false, tip);
        reset();
    }

    /**
     * Clears all handshake timeouts so none can fail an already ready session.
     */
    private void markReady(String tip) {
        handler.removeCallbacks(connectTimeout);
        handler.removeCallbacks(mtuTimeout);
        handler.removeCallbacks(cccdTimeout);
        handler.removeCallbacks(discoverTimeout);
        ready = true;
        notifyReady(true, tip);
    }

    /**
     * Takes a local copy of listener because reset may null the field.
     */
    private void log(String msg) {
        final GattListener l = listener;
        if (l != null) l.onLog(msg);
    }

    /**
     * Battery notifications count only when exactly one byte long. Other UUIDs except 2A60 are
     * ignored. Printable text with known markers goes out as "text" info, and a bare "1" or "2"
     * becomes a synthetic frame. Anything else is parsed, and a null parse is dropped.
     */
    private void handleNotification(String uuid, byte[] raw) {
        if ("00002a19-0000-1000-8000-00805f9b34fb".equals(uuid)) {
            if (raw.length == 1 && listener != null) {
                listener.onInfo("battery", String.valueOf(raw[0] & 0xFF));
            }
            return;
        }
        if (!"00002a60-0000-1000-8000-00805f9b34fb".equals(uuid)) return;
        // For "00002a60-0000-…" this gives "2a60".
        String short16 = uuid.length() >= 8 ? uuid.substring(4, 8) : uuid;
        log("Notify " + short16 + " " + ModelCodeChecker.toHexString(raw));

        if (isPrintable(raw)) {
            String text = new String(raw).trim();
            if (text.startsWith("psn=") || text.startsWith("CCK")
                    || text.contains("zk_knob") || text.contains("version") || text.contains("cmiit")) {
                if (listener != null) listener.onInfo("text", text);
                return;
            }
            if ("1".equals(text) || "2".equals(text)) {
                ModelCodeChecker.AdvFrame p = new ModelCodeChecker.AdvFrame();
                // "2" maps to 50; "1" maps to 49.
                p.deviceCode = "2".equals(text) ? 50 : 49;
                p.rawType = -1;
                p.extra5 = 1;
                p.source = "gatt-sticker";
                if (listener != null) listener.onPacket(p, raw);
                return;
            }
        }
        ModelCodeChecker.AdvFrame packet = ModelCodeChecker.parseGattFrame(raw);
        if (packet != null && listener != null) {
            listener.onPacket(packet, raw);
        }
    }

    /**
     * Allows at most one byte outside 0x20–0x7E. Example: "psn=12\n" has 6 of 7 printable, so it
     * is true; three bytes with one printable give false; an empty array gives false.
     */
    private static boolean isPrintable(byte[] raw) {
        int printable = 0;
        for (byte value : raw) {
            int unsigned = value & 0xFF;
            if (unsigned >= 0x20 && unsigned < 0x7F) printable++;
        }
        return printable >= raw.length - 1 && raw.length >= 1;
    }

    /**
     * Joins short UUID forms with commas, e.g. "1800,1801,1820"; a null UUID appears as "?".
     */
    private static String describeServices(List<BluetoothGattService> list) {
        if (list == null || list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            UUID uuid = list.get(i).getUuid();
            String value = uuid == null ? "?" : uuid.toString();
            if (sb.length() > 0) sb.append(',');
            sb.append(value.length() >= 8 ? value.substring(4, 8) : value);
        }
        return sb.toString();
    }

    /**
     * Skips stale, ready, disconnected or already-discovering states. Example: a first call
     * refused by the stack re-arms discoverTimeout at 400 ms for a second try. A second refusal
     * calls fail. An accepted call is watched for 3.5 s.
     */
    private void discoverServices(BluetoothGatt g) {
        if (g == null || gatt != g || ready) return;
        if (!connected || discovering) return;
        if (discoverRetries >= 2) {
            fail("discoverServices failed");
            return;
        }
        discovering = true;
        discoverRetries++;
        boolean ok = false;
        try {
            ok = g.discoverServices();
        } catch (Exception ex) {
            log("discoverServices 异常 " + ex);
        }
        log("discoverServices #" + discoverRetries + " → " + ok);
        handler.removeCallbacks(discoverTimeout);
        if (!ok) {
            discovering = false;
            if (discoverRetries < 2) {
                handler.postDelayed(discoverTimeout, 400L);
            } else {
                fail("discoverServices false");
            }
            return;
        }
        handler.postDelayed(discoverTimeout, 3500L);
    }

    /**
     * Battery read at 300 ms, then two type-3 commands at 700 and 1100 ms; each task stops if the
     * session changed or is no longer ready.
     */
    private void scheduleInitialCommands() {
        final int gen = generation;
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (gen != generation || !ready) return;
                BluetoothGatt current = gatt;
                if (current != null) readBatteryLevel(current);
            }
        }, 300L);
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (gen != generation || !ready) return;
                send(ModelCodeChecker.buildCmdType3(3));
            }
        }, 700L);
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (gen != generation || !ready) return;
                send(ModelCodeChecker.buildCmdType3(1));
            }
        }, 1100L);
    }

    /**
     * Looks up the standard battery service and level characteristic and returns quietly if either
     * is absent; the value arrives in onCharacteristicRead.
     */
    private void readBatteryLevel(BluetoothGatt g) {
        try {
            BluetoothGattService battery = g.getService(
                    UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
            if (battery == null) return;
            BluetoothGattCharacteristic level = battery.getCharacteristic(
                    java.util.UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
            if (level != null) g.readCharacteristic(level);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the default write type, which waits for a response. The result only tells whether the
     * stack queued the write.
     */
    private boolean writeToCharacteristic(byte[] frame) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic ch = writeCharacteristic;
        if (g == null || ch == null || frame == null) {
            log("GATT 写入失败: 未就绪");
            return false;
        }
        ch.setValue(frame);
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean ok = g.writeCharacteristic(ch);
        log("写 2A70 " + ModelCodeChecker.toHexString(frame) + " → " + ok);
        return ok;
    }

    /**
     * Sends only when the repository has capability flags for the current address; the frame is
     * built from the stored device name.
     */
    boolean sendStoredCode() {
        DeviceRepository repo = new DeviceRepository(context);
        String addr = getAddress();
        if (!repo.hasCapabilityFlags(addr)) return false;
        String stored = repo.getDeviceNameOf(addr);
        return writeToCharacteristic(ModelCodeChecker.buildCmdType6IfCapable(stored, false));
    }
}
