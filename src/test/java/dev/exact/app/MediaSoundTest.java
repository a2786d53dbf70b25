/*
 * Launches MainActivity with no extras, then sets the application metadata key
 * dev.exact.audioSession. Each test feeds the owner's request callback SOUND or ASSETS records
 * packed by MediaTest.request and MediaTest.string. It then reads the sound state JSON from
 * Exact's reader (open, mode, sounds, paused) and the shadow AudioManager's focus requests, and
 * steps the lifecycle through the controller to show that pausing follows the foreground. The
 * metadata is placed after launch and still decides the mode, so it is read no earlier than the
 * first SOUND request.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;

import dev.exact.canvas.Exact;
import dev.exact.canvas.Requests;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

/** The engine's SOUND demands as the started app serves them. */
@RunWith(RobolectricTestRunner.class)
public class MediaSoundTest {
    /**
     * There are two sounds, so the state reports sounds 2. An op of kind 3 alone leaves no state
     * (first test), while this kind 1 op opens it.
     */
    private static final String PLAY = "{\"sounds\":[\"tap.wav\",\"app:/ding.ogg\"],\"ops\":[{\"kind\":1,\"id\":1,\"sound\":0}]}";

    private ActivityController<MainActivity> controller;

    private MainActivity start(String mode) {
        controller = Launch.start(new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName()));
        MainActivity activity = controller.get();
        Bundle meta = new Bundle();
        if (mode != null) {
            meta.putString("dev.exact.audioSession", mode);
        }
        // This replaces the whole metadata bundle. With mode null the bundle is empty, and the
        // first test shows that empty reads as "ambient".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        return activity;
    }

    /** Hands the owner a request stream as the engine posts it. */
    private static void engine(int kind, String json) {
        // The record is kind, id 1, payload length, then the packed JSON. This throws
        // NullPointerException when no owner is running.
        Exact.INSTANCE.getOwner().getAsked$canvas().invoke(MediaTest.request(kind, MediaTest.string(json)), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject state() {
        return Exact.INSTANCE.getReader().get().soundState();
    }

    private ShadowAudioManager audio() {
        return shadowOf(controller.get().getApplicationContext().getSystemService(AudioManager.class));
    }

    @Test
    public void soundDemandsPlayThroughTheMixerAndFollowTheForeground() throws Exception {
        start(null);
        engine(Requests.SOUND, "{\"ops\":[{\"kind\":3,\"id\":1}]}");
        assertNull("no engine before a play op", state());
        engine(Requests.SOUND, PLAY);
        JSONObject state = state();
        assertTrue(state.getBoolean("open"));
        assertEquals("ambient", state.getString("mode"));
        assertEquals(2, state.getInt("sounds"));
        assertFalse(state.getBoolean("paused"));

        // Stopping pauses and starting resumes without any focus request, since the default
        // ambient mode asks for none.
        controller.pause().stop();
        assertTrue(state().getBoolean("paused"));
        controller.start();
        assertFalse(state().getBoolean("paused"));
    }

    @Test
    public void theSessionModeSetsUsageFocusAndRinger() throws Exception {
        // Each pair is a metadata value and the mode it should report. An unknown value such as
        // "anything" falls back to "ambient", and only "playback" asks for focus, with
        // AUDIOFOCUS_GAIN and USAGE_MEDIA.
        String[][] modes = {{"playback-mix", "playback-mix"}, {"ambient", "ambient"}, {"anything", "ambient"}, {"playback", "playback"}};
        for (String[] mode : modes) {
            start(mode[0]);
            engine(Requests.SOUND, PLAY);
            assertEquals(mode[1], state().getString("mode"));
            ShadowAudioManager.AudioFocusRequest asked = audio().getLastAudioFocusRequest();
            if (mode[0].equals("playback")) {
                assertEquals(AudioManager.AUDIOFOCUS_GAIN, asked.audioFocusRequest.getFocusGain());
                assertEquals(AudioAttributes.USAGE_MEDIA, asked.audioFocusRequest.getAudioAttributes().getUsage());
            } else {
                assertNull(mode[0] + " asks no focus", asked);
            }
            // Each activity is destroyed so the next pass launches anew under the next metadata
            // value.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void focusLossPausesDuckingDoesNotAndTheForegroundAsksAgain() throws Exception {
        start("playback");
        engine(Requests.SOUND, PLAY);
        android.media.AudioFocusRequest first = audio().getLastAudioFocusRequest().audioFocusRequest;
        AudioManager.OnAudioFocusChangeListener focus = first.getOnAudioFocusChangeListener();

        // The listener of the first request is called by hand. A transient loss pauses and
        // regaining focus resumes, while a duckable loss keeps playing; a permanent loss pauses
        // and abandons that same request.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state().getBoolean("paused"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(state().getBoolean("paused"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("Android ducks the sound itself", state().getBoolean("paused"));

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state().getBoolean("paused"));
        assertSame(first, audio().getLastAbandonedAudioFocusRequest());
        controller.pause().stop();
        // Coming back to the foreground asks for focus with a new request and resumes play.
        controller.start();
        assertNotSame(first, audio().getLastAudioFocusRequest().audioFocusRequest);
        assertFalse(state().getBoolean("paused"));
    }

    @Test
    public void movedAssetsReopenTheTrackAndTheWindowsEndClosesIt() throws Exception {
        start("playback");
        engine(Requests.SOUND, PLAY);
        android.media.AudioFocusRequest first = audio().getLastAudioFocusRequest().audioFocusRequest;
        // An ASSETS request with an empty payload abandons the current focus request, asks for a
        // new one and leaves the track open.
        engine(Requests.ASSETS, "");
        assertSame(first, audio().getLastAbandonedAudioFocusRequest());
        android.media.AudioFocusRequest reopened = audio().getLastAudioFocusRequest().audioFocusRequest;
        assertNotSame(first, reopened);
        assertTrue(state().getBoolean("open"));

        controller.pause().stop().destroy();
        assertSame(reopened, audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void anOpWithoutAKindIsRefusedAndTheRestStillRun() throws Exception {
        start(null);
        // Earlier logs are cleared so only this request's refusals are counted.
        ShadowLog.clear();
        // The second op has no kind and the third's kind is a string, so each logs a JSONException
        // under the tag "exact". Exactly two such lines show that a failing op does not stop the
        // ones after it.
        engine(Requests.SOUND, "{\"sounds\":[\"tap.wav\"],\"ops\":[{\"kind\":1,\"id\":1},{\"id\":2,\"gain\":0.5},{\"kind\":\"loud\"}]}");
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("exact");
        int refused = 0;
        for (ShadowLog.LogItem item : logged) {
            if (item.msg.startsWith("sound op: org.json.JSONException")) {
                refused++;
            }
        }
        assertEquals(2, refused);
    }
}
