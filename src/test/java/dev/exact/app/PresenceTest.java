/*
 * Tests cover presence checks and the keystore entry point. Presence requests go through
 * CredentialEngine.request with PRESENCE and are read back in order with held.presence(); each
 * answer echoes its call number. Presence.keystore is called directly with an op number and
 * returns a string that starts with ok: or err:.
 */
package dev.exact.app;

import static dev.exact.app.CredentialEngine.PRESENCE;
import static dev.exact.app.CredentialEngine.hold;
import static dev.exact.app.CredentialEngine.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;

import dev.exact.canvas.Presence;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Presence checks and the keystore entry point, as the engine reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = CredentialEngine.launch().get();
    }

    @Test
    public void aPresenceCheckIsAnsweredOnItsCall() throws Exception {
        CredentialEngine.Held held = hold(() -> {
            request(PRESENCE, 1, "{\"call\":41,\"origin\":\"app\",\"policy\":\"biometry-any\",\"reason\":\"Unlock\"}");
            // Origin press is refused outright with PERMISSION_DENIED, whatever the policy.
            request(PRESENCE, 2, "{\"call\":42,\"origin\":\"press\",\"policy\":\"biometry-any\"}");
        });
        List<JSONObject> answers = held.presence();
        assertEquals(2, answers.size());
        // No roster extension is an authenticator, so no prompt can run.
        JSONObject unbound = answers.get(0);
        assertEquals(41, unbound.getLong("call"));
        assertEquals("failed", unbound.getString("status"));
        assertEquals("NotSupportedError", unbound.getString("code"));
        JSONObject elsewhere = answers.get(1);
        assertEquals(42, elsewhere.getLong("call"));
        assertEquals("PERMISSION_DENIED", elsewhere.getString("code"));
    }

    @Test
    public void theKeystoreEntryPointReportsTheDeviceAndItsFailures() {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        // Op 5 reports whether the device is secure as 0 or 1, and it changes once the shadow
        // keyguard is set to secure.
        assertEquals("ok:0", Presence.keystore(5, "", ""));
        shadowOf(keyguard).setIsDeviceSecure(true);
        assertEquals("ok:1", Presence.keystore(5, "", ""));
        // This host has no AndroidKeyStore: adding an item fails as an err: reply.
        String dir = activity.getFilesDir().getPath();
        String added = Presence.keystore(1, "{\"dir\":\"" + dir + "\",\"account\":\"mail\",\"policy\":\"biometry-any\"}", "secret");
        assertTrue(added, added.startsWith("err:KeyStoreException"));
        // An account containing ../ is refused as well.
        assertTrue(Presence.keystore(1, "{\"dir\":\"" + dir + "\",\"account\":\"../mail\",\"policy\":\"\"}", "v").startsWith("err:"));
        // Op 3 errs with a message that names the op.
        assertTrue(Presence.keystore(3, "", "").startsWith("err:keystore op 3"));
    }
}
