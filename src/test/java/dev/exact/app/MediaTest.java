/*
 * Launches MainActivity with the owner extra "0" and wraps Exact's turned hook so that each
 * invocation made from within Exact.media bumps a counter. The tests then assert how many media
 * calls reached the engine. These calls come from AudioLoan reports, from VIDEO_PICTURE requests
 * performed through the activity's request handler, and from its picture controller. That
 * controller reacts as the picture-in-picture feature, the Player's answers, the picture mode and
 * the window focus change. The packers here also build the records that MediaSoundTest sends.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import dev.exact.canvas.AudioLoan;
import dev.exact.canvas.Exact;
import dev.exact.canvas.MediaAllocation;
import dev.exact.canvas.MediaRecord;
import dev.exact.canvas.MediaRecords;
import dev.exact.canvas.Requests;
import dev.exact.canvas.VideoPlayer;

import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Media element reports and picture in picture, from the app started with the engine on the main
 * thread, where each call into the engine is followed by the view's turned hook.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /** One request record: kind, id 1, payload length, payload. */
    static int[] request(int kind, int... payload) {
        // The layout is kind, the fixed id 1, the payload length, then the payload;
        // request(Requests.VIDEO_PICTURE) with no payload gives three ints ending in 0.
        int[] ints = new int[3 + payload.length];
        ints[0] = kind;
        ints[1] = 1;
        ints[2] = payload.length;
        System.arraycopy(payload, 0, ints, 3, payload.length);
        return ints;
    }

    /** A string as the engine packs it: its byte length, then the bytes four to a word. */
    static int[] string(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // One length word plus the bytes rounded up to whole words, so "abcde" is 5 bytes and 1 +
        // 8 / 4 = 3 words.
        int[] words = new int[1 + (bytes.length + 3) / 4];
        words[0] = bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            // Byte i lands in word 1 + i / 4 at bit 8 * (i % 4), lowest byte first, and & 0xff
            // stops a negative byte from filling the upper bits by sign extension.
            words[1 + i / 4] |= (bytes[i] & 0xff) << (8 * (i % 4));
        }
        return words;
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    // Calls that reached the engine's media entry.
    private final int[] media = {0};

    @Before
    public void startWithTheEngineOnTheMainThread() {
        // The activity is built directly rather than through Launch.start, so neither the manifest
        // orientation step nor the boot wait runs, and the looper is idled once instead.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName()).putExtra("owner", "0"));
        activity = controller.setup().get();
        idle();
        // The previous hook is kept and still called, so the wrapper only adds the count.
        Function0<Unit> turned = Exact.INSTANCE.getTurned();
        Exact.INSTANCE.setTurned(() -> {
            // A call counts when any stack frame is Exact's method named media, and the break
            // counts it only once.
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().equals(Exact.class.getName()) && frame.getMethodName().equals("media")) {
                    media[0]++;
                    break;
                }
            }
            return turned.invoke();
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each test sets this VideoPlayer's answers. disabled and size decide whether a picture may
     * float, view is what floatPicture hands back, and restored counts restorePicture calls.
     */
    private static final class Player implements VideoPlayer {
        boolean disabled;
        Size size = new Size(1920, 1080);
        int restored;
        View view;

        @Override public boolean getPictureDisabled() { return disabled; }
        @Override public Size getPictureSize() { return size; }
        @Override public View floatPicture(Function1<? super Size, Unit> onResize) { return view; }
        @Override public void restorePicture() { restored++; }
    }

    @Test
    public void onlyTheNewestLoanOfARecordReachesTheEngine() {
        MediaRecord record = MediaRecords.INSTANCE.of(new MediaAllocation(41, 1, 1, 9L));
        // Two loans share one record, and only the newer one's reports reach the engine: two
        // calls, one for its state and one for its event.
        AudioLoan older = new AudioLoan(record, new Player());
        AudioLoan newer = new AudioLoan(record, new Player());
        older.state("{\"paused\":false}");
        older.event("timeupdate", "1.5");
        idle();
        assertEquals(0, media[0]);
        newer.state("{\"paused\":false}");
        newer.event("timeupdate", "1.5");
        idle();
        assertEquals(2, media[0]);

        newer.event("ended", "");
        newer.close();
        newer.event("ended", "");
        idle();
        assertEquals("a report queued before close still runs, none after", 3, media[0]);
        // Equal allocations still map to the same record object after the loan is closed.
        assertSame(record, MediaRecords.INSTANCE.of(new MediaAllocation(41, 1, 1, 9L)));
    }

    @Test
    public void aVideoPictureRequestIsRefusedWithoutAVideoPlayer() {
        int[] target = {5, 2, 3, 7, 0};
        // With no video player, the target request is refused and one media call reports it. The
        // empty payload that follows asks to close, and with nothing shown it makes no call.
        activity.getRequests$canvas().perform(request(Requests.VIDEO_PICTURE, target), null);
        idle();
        assertEquals(1, media[0]);
        assertFalse(activity.isInPictureInPictureMode());
        activity.getRequests$canvas().perform(request(Requests.VIDEO_PICTURE), null);
        idle();
        assertEquals("a close with nothing shown is dropped", 1, media[0]);
    }

    @Test
    public void aPictureIsRefusedWhereTheDeviceOrTheVideoCannotFloat() {
        MediaAllocation video = new MediaAllocation(6, 1, 1, 1L);
        Player player = new Player();
        // Three refusals come in turn: the device lacks the feature, the player disables pictures,
        // then the player has no size. Each reports once, so the count is 3 and the mode is never
        // entered.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        activity.getPicture().start(video, player, new Rect());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        player.disabled = true;
        activity.getPicture().start(video, player, new Rect());
        player.disabled = false;
        player.size = null;
        activity.getPicture().start(video, player, new Rect());
        idle();
        assertEquals(3, media[0]);
        assertFalse(activity.isInPictureInPictureMode());
    }

    @Test
    public void aSecondVideoWaitsForThePageToComeBackThenFloats() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        MediaAllocation first = new MediaAllocation(8, 1, 1, 1L);
        MediaAllocation second = new MediaAllocation(9, 1, 1, 1L);
        Player player = new Player();
        player.view = new View(activity);
        // The first start enters the mode at once, but the engine hears nothing until Android
        // reports the entry, and the second request is held meanwhile.
        activity.getPicture().start(first, player, new Rect());
        assertTrue(activity.isInPictureInPictureMode());
        activity.getPicture().request(second);
        assertEquals("held until Android reports the entry", 0, media[0]);

        activity.onPictureInPictureModeChanged(true, new Configuration());
        idle();
        assertEquals("enter", 1, media[0]);
        // Losing focus while floating keeps the player's view attached. By this point the activity
        // has started itself with FLAG_ACTIVITY_REORDER_TO_FRONT.
        controller.windowFocusChanged(false);
        assertNotNull(player.view.getParent());
        Intent expand = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), expand.getComponent().getClassName());
        assertTrue((expand.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // Leaving reports once more and restores the player, detaching its view. The second
        // request waits until focus returns, then makes one call.
        activity.onPictureInPictureModeChanged(false, new Configuration());
        idle();
        assertEquals("leave", 2, media[0]);
        assertEquals(1, player.restored);
        assertNull(player.view.getParent());
        assertEquals("the second waits for the focused page", 2, media[0]);
        controller.windowFocusChanged(true);
        idle();
        assertEquals("the second is asked of the app's player", 3, media[0]);
    }

    @Test
    public void requestsQueuedWhenAndroidLeavesThePictureWaitForTheFocusedPage() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        activity.getPicture().start(new MediaAllocation(10, 1, 1, 1L), new Player(), new Rect());
        activity.getPicture().request(new MediaAllocation(11, 1, 1, 1L));
        // Focus is lost before the mode ends and the entry was never reported, so leaving reports
        // nothing. The queued request waits for focus and then makes one call.
        controller.windowFocusChanged(false);
        activity.onPictureInPictureModeChanged(false, new Configuration());
        idle();
        assertEquals("a picture never entered reports nothing, and the request waits", 0, media[0]);
        controller.windowFocusChanged(true);
        idle();
        assertEquals(1, media[0]);
    }
}
