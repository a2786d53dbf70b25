/*
 * Connects SecretEnvelope to the Android Keystore. crypt builds an envelope around a callback,
 * seals or opens the payload, and turns every failure into an "err:" string. The wrapping key is
 * chosen by the entry name up to its first '/'. That prefix is hashed with SHA-256 and hex-encoded
 * into a Keystore alias, so all entries sharing a prefix share one key. key is synchronized on the
 * single instance, so two threads cannot both find a key missing and both generate it.
 */
package dev.exact.canvas;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import unnamed.CharsetHolder;
import unnamed.LambdaBridge;
import unnamed.StringUtils;

/**
 * Seals and opens secret entries with Android Keystore wrapping keys.
 */
public final class Secrets {
    private static final String ALIAS = "exact.secrets.v1";

    public static final Secrets INSTANCE = new Secrets();

    private Secrets() {}

    /** Wrapping-key lookup reached through the callback that {@link #crypt} hands to the envelope. */
    public static SecretKey wrappingKeyFor(final String name, final boolean create) {
        return entryKey(name, create);
    }

    /** Seals ({@code op} 1) or opens ({@code op} 2) an entry; the result is prefixed "ok:" or "err:". */
    public static final String crypt(final int op, final String name, final String payload) {
        try {
            final SecretEnvelope envelope = new SecretEnvelope(new LambdaBridge(name, (byte) 8));
            return switch (op) {
                case 1 -> "ok:" + envelope.seal(name, payload);
                case 2 -> "ok:" + envelope.open(name, payload);
                default -> "err:unknown secret operation";
            };
        }
        catch (Exception ex) {
            return "err:Android secret encryption is unavailable or the entry is invalid";
        }
    }

    /** The wrapping key belongs to the part of the entry name before '/'. */
    private static final SecretKey entryKey(final String name, final boolean create) {
        final int slash = StringUtils.indexOf(name, '/');
        // Without '/', the whole name picks the key; e.g. "mail/token" and "mail/refresh" both use
        // the key for "mail".
        return INSTANCE.key(slash != -1 ? name.substring(0, slash) : name, create);
    }

    /** The persistent Keystore key for one entry, created on first use when {@code create} is set. */
    private final synchronized SecretKey key(final String entry, final boolean create) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] bytes = entry.getBytes(CharsetHolder.CHARSET);
            final byte[] hash = digest.digest(bytes);
            final StringBuilder builder = new StringBuilder();
            for (final byte value : hash) {
                builder.append(hexByte(value));
            }
            // The alias is the fixed prefix plus 64 lowercase hex digits of the hash.
            final String alias = ALIAS + "." + builder;
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            SecretKey secretKey = null;
            // The AndroidKeyStore must be loaded with a null parameter before it can be queried.
            keyStore.load(null);
            final Key key = keyStore.getKey(alias, null);
            if (key instanceof SecretKey) {
                secretKey = (SecretKey) key;
            }
            if (secretKey != null) return secretKey;
            // Without create, a missing key is an error rather than a newly generated key.
            if (!create) throw new IllegalStateException("the secret wrapping key is unavailable");
            final KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The generated key is a 256-bit AES key limited to GCM with no padding, which is the
            // cipher SecretEnvelope requests.
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT).setKeySize(256).setBlockModes(new String[] { "GCM" }).setEncryptionPaddings(new String[] { "NoPadding" }).build());
            return generator.generateKey();
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private static final CharSequence hexByte(final byte value) {
        // %x prints a negative Byte as its unsigned value, so -1 becomes "ff" and 10 becomes "0a".
        return String.format("%02x", value);
    }

    /** Rethrows checked exceptions without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
