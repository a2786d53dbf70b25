/*
 * Checks Secrets.crypt and the SecretEnvelope that seals secrets. Here crypt runs with no platform
 * keystore, so each operation tested must return an "err:" string. The envelope tests use a
 * software AES key. They check that sealing gives different output each time. They also check that
 * opening fails under another name, under another key, after the last byte is flipped, or after
 * the first byte is changed.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.exact.canvas.SecretEnvelope;
import dev.exact.canvas.Secrets;

import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ResultCallback;

/** Secrets at rest: the engine's crypt entry point, and the envelope it seals with. */
@RunWith(RobolectricTestRunner.class)
public class SecretsTest {
    /** A software wrapping key, where a device keeps it in the AndroidKeyStore. */
    private static SecretEnvelope envelope() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // The callback ignores its argument and returns the one key made above, so a single
        // envelope always unwraps with the same key.
        return new SecretEnvelope((ResultCallback<Object, Object>) create -> key);
    }

    @Test
    public void cryptAnswersEveryFailureAsAnErrString() {
        // Robolectric has no AndroidKeyStore, so the wrapping key is out of reach.
        assertTrue(Secrets.crypt(1, "mail/token", "hello").startsWith("err:"));
        // Operation 2, given a base64 argument, also fails for want of the key.
        assertTrue(Secrets.crypt(2, "mail/token", "AQ==").startsWith("err:"));
        // Operation 3 gets a fixed message, which is checked exactly.
        assertEquals("err:unknown secret operation", Secrets.crypt(3, "mail/token", "hello"));
    }

    @Test
    public void anEnvelopeOpensOnlyUnderItsOwnNameAndUntouched() throws Exception {
        SecretEnvelope envelope = envelope();
        String sealed = envelope.seal("mail/token", "hello");
        // Sealing the same text under the same name twice gives different output.
        assertNotEquals(sealed, envelope.seal("mail/token", "hello"));
        assertEquals("hello", envelope.open("mail/token", sealed));
        // The name is part of the check: the same sealed text must not open under another name.
        assertThrows(Exception.class, () -> envelope.open("mail/other", sealed));
        byte[] bytes = Base64.getDecoder().decode(sealed);
        // Flipping one bit of the last byte must make opening fail.
        bytes[bytes.length - 1] ^= 1;
        assertThrows(Exception.class, () -> envelope.open("mail/token", Base64.getEncoder().encodeToString(bytes)));
        bytes[bytes.length - 1] ^= 1;
        // The flip is undone first, so only the changed first byte differs, and it too must be
        // refused.
        bytes[0] = 2;
        assertThrows(Exception.class, () -> envelope.open("mail/token", Base64.getEncoder().encodeToString(bytes)));
        // A second call to envelope() makes a new key, so that envelope cannot open what the first
        // one sealed.
        assertThrows(Exception.class, () -> envelope().open("mail/token", sealed));
    }
}
