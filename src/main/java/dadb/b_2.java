/*
 * Gives Java callers static methods that forward to the Dadb companion's create, discover and list
 * overloads, one method for each argument count in each group. Each method passes its arguments
 * unchanged and in the same order, and returns the companion's result as is. The only state is the
 * cached companion reference, so the methods may be called in any order.
 */
package dadb;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import kotlin.jvm.JvmOverloads;
import kotlin.jvm.JvmStatic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A facade for class Dadb which provides parameter default values.
 */
public final class b_2 {

    /**
     * Single shared companion reference that every method below delegates to; it is assigned once
     * when the class initializes and never reassigned.
     */
    private static final Dadb.Companion Companion = Dadb.Companion;

    /**
     * Returns the Dadb built by the two-argument create; any settings not passed here are left to
     * that overload.
     */
    @JvmStatic
    @JvmOverloads
    @NotNull
    public static Dadb a(@NotNull String host, int port) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.create(host, port);
    }

    @JvmStatic
    @JvmOverloads
    @NotNull
    public static Dadb b(@NotNull String host, int port, @Nullable AdbKeyPair keyPair) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.create(host, port, keyPair);
    }

    /**
     * Adds connectTimeout after keyPair; no check is made here on its sign or range before it is
     * passed on.
     */
    @JvmStatic
    @JvmOverloads
    @NotNull
    public static Dadb c(@NotNull String host, int port, @Nullable AdbKeyPair keyPair, int connectTimeout) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.create(host, port, keyPair, connectTimeout);
    }

    /**
     * Adds socketTimeout as the fifth argument; both timeouts are plain ints, so swapping them
     * would still compile, and their order must match create's parameter list.
     */
    @JvmStatic
    @JvmOverloads
    @NotNull
    public static Dadb d(@NotNull String host, int port, @Nullable AdbKeyPair keyPair, int connectTimeout, int socketTimeout) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.create(host, port, keyPair, connectTimeout, socketTimeout);
    }

    /**
     * Six-argument form with useLogcat; unlike a through d it declares no checked exceptions, so
     * Java callers need no try block for it.
     */
    @JvmStatic
    @JvmOverloads
    @NotNull
    public static Dadb e(@NotNull String host, int port, @Nullable AdbKeyPair keyPair, int connectTimeout, int socketTimeout, boolean useLogcat) {
        return Companion.create(host, port, keyPair, connectTimeout, socketTimeout, useLogcat);
    }

    @JvmStatic
    @JvmOverloads
    @Nullable
    public static Dadb f() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.discover();
    }

    /**
     * Passes a non-null directory path string to discover; the result may be null, as with f.
     */
    @JvmStatic
    @JvmOverloads
    @Nullable
    public static Dadb g(@NotNull String keyFileDirPath) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.discover(keyFileDirPath);
    }

    /**
     * Adds an optional keyPair to the discover call; null is forwarded unchanged.
     */
    @JvmStatic
    @JvmOverloads
    @Nullable
    public static Dadb h(@NotNull String keyFileDirPath,
                         @Nullable AdbKeyPair keyPair) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.discover(keyFileDirPath, keyPair);
    }

    /**
     * Adds maxTry; for example i(dir, null, 3) becomes discover(dir, null, 3) with nothing else
     * altered.
     */
    @JvmStatic
    @JvmOverloads
    @Nullable
    public static Dadb i(@NotNull String keyFileDirPath,
                         @Nullable AdbKeyPair keyPair,
                         int maxTry) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.discover(keyFileDirPath, keyPair, maxTry);
    }

    /**
     * Adds timeoutSeconds after maxTry; both are ints, so their order must be kept when editing.
     */
    @JvmStatic
    @JvmOverloads
    @Nullable
    public static Dadb j(@NotNull String keyFileDirPath,
                         @Nullable AdbKeyPair keyPair,
                         int maxTry,
                         int timeoutSeconds) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.discover(keyFileDirPath, keyPair, maxTry, timeoutSeconds);
    }

    /**
     * Full discover form with useLogcat; it declares only IOException, while f through j also
     * declare the two key-related exceptions.
     */
    @JvmStatic
    @JvmOverloads
    @Nullable
    public static Dadb k(@NotNull String keyFileDirPath,
                         @Nullable AdbKeyPair keyPair,
                         int maxTry,
                         int timeoutSeconds,
                         boolean useLogcat) throws IOException {
        return Companion.discover(keyFileDirPath, keyPair, maxTry, timeoutSeconds, useLogcat);
    }

    @JvmStatic
    @JvmOverloads
    @NotNull
    public static List<Dadb> l() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.list();
    }

    /**
     * Passes the key directory path to list, mirroring g for discover.
     */
    @JvmStatic
    @JvmOverloads
    @NotNull
    public static List<Dadb> m(@NotNull String keyFileDirPath) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.list(keyFileDirPath);
    }

    /**
     * Adds an optional keyPair; null is forwarded unchanged, as in n's discover counterpart h.
     */
    @JvmStatic
    @JvmOverloads
    @NotNull
    public static List<Dadb> n(@NotNull String keyFileDirPath,
                               @Nullable AdbKeyPair keyPair) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.list(keyFileDirPath, keyPair);
    }

    /**
     * Adds maxTry as the third argument to list.
     */
    @JvmStatic
    @JvmOverloads
    @NotNull
    public static List<Dadb> o(@NotNull String keyFileDirPath,
                               @Nullable AdbKeyPair keyPair,
                               int maxTry) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.list(keyFileDirPath, keyPair, maxTry);
    }

    /**
     * Adds timeoutSeconds after maxTry, keeping the same int order as j.
     */
    @JvmStatic
    @JvmOverloads
    @NotNull
    public static List<Dadb> p(@NotNull String keyFileDirPath,
                               @Nullable AdbKeyPair keyPair,
                               int maxTry,
                               int timeoutSeconds) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Companion.list(keyFileDirPath, keyPair, maxTry, timeoutSeconds);
    }

    /**
     * Full list form with useLogcat; like k it declares only IOException.
     */
    @JvmStatic
    @JvmOverloads
    @NotNull
    public static List<Dadb> q(@NotNull String keyFileDirPath,
                               @Nullable AdbKeyPair keyPair,
                               int maxTry,
                               int timeoutSeconds,
                               boolean useLogcat) throws IOException {
        return Companion.list(keyFileDirPath, keyPair, maxTry, timeoutSeconds, useLogcat);
    }

}
