/*
 * The app's ADB client is tested against AdbdStandIn servers in PLAIN and TLS mode. The tests
 * cover key authorisation, port discovery through the stored port or a property lookup, the setup
 * messages for failures, and the raw packet codec. The session helper starts the server and stores
 * the port, and the tests connect themselves; @After closes the one stored server.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.android.adbd.AdbdStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The local ADB transport against the adbd stand-in: plain and TLS, keys, framing, discovery. */
@RunWith(RobolectricTestRunner.class)
public class AdbTransportTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private AdbdStandIn adbd;

    @After public void stop() throws IOException { if (adbd != null) adbd.close(); }

    private AdbSession session(AdbdStandIn.Mode mode, int storedPort) throws Exception {
        adbd = new AdbdStandIn(mode, folder.newFolder());
        // A positive storedPort is saved as given, so a test can point the app at a port other
        // than the server's; zero saves the server's own port. The session comes back unconnected.
        AdbPrefs.saveAdbPort(context, storedPort > 0 ? storedPort : adbd.port());
        return new AdbSession(context, true, key -> "");
    }

    @Test public void plainConnectAuthorisesStoredKeyAndRunsShell() throws Exception {
        AdbKeyStore key = AdbKeyStore.loadOrCreate(context);
        try (AdbSession s = session(AdbdStandIn.Mode.PLAIN, 0)) {
            s.connect(key, () -> { });
            AdbClient.ShellOutput out = s.execute("echo hello; exit 3");
            assertEquals(3, out.exitCode);
            assertEquals("hello\n", out.output);
        }
        // The new key was accepted exactly once.
        assertEquals(1, adbd.authorizedCount());
        // A successful connect saves the address it used.
        assertEquals("127.0.0.1:" + adbd.port(), AdbPrefs.getAdbAddress(context));
        // The key the stand-in kept now signs the plain handshake without a prompt.
        adbd.setAcceptNewKeys(false);
        try (AdbSession again = new AdbSession(context, true, k -> "")) {
            again.connectLocal(AdbKeyStore.loadExisting(context), 5000);
            assertEquals("ok\n", again.execute("echo ok").output);
        }
    }

    @Test public void tlsConnectUsesPairedKey() throws Exception {
        AdbKeyStore key = AdbKeyStore.loadOrCreate(context);
        try (AdbSession s = session(AdbdStandIn.Mode.TLS, 0)) {
            // The TLS route needs the key authorised before it connects.
            adbd.authorize(key.publicKeyLine);
            s.connectSecure(key, () -> { }, 10000);
            assertEquals("tls\n", s.execute("echo tls").output);
        }
        // The saved address is marked as TLS.
        assertTrue(AdbPrefs.getAdbAddress(context).endsWith(" TLS"));
    }

    @Test public void unknownKeyOnPlainHandshakeGivesSetupMessage() throws Exception {
        try (AdbSession s = session(AdbdStandIn.Mode.PLAIN, 0)) {
            // With new keys refused, the unknown key ends in the setup-required exception instead
            // of a prompt.
            adbd.setAcceptNewKeys(false);
            s.connectLocal(AdbKeyStore.loadOrCreate(context), 5000);
            fail();
        } catch (AdbClient.AdbSetupRequiredException e) {
            assertTrue(e.message.startsWith("独立 ADB 授权已失效"));
        }
    }

    @Test public void tlsPortFoundThroughSystemProperty() throws Exception {
        AdbKeyStore key = AdbKeyStore.loadOrCreate(context);
        adbd = new AdbdStandIn(AdbdStandIn.Mode.TLS, folder.newFolder());
        adbd.authorize(key.publicKeyLine);
        // The stored port is closed, so the TLS port must come from the lookup, which answers only
        // "service.adb.tls.port".
        AdbPrefs.saveAdbPort(context, closedPort());
        String port = String.valueOf(adbd.port());
        try (AdbSession s = new AdbSession(context, true,
                name -> name.equals("service.adb.tls.port") ? port : "")) {
            s.connectSecure(key, () -> { }, 10000);
            assertEquals("0\n", s.execute("echo $?").output);
        }
        // The port found that way is saved as the connected port.
        assertEquals(adbd.port(), AdbPrefs.getConnectedPort(context));
    }

    @Test public void closedPortGivesTheCodesMessage() throws Exception {
        AdbPrefs.saveAdbPort(context, closedPort());
        // The attempt runs on a worker because its wait uses the Robolectric clock, which only
        // this thread moves forward.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<?> attempt = worker.submit(() -> {
            try (AdbSession s = new AdbSession(context, true, key -> "")) {
                s.connect(AdbKeyStore.loadOrCreate(context), () -> { });
            }
            return null;
        });
        // Service discovery waits two seconds on the device clock.
        while (!attempt.isDone()) {
            // Four 500 ms steps pass the two-second wait; the 20 ms real sleep gives the worker
            // time to see each step.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        try {
            attempt.get();
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            // ExecutionException wraps the worker's exception, so its cause is cast to read the
            // message.
            assertEquals("未发现本机 ADB 连接端口，请确认车机已开启调试",
                    ((AdbClient.AdbSetupRequiredException) e.getCause()).message);
        } finally {
            worker.shutdown();
        }
    }

    @Test public void handshakeTellsPlainFromTls() throws Exception {
        try (AdbdStandIn plain = new AdbdStandIn(AdbdStandIn.Mode.PLAIN, folder.newFolder());
             AdbdStandIn tls = new AdbdStandIn(AdbdStandIn.Mode.TLS, folder.newFolder());
             AdbHandshake probe = new AdbHandshake(); AdbHandshake probe2 = new AdbHandshake()) {
            assertEquals(AdbPortScanner.ConnectMode.PLAIN, probe.performHandshake(plain.port(), 2000));
            assertEquals(AdbPortScanner.ConnectMode.TLS, probe2.performHandshake(tls.port(), 2000));
        }
    }

    @Test public void packetFramingChecksMagicAndChecksum() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AdbTlsClient.writePacket(out, AdbTlsClient.CNXN_COMMAND, 1, 2, new byte[]{(byte) 0xff, 0x01});
        byte[] frame = out.toByteArray();
        // A 24-byte header (command, arg0, arg1, length, checksum, magic) plus the 2-byte payload
        // gives 26 bytes.
        assertEquals(26, frame.length);
        // The checksum's low bytes at 16 and 17 hold the byte sum 0xff + 0x01 = 256.
        assertEquals(256, frame[16] & 0xff | (frame[17] & 0xff) << 8);
        AdbTlsClient.AdbPacket packet = AdbTlsClient.readPacket(new ByteArrayInputStream(frame));
        assertEquals(AdbTlsClient.CNXN_COMMAND, packet.command);
        assertEquals(2, packet.payload.length);
        byte[] badSum = frame.clone();
        // The payload's last byte becomes 0x02, so the sum is 257 and no longer matches.
        badSum[25] = 0x02;
        expectIo(badSum);
        byte[] badMagic = frame.clone();
        // Byte 20 starts the magic field, which must equal the command XOR 0xffffffff.
        badMagic[20] ^= 1;
        expectIo(badMagic);
        byte[] noSum = frame.clone();
        // Bytes 18 and 19 are already zero because 256 fits in two bytes, so the checksum is now
        // 0. readPacket then skips the check and accepts the changed payload.
        noSum[16] = 0;
        noSum[17] = 0;
        noSum[25] = 0x07;
        assertEquals(0x07, AdbTlsClient.readPacket(new ByteArrayInputStream(noSum)).payload[1]);
    }

    private static void expectIo(byte[] frame) {
        try {
            AdbTlsClient.readPacket(new ByteArrayInputStream(frame));
            fail();
        } catch (IOException expected) {
        }
    }

    private static int closedPort() throws IOException {
        // The port is bound and closed again before it is returned, so nothing listens on it at
        // that moment.
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    static String text(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }
}
