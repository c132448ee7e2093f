// Stand-in for the Say app's local PCM receiver on 127.0.0.1: takes the "SAY1say" handshake, answers 'O' (or the reply it was told to give), then reads 960-byte frames of 48 kHz mono PCM16 and counts what it got.
package com.like.say;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class SayPcmStandIn implements Closeable {
    public static final int FRAME_BYTES = 960;

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final AtomicInteger handshakes = new AtomicInteger();
    private volatile char reply = 'O';
    private volatile String lastHello = "";

    /** Port 0 picks a free port; the program's default is 43761. */
    public SayPcmStandIn(int port) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        Thread accept = new Thread(this::acceptLoop, "say-pcm-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    /** The byte sent after the handshake: 'O' accepted, 'B' busy, 'E' unsupported. */
    public void setReply(char value) { reply = value; }

    public String lastHello() { return lastHello; }

    public int handshakes() { return handshakes.get(); }

    public synchronized int bytes() { return received.size(); }

    public synchronized int frames() { return received.size() / FRAME_BYTES; }

    /** Everything received after the handshake, as little-endian 16-bit samples. */
    public synchronized short[] samples() {
        byte[] data = received.toByteArray();
        short[] out = new short[data.length / 2];
        for (int i = 0; i < out.length; i++) out[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        return out;
    }

    /** Waits until at least count whole frames arrived or the time is up. */
    public boolean awaitFrames(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (frames() < count && System.currentTimeMillis() < end) Thread.sleep(5);
        return frames() >= count;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(socket);
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] hello = new byte[7];
        in.readFully(hello);
        lastHello = new String(hello, StandardCharsets.US_ASCII);
        // Only the Say handshake counts; a stray connection to the port is answered 'E'.
        if ("SAY1say".equals(lastHello)) handshakes.incrementAndGet();
        char answer = "SAY1say".equals(lastHello) ? reply : 'E';
        socket.getOutputStream().write(answer);
        socket.getOutputStream().flush();
        if (answer != 'O') return;
        byte[] frame = new byte[FRAME_BYTES];
        while (true) {
            try {
                in.readFully(frame);
            } catch (EOFException end) {
                return;
            }
            synchronized (this) {
                received.write(frame, 0, frame.length);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
