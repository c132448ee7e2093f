// Stand-in for the cockpit processor's root SSH on 127.0.0.1 (Apache MINA sshd): root logs in with the given password, each exec request runs with /bin/sh -c in the run's environment, or, when it is given the CP's files and services, in a CP root of its own (a private mount namespace: the given files at their paths, /run a tmpfs, and a systemctl that answers from the given units).
package com.ecarx.cp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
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
    /** The process that holds the CP root's mount namespace, or null when commands run on this host as they are. */
    private Process holder;
    /** The host's empty folder the CP root's tmpfs is mounted on inside the namespace. */
    private File root;

    /**
     * A CP with its own root: each given file at its path (the directories on its path are the
     * root's own, every other entry of this host is bound in), a fresh tmpfs on /run, and a
     * systemctl that knows the given units, each active, and stops and starts them. Needs root
     * (unshare, mount, chroot), as the CP's own root SSH does.
     */
    public CpSshStandIn(String rootPassword, Map<String, byte[]> files, Set<String> activeUnits) throws IOException {
        this(rootPassword);
        File stage = Files.createTempDirectory("cp-stage").toFile();
        root = Files.createTempDirectory("cp-root").toFile();
        Set<String> chain = new TreeSet<>();
        StringBuilder setup = new StringBuilder("set -e; R=" + root + "; mount -t tmpfs cp-root \"$R\"; mkdir \"$R/run\" \"$R/tmp\" \"$R/cp-bin\" \"$R/cp-units\"; mount -t tmpfs tmpfs \"$R/run\";\n");
        for (String path : files.keySet()) {
            for (File dir = new File(path).getParentFile(); dir != null; dir = dir.getParentFile()) chain.add(dir.getPath());
        }
        for (String dir : chain) {
            if (!dir.equals("/")) setup.append("mkdir -p \"$R").append(dir).append("\"\n");
            File[] children = new File(dir).listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                String child = children[i].getPath();
                if (chain.contains(child) || files.containsKey(child) || child.equals("/run") || child.equals("/tmp")) continue;
                if (Files.isSymbolicLink(children[i].toPath())) {
                    setup.append("cp -P \"").append(child).append("\" \"$R").append(child).append("\"\n");
                } else if (children[i].isDirectory()) {
                    setup.append("mkdir \"$R").append(child).append("\"; mount --rbind \"").append(child).append("\" \"$R").append(child).append("\"\n");
                } else {
                    setup.append("touch \"$R").append(child).append("\"; mount --bind \"").append(child).append("\" \"$R").append(child).append("\"\n");
                }
            }
        }
        int n = 0;
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            File staged = new File(stage, "f" + n++);
            Files.write(staged.toPath(), file.getValue());
            setup.append("cp \"").append(staged).append("\" \"$R").append(file.getKey()).append("\"\n");
        }
        for (String unit : activeUnits) setup.append("echo active > \"$R/cp-units/").append(unit).append("\"\n");
        // The CP's service manager as far as a sound job asks it: show -p LoadState, is-active, stop, start.
        setup.append("cat > \"$R/cp-bin/systemctl\" <<'UNITS'\n#!/bin/sh\ncase \"$1\" in\n"
                + "show) [ -f \"/cp-units/$2\" ] && echo loaded || echo not-found ;;\n"
                + "is-active) for u; do :; done; [ \"$(cat \"/cp-units/$u\" 2>/dev/null)\" = active ] ;;\n"
                + "stop) [ -f \"/cp-units/$2\" ] && echo inactive > \"/cp-units/$2\" ;;\n"
                + "start) [ -f \"/cp-units/$2\" ] && echo active > \"/cp-units/$2\" ;;\n"
                + "*) exit 1 ;;\nesac\nUNITS\nchmod 755 \"$R/cp-bin/systemctl\"\n");
        setup.append("echo ready; exec chroot \"$R\" /bin/sleep 2147483647\n");
        holder = new ProcessBuilder("unshare", "--mount", "--propagation", "private", "/bin/sh", "-c", setup.toString())
                .redirectErrorStream(true).start();
        String ready = new String(holder.getInputStream().readNBytes(6), StandardCharsets.UTF_8);
        for (File staged : stage.listFiles()) staged.delete();
        stage.delete();
        if (!ready.equals("ready\n")) throw new IOException("CP root not set up: " + ready
                + new String(holder.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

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

    /** The bytes of a file as the CP sees it now (through its mounts). */
    public byte[] read(String path) throws Exception {
        Process cat = shell("cat " + path).start();
        byte[] bytes = cat.getInputStream().readAllBytes();
        if (cat.waitFor() != 0) throw new IOException("no file " + path);
        return bytes;
    }

    /** /bin/sh -c command, in the CP root when there is one. */
    private ProcessBuilder shell(String command) {
        if (holder == null) return new ProcessBuilder("/bin/sh", "-c", command);
        ProcessBuilder builder = new ProcessBuilder("nsenter", "-t", String.valueOf(holder.pid()), "-m", "-r", "-w",
                "/bin/sh", "-c", command);
        builder.environment().put("PATH", "/cp-bin:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
        return builder;
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
        if (holder != null) {
            holder.destroy();
            holder.onExit().join();
            root.delete();
        }
    }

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
            process = shell(command).start();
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
