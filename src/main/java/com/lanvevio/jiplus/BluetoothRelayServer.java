/*
 * Runs a BLE GATT peripheral that pairs with one relay peer, exchanges a small binary protocol
 * with it, and hands accepted packets to a RelayListener. startServer opens the GATT server and
 * registers the service; onServiceAdded starts advertising; a connecting device becomes a
 * candidate, then the peer after a CCCD subscription or HELLO write. The server then sends the
 * config built by rebuildConfig as fragments. A session PING marks the link ready. Every callback
 * is posted to one handler and dropped once its generation is stale. Any fatal error tears
 * everything down and schedules a restart with doubling delay.
 */
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * 吉联 GATT peripheral。所有 GATT 与广播回调都投递到 handler 上串行处理。
 */
public final class BluetoothRelayServer {
    /**
     * Receives everything this server reports outward: log lines, state text, packets accepted
     * from the peer, and requests to forget one device or reset all of them when the local device
     * mapping changes.
     */
    public interface RelayListener {
        void logStatus(String line);
        void onStateChanged(String state);
        void forgetDevice(String key);
        void enqueuePacket(RelayProtocol.PacketFrame packet);
        void reset();
    }

    /**
     * The standard Client Characteristic Configuration Descriptor UUID, attached to the downlink
     * characteristic so the peer can enable notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Maximum number of connected but unselected devices tracked at once; the oldest is evicted
     * first.
     */
    private static final int CANDIDATE_LIMIT = 16;
    /**
     * After a device's combined revision changes, its ordinary packets are kept from the listener
     * for this long; see blockedUntil.
     */
    private static final long DEBOUNCE_MS = 1100L;

    private final Context context;
    private final Handler handler;
    private final DeviceRepository deviceSource;
    private final RelayListener listener;
    private final BondCache pairingStore;

    /**
     * Connected devices that may still become the peer, keyed by address, with the MTU last
     * reported for each; insertion order makes the first key the oldest.
     */
    private final LinkedHashMap<String, Integer> candidates = new LinkedHashMap<>();
    private final RelayProtocol.FragmentAssembler reassembler = new RelayProtocol.FragmentAssembler();
    private final RelayProtocol.SessionTracker sessionGuard = new RelayProtocol.SessionTracker();
    private final SecureRandom random = new SecureRandom();
    /**
     * Config fragments waiting to be notified; the head stays in place until its notification
     * completes.
     */
    private final ArrayDeque<byte[]> fragmentQueue = new ArrayDeque<>();
    /**
     * Packet echoes waiting to be notified; these go out before any pending fragment.
     */
    private final ArrayDeque<byte[]> packetQueue = new ArrayDeque<>();
    /**
     * Earlier revisions whose packets are still tolerated while synchronising after a config
     * change, capped at 32 with the oldest dropped first.
     */
    private final LinkedHashSet<Long> acceptedRevisions = new LinkedHashSet<>();
    /**
     * Type-3 packets for the current revision received during synchronisation, one per address,
     * delivered to the listener only once the session PING arrives.
     */
    private final LinkedHashMap<String, RelayProtocol.PacketFrame> pendingPackets = new LinkedHashMap<>();
    /**
     * Combined revision per device seen on the last rebuildConfig pass, used to detect per-device
     * changes on the next pass.
     */
    private final LinkedHashMap<String, Long> lastSeenTimes = new LinkedHashMap<>();
    /**
     * Per address, the elapsed-realtime instant until which ordinary packets from that device are
     * not passed to the listener.
     */
    private final LinkedHashMap<String, Long> blockedUntil = new LinkedHashMap<>();

    private BluetoothGattServer gattServer;
    private BluetoothGattCharacteristic downlinkCharacteristic;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertiseCallback;
    /**
     * The selected peer; null while none is chosen. It is volatile because isReady reads it
     * through a public getter.
     */
    private volatile BluetoothDevice connectedDevice;
    private boolean subscribed;
    /**
     * Negotiated ATT MTU of the peer, clamped to 23..247; it sets the config fragment size.
     */
    private int mtu = 23;
    /**
     * Incremented on every start and stop; each callback captures the value it was created with
     * and ignores events once the two differ.
     */
    private int generation;
    private boolean running;
    final ProgressTracker progress = new ProgressTracker();
    private volatile boolean ready;
    private boolean notifying;
    /**
     * Bytes of the notification currently in flight, used on completion to decide which queue to
     * advance.
     */
    private byte[] inFlightBytes;
    private int configSequence;
    private long sessionId;
    /**
     * 32-bit config revision, never 0; it keeps counting across restarts because resetState leaves
     * it untouched.
     */
    private long revision = 1L;
    /**
     * Elapsed-realtime end of the pairing window; until then an unbound server accepts any device
     * as a candidate.
     */
    private long pairWindowEnd;
    /**
     * Text form of the last built local mapping; any difference in it means a new revision.
     */
    private String lastLocalState = "";
    private byte[] configBytes;
    /**
     * configPending asks for a config send; configInFlight blocks a new send until the last
     * fragment of the previous one has been notified.
     */
    private boolean configPending;
    private boolean configInFlight;
    private long lastConfigSentTime;
    private long lastActivityTime;
    private boolean synchronizing;
    private long syncDeadline;
    private boolean helloReceived;
    /**
     * Set when the HELLO write asked for a response; from then on, input writes that request
     * responses are answered instead of rejected.
     */
    private boolean responseFlagCompat;
    private long lastNotifyTime;
    private volatile String state = "吉联未启动";
    private volatile BoardVersion deviceInfo;
    private volatile HealthReport healthReport;
    /**
     * Restart delay after a failure, doubled per failure up to 30 s, and reset to 1 s on start or
     * on successful advertising.
     */
    private int retryDelayMs = 1000;

    private final Runnable retryRunnable = () -> retryStart();

    /**
     * Logs and notifies the listener only when the text actually changes, so repeated watchdog
     * calls do not spam onStateChanged.
     */
    private void setState(String next) {
        if (!next.equals(state)) {
            state = next;
            log("state=" + next);
            listener.onStateChanged(next);
        }
    }

    private void log(String line) {
        listener.logStatus("generation=" + generation + " " + line);
    }

    /**
     * Echoes a packet back to the peer as a 13-byte notification: a 162 lead byte, then valueA,
     * valueB and valueC as uint32. More than 24 waiting echoes counts as a stalled link and
     * restarts the server.
     */
    private void enqueuePacket(RelayProtocol.PacketFrame packet) {
        if (packetQueue.size() >= 24) {
            fail("吉联通知队列已满");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(162);
        RelayProtocol.writeUint32(out, packet.valueA);
        RelayProtocol.writeUint32(out, packet.valueB);
        RelayProtocol.writeUint32(out, packet.valueC);
        packetQueue.add(out.toByteArray());
        sendNextNotification();
    }

    /**
     * Runs once a second while the server runs. It checks, in order, a notification older than 2
     * s, an expired sync deadline, and 12 s without peer activity; only the first match fails.
     * Otherwise, with a peer present, it rebuilds the config, which catches local mapping changes,
     * and retries any pending config send. The pairing-window message appears only while no peer
     * is connected.
     */
    private final Runnable watchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            if (notifying && SystemClock.elapsedRealtime() - lastNotifyTime > 2000L) {
                fail("吉联通知发送超时");
            } else if (synchronizing && SystemClock.elapsedRealtime() > syncDeadline) {
                fail("吉联配置同步超时");
            } else if (connectedDevice != null
                    && SystemClock.elapsedRealtime() - lastActivityTime > 12_000L) {
                // The same 12 s limit covers both a stalled handshake and a silent ready link;
                // only the message differs.
                fail(ready ? "吉联连接超时" : "吉联握手超时，未收到配置确认");
            } else if (connectedDevice != null) {
                // rebuildConfig may start a resync when the mapping changed; sendConfig then
                // flushes any pending request, subject to its 200 ms throttle.
                rebuildConfig();
                sendConfig();
            } else if (pairingStore.getBoard().isEmpty() && SystemClock.elapsedRealtime() > pairWindowEnd) {
                setState("等待绑定吉联：请点“重新连接吉联”");
            }
            // Re-posting happens even after a fail in this pass, because running stays true and
            // only stop removes the watchdog.
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Builds the GATT callbacks bound to one generation. Binder-thread events are copied and
     * posted to the handler, so all state changes happen on one thread. A generation mismatch
     * discards events from a server that has since been closed.
     */
    private BluetoothGattServerCallback createGattCallback(int gen) {
        return new BluetoothGattServerCallback() {
            @Override
            public void onMtuChanged(BluetoothDevice device, int nextMtu) {
                handler.post(() -> {
                    if (gen != generation) return;
                    // Clamps to the range this code supports, e.g. 517 becomes 247 and 20 becomes
                    // 23. A device that is neither peer nor candidate is ignored, so its later
                    // candidacy starts at 23.
                    int safe = Math.max(23, Math.min(247, nextMtu));
                    if (isPeer(device)) { former_mtu(safe, nextMtu); }
                    else if (candidates.containsKey(device.getAddress())) candidates.put(device.getAddress(), safe);
                });
            }

            private void former_mtu(int safe, int nextMtu) { mtu = safe; log("mtu=" + nextMtu); }

            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int next) {
                handler.post(() -> {
                    // gattServer is null after a stop, so late connection events from a closed
                    // server do nothing.
                    if (gen != generation || gattServer == null) return;
                    log("connection status=" + status + " next=" + next
                            + " isPeer=" + isPeer(device)
                            + " boundMatch=" + device.getAddress().equals(pairingStore.getBoard())
                            + " pairingOpen=" + (pairingStore.getBoard().isEmpty()
                            && SystemClock.elapsedRealtime() < pairWindowEnd));
                    // Only a non-peer connecting while no peer exists and pairing is allowed
                    // becomes a candidate; nothing is selected until it subscribes or sends HELLO.
                    if (next == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (isPeer(device)) return;
                        if (connectedDevice != null || !isPairingCandidate(device)) return;
                        if (!candidates.containsKey(device.getAddress())) {
                            if (candidates.size() >= CANDIDATE_LIMIT) {
                                // Evicts the oldest candidate, e.g. with 16 tracked, the 17th
                                // connection pushes out the first one seen.
                                candidates.remove(candidates.keySet().iterator().next());
                            }
                            candidates.put(device.getAddress(), 23);
                        }
                        log("connection candidate; awaiting relay protocol");
                    } else {
                        // A disconnect or failed connect forgets the candidate; losing the
                        // selected peer restarts the whole server.
                        candidates.remove(device.getAddress());
                        if (isPeer(device)) fail("吉联已断开");
                    }
                });
            }

            @Override
            public void onCharacteristicWriteRequest(
                    BluetoothDevice device, int requestId,
                    BluetoothGattCharacteristic characteristic, boolean prepared,
                    boolean responseNeeded, int offset, byte[] value) {
                // The receive time is taken on the binder thread so the handler can measure its
                // own queueing lag; the value is cloned so the posted task keeps its own bytes.
                long dispatchedAt = SystemClock.elapsedRealtime();
                byte[] copy = value == null ? null : value.clone();
                handler.post(() -> {
                    if (gen != generation) return;
                    // Health writes are accepted only from the ready peer as plain, offset-0
                    // writes, and only if the handler picked them up within 1 s. Anything else is
                    // silently dropped rather than rejected.
                    if (characteristic.getUuid().toString().equals("d973f2e4-b19e-4d42-9e92-731ee52a7902")) {
                        if (!isPeer(device) || !ready || prepared
                                || (responseNeeded && !responseFlagCompat)
                                || offset != 0 || SystemClock.elapsedRealtime() - dispatchedAt > 1000L) {
                            return;
                        }
                        if (responseNeeded) sendWriteResponse(device, requestId);
                        // Parsable reports are stored for getHealthReport; other payloads are only
                        // logged when describe yields text.
                        HealthReport report = HealthReport.parse(copy, dispatchedAt);
                        String line;
                        if (report != null) {
                            healthReport = report;
                            line = "health " + report.formatReport(dispatchedAt, true);
                        } else {
                            line = HealthReport.describe(copy);
                            if (line == null) return;
                        }
                        log(line);
                        return;
                    }
                    // Device-info writes from the ready peer are parsed into a BoardVersion and
                    // stored both in memory and in the bond cache for this address; unparsable
                    // data is ignored.
                    if (characteristic.getUuid().toString().equals("d973f2e3-b19e-4d42-9e92-731ee52a7902")) {
                        if (!isPeer(device) || !ready || prepared
                                || (responseNeeded && !responseFlagCompat)
                                || offset != 0) return;
                        if (responseNeeded) sendWriteResponse(device, requestId);
                        BoardVersion info = BoardVersion.fromBytes(copy);
                        if (info != null) {
                            log("deviceInfo model=" + info.getBoardName()
                                    + " firmware=" + info.getVersion());
                            deviceInfo = info;
                            pairingStore.setDeviceInfo(device.getAddress(), info);
                        }
                        return;
                    }
                    // Any other write is judged against the input characteristic; a write to a
                    // different one fails the exactInput test below.
                    boolean acceptedInput = characteristic.getUuid().toString()
                            .equals("d973f2e1-b19e-4d42-9e92-731ee52a7902");
                    // A single 0xB0 byte is the HELLO write.
                    boolean helloWrite = copy != null && copy.length == 1
                            && (copy[0] & 0xff) == 176;
                    // A HELLO can arrive before the CCCD write. Bind the candidate, but it only
                    // becomes READY after a session PING.
                    if (helloWrite && acceptedInput && !prepared && offset == 0
                            && SystemClock.elapsedRealtime() - dispatchedAt <= 250L
                            && !isPeer(device) && !selectPeer(device, "HELLO")) return;
                    // Plain offset-0 input writes from the selected peer; after a successful HELLO
                    // selection above, isPeer is already true here.
                    boolean exactInput = isPeer(device) && !prepared && offset == 0 && acceptedInput;
                    // The diagnostic line is logged only during the handshake or for writes about
                    // to be rejected, so steady-state traffic stays quiet.
                    if (!ready || !exactInput) {
                        log("inputWrite peer=" + isPeer(device)
                                + " subscribed=" + subscribed
                                + " prepared=" + prepared
                                + " response=" + responseNeeded
                                + " offset=" + offset
                                + " input=" + acceptedInput
                                + " length=" + (copy == null ? -1 : copy.length)
                                + " hello=" + helloWrite
                                + " responseFlagCompat=" + responseFlagCompat
                                + " dispatchMs=" + (SystemClock.elapsedRealtime() - dispatchedAt));
                    }
                    // The reason is chosen in order, e.g. a prepared write from the peer reports a
                    // prepared write even if the offset is also wrong.
                    if (!exactInput) {
                        String reason = !isPeer(device) ? "非当前连接"
                                : prepared ? "收到预备写入"
                                : offset != 0 ? "写入偏移异常" : "写入通道不匹配";
                        rejectDevice(device, "吉联输入协议不兼容（" + reason + "）");
                        return;
                    }
                    // More than 250 ms between the binder callback and handler processing counts
                    // as a transport stall, and the write is rejected.
                    if (SystemClock.elapsedRealtime() - dispatchedAt > 250L) {
                        rejectDevice(device, "吉联传输线程超时 "
                                + (SystemClock.elapsedRealtime() - dispatchedAt) + "ms");
                        return;
                    }
                    // The first HELLO only marks the handshake and queues the config; readiness
                    // waits for the session PING.
                    if (helloWrite && !ready) {
                        helloReceived = true;
                        if (responseNeeded) {
                            responseFlagCompat = true;
                            sendWriteResponse(device, requestId);
                        }
                        log("hello accepted subscribed=" + subscribed
                                + " responseFlagCompat=" + responseFlagCompat
                                + "; awaiting session PING");
                        requestSync();
                        return;
                    }
                    // Writes before any subscription or HELLO, or writes that request a response
                    // without the HELLO having set up that mode, are protocol violations.
                    if ((!subscribed && !helloReceived) || (responseNeeded && !responseFlagCompat)) {
                        rejectDevice(device, "吉联输入协议不兼容（"
                                + (!subscribed && !helloReceived ? "尚未确认通知订阅" : "写入要求响应")
                                + "）");
                        return;
                    }
                    // Answered before parsing, so a rejection further down still has the GATT
                    // request acknowledged.
                    if (responseNeeded) sendWriteResponse(device, requestId);
                    // A repeated HELLO after readiness acts as a request to resend the config.
                    if (helloWrite) {
                        requestSync();
                        return;
                    }
                    try {
                        // Returns null until a fragment completes a frame; malformed fragments
                        // throw IllegalArgumentException, caught at the end.
                        byte[] frame = reassembler.reassemble(copy, SystemClock.elapsedRealtime());
                        if (frame == null) return;
                        rebuildConfig();
                        // rebuildConfig can end in fail, which bumps the generation, so the frame
                        // is not processed against a torn-down session.
                        if (gen != generation) return;
                        RelayProtocol.PacketFrame packet = RelayProtocol.parseFrame(frame);
                        // While synchronising, packets of the current session are accepted for a
                        // previous revision, or for the current one unless they are a PING (type 4).
                        // Other packets stay strictly guarded.
                        boolean epochBoundary = synchronizing && packet != null
                                && packet.valueA == sessionId
                                && (acceptedRevisions.contains(packet.valueB)
                                        || packet.valueB == revision && packet.type != 4);
                        // The session guard still validates these frames; they are echoed to the
                        // peer but not yet given to the listener.
                        if (epochBoundary) {
                            if (!sessionGuard.acceptsFrame(packet)) {
                                fail("吉联会话或序号不匹配");
                                return;
                            }
                            // Type-3 packets of the current revision are held until the session
                            // PING confirms synchronisation.
                            if (packet.valueB == revision && packet.type == 3
                                    && (pendingPackets.containsKey(packet.address)
                                    || pendingPackets.size() < 32)) {
                                pendingPackets.put(packet.address, packet);
                            }
                            enqueuePacket(packet);
                            return;
                        }
                        // Outside synchronisation every frame must pass the guard, which is also
                        // reset on peer selection and re-armed with each new revision.
                        if (!sessionGuard.verifyAndArm(packet)) {
                            log("packet rejected valid=" + (packet != null)
                                    + " type=" + (packet == null ? -1 : packet.type)
                                    + " sessionMatch=" + (packet != null
                                    && packet.valueA == sessionId)
                                    + " revisionMatch=" + (packet != null
                                    && packet.valueB == revision));
                            fail("吉联会话或序号不匹配");
                            return;
                        }
                        // Only packets passing the guard count as activity for the 12 s watchdog
                        // limit.
                        lastActivityTime = SystemClock.elapsedRealtime();
                        // A PING of the current session and revision completes both the first
                        // handshake and any resync on the same link.
                        if (!ready && packet.type == 4) {
                            log("handshake confirmed by session PING subscribed=" + subscribed
                                    + " responseFlagCompat=" + responseFlagCompat);
                            ready = true;
                            // The address is persisted as the bound board, so after a restart only
                            // this device is a pairing candidate.
                            pairingStore.setBoard(device.getAddress());
                            setState("吉联已连接");
                            if (synchronizing) {
                                synchronizing = false;
                                acceptedRevisions.clear();
                                for (RelayProtocol.PacketFrame old : pendingPackets.values()) {
                                    listener.enqueuePacket(old);
                                }
                                pendingPackets.clear();
                            }
                        }
                        // Types 4 and 3 always reach the listener. Other types are held back while
                        // the address is debounced, e.g. a change at t blocks until t+1100 ms, so
                        // a packet at t+500 is dropped and one at t+1200 passes.
                        if (ready) {
                            Long last = blockedUntil.get(packet.address);
                            if (packet.type == 4
                                    || packet.type == 3
                                    || last == null || dispatchedAt > last) {
                                listener.enqueuePacket(packet);
                            }
                            // Every accepted packet is echoed to the peer, even when the listener
                            // did not receive it.
                            enqueuePacket(packet);
                        }
                    } catch (IllegalArgumentException err) {
                        log("fragment rejected length=" + (copy == null ? -1 : copy.length));
                        fail("吉联分片无效");
                    }
                });
            }

            @Override
            public void onDescriptorWriteRequest(
                    BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                    boolean prepared, boolean responseNeeded, int offset, byte[] value) {
                // Copied before posting so the handler task sees the bytes as received.
                byte[] copy = value == null ? null : value.clone();
                handler.post(() -> {
                    if (gen != generation) return;
                    log("descriptorWrite peer=" + isPeer(device)
                            + " prepared=" + prepared
                            + " response=" + responseNeeded
                            + " offset=" + offset
                            + " cccd=" + CCCD_UUID.equals(descriptor.getUuid())
                            + " downlink=" + (descriptor.getCharacteristic() == downlinkCharacteristic)
                            + " length=" + (copy == null ? -1 : copy.length)
                            + " enableNotify=" + (copy != null && copy.length == 2
                            && copy[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]
                            && copy[1] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[1]));
                    // Only an exact write-without-response of the standard two-byte
                    // enable-notification value to the downlink CCCD is accepted; disabling
                    // notifications, indications or prepared writes are all rejected.
                    if (prepared || responseNeeded || offset != 0
                            || !CCCD_UUID.equals(descriptor.getUuid())
                            || descriptor.getCharacteristic() != downlinkCharacteristic
                            || copy == null || copy.length != 2
                            || copy[0] != BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]
                            || copy[1] != BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[1]) {
                        rejectDevice(device, "吉联订阅不兼容");
                        return;
                    }
                    // Subscribing can itself select the peer, so either a CCCD write or HELLO may
                    // complete candidate selection.
                    if (!selectPeer(device, "CCCD")) return;
                    subscribed = true;
                    log("subscribed=true");
                    requestSync();
                });
            }

            @Override
            public void onDescriptorReadRequest(
                    BluetoothDevice device, int requestId, int offset,
                    BluetoothGattDescriptor descriptor) {
                // Descriptor reads are not part of the protocol, so a peer that tries one is
                // dropped.
                handler.post(() -> { if (gen == generation)
                    rejectDevice(device, "吉联不支持描述符读取"); });
            }

            @Override
            public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                // Prepared writes are refused at every stage; an execute request means the peer
                // used them.
                handler.post(() -> { if (gen == generation) rejectDevice(device, "吉联不支持预备写入"); });
            }

            @Override
            public void onNotificationSent(BluetoothDevice device, int status) {
                handler.post(() -> {
                    // A completion that arrives when nothing is in flight, or from another device,
                    // is ignored.
                    if (gen != generation || !isPeer(device) || !notifying) return;
                    if (!ready || status != BluetoothGatt.GATT_SUCCESS) log("notification status=" + status);
                    if (status != BluetoothGatt.GATT_SUCCESS) { fail("吉联通知失败 " + status); return; }
                    // Clearing the in-flight state before sendConfig and sendNextNotification lets
                    // either of them start the next notification immediately.
                    byte[] sent = inFlightBytes;
                    inFlightBytes = null;
                    notifying = false;
                    // 0xA3 marks a config fragment; byte 3 flags the last one.
                    boolean frame = sent != null && (sent[0] & 0xff) == 163;
                    (frame ? fragmentQueue : packetQueue).poll();
                    // Only the last fragment clears configInFlight; a resync requested meanwhile
                    // waits in configPending and is sent by the next line.
                    if (sent != null && (sent[0] & 0xff) == 163 && sent[3] == 1) configInFlight = false;
                    // Packets queued while a fragment was in flight keep priority, because the
                    // queue is chosen from the sent bytes, not from which queue is non-empty.
                    sendConfig();
                    sendNextNotification();
                });
            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
                handler.post(() -> {
                    if (gen != generation) return;
                    log("serviceAdded status=" + status);
                    // Advertising starts only after the stack confirms the service, so a peer
                    // never sees an advertisement without the service present.
                    if (status != BluetoothGatt.GATT_SUCCESS) { fail("吉联服务登记失败 " + status); }
                    else startAdvertising(gen);
                });
            }

            @Override
            public void onCharacteristicReadRequest(
                    BluetoothDevice device, int requestId, int offset,
                    BluetoothGattCharacteristic characteristic) {
                handler.post(() -> {
                    if (gen == generation) rejectDevice(device, "吉联协议不匹配，请更新固件");
                });
            }
        };
    }

    /**
     * Opens a fresh GATT server under a new generation and registers one primary service with four
     * characteristics: input writes, a notify-only downlink with a writable CCCD, a device-info
     * write and a health write. Adapter or advertiser problems fail early, and an exception
     * anywhere becomes a failure.
     */
    private void startServer() {
        if (!running || gattServer != null) return;
        // The generation is bumped before the callback is created, so events from any earlier
        // server no longer match.
        int gen = ++generation;
        BluetoothGattServerCallback callback = createGattCallback(gen);
        try {
            BluetoothManager manager = (BluetoothManager)
                    context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) { fail("蓝牙未打开"); return; }
            log("adapter enabled=true");
            advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) { fail("本车机不支持 BLE 服务广播"); return; }
            gattServer = manager.openGattServer(context, callback);
            // Unlike fail, this path advances the progress tracker instead of resetting it before
            // the retry.
            if (gattServer == null) { progress.advance(); onFailure("无法启动吉联服务"); return; }
            progress.reset();
            // The UUID matches the one advertised in startAdvertising, which lets a scanning peer
            // find this service.
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString("d973f2e0-b19e-4d42-9e92-731ee52a7902"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    UUID.fromString("d973f2e1-b19e-4d42-9e92-731ee52a7902"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            downlinkCharacteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("d973f2e2-b19e-4d42-9e92-731ee52a7902"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            downlinkCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                    CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(downlinkCharacteristic);
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    UUID.fromString("d973f2e3-b19e-4d42-9e92-731ee52a7902"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    UUID.fromString("d973f2e4-b19e-4d42-9e92-731ee52a7902"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            // A false return means the request never started; success arrives later through
            // onServiceAdded.
            if (!gattServer.addService(service)) { fail("吉联服务登记失败"); return; }
            setState("正在启动吉联服务");
        } catch (Exception err) {
            fail("吉联服务不可用：" + err.getClass().getSimpleName());
        }
    }

    /**
     * True for the bound address, or for any device while no board is bound and the pairing
     * window, 120 s from start or pair, is open.
     */
    private boolean isPairingCandidate(BluetoothDevice device) {
        return device.getAddress().equals(pairingStore.getBoard())
                || (pairingStore.getBoard().isEmpty() && SystemClock.elapsedRealtime() < pairWindowEnd);
    }

    /**
     * Advertises the service UUID in the primary packet and the bond cache identity as service
     * data in the scan response, connectable and with no timeout. Outcomes are posted back and
     * checked against the generation.
     */
    private void startAdvertising(int gen) {
        if (gen != generation || gattServer == null) return;
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                handler.post(() -> {
                    if (gen != generation) return;
                    log("advertising started callback=success");
                    // Only a confirmed start resets the backoff, so repeated failures keep
                    // doubling until one succeeds.
                    retryDelayMs = 1000;
                    if (connectedDevice == null) setState("吉联服务已开启，等待吉联");
                });
            }

            @Override
            public void onStartFailure(int errorCode) {
                handler.post(() -> { if (gen == generation) fail("吉联广播失败 " + errorCode); });
            }
        };
        try {
            advertiser.startAdvertising(
                    new AdvertiseSettings.Builder()
                            .setConnectable(true)
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .setTimeout(0)
                            .build(),
                    new AdvertiseData.Builder()
                            .addServiceUuid(ParcelUuid.fromString("d973f2e0-b19e-4d42-9e92-731ee52a7902"))
                            .build(),
                    new AdvertiseData.Builder()
                            .addServiceData(ParcelUuid.fromString("d973f2e0-b19e-4d42-9e92-731ee52a7902"),
                                    pairingStore.getIdentity())
                            .build(),
                    advertiseCallback);
        } catch (Exception err) {
            fail("吉联广播不可用：" + err.getClass().getSimpleName());
        }
    }

    /**
     * Promotes a candidate to the peer, which requires a candidate entry from
     * onConnectionStateChange, no existing peer and pairing permission. It starts a new session:
     * MTU taken from the candidate, a fresh random session id, an empty reassembler and an
     * activity timestamp. Failing selection drops the device.
     */
    private boolean selectPeer(BluetoothDevice device, String evidence) {
        if (isPeer(device)) return true;
        Integer candidateMtu = candidates.get(device.getAddress());
        if (gattServer == null || connectedDevice != null || candidateMtu == null
                || !isPairingCandidate(device)) {
            rejectDevice(device, "吉联握手对象不可用");
            return false;
        }
        connectedDevice = device;
        mtu = candidateMtu;
        candidates.remove(device.getAddress());
        // Random unsigned 32-bit id; 0 is mapped to 1 so a session id is never 0 while a peer is
        // selected.
        sessionId = random.nextInt() & 0xffff_ffffL;
        if (sessionId == 0) sessionId = 1;
        reassembler.reset();
        lastActivityTime = SystemClock.elapsedRealtime();
        // The rebuild runs first because it may bump the revision, e.g. from 1 to 2 on the first
        // selection after a reset, and the guard must start at that new revision.
        rebuildConfig();
        sessionGuard.reset(sessionId, revision);
        log("peer selected evidence=" + evidence + " mtu=" + mtu);
        setState("找到吉联，正在确认连接");
        return true;
    }

    /**
     * Marks a config send as wanted; sendConfig decides whether it can go now, otherwise the
     * watchdog or the next notification completion retries.
     */
    private void requestSync() {
        configPending = true;
        sendConfig();
    }

    /**
     * Rejecting the peer restarts the whole server; rejecting any other device only forgets the
     * candidate and drops its connection.
     */
    private void rejectDevice(BluetoothDevice device, String reason) {
        log("reject reason=" + reason + " isPeer=" + isPeer(device));
        if (isPeer(device)) fail(reason);
        else {
            candidates.remove(device.getAddress());
            BluetoothGattServer server = gattServer;
            if (server != null) {
                try { server.cancelConnection(device); } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Splits configBytes into fragments and queues them at once, under one id taken from an 8-bit
     * counter. It proceeds only with a pending request, a subscribed or HELLO peer, built config
     * and nothing in flight. Sends are spaced at least 200 ms apart.
     */
    private void sendConfig() {
        if (!configPending || !subscribed && !helloReceived || configBytes == null || configInFlight) return;
        long now = SystemClock.elapsedRealtime();
        // A zero timestamp means no throttle, which rebuildConfig uses to let a resync go out
        // immediately.
        if (lastConfigSentTime != 0L && now - lastConfigSentTime < 200L) return;
        lastConfigSentTime = now;
        configInFlight = true;
        configPending = false;
        log("config queued mtu=" + mtu + " length=" + configBytes.length);
        // ATT notifications carry MTU minus 3 bytes, and 4 more go to the fragment header. At MTU
        // 23, a 40-byte config becomes 16, 16 and 8 bytes at indices 0, 1 and 2, the last flagged;
        // at MTU 247 the payload is capped at 240.
        int max = Math.min(240, mtu - 7);
        int id = (++configSequence) & 0xff;
        int offset = 0;
        int index = 0;
        while (offset < configBytes.length) {
            int size = Math.min(max, configBytes.length - offset);
            // Fragment header: 0xA3, config id, fragment index, last-fragment flag.
            byte[] fragment = new byte[4 + size];
            fragment[0] = (byte) 163;
            fragment[1] = (byte) id;
            fragment[2] = (byte) index;
            fragment[3] = (offset + size == configBytes.length) ? (byte) 1 : 0;
            System.arraycopy(configBytes, offset, fragment, 4, size);
            fragmentQueue.add(fragment);
            offset += size;
            index++;
        }
        sendNextNotification();
    }

    /**
     * Recomputes the wire config from DeviceRepository. It compares the enabled and binding
     * revisions and the binding bytes against the last pass, and tracks per-device revisions for
     * debouncing. Any difference bumps the revision and resets the listener; with a live peer that
     * already has config, it also begins a resync on the same GATT link. The watchdog and each
     * reassembled frame trigger it, so it must stay cheap and idempotent when nothing changed.
     */
    private void rebuildConfig() {
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        StringBuilder state = new StringBuilder()
                .append(deviceSource.getEnabledRevision()).append('/').append(deviceSource.getBindingRevision(""));
        int count = 0;
        LinkedHashMap<String, Long> nextTimes = new LinkedHashMap<>();
        ArrayList<String> changedMembers = new ArrayList<>();
        for (DeviceRepository.DeviceInfo entry : deviceSource.loadProfiles()) {
            // Entries with an invalid MAC, simulated ids, and one fixed address are kept out of
            // the wire map and out of revision tracking.
            if (!RelayProtocol.isMac(entry.mac) || SimulatedDevices.isSimulatedId(entry.mac)
                    || "02:45:56:43:43:01".equals(entry.mac)) continue;
            long memberRevision = deviceSource.getCombinedRevision(entry.mac);
            nextTimes.put(entry.mac, memberRevision);
            Long previous = lastSeenTimes.get(entry.mac);
            // A device whose combined revision moved is debounced for DEBOUNCE_MS, even if the
            // wire bytes end up unchanged.
            if (previous != null && previous != memberRevision) {
                changedMembers.add(entry.mac);
                blockedUntil.put(entry.mac, SystemClock.elapsedRealtime() + DEBOUNCE_MS);
            }
            // At most 32 entries, each 7 bytes: 6 MAC bytes, then 1 if the device is enabled and
            // GATT-confirmed, else 0. The count byte stays at or below 32.
            if (deviceSource.hasDevice(entry.mac) && count < 32) {
                try {
                    map.write(RelayProtocol.parseMac(entry.mac), 0, 6);
                    map.write(deviceSource.isDeviceEnabled(entry.mac) && deviceSource.isGattConfirmed(entry.mac) ? 1 : 0);
                    count++;
                } catch (IllegalArgumentException ignored) { }
            }
        }
        byte[] bindings = map.toByteArray();
        state.append(java.util.Arrays.toString(bindings));
        String next = state.toString();
        // Replacing the map drops devices no longer listed, and the retainAll below clears their
        // debounce entries too.
        lastSeenTimes.clear();
        lastSeenTimes.putAll(nextTimes);
        blockedUntil.keySet().retainAll(nextTimes.keySet());
        boolean changed = !next.equals(lastLocalState);
        // A resync applies only to a change on a link that already has a config; the first build
        // for a new peer just bumps the revision.
        boolean transportChanged = changed && configBytes != null && connectedDevice != null;
        if (changed) {
            if (transportChanged) {
                // Remember the old revision so packets still in flight for it are accepted
                // while synchronising.
                acceptedRevisions.add(revision);
                if (acceptedRevisions.size() > 32) {
                    acceptedRevisions.remove(acceptedRevisions.iterator().next());
                }
            }
            lastLocalState = next;
            // Wraps within 32 bits and skips 0, e.g. 0xFFFFFFFF becomes 0 and then 1.
            revision = (revision + 1L) & 0xffff_ffffL;
            if (revision == 0L) revision = 1L;
            listener.reset();
        } else if (!changedMembers.isEmpty()) {
            log("local input mapping changed; retaining GATT and wire configuration");
            // The wire encoding stays unchanged; only the listener forgets these devices.
            for (String key : changedMembers) listener.forgetDevice(key);
        }
        // Config layout: type byte 2, session id and revision as uint32, binding count, the bond
        // cache identity bytes, then the bindings.
        map = new ByteArrayOutputStream();
        map.write(2);
        RelayProtocol.writeUint32(map, sessionId);
        RelayProtocol.writeUint32(map, revision);
        map.write(count);
        byte[] identity = pairingStore.getIdentity();
        map.write(identity, 0, identity.length);
        map.write(bindings, 0, bindings.length);
        configBytes = map.toByteArray();
        sessionGuard.setSequence(revision);
        // A resync drops readiness, holds type-3 packets, sets a 12 s deadline checked by the
        // watchdog, and clears the send throttle so the new config goes out at once.
        if (transportChanged) {
            ready = false;
            synchronizing = true;
            pendingPackets.clear();
            lastActivityTime = SystemClock.elapsedRealtime();
            syncDeadline = lastActivityTime + 12_000L;
            sessionGuard.resetSequence(revision);
            lastConfigSentTime = 0L;
            log("transport configuration changed; synchronizing on existing GATT");
            setState("正在同步吉联设备配置");
            requestSync();
        }
    }

    /**
     * Starts at most one notification at a time, echo packets before config fragments, without
     * removing it from its queue. The head is only polled in onNotificationSent, so a failure here
     * leaves it queued until the reset.
     */
    private void sendNextNotification() {
        if (notifying || (!subscribed && !helloReceived) || connectedDevice == null || gattServer == null) return;
        // inFlightBytes is set even when both queues are empty, so a stale value is never left
        // behind.
        byte[] next = packetQueue.isEmpty() ? fragmentQueue.peek() : packetQueue.peek();
        inFlightBytes = next;
        if (next == null) return;
        downlinkCharacteristic.setValue(next);
        notifying = true;
        lastNotifyTime = SystemClock.elapsedRealtime();
        try {
            if (!gattServer.notifyCharacteristicChanged(connectedDevice, downlinkCharacteristic, false)) {
                fail("吉联通知发送失败");
            }
        } catch (Exception err) {
            fail("吉联通知不可用：" + err.getClass().getSimpleName());
        }
    }

    /**
     * Returns all per-connection state to its initial values and tells the listener to reset. The
     * revision, pairing window, generation and backoff survive, so revisions keep increasing
     * across restarts.
     */
    private void resetState() {
        candidates.clear();
        connectedDevice = null;
        subscribed = ready = notifying = false;
        deviceInfo = null; healthReport = null;
        sessionId = 0;
        configBytes = null;
        lastLocalState = "";
        mtu = 23; configInFlight = false; configPending = false; lastConfigSentTime = 0L;
        synchronizing = false; acceptedRevisions.clear(); pendingPackets.clear();
        lastSeenTimes.clear(); blockedUntil.clear(); helloReceived = false; responseFlagCompat = false;
        fragmentQueue.clear(); packetQueue.clear(); inFlightBytes = null;
        reassembler.reset();
        // The guard is reset with session 0 and the surviving revision, so no frame matches until
        // a new peer is selected.
        sessionGuard.reset(0L, revision);
        listener.reset();
    }

    /**
     * The generation is bumped first so callbacks queued from the old server or advertiser are
     * discarded; close errors are ignored, as the objects are dropped anyway.
     */
    private void stopServerInternal() {
        generation++;
        if (advertiser != null && advertiseCallback != null) {
            try { advertiser.stopAdvertising(advertiseCallback); } catch (Exception ignored) { }
        }
        advertiser = null; advertiseCallback = null;
        if (gattServer != null) {
            try { gattServer.close(); } catch (Exception ignored) { }
        }
        gattServer = null;
        resetState();
    }

    private void retryStart() { if (running) startServer(); }

    /**
     * Every failure tears down the server completely and, while running, schedules a single
     * restart. Removing earlier callbacks means several failures in a row still leave only one
     * pending retry. Delays run 1, 2, 4, 8 and 16 s, then 30 s, since the doubling is capped.
     */
    private void onFailure(String reason) {
        log("failure=" + reason + " ready=" + ready + " subscribed=" + subscribed
                + " hello=" + helloReceived + " responseFlagCompat=" + responseFlagCompat
                + " notifying=" + notifying + " retryMs=" + retryDelayMs);
        stopServerInternal();
        setState(reason + "，等待重试");
        handler.removeCallbacks(retryRunnable);
        if (running) {
            handler.postDelayed(retryRunnable, retryDelayMs);
            retryDelayMs = Math.min(30_000, retryDelayMs * 2);
        }
    }

    /**
     * The common failure path; it resets progress first, unlike the direct onFailure call in
     * startServer.
     */
    private void fail(String reason) {
        progress.reset();
        onFailure(reason);
    }

    /**
     * Peers are matched by address, since callbacks may hand over different BluetoothDevice
     * objects for the same device.
     */
    private boolean isPeer(BluetoothDevice device) {
        return connectedDevice != null && connectedDevice.getAddress().equals(device.getAddress());
    }

    /**
     * Answers a write with success and no payload; it does nothing after the server is closed and
     * swallows stack errors.
     */
    private void sendWriteResponse(BluetoothDevice device, int requestId) {
        BluetoothGattServer server = gattServer;
        if (server == null) return;
        try {
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        } catch (Exception ignored) { }
    }

    public BluetoothRelayServer(
            Context context, Handler handler, DeviceRepository deviceSource,
            RelayListener listener) {
        this.context = context;
        this.handler = handler;
        this.deviceSource = deviceSource;
        this.listener = listener;
        this.pairingStore = new BondCache(context);
    }

    /**
     * Idempotent while running. An unbound server opens a 120 s pairing window; the watchdog
     * starts 1 s later and keeps running until stop.
     */
    public void start() {
        if (running) return;
        running = true;
        retryDelayMs = 1000;
        log("start bound=" + !pairingStore.getBoard().isEmpty());
        if (pairingStore.getBoard().isEmpty()) pairWindowEnd = SystemClock.elapsedRealtime() + 120_000;
        startServer();
        handler.postDelayed(watchdogRunnable, 1000);
    }

    /**
     * Clearing running first stops onFailure from scheduling a restart during this teardown.
     */
    public void stop() {
        log("stop requested");
        running = false;
        progress.reset();
        handler.removeCallbacks(retryRunnable);
        handler.removeCallbacks(watchdogRunnable);
        stopServerInternal();
        setState("吉联已停止");
    }

    /**
     * Forgets the bound board and opens a new 120 s window, then restarts the server so only
     * devices connecting inside that window can pair.
     */
    public void pair() {
        progress.reset();
        log("pair requested; openWindowMs=" + 120_000);
        pairingStore.setBoard("");
        pairWindowEnd = SystemClock.elapsedRealtime() + 120_000;
        if (running) { stopServerInternal(); startServer(); }
        else start();
    }

    public String getState() { return state; }
    /**
     * Both fields are volatile, so other threads see a consistent ready state without going
     * through the handler.
     */
    public boolean isReady() { return ready && connectedDevice != null; }
    public BoardVersion getDeviceInfo() { return deviceInfo; }
    public HealthReport getHealthReport() { return healthReport; }
}
