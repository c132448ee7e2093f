/*
 * Builds an OkHttp client that uses mutual TLS to reach one private-network host named by base,
 * using key and certificate material bundled as app assets. It decrypts the private key with
 * AES-GCM and checks that the key matches the bundled client certificate by signing and verifying
 * a fixed challenge. It then builds an identity store and a trust store that holds only the
 * bundled CA. Before building the client it picks how sockets reach the host. It first looks for
 * an Android Network with a non-default route covering the host, then for a local interface on the
 * same IPv4 subnet, and otherwise uses the default socket factory.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

final class EvaHttpClientFactory {
    static OkHttpClient createClient(Context context, String base, boolean legacy) throws Exception {
        // The legacy flag selects a separate key blob and client certificate; the AES key and CA
        // are shared by both modes.
        byte[] blob = readAsset(context, legacy ? "legacy.enc" : "client.enc");
        byte[] key = readAsset(context, "material.bin");
        // Layout of the blob is a 12-byte GCM IV followed by ciphertext and a 16-byte tag, so 29
        // bytes is the smallest blob with at least one byte of plaintext; the key must be exactly
        // 32 bytes for AES-256.
        if (key.length != 32 || blob.length < 29) throw new IOException("EVA " + "连接资料不完整");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, blob, 0, 12));
        // doFinal checks the GCM tag, so a blob that was altered or encrypted under another key
        // throws here rather than yielding garbage.
        byte[] json = cipher.doFinal(blob, 12, blob.length - 12);
        PrivateKey privateKey;
        try {
            // The plaintext is PEM text: the regex strips the BEGIN/END armor lines and all
            // whitespace, leaving only the Base64 body of a PKCS#8 key.
            byte[] der = Base64.decode(new String(json, StandardCharsets.UTF_8)
                    .replaceAll("-----[^-]+-----", "").replaceAll("\\s", ""), Base64.DEFAULT);
            try {
                // Parsing is tried as RSA first; any failure falls back to EC, and if EC also
                // fails that exception propagates.
                privateKey = KeyFactory.getInstance("RSA")
                        .generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (Exception ignored) {
                privateKey = KeyFactory.getInstance("EC")
                        .generatePrivate(new PKCS8EncodedKeySpec(der));
            }
            Arrays.fill(der, (byte) 0);
        } finally {
            // The decrypted text and the AES key are zeroed even when parsing fails, which the
            // finally block guarantees.
            Arrays.fill(json, (byte) 0);
            Arrays.fill(key, (byte) 0);
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(readAsset(context, legacy ? "legacy.crt" : "client.crt")));
        X509Certificate ca = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(readAsset(context, "ca.crt")));
        // The challenge is signed with the private key and verified with the certificate's public
        // key, so a key and certificate that don't belong together fail here before any connection
        // is tried.
        byte[] challenge = "JiPlus EVA local material check".getBytes(StandardCharsets.UTF_8);
        // The signature algorithm follows the key type, so an EC key gets ECDSA and an RSA key
        // gets PKCS#1 RSA, both over SHA-256.
        Signature signature = Signature.getInstance("RSA".equals(privateKey.getAlgorithm())
                ? "SHA256withRSA" : "SHA256withECDSA");
        signature.initSign(privateKey);
        signature.update(challenge);
        byte[] proof = signature.sign();
        signature.initVerify(certificate);
        signature.update(challenge);
        if (!signature.verify(proof)) throw new IOException("EVA " + "连接资料不匹配");

        KeyStore identity = KeyStore.getInstance(KeyStore.getDefaultType());
        identity.load(null, null);
        // Legacy mode presents only the leaf certificate, while the normal mode sends the leaf
        // followed by the CA as its chain; both use an empty key password, which must match the
        // one given to keyFactory.init.
        identity.setKeyEntry("eva", privateKey, new char[0], legacy
                ? new Certificate[]{certificate} : new Certificate[]{certificate, ca});
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyFactory.init(identity, new char[0]);
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        // The trust store holds only the bundled CA, so server certificates are accepted only if
        // they chain to it.
        trust.setCertificateEntry("eva-ca", ca);
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init(trust);
        X509TrustManager trustManager = null;
        // When several X509 trust managers are returned, the last one is kept.
        for (TrustManager item : trustFactory.getTrustManagers())
            if (item instanceof X509TrustManager) trustManager = (X509TrustManager) item;
        if (trustManager == null) throw new IOException("EVA " + "认证不可用");

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyFactory.getKeyManagers(), new TrustManager[]{trustManager}, new SecureRandom());
        // Hostname checks go through verifyHost rather than the certificate's names. Retries on
        // connection failure are turned off, and the 120-second read timeout is much longer than
        // the 10-second connect and write limits.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                .hostnameVerifier((hostname, session) -> verifyHost(base, hostname, session))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .pingInterval(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false);
        ConnectivityManager manager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            for (Network network : manager.getAllNetworks()) {
                LinkProperties properties = manager.getLinkProperties(network);
                if (properties == null) continue;
                boolean matches = false;
                for (RouteInfo route : properties.getRoutes()) {
                    try {
                        // Default routes are skipped so that only a route specific to the host's
                        // address selects a network. base is resolved for each route; resolution
                        // errors just leave that route unmatched.
                        if (!route.isDefaultRoute() && route.matches(InetAddress.getByName(base)))
                            matches = true;
                    } catch (Exception ignored) {
                    }
                }
                if (matches) {
                    builder.socketFactory(network.getSocketFactory());
                    // The first matching network wins, and its socket factory sends every
                    // connection over that network.
                    return builder.build();
                }
            }
        }
        // With no route match and no same-subnet local address, the client uses the system default
        // socket factory.
        if (findLocalAddress(base) == null) return builder.build();
        // Bind every socket to the local interface address on the same subnet as the host.
        builder.socketFactory(new SocketFactory() {
            @Override
            public Socket createSocket() throws IOException {
                // The no-argument form returns a socket that is bound but not yet connected; the
                // caller connects it later.
                return connect(null, 0);
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return connect(new InetSocketAddress(host, port), 0);
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress local, int localPort)
                    throws IOException {
                // The local address the caller asks for is replaced by the subnet-matched one;
                // only the requested local port is kept.
                return connect(new InetSocketAddress(host, port), localPort);
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return connect(new InetSocketAddress(host, port), 0);
            }

            @Override
            public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort)
                    throws IOException {
                return connect(new InetSocketAddress(host, port), localPort);
            }

            private Socket connect(InetSocketAddress address, int localPort) throws IOException {
                Socket socket = new Socket();
                try {
                    // The local address is looked up again for every socket, so a change of
                    // network after the client was built fails with an IOException instead of
                    // binding to an old address.
                    InetAddress local = findLocalAddress(base);
                    if (local == null) throw new IOException("EVA " + "网络已改变");
                    socket.bind(new InetSocketAddress(local, localPort));
                    if (address != null) socket.connect(address, 10000);
                    return socket;
                } catch (IOException error) {
                    // The socket is closed before the error is rethrown, so a failed bind or
                    // connect does not leak it.
                    socket.close();
                    throw error;
                }
            }
        });
        return builder.build();
    }

    private static byte[] readAsset(Context context, String name) throws IOException {
        try (InputStream input = context.getAssets().open("eva/auth/" + name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Each asset is capped at 32 KiB; for example, after 30,720 bytes a further
                // 4,096-byte read would reach 34,816 and throw.
                if (output.size() + read > 32 * 1024) throw new IOException("Invalid EVA material");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static boolean verifyHost(String allowed, String hostname, SSLSession session) {
        // Only the exact host given as base is accepted, and only if EvaProtocol classes it as a
        // private address; the SSL session is not consulted.
        return allowed.equals(hostname) && EvaProtocol.isPrivateAddress(hostname);
    }

    /**
     * Returns the address of the first up, non-loopback IPv4 interface whose subnet contains
     * remote, or null when none matches or any lookup throws.
     */
    private static InetAddress findLocalAddress(String remote) {
        try {
            byte[] target = InetAddress.getByName(remote).getAddress();
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InterfaceAddress address : network.getInterfaceAddresses()) {
                    byte[] local = address.getAddress().getAddress();
                    short prefix = address.getNetworkPrefixLength();
                    // Only IPv4 addresses with prefixes from 8 to 30 are compared; for example, a
                    // /31 or /32 point-to-point address is skipped.
                    if (local.length != 4 || prefix < 8 || prefix > 30) continue;
                    int mask = 0xffffffff << (32 - prefix);
                    int localValue = 0;
                    int targetValue = 0;
                    for (int index = 0; index < 4; index++) {
                        // The four bytes are packed big-endian into an int; masking with 255 stops
                        // sign extension of bytes at or above 128.
                        localValue = (localValue << 8) | (local[index] & 255);
                        targetValue = (targetValue << 8) | (target[index] & 255);
                    }
                    if ((localValue & mask) == (targetValue & mask)) return address.getAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private EvaHttpClientFactory() {
    }
}
