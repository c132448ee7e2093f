// Stand-in for the cockpit processor's root SSH on 127.0.0.1 (Apache MINA sshd): root logs in with the given password, each exec request runs with /bin/sh -c in the run's environment.
package com.ecarx.cp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public final class CpSshStandIn implements Closeable {
    private final SshServer server = SshServer.setUpDefaultServer();
    private final List<String> commands = new CopyOnWriteArrayList<>();

    public CpSshStandIn(String rootPassword) throws IOException {
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) ->
                "root".equals(user) && rootPassword.equals(password));
        server.setCommandFactory((channel, command) -> new ShellCommand(command));
        server.start();
    }

    public int port() { return server.getPort(); }

    /** "127.0.0.1:port", the value of the app's jiplus.cp.ssh setting. */
    public String endpoint() { return "127.0.0.1:" + port(); }

    /** The host key's SHA-256 fingerprint, unpadded Base64 as OpenSSH shows it after "SHA256:". */
    public String fingerprint() throws Exception {
        KeyPair key = server.getKeyPairProvider().loadKeys(null).iterator().next();
        ByteArrayBuffer blob = new ByteArrayBuffer();
        blob.putRawPublicKey(key.getPublic());
        return Base64.getEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(blob.getCompactData()));
    }

    public List<String> commands() { return Collections.unmodifiableList(new ArrayList<>(commands)); }

    @Override
    public void close() throws IOException { server.stop(true); }

    private final class ShellCommand implements Command {
        private final String command;
        private InputStream in;
        private OutputStream out, err;
        private ExitCallback exit;
        private Process process;

        ShellCommand(String command) { this.command = command; }

        public void setInputStream(InputStream in) { this.in = in; }
        public void setOutputStream(OutputStream out) { this.out = out; }
        public void setErrorStream(OutputStream err) { this.err = err; }
        public void setExitCallback(ExitCallback callback) { exit = callback; }

        public void start(ChannelSession channel, Environment env) throws IOException {
            commands.add(command);
            process = new ProcessBuilder("/bin/sh", "-c", command).start();
            Thread feed = pump(in, process.getOutputStream(), true);
            Thread stdout = pump(process.getInputStream(), out, false);
            Thread stderr = pump(process.getErrorStream(), err, false);
            Thread wait = new Thread(() -> {
                try {
                    int code = process.waitFor();
                    stdout.join();
                    stderr.join();
                    feed.interrupt();
                    exit.onExit(code);
                } catch (InterruptedException e) {
                    exit.onExit(-1);
                }
            }, "cp-ssh-exit");
            wait.setDaemon(true);
            wait.start();
        }

        public void destroy(ChannelSession channel) {
            if (process != null) process.destroy();
        }

        private Thread pump(InputStream from, OutputStream to, boolean closeTarget) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    int n;
                    while ((n = from.read(buffer)) > 0) { to.write(buffer, 0, n); to.flush(); }
                } catch (IOException ignored) {
                } finally {
                    if (closeTarget) try { to.close(); } catch (IOException ignored) {}
                }
            }, "cp-ssh-pump");
            thread.setDaemon(true);
            thread.start();
            return thread;
        }
    }
}
