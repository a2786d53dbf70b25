/*
 * Seals string values in files so that only an Android Keystore RSA key, which needs the user at
 * every use, can open them, and runs the platform prompt for presence checks. The keystore entry
 * point's op 1 calls add, which makes or reuses the key under a policy-derived alias and writes
 * the item. check later reads that file, checks the alias, starts an OAEP decrypt cipher on the
 * private key and passes it to the authenticator. After a passed prompt the cipher goes to the
 * single background thread, where unsealWithKey opens the value. Every reply goes through
 * callbacks bound to the request's call id, and the application context must be set before op 5
 * can report true.
 */
package dev.exact.canvas;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CharsetHolder;
import unnamed.Closer;
import unnamed.Callback;
import unnamed.CallContext;
import unnamed.EmptyList;
import unnamed.ByteFormatter;
import unnamed.Equality;
import unnamed.CollectionUtils;
import unnamed.ResultCallback;
import kotlin.Unit;
import unnamed.StringUtils;
import unnamed.ErrorCallback;
import unnamed.ListUtils;
import unnamed.DispatchingLambda;
import unnamed.NotFoundCallback;
import unnamed.StringsExt;
import unnamed.ModuleCallback;

/**
 * Items sealed to Android Keystore keys that the platform prompt unlocks.
 */
public final class Presence {
    /**
     * Used both to wrap the content key in add and to unwrap it in check, so it must agree with
     * the padding and digests that applyPolicy puts on the key.
     */
    private static final String OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String PREFIX = "exact.presence.";
    /**
     * Volatile so a context set through setApplication$canvas on one thread is seen by capable on
     * another; while it is null, capable reports false.
     */
    static volatile Context application;
    public static final Presence INSTANCE = new Presence();

    // OAEP with SHA-256 and MGF1 over SHA-1.
    private static final OAEPParameterSpec oaep = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT);
    /**
     * Unwrapping and opening run here, off the prompt callback, one task at a time in the order
     * submitted.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    private Presence() {}

    /**
     * Public bridge to onFailure: replies with status "failed" plus the given code and message.
     */
    public static Unit failed(CallContext deliver, String code, String message) {
        return onFailure(deliver, code, message);
    }

    /**
     * Creates the item: a fresh 256-bit content key wrapped under the Keystore RSA key the
     * policy gates, the value sealed with AES-GCM under it, and the result written to a
     * temporary file that is synced before it is renamed into place.
     */
    private final void add(JSONObject spec, String value) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // Any exception, checked or not, is passed on unchanged by rethrow rather than wrapped.
        try {
            File directory = new File(spec.getString("dir"));
            String account = spec.getString("account");
            // within gives null for an account that leads outside the directory, such as "../x",
            // and that is turned into an IOException.
            File target = within(directory, account);
            if (target == null) {
                throw new IOException("could not keep " + account);
            }
            String tags = spec.getString("policy");
            // Only the account's part before '#' enters the alias, so "mail#2" and "mail#3" under
            // the same policy share one key; check recomputes the alias from the request's "name".
            String keyAlias = alias(StringUtils.substringBefore(account, '#'), tags);
            KeyStore keystore = keyStore();
            // The key is generated only once per alias and later adds reuse it, so the
            // authentication settings are fixed when it is first made.
            if (!keystore.containsAlias(keyAlias)) {
                generate(keyAlias, tags);
            }
            // Only the private half is gated, so adding needs no prompt; encryption uses a public
            // key rebuilt from the certificate's X.509 encoding.
            Key publicKey = keystore.getCertificate(keyAlias).getPublicKey();
            PublicKey wrapKey = KeyFactory.getInstance(publicKey.getAlgorithm())
                    .generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
            // A fresh 256-bit AES content key for each item; the finally block zeroes it on every
            // path, including failures.
            byte[] content = new byte[32];
            new SecureRandom().nextBytes(content);
            try {
                Cipher wrapper = Cipher.getInstance(OAEP);
                wrapper.init(Cipher.ENCRYPT_MODE, wrapKey, oaep);
                byte[] wrapped = wrapper.doFinal(content);
                // 12-byte random IV and a 128-bit tag; the IV is stored beside the ciphertext for
                // unsealWithKey to reuse.
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                Cipher sealer = Cipher.getInstance("AES/GCM/NoPadding");
                sealer.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(content, "AES"), new GCMParameterSpec(128, iv));
                byte[] sealed = sealer.doFinal(value.getBytes(CharsetHolder.UTF_8));
                directory.mkdirs();
                // The temporary name starts with "." and ends with nanoTime, so it cannot clash
                // with the final name, and it sits in the same directory as the target.
                File temporary = new File(directory, "." + account + "." + System.nanoTime());
                FileOutputStream stream = new FileOutputStream(temporary);
                DataOutputStream output = new DataOutputStream(stream);
                try {
                    // File layout: writeUTF alias, then wrapped, iv and sealed, each written as a
                    // 4-byte big-endian length followed by its bytes. read expects this exact
                    // order. For a 2048-bit key and a 5-byte value the parts are 256, 12 and 21
                    // bytes, since GCM appends its 16-byte tag.
                    output.writeUTF(keyAlias);
                    for (byte[] part : (List<byte[]>) CollectionUtils.listOf(new byte[][]{wrapped, iv, sealed})) {
                        output.writeInt(part.length);
                        output.write(part);
                    }
                    output.flush();
                    // The bytes are synced to storage before the rename makes them the item under
                    // its real name.
                    stream.getFD().sync();
                } catch (Throwable failure) {
                    // Closes the stream while keeping the first failure as the one thrown.
                    Closer.closeFinally(output, failure);
                    throw failure;
                }
                output.close();
                // When the rename fails, the temporary file is removed and the caller gets an
                // IOException.
                if (!temporary.renameTo(target)) {
                    temporary.delete();
                    throw new IOException("could not keep " + account);
                }
            } finally {
                Arrays.fill(content, 0, 32, (byte) 0);
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave as themselves; keystore turns them into an "err:" reply.
            throw rethrow(thrown);
        }
    }

    /**
     * The Keystore alias: the prefix, the account and, in hex, the first 6 bytes of the SHA-256
     * of the policy words other than "optional" and "apple.*".
     */
    private final String alias(String account, String tags) throws NoSuchAlgorithmException {
        List<String> kept = new ArrayList<>();
        for (String word : words(tags)) {
            // "optional" and words starting with "apple." do not change the alias: "optional
            // biometry-any" and "biometry-any" name the same key. The order of the remaining words
            // does matter.
            if (!Equality.areEqual(word, "optional") && !StringsExt.startsWith(word, "apple.")) {
                kept.add(word);
            }
        }
        // The kept words are joined with single spaces; because words drops empty pieces, extra
        // spaces in the policy give the same hash.
        String descriptor = ListUtils.joinToString(kept, " ", null, null, null, 62);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(descriptor.getBytes(CharsetHolder.UTF_8));
        int length = digest.length;
        List<?> prefix;
        // SHA-256 is always 32 bytes, so only this branch runs; it keeps the first 6 bytes, and
        // the later branches cover shorter arrays.
        if (6 < length) {
            ArrayList<Byte> taken = new ArrayList<>(6);
            int count = 0;
            for (int i = 0; i < length; i++) {
                taken.add(Byte.valueOf(digest[i]));
                if (++count == 6) {
                    break;
                }
            }
            prefix = taken;
        } else if (length == 0) {
            prefix = EmptyList.INSTANCE;
        } else if (length == 1) {
            prefix = CollectionUtils.singletonListOf(digest[0]);
        } else {
            ArrayList<Byte> taken = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                taken.add(Byte.valueOf(digest[i]));
            }
            prefix = taken;
        }
        // Example: account "mail" gives "exact.presence.mail." followed by 12 hex characters, two
        // for each of the 6 bytes.
        return PREFIX + account + "." + ListUtils.joinToString(prefix, "", null, null,
                new ByteFormatter((byte) 16), 30);
    }

    /**
     * Two lowercase hex digits; Formatter treats a negative byte as unsigned, so -1 gives "ff" and
     * 10 gives "0a".
     */
    private static final CharSequence toHex(byte b) {
        return String.format("%02x", b);
    }

    /**
     * Public bridge to onPromptResult.
     */
    public static Unit onPrompt(ModuleCallback fail, CallContext deliver, BiometricPrompt.CryptoObject prompt,
            JSONObject outcome) {
        return onPromptResult(fail, deliver, prompt, outcome);
    }

    /**
     * Public bridge to toHex.
     */
    public static CharSequence hex(byte b) {
        return toHex(b);
    }

    /**
     * True only when the context has been set and the keyguard reports the device as secured by a
     * lock.
     */
    private final boolean capable() {
        Context application = Presence.application;
        if (application == null) {
            return false;
        }
        return application.getSystemService(KeyguardManager.class).isDeviceSecure();
    }

    /**
     * Puts "call" into the given reply object itself, then passes its JSON text to Exact.presence.
     */
    private static final Unit sendPresence(long call, JSONObject reply) {
        try {
            Exact.INSTANCE.presence(reply.put("call", call).toString());
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final Unit onFailure(ResultCallback deliver, String code, String message) {
        try {
            JSONObject reply = new JSONObject().put("status", "failed").put("code", code).put("message", message);
            deliver.invoke(reply);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * A non-null outcome means the prompt did not pass; its "error" and "message" go to fail, and
     * missing keys become "". The prompt argument is not used here.
     */
    private static final Unit onPromptResult(ErrorCallback fail, ResultCallback deliver,
            BiometricPrompt.CryptoObject prompt, JSONObject outcome) {
        try {
            if (outcome != null) {
                fail.invoke(outcome.optString("error"), outcome.optString("message"));
            } else {
                deliver.invoke(new JSONObject().put("status", "passed"));
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Replies "read" with no "value" field; only unsealWithKey adds a value to a "read" reply.
     */
    private static final Unit sendAbsent(ResultCallback deliver) throws JSONException {
        deliver.invoke(new JSONObject().put("status", "read"));
        return Unit.INSTANCE;
    }

    /**
     * Removes both the key entry and the file, then reports not found, so the item counts as
     * absent from then on.
     */
    private static final Unit deleteSealedItem(KeyStore keystore, Sealed sealed, File found, Callback deliver)
            throws KeyStoreException {
        keystore.deleteEntry(sealed.getAlias());
        found.delete();
        deliver.invoke();
        return Unit.INSTANCE;
    }

    /**
     * An outcome means the prompt failed. Otherwise the cipher the prompt authorized is queued on
     * the background thread; a pass that carries no cipher is reported as UnknownError.
     */
    private static final Unit onUnlockResult(ErrorCallback fail, Sealed sealed, ResultCallback deliver,
            BiometricPrompt.CryptoObject prompt, JSONObject outcome) {
        if (outcome != null) {
            fail.invoke(outcome.optString("error"), outcome.optString("message"));
            return Unit.INSTANCE;
        }
        if (prompt != null) {
            Cipher cipher = prompt.getCipher();
            if (cipher != null) {
                background.execute(new PresenceRunnable(cipher, sealed, fail, deliver, (byte) 2));
                return Unit.INSTANCE;
            }
        }
        fail.invoke("UnknownError", "the prompt returned no cipher");
        return Unit.INSTANCE;
    }

    /** Unwraps the content key with the authenticated cipher and opens the sealed value. */
    private static final void unsealWithKey(Cipher cipher, Sealed sealed, ErrorCallback fail, ResultCallback deliver) {
        // Stays null when unwrapping throws, which includes a bad key or a cipher that is not
        // authorized; that case is reported as AUTHENTICATION_FAILED.
        byte[] key = null;
        try {
            key = cipher.doFinal(sealed.getWrapped());
        } catch (Exception failure) {
            // a key that does not unwrap is answered below
        }
        if (key == null) {
            fail.invoke("AUTHENTICATION_FAILED", "the key did not open the item");
            return;
        }
        try {
            // GCM checks the tag, so a changed IV, ciphertext or key throws here and is answered
            // as UnknownError with the exception's class name.
            Cipher opener = Cipher.getInstance("AES/GCM/NoPadding");
            opener.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed.getIv()));
            // The reply is built first, but "value" is added only after the decrypt succeeds.
            JSONObject reply = new JSONObject().put("status", "read");
            byte[] value = opener.doFinal(sealed.getSealed());
            deliver.invoke(reply.put("value", new String(value, CharsetHolder.UTF_8)));
        } catch (Exception failure) {
            fail.invoke("UnknownError", "the item did not open: ".concat(failure.getClass().getSimpleName()));
        } finally {
            // key is non-null here because of the early return, so the content key is zeroed on
            // both the success and the failure path.
            Arrays.fill(key, 0, key.length, (byte) 0);
        }
    }

    /**
     * Public bridge to sendPresence.
     */
    public static Unit answer(long call, JSONObject reply) {
        return sendPresence(call, reply);
    }

    /**
     * Public bridge to onUnlockResult.
     */
    public static Unit unlockDone(ModuleCallback fail, Sealed sealed, CallContext deliver,
            BiometricPrompt.CryptoObject prompt, JSONObject outcome) {
        return onUnlockResult(fail, sealed, deliver, prompt, outcome);
    }

    /**
     * Public bridge to unsealWithKey.
     */
    public static void unseal(Cipher cipher, Sealed sealed, ErrorCallback fail, ResultCallback deliver) {
        unsealWithKey(cipher, sealed, fail, deliver);
    }

    /**
     * Public bridge to sendAbsent.
     */
    public static Unit absent(CallContext deliver) throws JSONException {
        return sendAbsent(deliver);
    }

    /** Generates the RSA key pair the policy gates in the Android Keystore. */
    private final void generate(String keyAlias, String tags) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        List<String> words = words(tags);
        // "android.strongBox" counts anywhere in the policy, while the authentication kind comes
        // only from the last word.
        boolean strongBox = words.contains("android.strongBox");
        // Example: "android.strongBox biometry-any" gives BIOMETRIC_STRONG on StrongBox, but
        // "biometry-any android.strongBox" ends in the StrongBox word and falls to the default,
        // which allows both biometric and device credential.
        String last = (String) ListUtils.lastOrNull(words);
        int authType;
        if (last == null) {
            authType = KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL;
        } else {
            switch (last) {
                case "biometry-any":
                case "biometry-current-set":
                    authType = KeyProperties.AUTH_BIOMETRIC_STRONG;
                    break;
                case "device-credential":
                    authType = KeyProperties.AUTH_DEVICE_CREDENTIAL;
                    break;
                default:
                    authType = KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL;
                    break;
            }
        }
        // 2048-bit RSA that may encrypt and decrypt; OAEP with it wraps the 32-byte content key
        // into 256 bytes.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(2048);
        applyPolicy(words, strongBox, authType, builder);
        // An authenticator may adjust the builder; the second applyPolicy call below then
        // overwrites anything it set in the fields applyPolicy controls.
        ExactAuthenticator authenticator = Extensions.INSTANCE.authenticator();
        if (authenticator != null) {
            authenticator.configure(builder);
        }
        // The policy is applied again so the authenticator cannot loosen it.
        applyPolicy(words, strongBox, authType, builder);
        // With StrongBox requested on a device that has none, generation throws
        // StrongBoxUnavailableException, which keystore answers with its NOT_AVAILABLE reply.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    private static final void applyPolicy(List<String> words, boolean strongBox, int authType,
            KeyGenParameterSpec.Builder builder) {
        // The OAEP spec uses SHA-256 as the main digest and SHA-1 for MGF1, so both are listed; a
        // cipher whose digest is not on the key fails to start.
        builder.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(
                        Equality.areEqual(ListUtils.lastOrNull(words), "biometry-current-set"))
                .setIsStrongBoxBacked(strongBox);
        // A timeout of 0 means every single use of the private key needs its own authentication,
        // which is why check passes the cipher through a CryptoObject.
        builder.setUserAuthenticationParameters(0, authType);
        // The requirement for an unlocked device is added only on SDK 35 and later.
        if (Build.VERSION.SDK_INT >= 35) {
            builder.setUnlockedDeviceRequired(true);
        }
    }

    private final KeyStore keyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        // The AndroidKeyStore instance must be loaded, with null parameters, before aliases or
        // keys can be read.
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        return keystore;
    }

    /** The keystore service: op 1 adds an item, op 5 reports whether the device is secure. */
    public static final String keystore(int op, String spec, String value) {
        // The default reply stands only when a StrongBoxUnavailableException is caught. Other
        // failures replace it with "err:" plus class and message, and success returns early.
        // Example: op 5 on a secured device gives "ok:1", and op 3 gives the unknown-op error.
        String reply = "err:NOT_AVAILABLE: this device has no StrongBox (android.strongBox)";
        try {
            if (op != 1) {
                if (op != 5) {
                    return "err:keystore op " + op + " is not one this reader knows";
                }
                return "ok:".concat(INSTANCE.capable() ? "1" : "0");
            }
            INSTANCE.add(new JSONObject(spec), value);
            return "ok:";
        } catch (StrongBoxUnavailableException absent) {
            // the NOT_AVAILABLE reply stands
        } catch (Exception failure) {
            reply = "err:" + failure.getClass().getSimpleName() + ": " + failure.getMessage();
        }
        return reply;
    }

    private final Sealed read(File file) throws IOException {
        // Parts are read back in the order add wrote them.
        DataInputStream input = new DataInputStream(new FileInputStream(file));
        Sealed sealed;
        try {
            String keyAlias = input.readUTF();
            sealed = new Sealed(keyAlias, readPart(input), readPart(input), readPart(input));
        } catch (Throwable failure) {
            Closer.closeFinally(input, failure);
            throw failure;
        }
        input.close();
        return sealed;
    }

    /** One length-prefixed part of a sealed item. */
    private static final byte[] readPart(DataInputStream input) throws IOException {
        // The length comes from the file: a negative length throws NegativeArraySizeException, and
        // a short file throws EOFException from readFully; check answers either as unreadable.
        byte[] part = new byte[input.readInt()];
        input.readFully(part);
        return part;
    }

    /** The policy's space-separated words. */
    private final List<String> words(String policy) {
        // Empty pieces from leading or repeated spaces are dropped, so an empty policy gives an
        // empty list.
        List<String> words = new ArrayList<>();
        for (Object part : StringUtils.split(policy, new char[]{' '})) {
            if (((String) part).length() > 0) {
                words.add((String) part);
            }
        }
        return words;
    }

    /** The prompt's authenticator mask for the policy's last word. */
    public final int authenticators(String policy) {
        // Same word-to-kind mapping as generate, written with BiometricManager constants, so the
        // prompt offers what the key accepts; the two must change together.
        String last = (String) ListUtils.lastOrNull(words(policy));
        if (last == null) {
            return BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
        switch (last) {
            case "biometry-any":
            case "biometry-current-set":
                return BiometricManager.Authenticators.BIOMETRIC_STRONG;
            case "device-credential":
                return BiometricManager.Authenticators.DEVICE_CREDENTIAL;
            default:
                return BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
    }

    /**
     * Runs the platform prompt; with a `service` directory it also opens the item stored there
     * for `account`. Every outcome is answered on the request's call id.
     */
    public final void check(String params) {
        try {
            JSONObject request = new JSONObject(params);
            long call = request.getLong("call");
            CallContext answer = new CallContext((byte) 4, call);
            ModuleCallback deliver = new ModuleCallback(answer, (byte) 24);
            String origin = request.optString("origin");
            // A missing origin becomes "none", so only the exact value "app" gets past this check.
            String caller = origin.length() == 0 ? "none" : origin;
            if (!caller.equals("app")) {
                deliver.invoke("PERMISSION_DENIED", "person-required");
                return;
            }
            ExactAuthenticator authenticator = Extensions.INSTANCE.authenticator();
            if (authenticator == null) {
                deliver.invoke("NotSupportedError", "this APK binds no authenticator (LLP 1133.010 D13)");
                return;
            }
            String tags = request.optString("policy");
            String reason = request.optString("reason");
            String root = request.optString("service");
            // An empty or JSON-null service means a plain prompt that opens no item.
            if (root.length() <= 0 || request.isNull("service")) {
                root = null;
            }
            if (root == null) {
                authenticator.authenticate(null, authenticators(tags), reason, caller,
                        new DispatchingLambda(deliver, answer, (byte) 17));
                return;
            }
            // An account that leads outside the service folder is treated like a missing file.
            File found = within(new File(root), request.getString("account"));
            NotFoundCallback notFound = new NotFoundCallback(answer, (byte) 6);
            if (found == null || !found.exists()) {
                notFound.invoke();
                return;
            }
            Sealed sealed;
            try {
                sealed = read(found);
            } catch (Exception failure) {
                deliver.invoke("UnknownError", "the item could not be read: " + failure);
                return;
            }
            KeyStore keystore = keyStore();
            // The alias is recomputed from "name" and the current policy. An item added under
            // "biometry-any" and read with "device-credential" hashes differently, so it is
            // removed and reported as not found.
            if (!Equality.areEqual(sealed.getAlias(), alias(request.getString("name"), tags))) {
                // The item was sealed under another policy.
                found.delete();
                notFound.invoke();
                return;
            }
            // AndroidKeyStore keys take no password; a missing entry or one that is not a private
            // key removes the item.
            Key entry = keystore.getKey(sealed.getAlias(), null);
            PrivateKey privateKey = null;
            if (entry instanceof PrivateKey) {
                privateKey = (PrivateKey) entry;
            }
            if (privateKey == null) {
                deleteSealedItem(keystore, sealed, found, notFound);
                return;
            }
            Cipher cipher = Cipher.getInstance(OAEP);
            try {
                // Starting the cipher throws KeyPermanentlyInvalidatedException once the key is
                // invalidated, for example after a new biometric enrollment on a
                // "biometry-current-set" key.
                cipher.init(Cipher.DECRYPT_MODE, privateKey, oaep);
            } catch (KeyPermanentlyInvalidatedException gone) {
                deleteSealedItem(keystore, sealed, found, notFound);
                return;
            }
            // Because of the zero timeout, this cipher can decrypt only after the prompt
            // authenticates it; the callback gets the sealed item together with it.
            BiometricPrompt.CryptoObject prompt = new BiometricPrompt.CryptoObject(cipher);
            authenticator.authenticate(prompt, authenticators(tags), reason, caller,
                    new PresenceCallback(deliver, sealed, answer, (byte) 1));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Accessors for the shared context that capable reads.
     */
    public final Context getApplication$canvas() {
        return application;
    }

    public final void setApplication$canvas(Context application) {
        Presence.application = application;
    }

    /** The file `name` in `base`, or null when the name leads outside that folder. */
    private static File within(File base, String name) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The trailing separator keeps
        // "/d/items2/x" from passing as inside "/d/items". An empty name resolves to the base
        // itself, which lacks the separator, so it gives null.
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix) ? file : null;
    }

    /**
     * T is inferred as RuntimeException at each call, so the unchecked cast lets any Throwable
     * leave as itself; the return type only lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** A stored item: the key alias, the wrapped content key, the GCM IV and the sealed value. */
    public static final class Sealed {
        /**
         * The arrays are kept exactly as passed in, and the getters return those same arrays.
         */
        private final String alias;
        private final byte[] wrapped;
        private final byte[] iv;
        private final byte[] sealed;

        public Sealed(String alias, byte[] wrapped, byte[] iv, byte[] sealed) {
            this.alias = alias;
            this.wrapped = wrapped;
            this.iv = iv;
            this.sealed = sealed;
        }

        public final String getAlias() {
            return alias;
        }

        public final byte[] getIv() {
            return iv;
        }

        public final byte[] getSealed() {
            return sealed;
        }

        public final byte[] getWrapped() {
            return wrapped;
        }
    }
}
