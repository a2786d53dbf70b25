/*
 * Drives one agent-controlled finger contact on a module view inside an ExactView reader, one
 * motion at a time. start, phase and the plain-tap path each return a request that describes a
 * motion in screen pixels, and register this finger as the reader's pending drive. The reader
 * reports back through matches, offered and received, and confirm turns that evidence into a reply
 * or an error. Only one motion may be outstanding, since expected holds its action until confirm
 * clears it. A contacts sequence, taken at creation and refreshed after an observed down, detects
 * another contact taking over, and close cancels an unfinished touch.
 */
package dev.exact.canvas;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CollectionUtils;
import unnamed.StringUtils;

public final class AgentModuleFinger {
    private final ModuleBinding allocation;
    /**
     * Set once the target gets a down, either directly or through offered, and never reset.
     */
    private boolean admitted;
    /**
     * Converts logical units to pixels; x and y stay logical and are multiplied by this for every
     * screen position and event comparison.
     */
    private final float scale;
    private final View target;
    private final ExactView reader;
    /**
     * Down time of the matched down event, 0 until one is seen; offered and close key on it.
     */
    private long downTime;
    /**
     * MotionEvent action of the motion awaiting confirm (down, up, move or cancel), or -1 when
     * none is pending.
     */
    private int expected;
    /**
     * Last action the target reported receiving; reset to -1 for each new motion.
     */
    private int delivered;
    private final int id;
    /**
     * Tap mode: an accepted down is followed at once by an up, and the final reply carries the id
     * as tapped.
     */
    private final boolean plain;
    private final Integer display;
    private boolean finished;
    /**
     * Reason the down was not accepted; it is held until the resulting cancel is confirmed and
     * reported then.
     */
    private String refusal;
    /**
     * Contacts sequence this finger belongs to; a mismatch means another contact replaced it.
     */
    private int sequence;
    /**
     * Whether the reader saw an event matching the current motion; every motion resets it.
     */
    private boolean observed;
    private float x;
    private float y;
    private boolean scrolled;

    public final boolean getFinished() {
        return this.finished;
    }

    public final boolean getScrolled() {
        return this.scrolled;
    }

    public final View getTarget() {
        return this.target;
    }

    public AgentModuleFinger(ExactView reader, ModuleBinding allocation, View target, JSONArray point, int id, boolean plain) throws JSONException {
        this.reader = reader;
        this.allocation = allocation;
        this.target = target;
        this.id = id;
        this.plain = plain;
        this.x = (float) point.getDouble(0);
        this.y = (float) point.getDouble(1);
        this.scale = Device.Companion.scale(reader.getContext());
        Display display = reader.getDisplay();
        this.display = display == null ? null : Integer.valueOf(display.getDisplayId());
        this.sequence = reader.getContacts$canvas().getSequence$canvas();
        this.expected = -1;
        this.delivered = -1;
    }

    public final void setScrolled(boolean scrolled) {
        this.scrolled = scrolled;
    }

    /**
     * The contact is usable only while both views are attached and shown, and the native binding,
     * looked up by id, slot, generation and session, still resolves to this exact target view.
     */
    private final boolean available() {
        Natives natives;
        return this.reader.isAttachedToWindow() && this.reader.isShown() && this.target.isAttachedToWindow() && this.target.isShown() && (natives = this.reader.getNatives()) != null && natives.taker(this.allocation.getId(), this.allocation.getSlot(), this.allocation.getGeneration(), this.allocation.getSession()) == this.target;
    }

    public final JSONObject start() throws JSONException {
        // The display is captured once at creation, so a finger built without one can never start.
        if (this.display == null) {
            return AgentDriveKt.problem("module view is detached, disabled or covered");
        }
        // A down is refused if a finger is already down on the reader, if the hosting
        // ExactActivity reports a window touch, or if the scaled point lies outside the reader's
        // visible rect. For example, point (10, 20) at scale 3 tests pixel (30, 60).
        if (available()) {
            if (!this.reader.getTouchDown$canvas()) {
                Context context = this.reader.getContext();
                ExactActivity exactActivity = null;
                if (context instanceof ExactActivity) {
                    exactActivity = (ExactActivity) context;
                }
                if (exactActivity == null || !exactActivity.getWindowTouch$canvas()) {
                    Rect rect = new Rect();
                    if (this.reader.getLocalVisibleRect(rect)) {
                        if (rect.contains((int) (this.x * this.scale), (int) (this.y * this.scale))) {
                            return motion(MotionEvent.ACTION_DOWN);
                        }
                    }
                    return AgentDriveKt.problem("module view is outside the visible window");
                }
            }
            return AgentDriveKt.problem("a finger is already down");
        }
        return AgentDriveKt.problem("module view is detached, disabled or covered");
    }

    /**
     * All receipt evidence is reset before this finger registers as pending, so observations from
     * the last motion cannot confirm this one. The screen position adds the reader's on-screen
     * origin to the scaled point: x 10 at scale 2.5 with the reader at screen x 100 gives 125. The
     * action name drops its ACTION_ prefix, so ACTION_MOVE is sent as MOVE.
     */
    private final JSONObject motion(int action) throws JSONException {
        int[] location = new int[2];
        this.reader.getLocationOnScreen(location);
        this.expected = action;
        this.observed = false;
        this.delivered = -1;
        setScrolled(false);
        this.reader.getContacts$canvas().setPendingDrive(this);
        return new JSONObject().put("moduleMotion", StringUtils.removePrefix(MotionEvent.actionToString(action), "ACTION_")).put("display", this.display).put("x", Float.valueOf(this.x * this.scale + ((float) location[0]))).put("y", Float.valueOf(this.y * this.scale + ((float) location[1])));
    }

    /**
     * native tells how the touch reached the target: a scroll took it, the target got it by
     * dispatch, or the contacts are still arbitrating for the target.
     */
    private final JSONObject reply(String phase) throws JSONException {
        return new JSONObject().put("phase", phase).put("contact", !getFinished()).put("at", new JSONArray(CollectionUtils.asList(new Float[]{Float.valueOf(this.x), Float.valueOf(this.y)}))).put("delivery", "platform").put("native", getScrolled() ? "Android scroll" : (this.admitted || !this.reader.getContacts$canvas().awaiting(getTarget())) ? "View.dispatchTouchEvent" : "pending gesture arbitration");
    }

    public final JSONObject phase(String name, JSONObject options) {
        try {
            float newX;
            float newY;
            // A new phase is refused while a motion is unconfirmed, after another contact changes
            // the sequence, or once the target is gone.
            if (this.expected >= 0) {
                return AgentDriveKt.problem("previous module touch has no receipt");
            }
            if (this.sequence != this.reader.getContacts$canvas().getSequence$canvas()) {
                return AgentDriveKt.problem("another contact replaced the module touch");
            }
            if (!available()) {
                return AgentDriveKt.problem("module view was detached or covered during the contact");
            }
            switch (name.hashCode()) {
                case 3208383:
                    if (!name.equals("hold")) {
                        break;
                    } else {
                        // A non-numeric ms value yields NaN, which fails the range check.
                        double optDouble = options.optDouble("ms", 0.0d);
                        if (0.0d <= optDouble && optDouble <= 10000.0d) {
                            return reply(name).put("waitMs", optDouble);
                        }
                        return AgentDriveKt.problem("contact duration must be in 0...10000ms");
                    }
                case 3357649:
                    if (!name.equals("move")) {
                        break;
                    } else {
                        boolean relative = options.has("dx") || options.has("dy");
                        boolean absolute = options.has("x") || options.has("y");
                        // Mixing x with dx, or giving neither style, fails here.
                        if (relative == absolute) {
                            return AgentDriveKt.problem("contact move needs exactly x/y or dx/dy");
                        }
                        if (relative) {
                            newX = this.x + ((float) options.optDouble("dx"));
                        } else {
                            newX = (float) options.optDouble("x");
                        }
                        if (relative) {
                            newY = this.y + ((float) options.optDouble("dy"));
                        } else {
                            newY = (float) options.optDouble("y");
                        }
                        // optDouble gives NaN for a missing key, so {"dx": 5} alone makes newY NaN
                        // and fails this check, as infinite values do.
                        if (Math.abs(newX) <= Float.MAX_VALUE && Math.abs(newY) <= Float.MAX_VALUE) {
                            this.x = newX;
                            this.y = newY;
                            return motion(MotionEvent.ACTION_MOVE);
                        }
                        return AgentDriveKt.problem("contact move needs two finite coordinates");
                    }
                case 3739:
                    if (!name.equals("up")) {
                        break;
                    } else {
                        return motion(MotionEvent.ACTION_UP);
                    }
            }
            // Any other name, including one whose hash matches but whose text differs, falls
            // through to a cancel.
            return motion(MotionEvent.ACTION_CANCEL);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Credits the target with the down when the offered event carries the recorded down time.
     */
    public final void offered(View view, MotionEvent event) {
        if (event.getDownTime() == this.downTime) {
            received(view, MotionEvent.ACTION_DOWN);
        }
    }

    /**
     * Only reports about the target count, and a delivered down also marks the contact admitted.
     */
    public final void received(View view, int delivered) {
        if (view != this.target) {
            return;
        }
        if (delivered == MotionEvent.ACTION_DOWN) {
            this.admitted = true;
        }
        this.delivered = delivered;
    }

    public final JSONObject confirm(String error) {
        try {
            JSONObject answer;
            // The pending motion is consumed before anything else, so even an error receipt leaves
            // room for the next motion.
            int expected = this.expected;
            if (expected < 0) {
                return AgentDriveKt.problem("no pending module touch");
            }
            this.expected = -1;
            if (error.length() > 0) {
                return AgentDriveKt.problem(error);
            }
            boolean awaiting = false;
            if (expected == MotionEvent.ACTION_DOWN) {
                // An observed down re-reads the sequence, so later checks compare against the
                // value current after the down.
                if (this.observed) {
                    this.sequence = this.reader.getContacts$canvas().getSequence$canvas();
                }
                if (this.observed && this.reader.getContacts$canvas().awaiting(getTarget())) {
                    awaiting = true;
                }
                // A down still under gesture arbitration counts as accepted. An unaccepted down
                // records a refusal and issues a cancel, and that refusal becomes the error when
                // the cancel is confirmed.
                if (this.admitted || awaiting) {
                    if (this.plain) {
                        return motion(MotionEvent.ACTION_UP);
                    }
                    return reply("down");
                }
                this.refusal = !this.observed ? "Android did not deliver the down to the reader; the module is covered or not hittable" : "module view did not accept the down";
                return motion(MotionEvent.ACTION_CANCEL);
            }
            // Up and cancel end the contact even when an error is returned after this.
            if (expected == MotionEvent.ACTION_UP || expected == MotionEvent.ACTION_CANCEL) {
                this.finished = true;
            }
            String refusal = this.refusal;
            if (refusal != null) {
                return AgentDriveKt.problem(refusal);
            }
            if (!this.observed) {
                return AgentDriveKt.problem("Android did not deliver the contact to the reader");
            }
            if (this.plain && getScrolled()) {
                return AgentDriveKt.problem("the scroller claimed the module touch");
            }
            // Move and up need the target to have admitted the down and received this exact
            // action, unless a scroller took the touch; cancel needs neither.
            if (!(expected == MotionEvent.ACTION_CANCEL || getScrolled() || (this.admitted && this.delivered == expected))) {
                return AgentDriveKt.problem("module view did not receive " + MotionEvent.actionToString(expected));
            }
            if (this.plain) {
                JSONObject reply = reply("up");
                reply.remove("phase");
                reply.remove("contact");
                return reply.put("tapped", this.id);
            }
            if (expected == MotionEvent.ACTION_UP) {
                answer = reply("up");
            } else if (expected != MotionEvent.ACTION_MOVE) {
                answer = reply("cancel");
            } else {
                answer = reply("move");
            }
            return answer;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The event must carry the pending action, lie within one pixel of the scaled point in reader
     * coordinates, and belong to the same sequence. When expecting a move at scaled (30, 60), one at
     * (30.8, 60) matches and one at (31.5, 60) does not.
     */
    public final boolean matches(MotionEvent event) {
        if (event.getActionMasked() != this.expected || Math.abs(event.getX() - (this.x * this.scale)) > 1.0f || Math.abs(event.getY() - (this.y * this.scale)) > 1.0f || this.sequence != this.reader.getContacts$canvas().getSequence$canvas()) {
            return false;
        }
        this.observed = true;
        if (this.expected == MotionEvent.ACTION_DOWN) {
            this.downTime = event.getDownTime();
        }
        return true;
    }

    public final void close() {
        MotionEvent event;
        // The pending drive is cleared first. Then, if a down was seen and the same contact still
        // holds the reader without finishing, an ACTION_CANCEL at the current point is dispatched
        // so the reader keeps no stuck touch; the event is recycled even if dispatch throws.
        this.reader.getContacts$canvas().setPendingDrive(null);
        if (!getFinished() && this.downTime != 0 && this.sequence == this.reader.getContacts$canvas().getSequence$canvas() && this.reader.getTouchDown$canvas()) {
            event = MotionEvent.obtain(this.downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, this.x * this.scale, this.y * this.scale, 0);
            try {
                this.reader.dispatchTouchEvent(event);
            } finally {
                event.recycle();
            }
        }
        this.finished = true;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
