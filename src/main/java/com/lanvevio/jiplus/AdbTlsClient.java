/*
 * Opens an ADB session to a daemon on loopback: it sends a plaintext CNXN, accepts the device's
 * STLS offer, replies STLS, then upgrades the same TCP socket to TLS 1.3 with a client certificate
 * built from the caller's key pair. After the handshake it reads the device's encrypted CNXN,
 * requires the shell_v2 feature, and wraps the TLS socket in a dadb AdbConnection that open and
 * getConnection hand out. The socket and connection fields are volatile, and connect re-checks the
 * closed flag between steps, so close from another thread aborts a connect in progress.
 */
package com.lanvevio.jiplus;

import dadb.AdbConnection;
import dadb.AdbReader;
import dadb.AdbStream;
import dadb.AdbWriter;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import okio.Okio;

/** Application-level STLS framing is still ADB; only its post-handshake session is TLS 1.3. */
final class AdbTlsClient implements Closeable {
    /**
     * Command word the device sends to offer TLS and the client echoes back to accept; compared
     * with the first header int, read little-endian.
     */
    static final int STLS_COMMAND = 0x534c5453;
    static final int CNXN_COMMAND = 0x4e584e43;
    static final int PROTOCOL_VERSION = 0x01000000;
    /**
     * Max payload we advertise in CNXN arg1; also the cap on the payload size handed to
     * AdbConnection.
     */
    static final int MAX_PAYLOAD_SIZE = 4096;

    /**
     * Holds the plain socket first, then the TLS socket once it exists, so close shuts whichever
     * layer is current.
     */
    private volatile Socket socket;
    private volatile AdbConnection connection;
    /**
     * Set only by close and never cleared, so after close every checkOpen throws and the instance
     * cannot be reconnected.
     */
    private volatile boolean closed;

    /**
     * Port must be 1..65535 and timeoutMs at least 1, or it throws before any socket exists; any
     * failure after that closes the whole client and rethrows.
     */
    void connect(int port, KeyPair keyPair, Runnable beforeConnect, int timeoutMs) throws Exception {
        if (port < 1 || port > 65535 || timeoutMs < 1) {
            throw new IllegalArgumentException("ADB TLS endpoint/timeout");
        }
        try {
            checkOpen();
            Socket plainSocket = new Socket();
            // Published before the blocking connect so a concurrent close can interrupt it.
            socket = plainSocket;
            checkOpen();
            // The TCP connect uses a fixed 2500 ms limit; timeoutMs only governs reads.
            plainSocket.connect(new InetSocketAddress("127.0.0.1", port), 2500);
            plainSocket.setSoTimeout(timeoutMs);
            plainSocket.setTcpNoDelay(true);
            checkOpen();
            // Runs on the calling thread after TCP is up but before any ADB bytes are written.
            beforeConnect.run();
            writePacket(plainSocket.getOutputStream(), CNXN_COMMAND, PROTOCOL_VERSION, MAX_PAYLOAD_SIZE,
                    "host::features=shell_v2;\0".getBytes(StandardCharsets.UTF_8));
            AdbPacket offer = readPacket(plainSocket.getInputStream());
            // The device must answer STLS with version PROTOCOL_VERSION, arg1 zero and an empty
            // payload; a plain CNXN or anything else fails here.
            if (offer.command != STLS_COMMAND || offer.arg0 != PROTOCOL_VERSION
                    || offer.arg1 != 0 || offer.payload.length != 0) {
                throw new IOException("ADB TLS endpoint did not offer supported STLS");
            }
            // After our STLS reply both sides begin the TLS handshake on the same TCP stream.
            writePacket(plainSocket.getOutputStream(), STLS_COMMAND, PROTOCOL_VERSION, 0, new byte[0]);
            checkOpen();

            SSLContext context = SSLContext.getInstance("TLSv1.3");
            X509Certificate certificate = AdbCertificateFactory.createCertificate(keyPair);
            context.init(new KeyManager[]{keyManager(keyPair.getPrivate(), certificate)},
                    new TrustManager[]{trustManager()}, new SecureRandom());

            // autoClose is true, so closing the TLS socket also closes plainSocket.
            SSLSocket tlsSocket = (SSLSocket) context.getSocketFactory().createSocket(plainSocket,
                    "127.0.0.1", port, true);
            // Swapped in before the handshake so close can interrupt startHandshake.
            socket = tlsSocket;
            checkOpen();
            tlsSocket.setUseClientMode(true);
            tlsSocket.setEnabledProtocols(new String[]{"TLSv1.3"});
            tlsSocket.setSoTimeout(timeoutMs);
            tlsSocket.startHandshake();
            checkOpen();

            // The first packet inside TLS must be the device's CNXN.
            AdbPacket cnxn = readPacket(tlsSocket.getInputStream());
            // Version must be at least PROTOCOL_VERSION and max payload between 4096 and 1048576
            // inclusive.
            if (cnxn.command != CNXN_COMMAND || cnxn.arg0 < PROTOCOL_VERSION
                    || cnxn.arg1 < MAX_PAYLOAD_SIZE || cnxn.arg1 > 1048576) {
                throw new IOException("Invalid encrypted ADB CNXN");
            }
            String banner = new String(cnxn.payload, StandardCharsets.UTF_8);
            if (!banner.startsWith("device::")) throw new IOException("Invalid encrypted ADB banner");
            Set<String> features = new HashSet<String>();
            // Example: "device::ro.x=1;features=shell_v2,cmd\0" loses its prefix and NUL, splits
            // into "ro.x=1" and "features=shell_v2,cmd", and yields features {shell_v2, cmd}.
            for (String property : banner.substring("device::".length()).replace("\0", "").split(";")) {
                if (property.startsWith("features=")) {
                    features.addAll(Arrays.asList(property.substring("features=".length()).split(",")));
                }
            }
            if (!features.contains("shell_v2")) {
                throw new AdbClient.AdbSetupRequiredException(
                        "此 TLS ADB 不支持执行结果确认，请检查车机调试服务");
            }
            // Version comes from the device's arg0 and payload size is min(arg1, 4096); a device
            // offering 262144 gets 4096.
            connection = new AdbConnection(new AdbReader(Okio.source(tlsSocket)),
                    new AdbWriter(Okio.sink(tlsSocket)), tlsSocket, features,
                    cnxn.arg0, Math.min(cnxn.arg1, 4096));
            // If close ran before connection was assigned it could not close it; this check then
            // throws, and the catch calls close again, which does.
            checkOpen();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * Offers one alias, "installation", and only for RSA; any other key type gets a null alias, so
     * no client certificate is sent. The server-side methods mirror the client ones.
     */
    static X509KeyManager keyManager(final PrivateKey privateKey, final X509Certificate certificate) {
        return new X509KeyManager() {
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return "RSA".equals(keyType) ? new String[]{"installation"} : null;
            }

            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return getClientAliases(keyType, issuers);
            }

            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                // Returns the alias as soon as RSA is among the key types the handshake offers.
                for (String keyType : keyTypes) if ("RSA".equals(keyType)) return "installation";
                return null;
            }

            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return "RSA".equals(keyType) ? "installation" : null;
            }

            public X509Certificate[] getCertificateChain(String alias) {
                return "installation".equals(alias) ? new X509Certificate[]{certificate} : null;
            }

            public PrivateKey getPrivateKey(String alias) {
                return "installation".equals(alias) ? privateKey : null;
            }
        };
    }

    private static X509TrustManager trustManager() {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // The context is used only as a client, so any client-chain check is rejected.
                throw new CertificateException("Client-only context");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // The daemon must present exactly one certificate.
                if (chain == null || chain.length != 1) {
                    throw new CertificateException("Expected local adbd certificate");
                }
                try {
                    // Accepted when inside its validity period and its signature verifies with its
                    // own public key.
                    chain[0].checkValidity();
                    chain[0].verify(chain[0].getPublicKey());
                } catch (Exception e) {
                    throw new CertificateException("Invalid local adbd certificate", e);
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    /**
     * Header is six little-endian ints: command, arg0, arg1, length, checksum and a magic that
     * must equal ~command; length must be 0..65536. Checksum is the unsigned byte sum, so payload
     * {0x01, 0xFF} sums to 256; a zero checksum skips the comparison.
     */
    static AdbPacket readPacket(InputStream raw) throws IOException {
        byte[] header = new byte[24];
        // DataInputStream adds no buffering, so wrapping per call consumes only this packet's
        // bytes and leaves the next packet on the stream.
        new DataInputStream(raw).readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = buffer.getInt();
        int arg0 = buffer.getInt();
        int arg1 = buffer.getInt();
        int length = buffer.getInt();
        int checksum = buffer.getInt();
        if (buffer.getInt() != ~command || length < 0 || length > 65536) {
            throw new IOException("Invalid ADB handshake packet");
        }
        byte[] payload = new byte[length];
        new DataInputStream(raw).readFully(payload);
        int actual = 0;
        for (byte value : payload) actual += value & 0xff;
        if (checksum != 0 && checksum != actual) throw new IOException("Invalid ADB handshake checksum");
        return new AdbPacket(command, arg0, arg1, payload);
    }

    private void checkOpen() throws IOException {
        if (closed) throw new IOException("Closed");
    }

    /**
     * Same layout as readPacket with the checksum always filled; for CNXN the magic ~0x4e584e43 is
     * 0xb1a7b1bc.
     */
    static void writePacket(OutputStream raw, int command, int arg0, int arg1, byte[] payload)
            throws IOException {
        int checksum = 0;
        for (byte value : payload) checksum += value & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length)
                .putInt(checksum).putInt(~command);
        raw.write(header.array());
        raw.write(payload);
        // Flushed so the packet is sent before the caller blocks reading the reply.
        raw.flush();
    }

    /**
     * Throws when closed or before connect has finished.
     */
    AdbConnection getConnection() throws IOException {
        checkOpen();
        AdbConnection value = connection;
        if (value == null) throw new IOException("ADB TLS not connected");
        return value;
    }

    @Override
    public void close() {
        // Marked first so a connect in progress fails at its next checkOpen.
        closed = true;
        Socket value = socket;
        // Closing the socket also releases any thread blocked reading from it.
        if (value != null) try { value.close(); } catch (IOException ignored) {}
        AdbConnection activeConnection = connection;
        if (activeConnection != null) activeConnection.close();
    }

    /**
     * Same guards as getConnection, then delegates to AdbConnection.open.
     */
    AdbStream open(String destination) throws Exception {
        checkOpen();
        AdbConnection value = connection;
        if (value == null) throw new IOException("ADB TLS not connected");
        return value.open(destination);
    }

    /**
     * Decoded handshake packet; the constructor keeps the payload array it is given.
     */
    static final class AdbPacket {
        final int command;
        final int arg0;
        final int arg1;
        final byte[] payload;

        AdbPacket(int command, int arg0, int arg1, byte[] payload) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.payload = payload;
        }
    }
}
