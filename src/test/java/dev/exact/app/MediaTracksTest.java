/*
 * Under Robolectric, these tests check the media API an extension reaches. A Tracks registry sends
 * observe and subscribe calls to each entry's TrackOwner. A camera-clip listener hears clip
 * changes, and AudioFocus claims become AudioManager focus requests. The recording Owner fake logs
 * every call that reaches it, and it also logs when the callbacks it hands back are invoked, so a
 * test can read the call order off one list. Focus states arrive through ResultCallback lambdas
 * that append to plain lists. The tests idle the main looper before reading those lists, so
 * anything posted there has run.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;

import dev.exact.canvas.AudioClaim;
import dev.exact.canvas.AudioFocus;
import dev.exact.canvas.CameraClip;
import dev.exact.canvas.Cause;
import dev.exact.canvas.ExtensionContext;
import dev.exact.canvas.TrackConsumer;
import dev.exact.canvas.TrackEntry;
import dev.exact.canvas.TrackError;
import dev.exact.canvas.TrackOwner;
import dev.exact.canvas.Tracks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import unnamed.Callback;
import unnamed.ComposeLambda;
import unnamed.ResultCallback;

/** The media API extensions get: tracks through their owners, the camera clip, audio focus. */
@RunWith(RobolectricTestRunner.class)
public class MediaTracksTest {
    /**
     * A consumer that does nothing, because these tests only check where calls are routed, not
     * what the consumer hears.
     */
    private static final TrackConsumer CONSUMER = new TrackConsumer() {
        @Override public void ended() {}
        @Override public void muted(String reason) {}
        @Override public void unmuted() {}
    };

    /** An extension owning tracks: it records who asked, and leases the ids it is given. */
    private static final class Owner implements TrackOwner {
        /**
         * Each forwarded call and each invoked unregister callback is appended here in order, so
         * one equality check can prove both routing and ordering.
         */
        final List<String> asked = new ArrayList<>();
        /**
         * Only the ids listed here make leased() answer true. A hold on a kind is refused while a
         * track of that kind is leased.
         */
        final List<String> leased;

        /**
         * With no arguments the owner leases nothing. Because List.of rejects null elements, a
         * null id here throws at construction.
         */
        Owner(String... leased) {
            this.leased = List.of(leased);
        }

        @Override public boolean leased(String id) { return leased.contains(id); }

        @Override public Callback observe(String id, TrackConsumer consumer) {
            asked.add("observe " + id);
            // The returned callback logs "unobserve", so a test can tell whether the registry
            // hands back this owner's own callback.
            return () -> asked.add("unobserve " + id);
        }

        @Override public Callback subscribe(String id, TrackConsumer consumer, boolean exclusive, Cause cause) {
            asked.add("subscribe " + id + " " + exclusive);
            return () -> asked.add("unsubscribe " + id);
        }
    }

    /**
     * Adapts a list into the Kotlin-facing ResultCallback. It returns Unit.INSTANCE because the
     * Kotlin side expects Unit, not void.
     */
    private static ResultCallback<String, Unit> heard(List<String> into) {
        return state -> {
            into.add(state);
            return Unit.INSTANCE;
        };
    }

    private static void idle() {
        // Runs every task already posted to the main looper, so that focus states delivered by
        // posting have been recorded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowAudioManager audio() {
        // This is the shadow of the application's AudioManager, from which the tests read the last
        // focus request and the last abandoned request.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
    }

    @Test
    public void anExtensionReachesTracksTheCameraClipAndAudioFocus() throws Exception {
        MainActivity activity = Launch.start(new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName())).get();
        ExtensionContext context = new ExtensionContext(activity.getApplicationContext(), "media", null);
        Tracks tracks = context.getTracks();
        Owner owner = new Owner();
        tracks.add(new TrackEntry("cam-1", "video", Collections.emptyList(), owner));
        // mic-1 has no owner, so the loop below expects it to be unreachable, exactly like an id
        // that was never added.
        tracks.add(new TrackEntry("mic-1", "audio", Collections.emptyList(), null));

        // Invoking the returned callback at once shows that the registry returns the owner's
        // unregister callback, which logs "unobserve cam-1".
        tracks.observe("cam-1", CONSUMER).invoke();
        tracks.subscribe("cam-1", CONSUMER, true, Cause.none).invoke();
        // The exact order proves each call reached the owner at once, and that exclusive=true was
        // passed through unchanged.
        assertEquals(List.of("observe cam-1", "unobserve cam-1", "subscribe cam-1 true", "unsubscribe cam-1"), owner.asked);
        for (String id : new String[] {"nope", "mic-1"}) {
            try {
                tracks.observe(id, CONSUMER);
                // fail() throws AssertionError, which is not a TrackError, so a call that wrongly
                // succeeds escapes the catch and fails the test.
                fail();
            } catch (TrackError e) {
                assertEquals("NotFoundError", e.getCode());
            }
            try {
                tracks.subscribe(id, CONSUMER, false, Cause.none);
                fail();
            } catch (TrackError e) {
                assertEquals("NotFoundError", e.getCode());
            }
        }

        List<Object> clips = new ArrayList<>();
        Callback stop = tracks.observeClip((ComposeLambda<Object, Unit>) clip -> {
            clips.add(clip);
            return Unit.INSTANCE;
        });
        // The same clip is set twice, yet the list below holds one entry. Once stop has run,
        // clearing the clip to null is not heard either.
        CameraClip clip = t -> null;
        tracks.setCameraClip(clip);
        tracks.setCameraClip(clip);
        stop.invoke();
        tracks.setCameraClip(null);
        assertEquals(List.of(clip), clips);

        List<String> focus = new ArrayList<>();
        AudioAttributes media = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build();
        // A "playback" claim with false as the third argument asks for AUDIOFOCUS_GAIN, as
        // asserted below. It reports "active" only after the looper idles.
        AudioClaim claim = context.getAudioFocus().claim("playback", media, false, heard(focus));
        idle();
        assertEquals(List.of("active"), focus);
        android.media.AudioFocusRequest asked = audio().getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, asked.getFocusGain());
        claim.release();
        // Releasing abandons the very request object that was granted, which the identity check
        // confirms.
        assertSame(asked, audio().getLastAbandonedAudioFocusRequest());
        tracks.remove("cam-1");
        tracks.remove("mic-1");
    }

    @Test
    public void aHoldIsRefusedWhileATrackOfItsKindIsLeased() throws Exception {
        Tracks tracks = new Tracks();
        // cam-2's owner leases cam-2, but mic-2's owner leases nothing, so only video holds are
        // blocked.
        tracks.add(new TrackEntry("cam-2", "video", Collections.emptyList(), new Owner("cam-2")));
        tracks.add(new TrackEntry("mic-2", "audio", Collections.emptyList(), new Owner()));
        try {
            tracks.hold("video");
            fail();
        } catch (TrackError e) {
            assertEquals("NotReadableError", e.getCode());
        }
        // A refused hold leaves nothing behind, so video is not held.
        assertFalse(tracks.held("video"));

        Callback first = tracks.hold("audio");
        Callback second = tracks.hold("audio");
        // Holds are counted one by one: after two holds and one release audio stays held, and only
        // the second release clears it.
        first.invoke();
        assertTrue("each hold is its own", tracks.held("audio"));
        second.invoke();
        assertFalse(tracks.held("audio"));
    }

    @Test
    public void focusFollowsTheClaimsTypeAndDucking() {
        // AudioFocus is a process-wide singleton, so it is given the application before any claim
        // is made.
        AudioFocus.INSTANCE.setApplication(RuntimeEnvironment.getApplication());
        AudioAttributes attributes = new AudioAttributes.Builder().build();

        List<String> ducks = new ArrayList<>();
        // "transient" with ducking allowed asks for AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK.
        AudioFocus.INSTANCE.claim("transient", attributes, true, heard(ducks));
        AudioManager.OnAudioFocusChangeListener listener = audio().getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio().getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        // Driving the listener by hand: a duckable loss reports "interrupted" and a regain reports
        // "active", which gives [active, interrupted, active].
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals(List.of("active", "interrupted", "active"), ducks);

        List<String> solo = new ArrayList<>();
        AudioFocus.INSTANCE.claim("transient-solo", attributes, false, heard(solo));
        android.media.AudioFocusRequest asked = audio().getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, asked.getFocusGain());
        // With ducking off, the duckable loss adds nothing, the permanent loss reports "inactive"
        // and abandons the request, and the later gain is ignored.
        asked.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        asked.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        asked.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals("ducking is left to Android; a claim lost for good hears no more", List.of("active", "inactive"), solo);
        assertSame(asked, audio().getLastAbandonedAudioFocusRequest());

        List<String> mixing = new ArrayList<>();
        AudioFocus.INSTANCE.claim("ambient", attributes, false, heard(mixing));
        // The shadow refuses only the next request, which is the "playback" claim below. The
        // "ambient" claim stays "active" throughout.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        List<String> refused = new ArrayList<>();
        AudioClaim refusedClaim = AudioFocus.INSTANCE.claim("playback", attributes, false, heard(refused));
        // A refused claim reports "inactive", and its release abandons nothing, so the last
        // abandoned request is still the solo one.
        refusedClaim.release();
        idle();
        assertEquals(List.of("active"), mixing);
        assertEquals(List.of("inactive"), refused);
        assertSame("a refused claim has nothing to give up", asked, audio().getLastAbandonedAudioFocusRequest());
    }
}
