// Stand-in for the head unit's adbd on 127.0.0.1: CNXN, AUTH (token, signature, public key), the STLS upgrade to TLS 1.3, shell,v2 streams run with /bin/sh, and the sync service (SEND, RECV, STAT) under a root folder.
package com.android.adbd;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class AdbdStandIn implements Closeable {
    public enum Mode { PLAIN, TLS }

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257, STLS = 0x534c5453;
    static final int VERSION = 0x01000000, MAX_DATA = 4096;
    static final byte[] DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14};

    private final Mode mode;
    private final File root;
    private final ServerSocket server;
    private final List<RSAPublicKey> authorized = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private volatile boolean acceptNewKeys = true;
    private volatile File binDir;
    private SSLContext tls;

    /** Listens on a free loopback port; the sync service and the shells work under root. */
    public AdbdStandIn(Mode mode, File root) throws IOException {
        this.mode = mode;
        this.root = root;
        root.mkdirs();
        server = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "adbd-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    /** Whether an unknown key that the client offers is allowed, as the user's answer to the prompt. */
    public void setAcceptNewKeys(boolean accept) { acceptNewKeys = accept; }

    /** A folder put first on the shells' PATH (tools of the head unit that a run provides). */
    public void setBinDir(File dir) { binDir = dir; }

    /** Authorises a key given as the ADB public key line (base64 blob, a name, a NUL). */
    public void authorize(byte[] keyLine) throws Exception { authorized.add(parseKeyLine(keyLine)); }

    public int authorizedCount() { return authorized.size(); }

    /** The shell commands run so far, in order ("" for a shell fed on stdin). */
    public List<String> commands() { return Collections.unmodifiableList(new ArrayList<>(commands)); }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) {}
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread t = new Thread(() -> serve(socket), "adbd-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket plain) {
        try (Socket socket = plain) {
            Message hello = Message.read(socket.getInputStream());
            if (hello.command != CNXN) return;
            Connection connection;
            if (mode == Mode.TLS) {
                Message.write(socket.getOutputStream(), STLS, VERSION, 0, new byte[0]);
                Message reply = Message.read(socket.getInputStream());
                if (reply.command != STLS) return;
                SSLSocket secure = (SSLSocket) tlsContext().getSocketFactory()
                        .createSocket(socket, "127.0.0.1", socket.getPort(), true);
                sockets.add(secure);
                secure.setUseClientMode(false);
                secure.setNeedClientAuth(true);
                secure.setEnabledProtocols(new String[]{"TLSv1.3"});
                secure.startHandshake();
                connection = new Connection(secure.getInputStream(), secure.getOutputStream());
            } else {
                connection = new Connection(socket.getInputStream(), socket.getOutputStream());
                if (!authenticate(connection)) return;
            }
            // The connection banner lists only the shell_v2 feature and a 4096-byte maximum
            // payload, where adbd announces many features and a larger limit.
            connection.send(CNXN, VERSION, MAX_DATA, ("device::ro.product.name=standin;"
                    + "ro.product.model=standin;features=shell_v2").getBytes(StandardCharsets.UTF_8));
            connection.run();
        } catch (Exception ignored) {
            // A dropped or refused client ends its connection only.
        }
    }

    /** Token, then a signature that one authorised key verifies, or a new key when allowed. */
    private boolean authenticate(Connection connection) throws Exception {
        byte[] token = new byte[20];
        while (true) {
            new SecureRandom().nextBytes(token);
            connection.send(AUTH, 1, 0, token);
            Message answer = Message.read(connection.in);
            if (answer.command != AUTH) return false;
            if (answer.arg0 == 2) {
                for (RSAPublicKey key : authorized) if (verifies(key, token, answer.payload)) return true;
                continue;
            }
            if (answer.arg0 == 3 && acceptNewKeys) {
                authorized.add(parseKeyLine(answer.payload));
                return true;
            }
            return false;
        }
    }

    private static boolean verifies(RSAPublicKey key, byte[] token, byte[] signature) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plain = cipher.doFinal(signature);
            byte[] expected = Arrays.copyOf(DIGEST_INFO, 35);
            System.arraycopy(token, 0, expected, 15, 20);
            return Arrays.equals(plain, expected);
        } catch (Exception wrongKey) {
            return false;
        }
    }

    /** The ADB key blob: word count, n0inv, modulus and R^2 as little-endian words, exponent. */
    static RSAPublicKey parseKeyLine(byte[] line) throws Exception {
        String text = new String(line, StandardCharsets.UTF_8).replace("\0", "").trim();
        int space = text.indexOf(' ');
        byte[] blob = Base64.getDecoder().decode(space < 0 ? text : text.substring(0, space));
        ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        int words = buffer.getInt();
        buffer.getInt();
        byte[] modulus = new byte[words * 4];
        buffer.get(modulus);
        buffer.position(buffer.position() + words * 4);
        int exponent = buffer.getInt();
        byte[] bigEndian = new byte[modulus.length + 1];
        for (int i = 0; i < modulus.length; i++) bigEndian[modulus.length - i] = modulus[i];
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(bigEndian), BigInteger.valueOf(exponent)));
    }

    /** A self-signed server identity made once with the JDK's keytool; clients must hold an authorised key. */
    private synchronized SSLContext tlsContext() throws Exception {
        if (tls != null) return tls;
        File store = new File(root, ".adbd-identity.p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "adbd", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=adbd", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "adbdpass", "-keypass", "adbdpass")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) { keys.load(input, "adbdpass".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "adbdpass".toCharArray());
        TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                RSAPublicKey offered = (RSAPublicKey) chain[0].getPublicKey();
                for (RSAPublicKey key : authorized) if (key.getModulus().equals(offered.getModulus())) return;
                throw new CertificateException("Unknown ADB key");
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Server only");
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(managers.getKeyManagers(), new TrustManager[]{trust}, new SecureRandom());
        return tls = context;
    }

    static final class Message {
        final int command, arg0, arg1;
        final byte[] payload;

        Message(int command, int arg0, int arg1, byte[] payload) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.payload = payload;
        }

        static Message read(InputStream raw) throws IOException {
            DataInputStream in = new DataInputStream(raw);
            byte[] header = new byte[24];
            in.readFully(header);
            ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int command = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt(), length = b.getInt();
            b.getInt();
            if (b.getInt() != ~command || length < 0 || length > 1 << 20) throw new IOException("Bad ADB message");
            byte[] payload = new byte[length];
            in.readFully(payload);
            return new Message(command, arg0, arg1, payload);
        }

        static void write(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
            int sum = 0;
            for (byte value : payload) sum += value & 0xff;
            out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0)
                    .putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command).array());
            out.write(payload);
            out.flush();
        }
    }

    /** One authenticated client: its streams by the stand-in's local id. */
    private final class Connection {
        final InputStream in;
        final OutputStream out;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        final AtomicInteger nextId = new AtomicInteger(1);

        Connection(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        synchronized void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
            Message.write(out, command, arg0, arg1, payload);
        }

        void run() throws IOException {
            try {
                while (true) {
                    Message m = Message.read(in);
                    if (m.command == OPEN) {
                        String destination = new String(m.payload, StandardCharsets.UTF_8).replace("\0", "");
                        int local = nextId.getAndIncrement();
                        Stream stream = new Stream(this, local, m.arg0);
                        // Only the exact prefixes shell,v2: and shell,v2,raw: open a shell. adbd
                        // also takes other comma-separated options, such as TERM= or pty, before
                        // the colon; those destinations get CLSE here.
                        if (destination.startsWith("shell,v2,raw:") || destination.startsWith("shell,v2:")) {
                            streams.put(local, stream);
                            send(OKAY, local, m.arg0, new byte[0]);
                            stream.startShell(destination.substring(destination.indexOf(':') + 1));
                        } else if (destination.equals("sync:")) {
                            streams.put(local, stream);
                            send(OKAY, local, m.arg0, new byte[0]);
                            stream.startSync();
                        } else {
                            send(CLSE, 0, m.arg0, new byte[0]);
                        }
                    } else if (m.command == WRTE) {
                        Stream stream = streams.get(m.arg1);
                        if (stream != null) {
                            stream.input.feed(m.payload);
                            send(OKAY, m.arg1, m.arg0, new byte[0]);
                        }
                    } else if (m.command == CLSE) {
                        Stream stream = streams.remove(m.arg1);
                        if (stream != null) stream.closedByClient();
                    }
                }
            } finally {
                for (Stream stream : streams.values()) stream.closedByClient();
            }
        }
    }

    /** Bytes the client wrote to one stream; empty array marks its end. */
    private static final class QueueInput extends InputStream {
        private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        private byte[] current = new byte[0];
        private int offset;
        private boolean ended;

        void feed(byte[] data) { if (data.length > 0) queue.add(data); }

        void end() { queue.add(new byte[0]); }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (offset >= current.length) {
                if (ended) return -1;
                try {
                    current = queue.take();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                offset = 0;
                if (current.length == 0) ended = true;
            }
            int n = Math.min(len, current.length - offset);
            System.arraycopy(current, offset, b, off, n);
            offset += n;
            return n;
        }
    }

    private final class Stream {
        final Connection connection;
        final int local, remote;
        final QueueInput input = new QueueInput();
        volatile Process process;
        volatile boolean closed;

        Stream(Connection connection, int local, int remote) {
            this.connection = connection;
            this.local = local;
            this.remote = remote;
        }

        void write(byte[] data) throws IOException {
            for (int at = 0; at < data.length && !closed; at += MAX_DATA) {
                connection.send(WRTE, local, remote, Arrays.copyOfRange(data, at, Math.min(data.length, at + MAX_DATA)));
            }
        }

        void finish() {
            if (closed) return;
            closed = true;
            connection.streams.remove(local);
            try { connection.send(CLSE, local, remote, new byte[0]); } catch (IOException ignored) {}
        }

        void closedByClient() {
            closed = true;
            input.end();
            Process p = process;
            if (p != null) p.destroy();
        }

        /** shell v2: packets of id, little-endian length, data; 0 stdin, 1 stdout, 2 stderr, 3 exit, 4 close stdin. */
        void startShell(String command) throws IOException {
            commands.add(command);
            // Runs /bin/sh with root as its folder, on plain pipes. adbd uses the device's
            // /system/bin/sh and gives an interactive shell a pty.
            ProcessBuilder builder = command.isEmpty() ? new ProcessBuilder("/bin/sh")
                    : new ProcessBuilder("/bin/sh", "-c", command);
            builder.directory(root);
            File bin = binDir;
            if (bin != null) builder.environment().put("PATH", bin.getPath() + File.pathSeparator
                    + builder.environment().getOrDefault("PATH", "/usr/bin:/bin"));
            Process p = builder.start();
            process = p;
            daemon(() -> {
                try (OutputStream stdin = p.getOutputStream()) {
                    DataInputStream packets = new DataInputStream(input);
                    while (true) {
                        int id = packets.readUnsignedByte();
                        byte[] size = new byte[4];
                        packets.readFully(size);
                        byte[] data = new byte[ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                        packets.readFully(data);
                        // Only stdin (0) and close-stdin (4) packets have an effect. Window-size
                        // packets (5), which adbd uses to resize a pty, are read and dropped.
                        if (id == 0) { stdin.write(data); stdin.flush(); }
                        else if (id == 4) return;
                    }
                } catch (IOException ended) {
                    // The client closed its side or the shell exited.
                }
            });
            Thread out = daemon(() -> pump(p.getInputStream(), 1));
            Thread err = daemon(() -> pump(p.getErrorStream(), 2));
            daemon(() -> {
                try {
                    int code = p.waitFor();
                    out.join();
                    err.join();
                    write(packet(3, new byte[]{(byte) code}));
                } catch (Exception ignored) {
                } finally {
                    finish();
                }
            });
        }

        private void pump(InputStream source, int id) {
            byte[] buffer = new byte[MAX_DATA - 5];
            try {
                int n;
                while ((n = source.read(buffer)) > 0) write(packet(id, Arrays.copyOf(buffer, n)));
            } catch (IOException ignored) {
            }
        }

        /** sync: requests of a 4-letter id and a little-endian length; paths live under root. */
        void startSync() {
            daemon(() -> {
                DataInputStream in = new DataInputStream(input);
                try {
                    while (true) {
                        String id = readId(in);
                        int length = readInt(in);
                        if (id.equals("QUIT")) break;
                        byte[] arg = new byte[length];
                        in.readFully(arg);
                        String path = new String(arg, StandardCharsets.UTF_8);
                        // Only SEND, RECV, STAT and QUIT are served. LIST and the v2 requests that
                        // adbd also knows (STA2, LIS2, SND2, RCV2) get a FAIL reply, which ends
                        // the sync stream.
                        if (id.equals("SEND")) receiveFile(in, path);
                        else if (id.equals("RECV")) sendFile(path);
                        else if (id.equals("STAT")) stat(path);
                        else { fail("unsupported " + id); break; }
                    }
                } catch (IOException ended) {
                    // The client closed the stream.
                } finally {
                    finish();
                }
            });
        }

        private void receiveFile(DataInputStream in, String spec) throws IOException {
            // The mode after the last comma is dropped, so the file keeps whatever mode the host
            // gives new files. adbd applies the sent mode to the file it writes.
            int comma = spec.lastIndexOf(',');
            File target = local(comma < 0 ? spec : spec.substring(0, comma));
            target.getParentFile().mkdirs();
            try (OutputStream file = new FileOutputStream(target)) {
                while (true) {
                    String id = readId(in);
                    int length = readInt(in);
                    if (id.equals("DONE")) {
                        target.setLastModified(length * 1000L);
                        break;
                    }
                    if (!id.equals("DATA")) throw new IOException("Bad sync data");
                    byte[] data = new byte[length];
                    in.readFully(data);
                    file.write(data);
                }
            }
            write(syncHeader("OKAY", 0));
        }

        private void sendFile(String path) throws IOException {
            File source = local(path);
            if (!source.isFile()) { fail("No such file"); return; }
            try (InputStream file = new FileInputStream(source)) {
                byte[] buffer = new byte[MAX_DATA - 8];
                int n;
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                while ((n = file.read(buffer)) > 0) {
                    chunk.reset();
                    chunk.write(syncHeader("DATA", n));
                    chunk.write(buffer, 0, n);
                    write(chunk.toByteArray());
                }
            }
            write(syncHeader("DONE", 0));
        }

        private void stat(String path) throws IOException {
            File file = local(path);
            ByteBuffer reply = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            reply.put("STAT".getBytes(StandardCharsets.US_ASCII));
            // Modes are fixed at 0755 for folders and 0644 for files rather than read from the
            // file as adbd does.
            reply.putInt(file.exists() ? (file.isDirectory() ? 0040755 : 0100644) : 0);
            reply.putInt((int) file.length()).putInt((int) (file.lastModified() / 1000));
            write(reply.array());
        }

        private void fail(String message) throws IOException {
            byte[] text = message.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(syncHeader("FAIL", text.length));
            out.write(text);
            write(out.toByteArray());
        }

        private File local(String path) throws IOException {
            // Every path is mapped under root and any path containing ".." is refused, while adbd
            // takes absolute device paths as they are.
            if (path.contains("..")) throw new IOException("Path outside the device");
            return new File(root, path.startsWith("/") ? path.substring(1) : path);
        }
    }

    private static byte[] packet(int id, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) id).putInt(data.length).put(data).array();
    }

    private static byte[] syncHeader(String id, int value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.getBytes(StandardCharsets.US_ASCII)).putInt(value).array();
    }

    private static String readId(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    private static int readInt(DataInputStream in) throws IOException {
        byte[] value = new byte[4];
        in.readFully(value);
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static Thread daemon(Runnable body) {
        Thread thread = new Thread(body, "adbd-stream");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
