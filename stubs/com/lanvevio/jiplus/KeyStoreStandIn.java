// Stand-in for the device's AndroidKeyStore provider, which Robolectric's host lacks: RSA key pairs and AES keys generated under the alias of their KeyGenParameterSpec and kept in memory, each key pair with a certificate carrying its public key; added to the JVM's providers for a run (the start installs one) and removed again by close().
package com.lanvevio.jiplus;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

final class KeyStoreStandIn extends Provider implements AutoCloseable {
    private final Map<String, KeyPair> keys = new ConcurrentHashMap<>();
    private final Map<String, SecretKey> secrets = new ConcurrentHashMap<>();

    KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", SecretGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new SecretGenerator(); }
        });
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(this);
    }

    @Override public void close() { Security.removeProvider("AndroidKeyStore"); }

    /** The alias a KeyGenParameterSpec names. */
    private static String aliasOf(AlgorithmParameterSpec spec) {
        try {
            return (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }

        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = aliasOf(spec);
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                keys.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** AES keys (EncryptedAccountStore's), 256 bits, kept under their spec's alias. */
    private final class SecretGenerator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = aliasOf(spec);
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(256);
                SecretKey key = aes.generateKey();
                secrets.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { if (secrets.containsKey(alias)) return secrets.get(alias); KeyPair pair = keys.get(alias); return pair == null ? null : pair.getPrivate(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate c = engineGetCertificate(alias); return c == null ? null : new Certificate[]{c}; }
        @Override public Certificate engineGetCertificate(String alias) { KeyPair pair = keys.get(alias); return pair == null ? null : new PublicKeyCertificate(pair.getPublic()); }
        @Override public Date engineGetCreationDate(String alias) { return engineContainsAlias(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); secrets.remove(alias); }
        @Override public Enumeration<String> engineAliases() { List<String> all = new ArrayList<>(keys.keySet()); all.addAll(secrets.keySet()); return Collections.enumeration(all); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias) || secrets.containsKey(alias); }
        @Override public int engineSize() { return keys.size() + secrets.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "stand-in certificate for " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }
}
