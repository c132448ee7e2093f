/*
 * Adapts an already open AdbConnection to the Dadb interface so that Dadb's default shell, sync,
 * push and install helpers run over it. Opening streams and checking features go straight to the
 * connection. Most other operations call Dadb.DefaultImpls with this adapter as the receiver,
 * while root, pull, uninstall, multi-install and port forwarding throw
 * UnsupportedOperationException. Closing does nothing, so the caller keeps owning the connection.
 */
package com.lanvevio.jiplus;

import dadb.AdbConnection;
import dadb.AdbShellResponse;
import dadb.AdbShellStream;
import dadb.AdbStream;
import dadb.AdbSyncStream;
import dadb.Dadb;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okio.Okio;
import okio.Sink;
import okio.Source;

/** Dadb view of an existing AdbConnection; close() leaves the connection open. */
final class AdbConnectionDadb implements Dadb {
    private final AdbConnection connection;

    AdbConnectionDadb(AdbConnection connection) { this.connection = connection; }
    @Override public AdbStream open(String destination) throws IOException { return connection.open(destination); }
    @Override public AdbStream abbExec(String... arguments) throws IOException { return Dadb.DefaultImpls.abbExec(this, arguments); }
    @Override public boolean supportsFeature(String feature) {
        // "cmd" also counts as supported when the device offers abb_exec, because execCmd then
        // routes through abbExec. For example, a device that lists only abb_exec answers true for
        // both "cmd" and "abb_exec".
        return connection.supportsFeature(feature) || "cmd".equals(feature) && connection.supportsFeature("abb_exec");
    }
    @Override public AdbStream execCmd(String... command) throws IOException {
        return supportsFeature("abb_exec") ? abbExec(command) : Dadb.DefaultImpls.execCmd(this, command);
    }
    @Override public AdbShellResponse shell(String command) throws IOException {
        AdbShellResponse response = Dadb.DefaultImpls.shell(this, command);
        // Only commands with the exact "pm install " prefix are checked. A nonzero exit code, or
        // trimmed output that does not start with "Success", throws an IOException carrying the
        // trimmed output, so callers never receive a failed install as a normal response.
        if (command.startsWith("pm install ") && (response.getExitCode() != 0 || !response.getAllOutput().trim().startsWith("Success"))) {
            throw new IOException("安装失败：" + response.getAllOutput().trim());
        }
        return response;
    }
    @Override public AdbShellStream openShell(String command) throws IOException { return Dadb.DefaultImpls.openShell(this, command); }
    @Override public void root() { throw new UnsupportedOperationException(); }
    @Override public void unroot() { throw new UnsupportedOperationException(); }
    @Override public void install(File file, String... options) throws IOException { Dadb.DefaultImpls.install(this, file, options); }
    @Override public void install(Source source, long size, String... options) throws IOException {
        // The try-with-resources closes the passed Source after the default install returns or
        // throws, so the caller hands ownership of the source to this method.
        try (Source closeable = source) { Dadb.DefaultImpls.install(this, closeable, size, options); }
    }
    @Override public void installMultiple(List<? extends File> apks, String... options) { throw new UnsupportedOperationException(); }
    @Override public void uninstall(String packageName) { throw new UnsupportedOperationException(); }
    @Override public AdbSyncStream openSync() throws IOException { return Dadb.DefaultImpls.openSync(this); }
    @Override public void push(File local, String remote, int mode, long time) throws IOException {
        // Opens the file as an Okio source, delegates to the Source overload and closes the source
        // afterwards.
        try (Source source = Okio.source(local)) { push(source, remote, mode, time); }
    }
    @Override public void push(Source source, String remote, int mode, long time) throws IOException {
        Dadb.DefaultImpls.push(this, source, remote, mode, time);
    }
    @Override public void pull(File local, String remote) { throw new UnsupportedOperationException(); }
    @Override public void pull(Sink local, String remote) { throw new UnsupportedOperationException(); }
    @Override public AutoCloseable tcpForward(int host, int device) { throw new UnsupportedOperationException(); }
    /**
     * The empty body means closing this view leaves the wrapped connection open for its owner.
     */
    @Override public void close() { }
}
