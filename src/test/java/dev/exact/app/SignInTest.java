/*
 * Drives the sign-in extension through module calls and reads the answers back by request id.
 * identity and google build the request JSON: an optional mode, then one provider with a config
 * URL, an optional client id, a fixed nonce and an android option. hold runs a batch of module
 * calls and keeps their replies; CredentialDevice.answer or noCredential is called first by the
 * tests that need a credential outcome. The tests cover refused and unsupported requests, the
 * preventSilentAccess state kept in the exact.sign-in preferences, a returned ID token, and the
 * button view module's props and click events.
 */
package dev.exact.app;

import static dev.exact.app.CredentialEngine.hold;
import static dev.exact.app.CredentialEngine.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.credentials.exceptions.NoCredentialException;

import dev.exact.canvas.Extensions;
import dev.exact.canvas.ModuleSession;
import dev.exact.canvas.NativeModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "sign-in" extension: Sign in with Google through Credential Manager, as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String GOOGLE = "https://accounts.google.com/gsi/fedcm.json";
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Each test runs against a freshly launched activity.
        activity = CredentialEngine.launch().get();
    }

    private static String identity(String mode, String provider) {
        // A null mode leaves the key out, which is the form the passive tests use.
        return "{\"extension\":\"sign-in\",\"source\":\"identity\",\"origin\":\"app\",\"args\":{\"identity\":{"
                + (mode == null ? "" : "\"mode\":\"" + mode + "\",") + "\"providers\":[" + provider + "]}}}";
    }

    private static String google(String clientId) {
        // A null client id omits clientId entirely, unlike a blank one; the tests tell the two
        // cases apart.
        return "{\"configURL\":\"" + GOOGLE + "\"" + (clientId == null ? "" : ",\"clientId\":\"" + clientId + "\"")
                + ",\"params\":{\"nonce\":\"n-1\"},\"android\":{\"filterByAuthorizedAccounts\":true}}";
    }

    private static JSONObject answer(CredentialEngine.Held held, int id) throws Exception {
        // Replies here are JSON objects; the cast fails at once if one is not.
        return (JSONObject) held.reply(id);
    }

    @Test
    public void identityMeetsThePlayServicesGateThatThisHostCannotPass() throws Exception {
        String client = "1-abc.apps.googleusercontent.com";
        CredentialEngine.Held held = hold(() -> {
            module(1, identity("active", google(client)));
            module(2, identity(null, google(client)));
            module(3, "{\"extension\":\"sign-in\",\"source\":\"getIdentityCapabilities\"}");
        });
        // No Google Play services here: active requests are not supported, passive ones find no
        // network, and the capability says so.
        assertEquals("NotSupportedError", answer(held, 1).getString("error"));
        assertEquals("NetworkError", answer(held, 2).getString("error"));
        assertFalse(answer(held, 3).getBoolean("value"));
        // The sync form answers at once, as text prefixed with "=", with the same value the async
        // call gave.
        assertEquals("={\"value\":false}",
                ModuleSession.sync("{\"extension\":\"sign-in\",\"sync\":\"getIdentityCapabilities\"}"));
    }

    @Test
    public void requestsOutOfShapeOrFromElsewhereAreRefusedOnce() throws Exception {
        String client = "1-abc.apps.googleusercontent.com";
        CredentialEngine.Held held = hold(() -> {
            module(1, identity("popup", google(client)));
            module(2, identity("active", google(null)));
            module(3, identity("active", google("  ")));
            module(4, identity("active", google(client) + "," + google(client)));
            module(5, identity(null, "{\"configURL\":\"https://id.example/fedcm.json\",\"clientId\":\"x\"}"));
            module(6, identity("active", google(client)).replace("\"origin\":\"app\"", "\"origin\":\"press\""));
            module(7, "{\"extension\":\"sign-in\",\"source\":\"disconnect\",\"origin\":\"app\"}");
            module(8, identity(null, google(client)).replace("\"filterByAuthorizedAccounts\":true", "\"nickname\":true"));
        });
        // A popup mode, a missing client id and a blank one are all answered as TypeError.
        assertEquals("TypeError", answer(held, 1).getString("error"));
        assertEquals("TypeError", answer(held, 2).getString("error"));
        assertEquals("TypeError", answer(held, 3).getString("error"));
        // Two providers in one request are not supported.
        assertEquals("NotSupportedError", answer(held, 4).getString("error"));
        // A config URL other than GOOGLE gets NetworkError, not a refusal.
        assertEquals("NetworkError", answer(held, 5).getString("error"));
        // A press origin instead of app is refused, with person-required as the message.
        assertEquals("NotAllowedError", answer(held, 6).getString("error"));
        assertEquals("person-required", answer(held, 6).getString("message"));
        // disconnect is answered as not supported.
        assertEquals("NotSupportedError", answer(held, 7).getString("error"));
        // An unknown key under android is refused, and the message names it.
        assertEquals("unknown android.nickname", answer(held, 8).getString("message"));
    }

    @Test
    public void preventSilentAccessRequiresTheNextSignInToShowItsSheet() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("exact.sign-in", Context.MODE_PRIVATE);
        module(1, "{\"extension\":\"sign-in\",\"source\":\"preventSilentAccess\",\"origin\":\"app\"}");
        module(2, "{\"extension\":\"sign-in\",\"source\":\"preventSilentAccess\",\"origin\":\"app\"}");
        // Each of the two calls counts one sign-out, so signOut reaches 2.
        assertEquals(2, prefs.getLong("signOut", 0));
        assertTrue(prefs.getBoolean("requireUI", false));
    }

    @Test
    public void anActiveSignInAnswersWithTheProvidersIdTokenForItsClient() throws Exception {
        CredentialDevice.answer();
        String client = "1-abc.apps.googleusercontent.com";
        CredentialEngine.Held held = hold(() -> module(1, identity("active", google(client))));
        JSONObject identity = answer(held, 1);
        assertEquals("identity", identity.getString("type"));
        assertEquals(GOOGLE, identity.getString("configURL"));
        // The token is the one the provider made for the client and nonce the call named.
        String[] token = identity.getString("token").split("\\.");
        // The token is split on dots; its second part is base64url JSON holding the claims.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8));
        assertEquals(client, claims.getString("aud"));
        assertEquals("n-1", claims.getString("nonce"));
    }

    @Test
    public void aPassiveSignInWithNoAccountHereAnswersNetworkErrorOnce() throws Exception {
        CredentialDevice.noCredential();
        CredentialEngine.Held held = hold(() -> module(1, identity(null, google("1-abc.apps.googleusercontent.com"))));
        assertEquals("NetworkError", answer(held, 1).getString("error"));
        // The platform's no-credential type is passed through under android.type.
        assertEquals(NoCredentialException.TYPE_FRAMEWORK_TYPE_NO_CREDENTIAL, answer(held, 1).getJSONObject("android").getString("type"));
    }

    @Test
    public void preventSilentAccessAnswersOnceAndHoldsUntilTheNextInteractiveSignIn() throws Exception {
        CredentialDevice.answer();
        SharedPreferences prefs = activity.getSharedPreferences("exact.sign-in", Context.MODE_PRIVATE);
        CredentialEngine.Held held = hold(() ->
                module(1, "{\"extension\":\"sign-in\",\"source\":\"preventSilentAccess\",\"origin\":\"app\"}"));
        // preventSilentAccess answers with an empty object.
        assertEquals(0, answer(held, 1).length());
        assertEquals(1, prefs.getLong("signOut", 0));
        assertTrue(prefs.getBoolean("requireUI", false));
        held = hold(() -> module(2, identity("active", google("1-abc.apps.googleusercontent.com"))));
        assertEquals("identity", answer(held, 2).getString("type"));
        // A successful active sign-in clears requireUI again.
        assertFalse(prefs.getBoolean("requireUI", false));
    }

    @Test
    public void theSignInButtonIsDrawnFromItsPropsAndSendsItsClick() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, NativeModule> modules = Extensions.INSTANCE.withViews(activity.getModules());
        NativeModule button = modules.get("exact-sign-in-button");
        // Creates the view with a label prop and id 4.
        View view = button.create(activity, new JSONObject().put("label", "Continue"), 4);
        List<String> events = new ArrayList<>();
        // Each event is recorded as "name detail".
        button.events(view, (event, detail) -> {
            events.add(event + " " + detail);
            return Unit.INSTANCE;
        });
        assertEquals("Continue", ((TextView) view).getText().toString());
        button.update(view, new JSONObject().put("disabled", true));
        assertFalse(view.isEnabled());
        // These props leave out disabled; the click that follows must send exactly one event.
        button.update(view, new JSONObject());
        view.performClick();
        // One click gives one event whose detail is an empty object.
        assertEquals(List.of("click {}"), events);
    }
}
