/*
 * Robolectric tests exercise the passkeys extension. Requests are JSON strings built by call,
 * create and get and sent with CredentialEngine.module. The replies gathered by hold are read per
 * request id with held.reply. Before each test, the activity is launched with
 * CredentialEngine.launch. Tests without CredentialDevice.answer see aborts, unsupported errors
 * and refusals. Tests that call it see create and get round-trip a passkey and see a signal
 * accepted. withRequest tags a call with a request number that a later cancel message names.
 */
package dev.exact.app;

import static dev.exact.app.CredentialEngine.hold;
import static dev.exact.app.CredentialEngine.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.EditText;

import androidx.credentials.CredentialManagerViewHandler;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PendingGetCredentialRequest;
import androidx.credentials.PublicKeyCredential;

import dev.exact.canvas.Extensions;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "passkeys" extension: WebAuthn-shaped calls through Credential Manager, as the engine makes them. */
@RunWith(RobolectricTestRunner.class)
public class PasskeysTest {
    /**
     * A fixed public-key assertion handed to the pending conditional request's callback. Only its
     * id is checked when it comes back.
     */
    private static final String ASSERTION = "{\"id\":\"Y3JlZA\",\"rawId\":\"Y3JlZA\",\"type\":\"public-key\","
            + "\"response\":{\"clientDataJSON\":\"e30\",\"authenticatorData\":\"AA\",\"signature\":\"AA\"}}";
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = CredentialEngine.launch().get();
    }

    private static String call(String method, String args) {
        return "{\"extension\":\"passkeys\",\"source\":\"" + method + "\",\"origin\":\"app\",\"args\":" + args + "}";
    }

    /**
     * A create request with rp, a caller-supplied base64url user id, the challenge "AAAA" and a
     * single credential parameter with COSE algorithm -7.
     */
    private static String create(String userId) {
        return call("create", "{\"publicKey\":{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},\"user\":{\"id\":\""
                + userId + "\",\"name\":\"a\",\"displayName\":\"A\"},\"challenge\":\"AAAA\","
                + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}}");
    }

    /**
     * A get request with the given mediation, using the same challenge and rp id that create uses.
     */
    private static String get(String mediation) {
        return call("get", "{\"mediation\":\"" + mediation + "\",\"publicKey\":{\"challenge\":\"AAAA\",\"rpId\":\"example.com\"}}");
    }

    /**
     * Inserts the request number by replacing the literal origin text. This relies on call always
     * writing "origin":"app" with no spaces.
     */
    private static String withRequest(String payload, int request) {
        return payload.replace("\"origin\":\"app\"", "\"origin\":\"app\",\"request\":" + request);
    }

    @Test
    public void aConditionalGetWaitsInTheWebauthnFieldAndItsAutofillAnswers() throws Exception {
        EditText field = new EditText(activity);
        // As Fields does for a text field whose autocomplete ends in webauthn.
        Extensions.INSTANCE.webauthnField(field, true);
        // A conditional get does not answer at once; it leaves a pending request attached to the
        // field marked for webauthn.
        module(1, get("conditional"));
        PendingGetCredentialRequest pending = CredentialManagerViewHandler.getPendingGetCredentialRequest(field);
        assertNotNull(pending);
        CredentialEngine.Held held = hold(() ->
                pending.getCallback().invoke(new GetCredentialResponse(new PublicKeyCredential(ASSERTION))));
        assertEquals("Y3JlZA", ((JSONObject) held.reply(1)).getString("id"));
        // Once answered, the pending request is removed from the field.
        assertNull(CredentialManagerViewHandler.getPendingGetCredentialRequest(field));
    }

    @Test
    public void aModalCallWaitsForCredentialManagerUntilTheEngineLetsItGo() throws Exception {
        // No provider answers on this host: the create holds the sheet and the get waits its turn.
        module(1, withRequest(create("dXNlcg"), 7));
        module(2, withRequest(get("optional"), 8));
        CredentialEngine.Held held = hold(() -> {
            module(3, "{\"extension\":\"passkeys\",\"cancel\":7}");
            // Cancelling 7 twice aborts only the create, so reply 1 is an AbortError.
            module(4, "{\"extension\":\"passkeys\",\"cancel\":7}");
        });
        assertEquals("AbortError", ((JSONObject) held.reply(1)).getString("error"));
        held = hold(() -> module(5, "{\"extension\":\"passkeys\",\"cancel\":8}"));
        assertEquals("AbortError", ((JSONObject) held.reply(2)).getString("error"));
        held = hold(() -> module(6, "{\"extension\":\"passkeys\",\"cancel\":8}"));
        // A second cancel of 8 hands back a single item, so request 2 gets no second abort.
        assertEquals(1, held.handed.length());
    }

    @Test
    public void signalsAndCapabilitiesAnswerAsThisHostAllows() throws Exception {
        // The user id is "u1" in url-safe base64 with no padding or line breaks, as WebAuthn user
        // handles are sent.
        String user = Base64.encodeToString("u1".getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        CredentialEngine.Held held = hold(() -> {
            module(1, call("signalUnknownCredential", "{\"rpId\":\"example.com\",\"credentialId\":\"Y3JlZA\"}"));
            module(2, call("signalAllAcceptedCredentials", "{\"rpId\":\"example.com\"}"));
            module(3, call("signalCurrentUserDetails", "{\"rpId\":\"example.com\",\"userId\":\"" + user + "\"}"));
            module(4, call("signalAllAcceptedCredentials",
                    "{\"rpId\":\"example.com\",\"userId\":\"" + user + "\",\"allAcceptedCredentialIds\":[\"Y3JlZA\"]}"));
            module(5, call("getClientCapabilities", "{}"));
        });
        // With no provider configured the signals are not supported; invalid JSON is refused.
        assertEquals("NotSupportedError", ((JSONObject) held.reply(1)).getString("error"));
        // Request 2 lacks the userId and id list that request 4 supplies. It is refused with
        // Error, while the complete request 4 gets NotSupportedError.
        assertEquals("Error", ((JSONObject) held.reply(2)).getString("error"));
        assertEquals("Error", ((JSONObject) held.reply(3)).getString("error"));
        assertEquals("NotSupportedError", ((JSONObject) held.reply(4)).getString("error"));
        JSONObject capabilities = (JSONObject) held.reply(5);
        // Capabilities advertise signalUnknownCredential even though the signal itself is
        // unsupported here. They report conditionalGet as false.
        assertTrue(capabilities.getBoolean("signalUnknownCredential"));
        assertEquals(false, capabilities.getBoolean("conditionalGet"));
    }

    /**
     * Decodes clientDataJSON from url-safe base64 so its type and challenge can be checked.
     */
    private static JSONObject clientData(JSONObject credential) throws Exception {
        String encoded = credential.getJSONObject("response").getString("clientDataJSON");
        return new JSONObject(new String(Base64.decode(encoded, Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    @Test
    public void aPasskeyMadeByCreateAnswersALaterGet() throws Exception {
        // With the device answering, create returns a new credential, and a later optional get
        // returns that same credential.
        CredentialDevice.answer();
        CredentialEngine.Held held = hold(() -> module(1, create("dXNlcg")));
        JSONObject made = (JSONObject) held.reply(1);
        assertEquals("public-key", made.getString("type"));
        assertTrue(made.getJSONObject("response").has("attestationObject"));
        assertEquals("webauthn.create", clientData(made).getString("type"));
        // The challenge sent in the create request is echoed in clientDataJSON.
        assertEquals("AAAA", clientData(made).getString("challenge"));
        held = hold(() -> module(2, get("optional")));
        JSONObject used = (JSONObject) held.reply(2);
        assertEquals(made.getString("id"), used.getString("id"));
        assertEquals("webauthn.get", clientData(used).getString("type"));
        // The get returns the same user handle that create was given.
        assertEquals("dXNlcg", used.getJSONObject("response").getString("userHandle"));
        assertTrue(used.getJSONObject("response").has("signature"));
    }

    @Test
    public void aSignalAnswersOnceWhenTheProviderTakesIt() throws Exception {
        CredentialDevice.answer();
        CredentialEngine.Held held = hold(() ->
                module(1, call("signalUnknownCredential", "{\"rpId\":\"example.com\",\"credentialId\":\"Y3JlZA\"}")));
        // When a provider accepts the signal, it is answered once with an empty object.
        assertEquals(0, ((JSONObject) held.reply(1)).length());
    }

    @Test
    public void callsFromElsewhereOrForALockAreRefused() throws Exception {
        // A user id carrying the exact-lock: prefix, encoded the same way as other user ids.
        String lock = Base64.encodeToString("exact-lock:door".getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        CredentialEngine.Held held = hold(() -> {
            // Origin wake is turned away with the message person-required.
            module(1, create("dXNlcg").replace("\"origin\":\"app\"", "\"origin\":\"wake\""));
            module(2, create(lock));
            // No field was marked for webauthn in this test, so a conditional get is unsupported.
            module(3, get("conditional"));
            // A create with no publicKey fails with TypeError.
            module(4, call("create", "{}"));
            // A signal naming the lock user id is refused, just as the create for it is.
            module(5, call("signalUnknownCredential", "{\"rpId\":\"example.com\",\"credentialId\":\"Y3JlZA\",\"userId\":\"" + lock + "\"}"));
        });
        assertEquals("person-required", ((JSONObject) held.reply(1)).getString("message"));
        assertEquals("NotAllowedError", ((JSONObject) held.reply(2)).getString("error"));
        assertEquals("NotSupportedError", ((JSONObject) held.reply(3)).getString("error"));
        assertEquals("TypeError", ((JSONObject) held.reply(4)).getString("error"));
        assertEquals("NotAllowedError", ((JSONObject) held.reply(5)).getString("error"));
    }
}
