/*
 * Stand-in for the device's side of sign-in and passkeys, for the tests: whether Google Play
 * services is installed, and the credential provider that Android's Credential Manager and Play
 * services hand the app's requests to. It is not a sign-in service: it holds one Google account and
 * the passkeys made on this device, and answers each request from what the request carries (the
 * client id and nonce of a Google ID token, the challenge and relying party of a passkey). The
 * shadows beside it route the framework's and Play services' calls here.
 *
 * refuse() is this host as it is, and what each test starts with: no Play services, and the system
 * service leaves every request open. answer() installs Play services and lets the provider answer;
 * noCredential() does the same with no account and no passkey to give.
 */
package dev.exact.app;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialResponse;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;

import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialOption;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CredentialDevice {
    private enum Mode { REFUSE, ANSWER, NO_CREDENTIAL }

    /** The Google account signed in on the device. */
    private static final String ACCOUNT = "person@example.com";

    private static Mode mode = Mode.REFUSE;
    private static final List<Passkey> passkeys = new ArrayList<>();

    private CredentialDevice() {
    }

    /** A passkey the provider made: its id, relying party, user handle, key and use counter. */
    private static final class Passkey {
        final byte[] id;
        final String rpId;
        final String userId;
        final KeyPair keys;
        int uses;

        Passkey(byte[] id, String rpId, String userId, KeyPair keys) {
            this.id = id;
            this.rpId = rpId;
            this.userId = userId;
            this.keys = keys;
        }
    }

    static void refuse() {
        mode = Mode.REFUSE;
        passkeys.clear();
    }

    static void answer() {
        mode = Mode.ANSWER;
    }

    static void noCredential() {
        mode = Mode.NO_CREDENTIAL;
    }

    /**
     * Whether Play services is installed and the provider answers; while refusing, the system
     * service leaves each request open.
     */
    static boolean answering() {
        return mode != Mode.REFUSE;
    }

    /** The first credential that one of the request's options asks for and the provider holds. */
    static GetCredentialResponse get(Context context, android.credentials.GetCredentialRequest request)
            throws Exception {
        List<android.credentials.CredentialOption> asked =
                mode == Mode.NO_CREDENTIAL ? List.of() : request.getCredentialOptions();
        for (android.credentials.CredentialOption framework : asked) {
            CredentialOption option = CredentialOption.createFrom(framework);
            androidx.credentials.Credential credential = null;
            if (option instanceof GetPublicKeyCredentialOption) {
                credential = assertion(((GetPublicKeyCredentialOption) option).getRequestJson(),
                        origin(context, request.getOrigin()));
            } else if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) {
                credential = googleIdToken(option.getRequestData());
            }
            if (credential != null) {
                return new GetCredentialResponse(new android.credentials.Credential(credential.getType(), credential.getData()));
            }
        }
        throw new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no credential for this request");
    }

    /** A new passkey for the request's relying party and user: its registration response. */
    static CreateCredentialResponse create(Context context, android.credentials.CreateCredentialRequest request)
            throws Exception {
        CreateCredentialRequest create = CreateCredentialRequest.createFrom(request);
        if (!(create instanceof CreatePublicKeyCredentialRequest)) {
            throw new CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, create.getType());
        }
        JSONObject options = new JSONObject(((CreatePublicKeyCredentialRequest) create).getRequestJson());
        String rpId = options.getJSONObject("rp").getString("id");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        Passkey passkey = new Passkey(id, rpId, options.getJSONObject("user").getString("id"), generator.generateKeyPair());
        passkeys.add(passkey);
        String clientData = clientData("webauthn.create", options.getString("challenge"), origin(context, request.getOrigin()));
        ByteArrayOutputStream credentialData = new ByteArrayOutputStream();
        credentialData.write(new byte[16]);
        credentialData.write(id.length >> 8);
        credentialData.write(id.length);
        credentialData.write(id);
        credentialData.write(coseKey((ECPublicKey) passkey.keys.getPublic()));
        byte[] authenticatorData = authenticatorData(passkey, 0x45, credentialData.toByteArray());
        ByteArrayOutputStream attestation = new ByteArrayOutputStream();
        head(attestation, 5, 3);
        text(attestation, "fmt");
        text(attestation, "none");
        text(attestation, "attStmt");
        head(attestation, 5, 0);
        text(attestation, "authData");
        bytes(attestation, authenticatorData);
        JSONObject response = new JSONObject()
                .put("clientDataJSON", b64(clientData.getBytes(StandardCharsets.UTF_8)))
                .put("attestationObject", b64(attestation.toByteArray()))
                .put("authenticatorData", b64(authenticatorData))
                .put("publicKey", b64(passkey.keys.getPublic().getEncoded()))
                .put("publicKeyAlgorithm", -7)
                .put("transports", new JSONArray().put("internal").put("hybrid"));
        String json = credential(passkey, response).toString();
        return new CreateCredentialResponse(new CreatePublicKeyCredentialResponse(json).getData());
    }

    /** A signed assertion by a passkey of the request's relying party, or null when none is here. */
    private static PublicKeyCredential assertion(String requestJson, String origin) throws Exception {
        JSONObject options = new JSONObject(requestJson);
        String rpId = options.getString("rpId");
        JSONArray allowed = options.optJSONArray("allowCredentials");
        for (Passkey passkey : passkeys) {
            if (!passkey.rpId.equals(rpId) || (allowed != null && allowed.length() > 0 && !allows(allowed, b64(passkey.id)))) {
                continue;
            }
            String clientData = clientData("webauthn.get", options.getString("challenge"), origin);
            byte[] authenticatorData = authenticatorData(passkey, 0x05, new byte[0]);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(passkey.keys.getPrivate());
            signer.update(authenticatorData);
            signer.update(sha256(clientData.getBytes(StandardCharsets.UTF_8)));
            JSONObject response = new JSONObject()
                    .put("clientDataJSON", b64(clientData.getBytes(StandardCharsets.UTF_8)))
                    .put("authenticatorData", b64(authenticatorData))
                    .put("signature", b64(signer.sign()))
                    .put("userHandle", passkey.userId);
            return new PublicKeyCredential(credential(passkey, response).toString());
        }
        return null;
    }

    /** The account's ID token for the option's client and nonce: an unsigned JWT. */
    private static GoogleIdTokenCredential googleIdToken(android.os.Bundle data) throws Exception {
        boolean button = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(
                data.getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE));
        String clientId;
        String nonce;
        if (button) {
            GetSignInWithGoogleOption option = GetSignInWithGoogleOption.createFrom(data);
            clientId = option.getServerClientId();
            nonce = option.getNonce();
        } else {
            GetGoogleIdOption option = GetGoogleIdOption.createFrom(data);
            clientId = option.getServerClientId();
            nonce = option.getNonce();
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                .put("sub", ACCOUNT).put("email", ACCOUNT).put("iat", now).put("exp", now + 3600);
        if (nonce != null) claims.put("nonce", nonce);
        String token = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        return new GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(token).build();
    }

    private static boolean allows(JSONArray allowed, String id) {
        for (int i = 0; i < allowed.length(); i++) {
            JSONObject descriptor = allowed.optJSONObject(i);
            if (descriptor != null && id.equals(descriptor.optString("id"))) return true;
        }
        return false;
    }

    private static JSONObject credential(Passkey passkey, JSONObject response) throws Exception {
        return new JSONObject().put("id", b64(passkey.id)).put("rawId", b64(passkey.id)).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("response", response)
                .put("clientExtensionResults", new JSONObject());
    }

    /** The app's origin as Android gives it: the hash of its signing key, here of its package name. */
    private static String origin(Context context, String origin) throws Exception {
        if (origin != null) return origin;
        return "android:apk-key-hash:" + b64(sha256(context.getPackageName().getBytes(StandardCharsets.UTF_8)));
    }

    private static String clientData(String type, String challenge, String origin) throws Exception {
        return new JSONObject().put("type", type).put("challenge", challenge).put("origin", origin)
                .put("crossOrigin", false).toString();
    }

    /** The relying party's hash, the flags, the use counter, then what follows them. */
    private static byte[] authenticatorData(Passkey passkey, int flags, byte[] rest) throws Exception {
        return ByteBuffer.allocate(37 + rest.length).put(sha256(passkey.rpId.getBytes(StandardCharsets.UTF_8)))
                .put((byte) flags).putInt(passkey.uses++).put(rest).array();
    }

    /** The public key as COSE: EC2 on P-256 for ES256. */
    private static byte[] coseKey(ECPublicKey key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        head(out, 5, 5);
        head(out, 0, 1);
        head(out, 0, 2);
        head(out, 0, 3);
        head(out, 1, 6);
        head(out, 1, 0);
        head(out, 0, 1);
        head(out, 1, 1);
        bytes(out, coordinate(key.getW().getAffineX()));
        head(out, 1, 2);
        bytes(out, coordinate(key.getW().getAffineY()));
        return out.toByteArray();
    }

    private static byte[] coordinate(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, out, 32 - length, length);
        return out;
    }

    /** A CBOR item's head: its major type and its length or value. */
    private static void head(ByteArrayOutputStream out, int major, int value) {
        if (value < 24) {
            out.write(major << 5 | value);
        } else if (value < 256) {
            out.write(major << 5 | 24);
            out.write(value);
        } else {
            out.write(major << 5 | 25);
            out.write(value >> 8);
            out.write(value);
        }
    }

    private static void text(ByteArrayOutputStream out, String text) {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        head(out, 3, utf8.length);
        out.write(utf8, 0, utf8.length);
    }

    private static void bytes(ByteArrayOutputStream out, byte[] bytes) {
        head(out, 2, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
