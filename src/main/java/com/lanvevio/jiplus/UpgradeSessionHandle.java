/*
 * Adapts a FirmwareServer to UpgradeSession: start runs it on the local network and returns its
 * url string, and close stops it.
 */
package com.lanvevio.jiplus;

class UpgradeSessionHandle implements EvaUpgrader.UpgradeSession {

    @Override
    public void close() {
        server.close();
    }

    @Override
    public String start() throws Exception {
        return server.startOnLocalNetwork();
    }

    private final FirmwareServer server;

    UpgradeSessionHandle(FirmwareServer server) {
        this.server = server;
    }
}
