/*
 * Streams fixed-size PCM frames to a receiver on the loopback address over a non-blocking TCP
 * channel, using a selector so every wait has a deadline. connect makes up to three attempts, each
 * connecting, writing the handshake and reading a one-byte reply; only an accept reply keeps the
 * channel, and a busy reply is retried after a growing pause. writeFrame may only follow a
 * successful connect; each call checks that the receiver has sent nothing, then writes one frame
 * within its own deadline. close may run on another thread: it sets the stop flag, wakes and
 * closes the selector and channel, and the checkStopped call in every loop turns that into an
 * InterruptedIOException.
 */
package com.lanvevio.jiplus;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

final class PcmStreamClient implements Closeable {
    static final int DEFAULT_PORT = 43761;
    static final int SAMPLE_RATE = 48_000;
    static final int FRAME_SIZE = 960;
    static final String HANDSHAKE = "SAY1say";
    /**
     * One 3-second deadline covers a whole attempt: connecting, writing the handshake and reading
     * the reply.
     */
    private static final long CONNECT_TIMEOUT_NS = 3_000_000_000L;
    private static final long DEFAULT_WRITE_TIMEOUT_NS = 500_000_000L;

    private final int port;
    /**
     * Reused by every writeFrame call to probe for unexpected incoming bytes.
     */
    private final ByteBuffer ackBuffer = ByteBuffer.allocate(1);
    /**
     * Volatile because close sets it from a different thread than the one running the connect and
     * write loops.
     */
    private volatile boolean stopped;
    private SocketChannel channel;
    private Selector selector;
    /**
     * Set only on an accept reply; the finally block in connect uses it to decide whether to close
     * the channel.
     */
    private boolean connected;

    PcmStreamClient() {
        this(DEFAULT_PORT);
    }

    PcmStreamClient(int port) {
        if (port < 1 || port > 65_535) throw new IllegalArgumentException();
        this.port = port;
    }

    void connect() throws IOException {
        for (int i = 0; i < 3; i++) {
            checkStopped();
            try {
                SocketChannel ch = SocketChannel.open();
                Selector sel = null;
                try {
                    sel = Selector.open();
                    // Locked with close: if close already ran, checkStopped throws and the finally
                    // block closes this channel and selector; otherwise close will find and close
                    // them.
                    synchronized (this) {
                        checkStopped();
                        channel = ch;
                        selector = sel;
                    }
                    // Non-blocking mode makes every wait go through the selector, where it is
                    // bounded and can be woken by close.
                    ch.configureBlocking(false);
                    ch.socket().setTcpNoDelay(true);
                    long deadline = System.nanoTime() + CONNECT_TIMEOUT_NS;

                    ch.connect(new InetSocketAddress(
                            InetAddress.getByAddress(new byte[]{127, 0, 0, 1}),
                            port));
                    while (!ch.finishConnect()) waitReady(ch, sel, SelectionKey.OP_CONNECT, deadline);
                    writeFully(ch, sel, ByteBuffer.wrap(HANDSHAKE.getBytes(StandardCharsets.US_ASCII)), deadline);

                    // A fresh buffer, separate from ackBuffer, holds the handshake reply.
                    ByteBuffer ack = ByteBuffer.allocate(1);
                    while (ack.position() == 0) {
                        int read = ch.read(ack);
                        if (read < 0) throw new IOException("Say 已断开，请检查激活状态和后台接收");
                        if (read == 0) waitReady(ch, sel, SelectionKey.OP_READ, deadline);
                    }
                    // Single-byte reply: 'O' accepted, 'E' unsupported protocol, 'B' output busy
                    byte result = ack.get(0);
                    if (result == 'O') {
                        connected = true;
                        return;
                    }
                    if (result == 'E') throw new IOException("Say 不支持当前推流协议，请更新 Say 后重试");
                    if (result != 'B') throw new IOException("Say 返回了无效响应，请更新 Say 后重试");
                    // A busy reply on the third attempt gives up; earlier ones fall through the
                    // finally block, which closes this channel, and sleep before retrying.
                    if (i == 2) throw new IOException("Say 车外输出被占用，请结束其他播放或喊话后重试");
                } finally {
                    // Runs on every exception and on a busy retry, so only a connected channel
                    // outlives this attempt.
                    if (!connected) {
                        ch.close();
                        if (sel != null) sel.close();
                    }
                }
                // Pauses 250 ms after the first busy reply and 500 ms after the second; the third
                // never gets here.
                sleepFor((i + 1) * 250L);
            } catch (ConnectException e) {
                throw new IOException("无法连接 Say，请更新 Say 并开启“实时推流 → 后台接收”", e);
            }
        }
    }

    void writeFrame(byte[] pcm) throws IOException {
        if (pcm.length != FRAME_SIZE) throw new IllegalArgumentException("PCM frame must contain 960 bytes");
        checkStopped();
        SocketChannel ch;
        Selector sel;
        synchronized (this) {
            ch = channel;
            sel = selector;
        }
        if (!connected || ch == null || sel == null) throw new IOException("Say 尚未接收音频");

        // After the handshake the receiver is expected to stay silent: the non-blocking read
        // returns 0 when nothing arrived, -1 means the peer closed, and any byte stops the stream.
        ackBuffer.clear();
        int read = ch.read(ackBuffer);
        if (read < 0) throw new IOException("Say 接收已停止，请检查授权和接收开关后重新开始");
        if (read > 0) throw new IOException("Say 推流响应异常，已停止");

        // Each frame gets its own 500 ms deadline, unlike connect's shared one.
        writeFully(ch, sel, ByteBuffer.wrap(pcm), System.nanoTime() + DEFAULT_WRITE_TIMEOUT_NS);
    }

    @Override
    public synchronized void close() {
        stopped = true;
        connected = false;
        Selector currentSelector = selector;
        if (currentSelector != null) {
            // Wakes a thread blocked in select so its next checkStopped sees the stop flag.
            currentSelector.wakeup();
            try { selector.close(); } catch (IOException ignored) {}
        }
        SocketChannel currentChannel = channel;
        if (currentChannel != null) try { currentChannel.close(); } catch (IOException ignored) {}
    }

    private void waitReady(SocketChannel ch, Selector sel, int operations, long deadline) throws IOException {
        checkStopped();
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) throw new IOException("Say 连接超时，请检查激活状态和后台接收");
        try {
            // Re-registering an already registered channel updates its interest set for this wait.
            ch.register(sel, operations);
            // Waits at most 50 ms so the stop flag is rechecked often; with 0.4 ms left, 400000 /
            // 1000000 is 0, clamped to 1 because select(0) waits without limit.
            sel.select(Math.max(1, Math.min(50, remaining / 1_000_000)));
            // The caller's loop retries the channel operation itself, so the selected keys are
            // just discarded.
            sel.selectedKeys().clear();
        } catch (ClosedSelectorException | CancelledKeyException e) {
            checkStopped();
            throw e;
        }
    }

    private void writeFully(SocketChannel ch, Selector sel, ByteBuffer buf, long deadline)
            throws IOException {
        while (buf.hasRemaining()) {
            checkStopped();
            if (System.nanoTime() >= deadline) {
                throw new IOException("Say 推流超时，已停止；请检查后台接收后重试");
            }
            if (ch.write(buf) == 0) waitReady(ch, sel, SelectionKey.OP_WRITE, deadline);
        }
    }

    private void checkStopped() throws InterruptedIOException {
        if (stopped || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Say 推流已停止");
    }

    static void sleepFor(long millis) throws IOException {
        try { Thread.sleep(millis); }
        catch (InterruptedException exception) {
            // Restores the interrupt flag so later checkStopped calls also see the stop.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Say 推流已停止");
        }
    }
}
