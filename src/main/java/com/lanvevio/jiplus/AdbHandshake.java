package com.lanvevio.jiplus;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class AdbHandshake implements Closeable {
    private static final int CNXN = 1314410051;
    private static final int STLS = 1397511251;
    private static final int AUTH = 1213486401;
    private static final int ADB_VERSION = 16777216;
    private static final int MAX_DATA = 4096;

    /**
     * Both fields are volatile so that a close on another thread is seen by the thread inside
     * performHandshake.
     */
    private volatile boolean closed;
    private volatile Socket socket;

    AdbPortScanner.ConnectMode performHandshake(final int port, final int timeoutMs)
        throws IOException {
        if (port < 1 || port > 65535 || timeoutMs < 1) throw new IllegalArgumentException();
        final Socket socket = new Socket();
        // The socket is published before the cancel check, so a racing close either closes this
        // socket or is caught by that check.
        this.socket = socket;
        try {
            if (closed) throw new IOException("Cancelled");
            // Bound even a SYN that neither succeeds nor receives an immediate reset.
            socket.connect(new InetSocketAddress("127.0.0.1", port), timeoutMs);
            // Read timeout, so that readFully below cannot block forever on a silent peer.
            socket.setSoTimeout(timeoutMs);
            if (closed) throw new IOException("Cancelled");
            final byte[] body = "host::features=shell_v2;\0".getBytes(StandardCharsets.UTF_8);
            int checksum = 0;
            // Sums bytes as unsigned, so a byte 0xFF adds 255 rather than -1; the int sum wraps on
            // overflow.
            for (byte value : body) checksum += value & 0xff;
            final OutputStream out = socket.getOutputStream();
            // The header's magic field is the bitwise complement of the command.
            out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(CNXN)
                .putInt(ADB_VERSION).putInt(MAX_DATA).putInt(body.length).putInt(checksum)
                .putInt(~CNXN).array());
            out.write(body); out.flush();

            final DataInputStream in = new DataInputStream(socket.getInputStream());
            final byte[] headerBytes = new byte[24]; in.readFully(headerBytes);
            final ByteBuffer header = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN);
            final int command = header.getInt(), version = header.getInt();
            header.getInt(); // peer's max data size, not needed here
            final int payloadLength = header.getInt()
                , expectedChecksum = header.getInt();
            // The payload length is bounded before it sizes the buffer, so a bad header cannot
            // force a huge allocation.
            if (header.getInt() != ~command || payloadLength < 0 || payloadLength > 65536) {
                throw new IOException("Invalid ADB greeting");
            }
            final byte[] payload = new byte[payloadLength]; in.readFully(payload);
            int actualChecksum = 0; for (byte value : payload) actualChecksum += value & 0xff;
            // A header checksum of 0 is accepted without comparing it.
            if (expectedChecksum != 0 && expectedChecksum != actualChecksum) {
                throw new IOException("Invalid ADB checksum");
            }
            // STLS with exactly ADB_VERSION and an empty payload means the daemon requires TLS.
            if (command == STLS && version == ADB_VERSION && payloadLength == 0) {
                return AdbPortScanner.ConnectMode.TLS;
            }
            // AUTH with a first argument of 1 and a 20-byte payload counts as a plain endpoint
            // asking for authentication.
            if (command == AUTH && version == 1 && payloadLength == 20) {
                return AdbPortScanner.ConnectMode.PLAIN;
            }
            // Any other reply must be CNXN with a version of at least ADB_VERSION and a nonempty
            // payload.
            if (command != CNXN || version < ADB_VERSION || payloadLength <= 0) {
                throw new IOException("Not an ADB connection endpoint");
            }
            return AdbPortScanner.ConnectMode.PLAIN;
        } finally { socket.close(); }
    }

    /**
     * closed is never reset, so any later handshake on this object throws "Cancelled" once its
     * socket is created.
     */
    @Override public void close() {
        closed = true;
        final Socket current = socket;
        if (current != null) try {current.close();} catch (IOException ignored) {}
    }}
