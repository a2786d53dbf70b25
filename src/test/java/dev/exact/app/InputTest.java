/*
 * Tests input handling on the started app's ExactView: contacts held until their hit answer, long
 * presses, panel pans and flings, sheet drags, snap resting, the soft keyboard, gamepads, keyboard
 * dismissal on drag, window drops, drag-out of a held node, and copy. start() finds the view under
 * the activity's Root and resets Exact's touched time, which tests read as the time of the last
 * touch the engine took in. request() performs engine requests straight through the activity, and
 * frameWithScroller() queues a publication holding one scroller record and publishes it. settle()
 * alternates main-looper idling with short sleeps so the owner thread's answers and what it posts
 * back both run. Several tests use the view's Scrolling directly to drive contacts without the
 * activity.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import dev.exact.canvas.Dismissal;
import dev.exact.canvas.DragOut;
import dev.exact.canvas.DropStaging;
import dev.exact.canvas.Exact;
import dev.exact.canvas.ExactView;
import dev.exact.canvas.Owner;
import dev.exact.canvas.Pads;
import dev.exact.canvas.Root;
import dev.exact.canvas.Scrolling;
import dev.exact.canvas.ScrollingKt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Touch, scrolling, keys, pads, keyboard dismissal, drops and copy, from the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFrameReports.class)
public class InputTest {
    private MainActivity activity;
    private ExactView view;

    @Before
    public void start() {
        activity = Launch.start(Launch.launchIntent()).get();
        Root root = (Root) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view = (ExactView) root.getChildAt(0);
        // touched is global, so it is zeroed to let each test tell whether any touch reached the
        // engine.
        Exact.INSTANCE.setTouched(0L);
    }

    // ── helpers ────────────────────────────────────────────────────────────────

    /** Lets the owner thread answer and runs what it posts back to the main thread. */
    private static void settle() {
        // Forty rounds of idling and 5 ms sleeps give the owner thread at least 200 ms to answer.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of shortening the wait.
                throw new AssertionError(e);
            }
        }
    }

    private static MotionEvent touch(long down, long at, int action, float x, float y) {
        // A single pointer at x, y with no meta state.
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    /** An engine request: kind, id, payload length, payload. */
    private void request(int kind, int... payload) {
        // The id is fixed at 1; the length word counts payload words only.
        int[] ints = new int[3 + payload.length];
        ints[0] = kind;
        ints[1] = 1;
        ints[2] = payload.length;
        System.arraycopy(payload, 0, ints, 3, payload.length);
        // getRequests$canvas is the JVM name of a Kotlin internal getter; the request is performed
        // before this returns, so tests check its effect straight after.
        activity.getRequests$canvas().perform(ints, null);
    }

    /** A string as the engine packs it: the byte length, then the bytes four to a word. */
    private static int[] string(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // One length word plus the bytes rounded up to words: "hello" is 5 bytes, so 1 + (5 + 3) /
        // 4 = 3 words.
        int[] out = new int[1 + (bytes.length + 3) / 4];
        out[0] = bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            out[1 + i / 4] |= (bytes[i] & 0xff) << (8 * (i % 4));
        }
        return out;
    }

    /** One scroller record: id, port, offsets, ranges, flags, revision. */
    private static int[] scroller(int id, float right, float bottom, float maxY, int flags) {
        // Eleven words: id, four port floats, three zero words, maxY, flags and revision 1.
        return new int[] {id, Float.floatToIntBits(0f), Float.floatToIntBits(0f), Float.floatToIntBits(right),
            Float.floatToIntBits(bottom), 0, 0, 0, Float.floatToIntBits(maxY), flags, 1};
    }

    /** Hands the view a frame whose scroller list holds [record], as the owner queues one. */
    private void frameWithScroller(int[] record) {
        int[] list = new int[1 + record.length];
        // The list starts with its record count.
        list[0] = 1;
        System.arraycopy(record, 0, list, 1, record.length);
        Owner owner = view.getOwner();
        // The Pub carries only the scroller list; publish() then takes it from the owner's queue.
        owner.getQueue().add(new Owner.Pub(0L, null, true, 0, 0, list, null, null, null, 0L));
        view.publish();
    }

    // ── 1, 2: contacts and fingers ────────────────────────────────────────────

    @Test
    public void aContactWaitsForItsHitAnswerThenReachesTheEngine() {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 40, 40));
        activity.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_UP, 40, 40));
        assertEquals("queued until the hit answer", 0L, Exact.INSTANCE.getTouched());
        // Once the hit answer arrives, the held contacts go through and touched becomes the up's
        // time, t + 30.
        settle();
        assertEquals("the lift reached the engine", t + 30, Exact.INSTANCE.getTouched());
    }

    @Test
    public void aLongPressFiresAtTheTimeoutUnlessASecondFingerCame() {
        long timeout = ViewConfiguration.getLongPressTimeout();
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 40, 40));
        // Settling first lets the hit answer in, so the long-press timer is what decides.
        settle();
        // One millisecond before the timeout nothing has fired; one more fires it and records t +
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout - 1));
        assertEquals(0L, Exact.INSTANCE.getTouched());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("held", t + timeout, Exact.INSTANCE.getTouched());
        activity.dispatchTouchEvent(touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 40));
        settle();

        // The second half starts from zero so only a new long press could set touched.
        Exact.INSTANCE.setTouched(0L);
        long u = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(touch(u, u, MotionEvent.ACTION_DOWN, 40, 40));
        settle();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 40;
        coords[0].y = 40;
        coords[1].x = 90;
        coords[1].y = 90;
        // A second pointer at 90, 90 goes down at pointer index 1; even after twice the timeout
        // nothing fires, so that finger cancelled the pending long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(u, u + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout * 2));
        assertEquals("a second finger is no long press", 0L, Exact.INSTANCE.getTouched());
    }

    // ── 3: host panels ────────────────────────────────────────────────────────

    @Test
    public void aPanelPansPastTheSlopAndAFastReleaseFlings() {
        // Scroller 7 is 300 by 300 with a maxY of 1000 and no flags.
        frameWithScroller(scroller(7, 300, 300, 1000, 0));
        Scrolling scrolling = view.getScrolling$canvas();
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        long t = SystemClock.uptimeMillis();
        scrolling.touch(touch(t, t, MotionEvent.ACTION_DOWN, 100, 200), false);
        // A move of one pixel less than the slop is not consumed and starts no drag.
        assertFalse(scrolling.touch(touch(t, t + 5, MotionEvent.ACTION_MOVE, 100, 200 - slop + 1), false));
        assertFalse("within the slop", scrolling.getDragging());
        // A 50 px move from 200 to 150 is consumed and starts the drag.
        assertTrue(scrolling.touch(touch(t, t + 10, MotionEvent.ACTION_MOVE, 100, 150), false));
        assertTrue("past the slop", scrolling.getDragging());
        // Another 130 px in 10 ms, with the release at the same time, leaves a fast velocity at
        // release.
        scrolling.touch(touch(t, t + 20, MotionEvent.ACTION_MOVE, 100, 20), false);
        scrolling.touch(touch(t, t + 20, MotionEvent.ACTION_UP, 100, 20), false);
        assertFalse(scrolling.getDragging());
        // A new down while the panel still coasts catches that fling, which the flag shows.
        scrolling.touch(touch(t + 30, t + 30, MotionEvent.ACTION_DOWN, 100, 100), false);
        assertTrue("a fast release coasts", scrolling.getCaughtSharedFling());
        scrolling.touch(touch(t + 30, t + 40, MotionEvent.ACTION_CANCEL, 100, 100), false);

        long u = t + 1000;
        // The slow case moves 50 px over 400 ms and holds until 2000 ms, so the release has no
        // fling to catch.
        scrolling.touch(touch(u, u, MotionEvent.ACTION_DOWN, 100, 200), false);
        scrolling.touch(touch(u, u + 400, MotionEvent.ACTION_MOVE, 100, 150), false);
        scrolling.touch(touch(u, u + 2000, MotionEvent.ACTION_UP, 100, 150), false);
        scrolling.touch(touch(u + 2100, u + 2100, MotionEvent.ACTION_DOWN, 100, 100), false);
        assertFalse("a slow release does not", scrolling.getCaughtSharedFling());

        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[0].y = 100;
        // A mouse wheel at the panel with a vertical scroll of -1, which generic motion dispatch
        // consumes.
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -1f);
        assertTrue("a wheel scrolls", view.dispatchGenericMotionEvent(MotionEvent.obtain(u, u + 3000, MotionEvent.ACTION_SCROLL, 1,
            props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0)));
    }

    @Test
    public void aVerticalDragOnASheetMovesTheSheetWithTheFinger() {
        Scrolling scrolling = view.getScrolling$canvas();
        long t = SystemClock.uptimeMillis();
        scrolling.touch(touch(t, t, MotionEvent.ACTION_DOWN, 100, 100), false);
        // The hit answer: no panel, then sheet 42 on surface 3, open, with 500 px to travel.
        scrolling.under(scrolling.getSerial(), new int[] {0x20, 0, 0, 42, 3, 0, Float.floatToIntBits(500f), 0});
        // Dragging starts at y 150, past the slop, so reaching 300 moves the sheet 300 - 150 = 150
        // px.
        scrolling.touch(touch(t, t + 10, MotionEvent.ACTION_MOVE, 100, 150), false);
        scrolling.touch(touch(t, t + 20, MotionEvent.ACTION_MOVE, 100, 300), false);
        // The sheet is private, so reflection reads it.
        Scrolling.Sheet sheet = ReflectionHelpers.getField(scrolling, "sheet");
        assertEquals("the sheet follows the finger past the slop", 150f, sheet.getOffset(), 0f);
        // The release ends the sheet drag and is consumed.
        assertTrue(scrolling.touch(touch(t, t + 30, MotionEvent.ACTION_UP, 100, 300), false));
    }

    @Test
    public void aDoubleTapZoomsThePanelOfTheNewFrameNotADroppedOne() {
        frameWithScroller(scroller(7, 300, 300, 1000, 0));
        Scrolling scrolling = view.getScrolling$canvas();
        long t = SystemClock.uptimeMillis();
        // A tap on scroller 7's frame, a second before the taps below.
        scrolling.touch(touch(t, t, MotionEvent.ACTION_DOWN, 100, 100), false);
        scrolling.touch(touch(t, t + 10, MotionEvent.ACTION_UP, 100, 100), false);
        // A new frame replaces scroller 7 with scroller 8, flags 1.
        frameWithScroller(scroller(8, 400, 400, 1000, 1));
        long u = t + 1000;
        scrolling.touch(touch(u, u, MotionEvent.ACTION_DOWN, 100, 100), false);
        scrolling.touch(touch(u, u + 10, MotionEvent.ACTION_UP, 100, 100), false);
        // A tap and a down 100 ms later make a double tap; it is answered on scroller 8's frame,
        // and the earlier tap on the dropped frame does not pair with them.
        assertTrue("the second tap zooms", scrolling.touch(touch(u + 100, u + 100, MotionEvent.ACTION_DOWN, 100, 100), false));
    }

    @Test
    public void aReleasedPanelRestsOnTheNearestSnapAheadAndStopsAtAStop() {
        // Start and end pairs for three snaps at 0, 100 and 200; the boolean arrays mark which
        // snaps are stops, one entry per pair.
        float[] ranges = {0, 0, 100, 100, 200, 200};
        boolean[] none = {false, false, false};
        assertEquals(100f, ScrollingKt.snapRest(ranges, none, 120, 90, 90, 0, false, 600), 0f);
        assertEquals("moved on past the start", 200f, ScrollingKt.snapRest(ranges, none, 105, 100, 100, 1, false, 600), 0f);
        assertEquals("held at the first stop ahead", 100f,
            ScrollingKt.snapRest(ranges, new boolean[] {false, true, false}, 190, 20, 20, 0, false, 600), 0f);
        // Null means no snap applies: here the lone snap at 0 is too far from 500, and empty
        // arrays below give none either.
        assertNull("too far from any snap", ScrollingKt.snapRest(new float[] {0, 0}, new boolean[] {false}, 500, 400, 400, 0, false, 600));
        assertNull(ScrollingKt.snapRest(new float[0], new boolean[0], 10, 0, 0, 0, true, 600));
    }

    // ── 4: keys and the soft keyboard ─────────────────────────────────────────

    @Test
    public void theKeyboardRequestShowsTheKeyboardAndKeysBecomeText() {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        assertFalse(view.onCheckIsTextEditor());
        // Request kind 6 with 3 shows the keyboard, makes the view a text editor and asks for
        // multi-line input.
        request(6, 3);
        assertTrue(view.onCheckIsTextEditor());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        EditorInfo info = new EditorInfo();
        assertNotNull(view.onCreateInputConnection(info));
        assertTrue((info.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        // A plain A is taken as text; the same key with Ctrl held is left unconsumed.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        KeyEvent ctrlA = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON);
        assertFalse("a chord is no text", view.onKeyDown(KeyEvent.KEYCODE_A, ctrlA));
        // Kind 6 with 0 hides the keyboard, and the view then gives no input connection.
        request(6, 0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertNull(view.onCreateInputConnection(new EditorInfo()));
    }

    // ── 5: gamepads ───────────────────────────────────────────────────────────

    @Test
    public void padButtonsAndSticksFillTheStandardRegistersWhileAsked() {
        InputManager input = activity.getSystemService(InputManager.class);
        // Device 9 reports both gamepad and joystick sources.
        shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(9).setName("pad")
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        KeyEvent a = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 9, 0, 0, InputDevice.SOURCE_GAMEPAD);
        // Before the engine asks for pads, a pad button is not consumed and registers stay 0.
        assertFalse("not asked for", view.dispatchKeyEvent(a));
        assertEquals(0f, Pads.INSTANCE.values(9)[0], 0f);

        // Kind 14 with 1 asks for pads, after which pad buttons and sticks are consumed.
        request(14, 1);
        assertTrue(view.dispatchKeyEvent(a));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE, 0, 0, 9, 0, 0, InputDevice.SOURCE_GAMEPAD)));
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Left stick x 0.5, right stick via AXIS_RZ at -1, and the hat pushed left.
        coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords[0].setAxisValue(MotionEvent.AXIS_RZ, -1f);
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1f, 1f, 9, 0,
            InputDevice.SOURCE_JOYSTICK, 0);
        assertTrue(view.dispatchGenericMotionEvent(stick));
        float[] r = Pads.INSTANCE.values(9);
        assertEquals("A", 1f, r[0], 0f);
        assertEquals("home", 1f, r[16], 0f);
        assertEquals("left stick x", 0.5f, r[17], 0f);
        assertEquals("right stick y", -1f, r[20], 0f);
        // The hat's -1 on x sets register 14 to 1 and leaves register 15 at 0.
        assertEquals("hat left", 1f, r[14], 0f);
        assertEquals(0f, r[15], 0f);
        // A key from a keyboard source, device 3, still goes through as text while pads are asked
        // for.
        KeyEvent keyboardA = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 3, 0, 0, InputDevice.SOURCE_KEYBOARD);
        assertTrue("a keyboard's keys stay text", view.dispatchKeyEvent(keyboardA));
    }

    @Test
    public void aPadUnpluggedWhileAskedForIsReportedDisconnected() {
        // Cleared here because start() leaves the shared reports untouched.
        ShadowFrameReports.reports.clear();
        InputManager input = activity.getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(9).setName("pad")
            .setSources(InputDevice.SOURCE_GAMEPAD).build());
        request(14, 1);
        view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 9, 0, 0, InputDevice.SOURCE_GAMEPAD));
        shadowOf(input).removeInputDevice(9);
        // As the input manager tells its listeners.
        ((InputManager.InputDeviceListener) ReflectionHelpers.getStaticField(Pads.class, "listener")).onInputDeviceRemoved(9);
        assertEquals(List.of("pad 9: connected", "pad 9: disconnected"), ShadowFrameReports.reports);
    }

    // ── 6: drag down over the keyboard ────────────────────────────────────────

    @Test
    public void aDragOnAPanelThatAsksDismissesTheKeyboard() {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // Kind 6 with 1 shows the keyboard that the drag should dismiss.
        request(6, 1);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // The scroller's flags carry Dismissal.ON_DRAG shifted left by one.
        frameWithScroller(scroller(8, 300, 300, 1000, Dismissal.ON_DRAG << 1));
        Scrolling scrolling = view.getScrolling$canvas();
        long t = SystemClock.uptimeMillis();
        scrolling.touch(touch(t, t, MotionEvent.ACTION_DOWN, 100, 100), false);
        // A 100 px downward drag on that panel hides the keyboard.
        scrolling.touch(touch(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200), false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    // ── 7: drops ──────────────────────────────────────────────────────────────

    @Test
    public void aDragOfTextOverTheWindowIsHeardUntilItEnds() {
        Root root = (Root) view.getParent();
        ClipDescription text = new ClipDescription("t", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN});
        ClipDescription intent = new ClipDescription("i", new String[] {ClipDescription.MIMETYPE_TEXT_INTENT});
        // A plain-text drag start marks the window as dragging, and the end clears it.
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(text).build());
        assertTrue(activity.getWindowDragging());
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        assertFalse(activity.getWindowDragging());
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(intent).build());
        // An intent clip has no content to drop, so the drop is refused.
        assertFalse("an intent carries nothing to drop",
            root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipDescription(intent)
                .setClipData(ClipData.newIntent("i", new android.content.Intent())).build()));
    }

    @Test
    public void eachDropIsStagedInItsOwnFolderUnderTheCache() throws Exception {
        // Each call makes a new drop- folder under the cache's exact-drops folder, so two calls
        // give two folders.
        File one = DropStaging.INSTANCE.next(activity);
        File two = DropStaging.INSTANCE.next(activity);
        assertEquals(new File(activity.getCacheDir(), "exact-drops"), one.getParentFile());
        assertTrue(one.getName().startsWith("drop-"));
        assertTrue(one.isDirectory());
        assertFalse(one.equals(two));
    }

    // ── 8, 9: a long press that selects no text holds a node, which may be dragged out ──

    /** The lift the window's drag carries, once the platform began one. */
    private Object dragging() {
        // getViewRootImpl is hidden, so it is called by reflection; mLocalDragState holds the
        // local state a started drag was given, null when none is running.
        Object root = ReflectionHelpers.callInstanceMethod(view, "getViewRootImpl");
        return ReflectionHelpers.getField(root, "mLocalDragState");
    }

    /** Holds a finger until the long press; lifts it first when [lift]; then the engine asks for a drag. */
    private void heldThenDragged(boolean lift) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 40, 40));
        settle();
        // Idling the long-press timeout, then settling, lets the long press fire and reach the
        // engine.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        settle();
        if (lift) {
            activity.dispatchTouchEvent(touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 40));
        }
        int[] text = string("hi");
        int[] url = string("");
        // Eight header words, the text "hi" (two words), the empty url (one zero length word), one
        // zero word, and the node id 77 in the last word: 13 words.
        int[] ask = new int[8 + text.length + url.length + 2];
        int[] head = {5, 0, 0, 100, 100, 40, 40, 0};
        System.arraycopy(head, 0, ask, 0, 8);
        System.arraycopy(text, 0, ask, 8, text.length);
        System.arraycopy(url, 0, ask, 8 + text.length, url.length);
        ask[ask.length - 1] = 77;
        // Kind 23 asks for the drag of the held node.
        request(23, ask);
        settle();
    }

    @Test
    public void aHeldNodeIsDraggedOutOnlyWhileItsFingerIsDown() {
        heldThenDragged(true);
        // After the finger lifted, no drag was started.
        assertNull("the finger lifted", dragging());
        heldThenDragged(false);
        // With the finger still down, the window's drag carries a Lift whose id is the 77 from the
        // request's last word.
        assertEquals(77, ((DragOut.Lift) dragging()).getId());
    }

    // ── 10: copy ──────────────────────────────────────────────────────────────

    @Test
    public void theCopyRequestPutsTheTextOnTheClipboard() {
        // Kind 3 carries the packed string to copy.
        request(3, string("hello"));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
