package com.lanvevio.jiplus;

import dadb.AdbConnection;
import dadb.AdbKeyPair;
import dadb.AdbReader;
import dadb.AdbStream;
import dadb.AdbWriter;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.crypto.Cipher;

import okio.Okio;

final class AdbClient implements Closeable {
    static final String LOCALHOST_ADDRESS = "127.0.0.1";

    static final class ShellOutput {
        final int exitCode;
        final String output;

        final boolean truncated;

        ShellOutput(int exitCode, String output) {
            this(exitCode, output, false);
        }

        ShellOutput(int exitCode, String output, boolean truncated) {
            this.exitCode = exitCode;
            this.output = output;
            this.truncated = truncated;
        }
    }

    static final class AdbSetupRequiredException extends IOException {
        final String message;

        AdbSetupRequiredException(String message) {
            super(message);
            this.message = message;
        }
    }

    private static final ScheduledThreadPoolExecutor deadlineExecutor = createExecutor();
    private volatile AdbConnection connection;
    private volatile Socket socket;

    private volatile boolean closed;

    private static AdbConnection handshake(Socket socket, KeyPair keyPair) throws Exception {
        java.io.OutputStream out = socket.getOutputStream();
        java.io.InputStream in = socket.getInputStream();

        byte[] banner = "host::features=shell_v2;\u0000".getBytes(StandardCharsets.UTF_8);
        AdbTlsClient.writePacket(out, 0x4E584E43, 0x01000000, 4096, banner);

        AdbTlsClient.AdbPacket response = AdbTlsClient.readPacket(in);
        if (response.command == 0x48545541) {
            if (response.arg0 != 1 || response.arg1 != 0 || response.payload.length != 20) {
                throw new IOException("Invalid ADB auth challenge");
            }
            // SHA-1 DigestInfo prefix followed by the 20-byte challenge token
            byte[] digestInfo = Arrays.copyOf(
                    new byte[]{0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
                            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14},
                    35
            );
            System.arraycopy(response.payload, 0, digestInfo, 15, 20);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
            AdbTlsClient.writePacket(out, 0x48545541, 2, 0, cipher.doFinal(digestInfo));
            response = AdbTlsClient.readPacket(in);
            if (response.command == 0x48545541) {
                throw new AdbSetupRequiredException(
                        "独立 ADB 授权已失效，请到“设置 → 灯效与后台 → 独立 ADB 配置”重新连接并完成调试授权");
            }
        }
        if (response.command != 0x4E584E43
                || response.arg0 < 0x01000000 || response.arg1 < 4096 || response.arg1 > 1048576) {
            throw new IOException("Invalid ADB CNXN");
        }
        String raw = new String(response.payload, StandardCharsets.UTF_8);
        if (!raw.startsWith("device::")) {
            throw new IOException("Invalid ADB banner");
        }
        Set<String> features = new HashSet<>();
        for (String part : raw.substring(8).replace("\u0000", "").split(";")) {
            if (part.startsWith("features=")) {
                features.addAll(Arrays.asList(part.substring(9).split(",")));
            }
        }
        if (!features.contains("shell_v2")) {
            throw new AdbSetupRequiredException("此 ADB 不支持执行结果确认，请检查车机调试服务");
        }
        AdbReader adbReader = new AdbReader(Okio.source(socket));
        AdbWriter adbWriter = new AdbWriter(Okio.sink(socket));
        return new AdbConnection(adbReader, adbWriter, socket, features, response.arg0, Math.min(response.arg1, 4096));
    }

    private void connect(int port, KeyPair keyPair, byte[] publicDer, Runnable onCertificatePossible,
            int timeoutMs, boolean authenticated) throws Exception {
        if (port < 1 || port > 65535 || timeoutMs < 1) {
            throw new IllegalArgumentException("ADB endpoint/timeout");
        }
        if (closed) {
            throw new IOException("Closed");
        }
        Socket local;
        if (socket != null || connection != null || tlsClient != null) {
            throw new IOException("ADB client already used");
        }
        socket = local = new Socket();
        try {
            if (closed) {
                throw new IOException("Closed");
            }
            local.setSoTimeout(timeoutMs);
            local.connect(new InetSocketAddress(LOCALHOST_ADDRESS, port), 2500);
            if (closed) {
                throw new IOException("Closed");
            }
            onCertificatePossible.run();
            if (closed) {
                throw new IOException("Closed");
            }
            AdbConnection adbConnection = authenticated
                    ? AdbConnection.Companion.connect(local, new AdbKeyPair(keyPair.getPrivate(), publicDer))
                    : AdbClient.handshake(local, keyPair);
            connection = adbConnection;
            if (closed) {
                throw new IOException("Closed");
            }
            if (!adbConnection.supportsFeature("shell_v2")) {
                throw new AdbSetupRequiredException("此 ADB 不支持执行结果确认，请检查车机调试服务");
            }
            if (closed) {
                throw new IOException("Closed");
            }
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private static ScheduledThreadPoolExecutor createExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> AdbClient.newDaemonThread(r));
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private static void noop() {
    }

    private static Thread newDaemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "jiplus-adb-deadline");
        thread.setDaemon(true);
        return thread;
    }

    // ADB RSA public key layout: word count, -1/n mod 2^32, modulus, R^2 mod n, exponent (little-endian)
    static byte[] encodeAdbPublicKey(RSAPublicKey publicKey) {
        BigInteger n = publicKey.getModulus();
        BigInteger r = BigInteger.ONE.shiftLeft(32);
        if (n.bitLength() != 2048) {
            throw new IllegalArgumentException("RSA 2048 required");
        }
        ByteBuffer buffer = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        BigInteger mod = n.mod(r);
        buffer.putInt(64).putInt(mod.modInverse(r).negate().intValue());
        BigInteger[] values = new BigInteger[]{n, BigInteger.ONE.shiftLeft(4096).mod(n)};
        for (BigInteger value : values) {
            for (int i = 0; i < 64; i++) {
                buffer.putInt(value.shiftRight(i * 32).intValue());
            }
        }
        buffer.putInt(publicKey.getPublicExponent().intValue());
        return buffer.array();
    }

    AdbConnection getConnection() throws IOException {
        if (closed) {
            throw new IOException("Closed");
        }
        AdbConnection c;
        if (tlsClient != null) {
            c = tlsClient.getConnection();
        } else {
            c = connection;
        }
        if (c == null) {
            throw new IOException("Not connected");
        }
        return c;
    }

    void connectWithAuth(int port, KeyPair keyPair, byte[] publicDer, Runnable onCertificatePossible) throws Exception {
        connectWithAuthTimeout(port, keyPair, publicDer, onCertificatePossible, 45_000);
    }

    void connectWithAuthTimeout(int port, KeyPair keyPair, byte[] publicDer, Runnable onCertificatePossible,
            int timeoutMs) throws Exception {
        connect(port, keyPair, publicDer, onCertificatePossible, timeoutMs, true);
    }

    void connectPlain(int port, KeyPair keyPair, int timeoutMs) throws Exception {
        connect(port, keyPair, null, AdbClient::noop, timeoutMs, false);
    }

    private volatile AdbTlsClient tlsClient;

    void connectTlsDefault(int port, KeyPair keyPair, byte[] publicDer, Runnable onCertificatePossible)
            throws Exception {
        connectTls(port, keyPair, publicDer, onCertificatePossible, 45_000);
    }

    void connectTls(int port, KeyPair keyPair, byte[] publicDer, Runnable onCertificatePossible,
            int timeoutMs) throws Exception {
        if (port < 1 || port > 65535 || timeoutMs < 1) {
            throw new IllegalArgumentException("ADB TLS endpoint/timeout");
        }
        if (closed) {
            throw new IOException("Closed");
        }
        if (socket != null || connection != null || tlsClient != null) {
            throw new IOException("ADB client already used");
        }
        AdbTlsClient local = new AdbTlsClient();
        tlsClient = local;
        if (closed) {
            local.close();
            throw new IOException("Closed");
        }
        Future<?> deadline = deadlineExecutor.schedule(this::close, timeoutMs + 2500L, java.util.concurrent.TimeUnit.MILLISECONDS);
        try {
            local.connect(port, keyPair, onCertificatePossible, timeoutMs);
            if (closed) {
                throw new IOException("Closed");
            }
        } catch (Exception e) {
            local.close();
            throw e;
        } finally {
            deadline.cancel(false);
        }
    }

    AdbStream openShell() throws Exception {
        if (closed || connection == null && tlsClient == null) {
            throw new IOException("Closed");
        }
        if (tlsClient != null) {
            return tlsClient.open("shell,v2,raw:");
        }
        return connection.open("shell,v2,raw:");
    }

    ShellOutput execute(String command) throws Exception {
        return executeWithDeadline(command, 15, false);
    }

    ShellOutput executeWithDeadline(String command, int timeoutSeconds,
            boolean allowTruncatedOutput) throws Exception {
        if (timeoutSeconds < 1 || timeoutSeconds > 60) {
            throw new IllegalArgumentException("ADB deadline");
        }
        if (closed || connection == null && tlsClient == null) {
            throw new IOException("Closed");
        }
        Future<?> deadline = deadlineExecutor.schedule(this::close, timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS);
        ShellOutput r;
        try {
            AdbStream shellStream = openShell();
            byte[] payload;
            readLoop:
            {
                try {
                    payload = (command + "\nexit\n").getBytes(StandardCharsets.UTF_8);
                    shellStream.getSink()
                            .writeByte(0)
                            .writeIntLe(payload.length)
                            .write(payload)
                            .flush();
                    java.io.ByteArrayOutputStream stdout = new java.io.ByteArrayOutputStream();
                    boolean truncated = false;
                    // shell v2 packets: id byte, little-endian length, payload; id 3 carries the exit code
                    while (true) {
                        int packetType = shellStream.getSource().readByte() & 0xFF;
                        int size = shellStream.getSource().readIntLe();
                        if (size < 0 || size > 65536 || !allowTruncatedOutput && stdout.size() + size > 65536) {
                            throw new AdbSetupRequiredException("ADB 返回数据过长，未确认配置成功");
                        }
                        payload = shellStream.getSource().readByteArray(size);
                        if (packetType == 3) {
                            if (size != 1) {
                                throw new AdbSetupRequiredException("ADB 缺少有效退出状态");
                            }
                            r = new ShellOutput(payload[0] & 0xFF, new String(stdout.toByteArray(),
                                    StandardCharsets.UTF_8), truncated);
                            break readLoop;
                        }
                        if (packetType == 1 || packetType == 2) {
                            int kept = Math.min(size, 65536 - stdout.size());
                            stdout.write(payload, 0, kept);
                            truncated |= kept < size;
                        } else {
                            throw new AdbSetupRequiredException("ADB 返回未知执行状态");
                        }
                    }
                } catch (Throwable throwable) {
                    if (shellStream == null) {
                        throw throwable;
                    }
                    try {
                        shellStream.close();
                    } catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                    }
                    throw throwable;
                }
            }
            shellStream.close();
        } finally {
            deadline.cancel(false);
        }
        return r;
    }

    @Override
    public void close() {
        closed = true;
        Socket local = socket;
        if (local != null) {
            try {
                local.close();
            } catch (IOException ignored) {
            }
        }
        AdbTlsClient tls = tlsClient;
        if (tls != null) {
            tls.close();
        }
        AdbConnection c = connection;
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
