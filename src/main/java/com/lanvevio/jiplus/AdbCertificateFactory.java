/*
 * Builds a self-signed X.509 certificate for an RSA 2048 key pair by writing the DER bytes by
 * hand, signing them with SHA256withRSA, parsing the result back through CertificateFactory and
 * verifying it against the public key. A static cache remembers the last certificate together with
 * a SHA-256 fingerprint of its key pair, so repeated calls with the same pair return the same
 * certificate while it is still within its validity window. The method is synchronized so the two
 * cache fields are read and written together. encodeTlv, concat and encodeDate are the DER helpers
 * used for every field.
 */
package com.lanvevio.jiplus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * AdbCertificateFactory 生成同一本机身份的 X.509 证书。
 */
final class AdbCertificateFactory {
    /**
     * Fingerprint of the key pair that produced cachedCertificate; both are set together and
     * cleared together.
     */
    private static byte[] cachedKeyHash;
    private static X509Certificate cachedCertificate;

    /**
     * Precondition: the public key must be an RSA key with a 2048-bit modulus, otherwise
     * IllegalArgumentException is thrown before any work is done.
     */
    static synchronized X509Certificate createCertificate(KeyPair keyPair) throws Exception {
        if (!(keyPair.getPublic() instanceof RSAPublicKey)
                || ((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() != 2048) {
            throw new IllegalArgumentException("ADB TLS requires the installation RSA 2048 identity");
        }
        // 以公钥和私钥的摘要识别密钥对，用于复用缓存的证书
        byte[] privateKey = keyPair.getPrivate().getEncoded();
        // Stays null when the private key has no encoded form; such a pair is then never cached
        // (see the final assignments).
        byte[] keyFingerprint = null;
        if (privateKey != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The fingerprint is SHA-256(SHA-256(public key encoding) followed by private key
                // encoding), so a different private key with the same public key does not hit the
                // cache.
                digest.update(MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded()));
                keyFingerprint = digest.digest(privateKey);
            } finally {
                // Zeroes this local copy of the private key bytes even if hashing throws.
                Arrays.fill(privateKey, (byte) 0);
            }
        }
        long notBefore = System.currentTimeMillis();
        // A hit needs a matching fingerprint and a certificate that is still valid at the current
        // time.
        if (keyFingerprint != null && Arrays.equals(keyFingerprint, cachedKeyHash) && cachedCertificate != null) {
            try {
                cachedCertificate.checkValidity(new Date(notBefore));
                return cachedCertificate;
            } catch (CertificateException expired) {
                // An expired or not-yet-valid cached certificate is dropped so a fresh one is
                // built below.
                cachedCertificate = null;
                cachedKeyHash = null;
            }
        }
        // sha256WithRSAEncryption (1.2.840.113549.1.1.11) with NULL parameters.
        byte[] signatureAlgorithm = encodeTlv(0x30, concat(
                encodeTlv(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b}),
                encodeTlv(0x05, new byte[0])));
        // The subject is a Name with one RDN holding one attribute whose value is a UTF8String
        // (tag 0x0c); it is reused as the issuer.
        byte[] subject = encodeTlv(0x30, encodeTlv(0x31, encodeTlv(0x30, concat(
                encodeTlv(0x06, new byte[]{0x55, 0x04, 0x03}),
                encodeTlv(0x0c, "JiPlus local ADB".getBytes(StandardCharsets.UTF_8))))));
        // notBefore is moved back one day (86400000 ms) and notAfter is 316224000000 ms ahead,
        // which is 3660 days.
        byte[] validity = encodeTlv(0x30, concat(
                encodeDate(notBefore - 86400000L),
                encodeDate(notBefore + 316224000000L)));
        // A random 127-bit non-negative value plus one is always at least 1; toByteArray adds a
        // leading zero byte when the top bit is set, so the DER INTEGER stays positive and never
        // exceeds 16 bytes.
        byte[] serial = new BigInteger(127, new SecureRandom()).add(BigInteger.ONE).toByteArray();
        // 自签名：颁发者与主体相同
        byte[] tbs = encodeTlv(0x30, concat(
                encodeTlv(0xa0, encodeTlv(0x02, new byte[]{0x02})),
                encodeTlv(0x02, serial),
                signatureAlgorithm,
                subject,
                validity,
                subject,
                keyPair.getPublic().getEncoded()));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbs);
        // The signature goes into a BIT STRING whose first content byte, 0x00, states that no bits
        // are unused.
        byte[] der = encodeTlv(0x30, concat(
                tbs,
                signatureAlgorithm,
                encodeTlv(0x03, concat(new byte[]{0x00}, signer.sign()))));
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        // verify throws if the parsed certificate does not check against the public key, so
        // nothing reaches the cache unless it verifies.
        certificate.verify(keyPair.getPublic());
        cachedKeyHash = keyFingerprint;
        // A null fingerprint leaves the cache empty, so the next call builds a new certificate.
        cachedCertificate = keyFingerprint == null ? null : certificate;
        return certificate;
    }

    /**
     * Writes tag, DER length and value: lengths under 128 use one byte; longer ones use 0x80 plus
     * the byte count, then the length big-endian with no leading zero bytes. Example: length 300
     * (0x12C) is written as 0x82 0x01 0x2C.
     */
    private static byte[] encodeTlv(int tag, byte[] value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(tag);
        if (value.length < 0x80) {
            output.write(value.length);
        } else {
            int count = 0;
            for (int length = value.length; length > 0; length >>>= 8) {
                count++;
            }
            output.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                output.write((value.length >>> (8 * i)) & 0xff);
            }
        }
        output.write(value, 0, value.length);
        return output.toByteArray();
    }

    private static byte[] concat(byte[]... values) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] value : values) {
            output.write(value, 0, value.length);
        }
        return output.toByteArray();
    }

    /**
     * Encodes the time as a GeneralizedTime (tag 0x18) in UTC with whole seconds and a trailing Z.
     */
    private static byte[] encodeDate(long time) {
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return encodeTlv(0x18, format.format(new Date(time)).getBytes(StandardCharsets.US_ASCII));
    }

    private AdbCertificateFactory() {
    }
}
