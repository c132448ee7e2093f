/*
 * Opens a root SSH session to a CP at a private IPv4 address, using password authentication and
 * accepting only a host key whose SHA-256 fingerprint matches a pinned value. After connecting,
 * the constructor uses execForText to confirm that the remote uid is 0 and the system is Linux,
 * and closes the session otherwise. Callers then run commands through execCommand, which supplies
 * optional stdin, caps stdout, discards stderr and enforces a deadline. close ends the session,
 * and any later command fails.
 */
package com.lanvevio.jiplus;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Base64;

final class RootSshSession implements AutoCloseable {
    private Session session;
    /**
     * Set during the last host-key check. It stays empty if the handshake never reached that
     * check, which lets the constructor tell a key mismatch from other connection failures.
     */
    private String lastFingerprint = "";

    static final class HostKeyMismatchException extends IOException {
        final String fingerprint;

        HostKeyMismatchException(String fingerprint) {
            super("请核对 CP 主机指纹：SHA256:" + fingerprint);
            this.fingerprint = fingerprint;
        }
    }

    static boolean isPrivateIPv4(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] n = new int[4];
        for (int i = 0; i < 4; i++) {
            // The pattern rejects empty parts, signs and leading zeros such as 010, so each part
            // parses to at most 999 before the range check.
            if (!parts[i].matches("0|[1-9][0-9]{0,2}")) return false;
            n[i] = Integer.parseInt(parts[i]);
            if (n[i] > 255) return false;
        }
        if (n[3] <= 0 || n[3] >= 255) return false;
        return n[0] == 10
                || (n[0] == 172 && n[1] >= 16 && n[1] <= 31)
                || (n[0] == 192 && n[1] == 168)
                || (n[0] == 198 && (n[1] == 18 || n[1] == 19));
    }

    RootSshSession(String host, String password, String pinnedFingerprint) throws Exception {
        if (!isPrivateIPv4(host)) throw new IOException("仅支持车内私有 IPv4 地址");
        JSch jsch = new JSch();
        // Accepts only a host key whose SHA-256 fingerprint equals the pinned one.
        jsch.setHostKeyRepository(new HostKeyRepository() {
            public int check(String ignored, byte[] key) {
                try {
                    // Unpadded Base64 of the key's SHA-256 digest, the form OpenSSH prints after
                    // SHA256:.
                    lastFingerprint = Base64.getEncoder().withoutPadding()
                            .encodeToString(MessageDigest.getInstance("SHA-256").digest(key));
                    return lastFingerprint.equals(pinnedFingerprint)
                            ? HostKeyRepository.OK
                            : HostKeyRepository.CHANGED;
                } catch (Exception e) {
                    return HostKeyRepository.CHANGED;
                }
            }
            // The repository stores no keys and ignores additions and removals, so the pin alone
            // decides whether a key is accepted.
            public HostKey[] getHostKey() { return new HostKey[0]; }
            public HostKey[] getHostKey(String h, String t) { return new HostKey[0]; }
            public void remove(String h, String t) {}
            public void remove(String h, String t, byte[] key) {}
            public String getKnownHostsRepositoryID() { return "Ji+ CP pins"; }
            public void add(HostKey key, UserInfo userInfo) {}
        });
        // The setting jiplus.cp.ssh ("host:port") dials the CP's SSH elsewhere, as a run points it
        // at a stand-in on 127.0.0.1; the address checked above stays the one named.
        String endpoint = System.getProperty("jiplus.cp.ssh", "");
        // Splits at the last colon, so only the text after it is the port. A non-numeric port
        // throws NumberFormatException, and an empty value or a leading colon dials host on port
        // 22.
        int colon = endpoint.lastIndexOf(':');
        session = colon > 0
                ? jsch.getSession("root", endpoint.substring(0, colon), Integer.parseInt(endpoint.substring(colon + 1)))
                : jsch.getSession("root", host, 22);
        session.setPassword(password);
        // With strict checking, the CHANGED result from the repository makes connect fail instead
        // of prompting.
        session.setConfig("StrictHostKeyChecking", "yes");
        session.setConfig("PreferredAuthentications", "password");
        session.setTimeout(12000);
        try {
            session.connect(6000);
        } catch (Exception connectFailure) {
            close();
            // A non-empty fingerprint that differs from the pin shows the key check caused the
            // failure, so the caller receives that fingerprint to verify.
            if (!lastFingerprint.isEmpty() && !lastFingerprint.equals(pinnedFingerprint)) {
                throw new HostKeyMismatchException(lastFingerprint);
            }
            throw new IOException("CP SSH 连接失败：请检查地址、服务及密码", connectFailure);
        }
        // Output is trimmed before the comparison, so the trailing newline from id -u or uname -s
        // does not matter.
        if (!"0".equals(execForText("id -u").trim()) || !"Linux".equals(execForText("uname -s").trim())) {
            close();
            throw new IOException("声音试验仅接受已授权 root 的 Linux CP");
        }
    }

    String execForText(String command) throws Exception {
        // Decodes at most 256 KiB of output as UTF-8; larger output fails inside execCommand.
        return new String(execCommand(command, null, 256 * 1024), "UTF-8");
    }

    byte[] execCommand(String command, byte[] input, int maxOutputBytes) throws Exception {
        // Fails once close has run or the session has dropped.
        if (session == null || !session.isConnected()) throw new IOException("CP 已断开");
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream limitedOut = new OutputStream() {
            public void write(int b) throws IOException {
                // Both write paths refuse any write that would push the buffer past
                // maxOutputBytes. For example, with a limit of 10, a 4-byte write after 8 bytes
                // fails.
                if (out.size() >= maxOutputBytes) throw new IOException("CP 响应过大");
                out.write(b);
            }
            public void write(byte[] b, int off, int len) throws IOException {
                if (out.size() + len > maxOutputBytes) throw new IOException("CP 响应过大");
                out.write(b, off, len);
            }
        };
        channel.setCommand(command);
        // A null input gives the command no stdin stream.
        channel.setInputStream(input == null ? null : new ByteArrayInputStream(input));
        channel.setOutputStream(limitedOut);
        // Standard error is discarded, so failures surface only through the exit status.
        channel.setErrStream(new OutputStream() { public void write(int b) {} });
        // The 20-second budget starts before connect and covers both connect and the run; the loop
        // checks it every 30 ms.
        long deadline = System.nanoTime() + 20_000_000_000L;
        try {
            channel.connect(6000);
            while (!channel.isClosed()) {
                if (System.nanoTime() > deadline) throw new IOException("CP 请求超时；已提交的任务请先核对结果");
                Thread.sleep(30);
            }
            // Any nonzero exit status fails, even if output was already captured.
            if (channel.getExitStatus() != 0) throw new IOException("CP 操作失败（" + channel.getExitStatus() + "），请检查权限、工具与资源");
            return out.toByteArray();
        } finally {
            // Disconnects the channel on every path, including timeout and failure.
            channel.disconnect();
        }
    }

    @Override public void close() {
        // Calls after the first do nothing, since session is set to null.
        if (session != null) session.disconnect();
        session = null;
    }
}
