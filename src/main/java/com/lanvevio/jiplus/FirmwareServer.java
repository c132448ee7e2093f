/*
 * Serves one file over a small HTTP/1.1 server, at a path built from random bytes, bound to the
 * local address the robot can reach. An accept thread admits connections only from the expected
 * host, at most two at a time. Each runs on its own daemon thread and handles a single request.
 * All handlers share one RandomAccessFile and report the absolute byte offset sent to the progress
 * listener. close stops the loop, drops open clients and closes the file.
 */
package com.lanvevio.jiplus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.LongConsumer;

/** Small HTTP range server that serves one firmware file only to the robot's address on the local network. */
final class FirmwareServer implements AutoCloseable {
    private final File firmware;
    private final String expectedHost;
    private final LongConsumer progressListener;
    private final String path;
    private final Set<Socket> clients = new HashSet<>();
    private RandomAccessFile firmwareFile;
    private long fileLength;
    private ServerSocket server;
    private volatile boolean stopped;

    FirmwareServer(File firmware, String expectedHost, LongConsumer progressListener) {
        this.firmware = firmware;
        this.expectedHost = expectedHost;
        this.progressListener = progressListener;
        byte[] tokenBytes = new byte[24];
        new SecureRandom().nextBytes(tokenBytes);
        // The path holds SecureRandom bytes, so a request must use the URL that startOn returns;
        // any other path gets 404.
        this.path = "/" + EvaFirmwareUtils.toHex(tokenBytes) + ".arc";
    }

    String startOnLocalNetwork() throws Exception {
        if (!EvaProtocol.isPrivateAddress(expectedHost)) {
            throw new IOException("机器人网络地址无效");
        }
        InetAddress local;
        // Connecting a UDP socket sends nothing, but the OS picks a route. getLocalAddress then
        // gives the interface that faces the robot.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(expectedHost), 443);
            local = socket.getLocalAddress();
        }
        if (!EvaProtocol.isPrivateAddress(local.getHostAddress())) {
            throw new IOException("未找到 EVA 可访问的本地网络");
        }
        return startOn(local);
    }

    String startOn(InetAddress address) throws Exception {
        // The file opens here, so no request is served before startOn. Its length is fixed here
        // for all range checks.
        firmwareFile = new RandomAccessFile(firmware, "r");
        fileLength = firmwareFile.length();
        server = new ServerSocket();
        // Port 0 asks the OS for a free port, which is read back to build the URL.
        server.bind(new InetSocketAddress(address, 0));
        ServerSocket current = server;
        Thread thread = new Thread(() -> acceptLoop(current), "eva-firmware-server");
        thread.setDaemon(true);
        thread.start();
        return "http://" + address.getHostAddress() + ":" + current.getLocalPort() + path;
    }

    private void acceptLoop(ServerSocket current) {
        while (!stopped) {
            try {
                Socket socket = current.accept();
                boolean accepted;
                synchronized (clients) {
                    // Another address, a third concurrent client, or a connection after close is
                    // closed at once.
                    accepted = !stopped && clients.size() < 2
                            && expectedHost.equals(socket.getInetAddress().getHostAddress());
                    if (accepted) {
                        clients.add(socket);
                    }
                }
                if (!accepted) {
                    socket.close();
                    continue;
                }
                Thread worker = new Thread(() -> serveClient(socket), "eva-firmware-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException error) {
                break;
            }
        }
    }

    private void serveClient(Socket socket) {
        try {
            handleRequest(socket);
        } catch (Exception ignored) {
        } finally {
            synchronized (clients) {
                clients.remove(socket);
            }
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void handleRequest(Socket socket) throws Exception {
        socket.setSoTimeout(15_000);
        InputStream input = new BufferedInputStream(socket.getInputStream());
        OutputStream output = new BufferedOutputStream(socket.getOutputStream());
        String[] requestLine = readLine(input).split(" ");
        String rangeHeader = "";
        int headerBytes = 0;
        // At most 8192 header characters in total and 39 lines before the blank line; a non-empty
        // 40th line throws. EOF reads as an empty line and ends the loop.
        for (int header = 0; header < 40; header++) {
            String line = readLine(input);
            headerBytes += line.length();
            if (headerBytes > 8192) {
                throw new IOException("header limit");
            }
            if (line.isEmpty()) {
                break;
            }
            if (header == 39) {
                throw new IOException("header count");
            }
            if (line.toLowerCase(Locale.ROOT).startsWith("range:")) {
                rangeHeader = line.substring(6).trim();
            }
        }
        boolean headOnly = requestLine.length == 3 && requestLine[0].equals("HEAD");
        if (requestLine.length != 3 || (!requestLine[0].equals("GET") && !headOnly) || !requestLine[1].equals(path)) {
            writeResponse(output, "404 Not Found", 0, "");
            return;
        }
        long start = 0;
        long end = fileLength - 1;
        boolean partial = !rangeHeader.isEmpty();
        if (partial) {
            // Accepts only a single "bytes=start-" or "bytes=start-end" range. Suffix ranges such
            // as "bytes=-500", and lists of ranges, get 416.
            if (!rangeHeader.matches("bytes=[0-9]+-[0-9]*")) {
                writeResponse(output, "416 Range Not Satisfiable", 0, "Content-Range: bytes */" + fileLength + "\r\n");
                return;
            }
            String[] bounds = rangeHeader.substring(6).split("-", -1);
            try {
                start = Long.parseLong(bounds[0]);
                if (!bounds[1].isEmpty()) {
                    end = Long.parseLong(bounds[1]);
                }
            } catch (NumberFormatException error) {
                // A number too long for a long becomes fileLength, so the check below answers 416.
                start = fileLength;
            }
            // Example with a 1000-byte file: "bytes=200-" sends bytes 200 to 999, 800 in all, with
            // Content-Range bytes 200-999/1000. "bytes=200-1000" gets 416 because end must be
            // below fileLength.
            if (start >= fileLength || end < start || end >= fileLength) {
                writeResponse(output, "416 Range Not Satisfiable", 0, "Content-Range: bytes */" + fileLength + "\r\n");
                return;
            }
        }
        long remaining = end - start + 1;
        writeResponse(output, partial ? "206 Partial Content" : "200 OK", remaining,
                partial ? "Content-Range: bytes " + start + "-" + end + "/" + fileLength + "\r\n" : "");
        if (headOnly) {
            return;
        }
        RandomAccessFile source = firmwareFile;
        // close may already have cleared the file. The headers have gone out, and the body is not
        // sent.
        if (source == null) {
            return;
        }
        byte[] buffer = new byte[32 * 1024];
        long sent = 0, lastProgress = 0;
        while (sent < remaining && !stopped) {
            int count;
            // Seek and read happen together under the file's lock because both client threads
            // share one file pointer.
            synchronized (source) {
                source.seek(start + sent);
                count = source.read(buffer, 0, (int) Math.min(buffer.length, remaining - sent));
            }
            if (count < 0) {
                throw new EOFException();
            }
            output.write(buffer, 0, count);
            sent += count;
            long now = System.nanoTime();
            // Progress goes out at most every half second during the copy, and once more after the
            // final flush.
            if (now - lastProgress > 500_000_000L) {
                progressListener.accept(start + sent);
                lastProgress = now;
            }
        }
        output.flush();
        progressListener.accept(start + sent);
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (;;) {
            int next = input.read();
            // LF ends a line and CR is dropped, so both CRLF and bare LF work. EOF returns what
            // was read. A line over 2048 bytes throws.
            if (next == -1 || next == '\n') {
                return bytes.toString("US-ASCII");
            }
            if (next != '\r') {
                bytes.write(next);
            }
            if (bytes.size() > 2048) {
                throw new IOException("header limit");
            }
        }
    }

    private static void writeResponse(OutputStream output, String status, long length, String extraHeaders)
            throws IOException {
        // extraHeaders must bring their own trailing CRLF, because the one added after them ends
        // the header block.
        output.write(("HTTP/1.1 " + status + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Accept-Ranges: bytes\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n"
                + extraHeaders + "\r\n").getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    @Override
    public void close() {
        // stopped is set first so the accept and copy loops exit. Closing the server socket
        // unblocks accept, and closing the clients unblocks their I/O. The file is closed under
        // its lock, so it never closes while a seek and read are in progress.
        stopped = true;
        ServerSocket current = server;
        if (current != null) {
            try {
                current.close();
            } catch (Exception ignored) {
            }
        }
        server = null;
        synchronized (clients) {
            for (Socket socket : clients) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
            clients.clear();
        }
        RandomAccessFile source = firmwareFile;
        firmwareFile = null;
        if (source != null) {
            synchronized (source) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
