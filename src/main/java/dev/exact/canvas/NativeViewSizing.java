/*
 * Sizes one wrapped native view. params$canvas stores the width and height the canvas gives, and
 * offer$canvas stores the width and height hints. measure$canvas turns these into Android measure
 * specs and reports the measured size in density-independent units through intrinsicSize.
 * intrinsicSize filters and records the size, and schedule posts one main-handler task per pending
 * change. scheduleSizing posts flush on the next animation frame. flushSizing then sends the size
 * together with the current attachment count. All shared fields are guarded by the instance lock,
 * and retire$canvas stops every later send.
 */
package dev.exact.canvas;

import android.os.Handler;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

import unnamed.BackendTask;
import unnamed.DispatchRunnable;
import unnamed.Equality;
import unnamed.ErrorCallback;
import unnamed.Rounding;
import unnamed.SendAck;

/**
 * Sizing for one wrapped native view: the view reports its preferred size here, and this sends it on the next
 * animation frame while the view is attached. The attachment count changes on each detach, so work queued for an
 * earlier attachment is dropped.
 */
public final class NativeViewSizing implements View.OnAttachStateChangeListener {
    /**
     * Starts true in the constructor, so height follows the view until an offer turns it off.
     */
    private boolean autoHeight;
    /**
     * Counts detaches. Work carries the count it saw when it was queued, and a mismatch means the
     * view detached since then.
     */
    private long attachment;
    /**
     * True once a size has been sent during the current attachment. A detach clears it, so a
     * reattached view sends again even when the size is unchanged.
     */
    private boolean delivered;
    private boolean detached;
    private boolean hasPreferred;
    private int height;
    private boolean live;
    private final Handler main;
    /**
     * Width in pixels from the last offer, or null when that offer had no finite autoWidth.
     */
    private Integer offeredWidth;
    private SizeF preferred;
    /**
     * Set by schedule and cleared by flush or detach, so at most one task is pending at a time.
     */
    private boolean queued;
    /**
     * Set by the first accepted intrinsicSize call, so that first call is recorded even when its
     * value equals the initial null.
     */
    private boolean reported;
    /**
     * The last size handed to send; it is compared with preferred so an unchanged size is not sent
     * again.
     */
    private SizeF sent;
    private final ErrorCallback send;
    private final Runnable flush;
    private final View view;
    private int width;
    private boolean wraps;

    public NativeViewSizing(View view, ErrorCallback send) {
        this.view = view;
        this.send = send;
        this.view.addOnAttachStateChangeListener(this);
        // Context.getMainLooper gives the main looper, so every post runs on the main thread.
        this.main = new Handler(this.view.getContext().getMainLooper());
        this.live = true;
        this.flush = new DispatchRunnable(this, (byte) 24);
        this.autoHeight = true;
    }

    private static final void flushSizing(NativeViewSizing sizing) {
        synchronized (sizing) {
            sizing.queued = false;
            // Sends only while the view is live and attached, and only when nothing has been sent
            // this attachment or the size has changed since the last send. queued is cleared first
            // so that a later change can schedule again. send runs while the lock is held.
            if (sizing.live && sizing.view.isAttachedToWindow() && (!sizing.delivered || !Equality.areEqual(sizing.preferred, sizing.sent))) {
                sizing.delivered = true;
                SizeF size = sizing.preferred;
                sizing.sent = size;
                long attachment = sizing.attachment;
                sizing.send.invoke(size, new SendAck(sizing, attachment, (byte) 2));
            }
        }
    }

    private static final boolean checkCurrent(NativeViewSizing sizing, long attachment) {
        boolean current;
        synchronized (sizing) {
            current = sizing.live && sizing.attachment == attachment;
        }
        return current;
    }

    private final synchronized void schedule() {
        if (this.queued) {
            return;
        }
        this.queued = true;
        final long attachment = this.attachment;
        this.main.post(new BackendTask(this, attachment, (byte) 4));
    }

    private static final void scheduleSizing(NativeViewSizing sizing, long attachment) {
        synchronized (sizing) {
            // A detach since scheduling raises the count and clears queued, and retire clears
            // live. Either makes this a no-op, which drops work from the earlier attachment.
            if (sizing.live && sizing.queued && sizing.attachment == attachment) {
                sizing.view.postOnAnimation(sizing.flush);
            }
        }
    }

    private final int exact(int size) {
        // The view must take exactly the given pixels.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    public final boolean getWraps$canvas() {
        return this.wraps;
    }

    public final synchronized void intrinsicSize(SizeF preferred) {
        if (!this.live || this.detached) {
            return;
        }
        // A non-null size must be finite with both sides above zero; NaN also fails these
        // comparisons and is rejected. A null size passes through and is recorded like any other
        // value.
        if (preferred != null && !(Math.abs(preferred.getWidth()) <= Float.MAX_VALUE && Math.abs(preferred.getHeight()) <= Float.MAX_VALUE && preferred.getWidth() > 0.0f && preferred.getHeight() > 0.0f)) {
            return;
        }
        // Repeats are dropped only after the first report, and a recorded change always schedules
        // a send.
        if (this.reported && Equality.areEqual(this.preferred, preferred)) {
            return;
        }
        this.reported = true;
        this.preferred = preferred;
        schedule();
    }

    public final void measure$canvas() {
        // With no offered width and a fixed height, the view is forced to exactly width by height,
        // and no preferred size is reported.
        if (this.offeredWidth == null && !this.autoHeight) {
            this.view.measure(exact(this.width), exact(this.height));
            return;
        }
        // An offered width becomes an AT_MOST spec, so the view may come out narrower than the
        // offer.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = unspecified;
        int widthSpec;
        if (this.offeredWidth != null) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(this.offeredWidth.intValue(), View.MeasureSpec.AT_MOST);
        } else if (this.width > 0) {
            widthSpec = exact(this.width);
        } else {
            widthSpec = unspecified;
        }
        // A fixed nonzero height is imposed exactly; otherwise the height stays unspecified, so
        // the view reports its natural height.
        if (!this.autoHeight && this.height != 0) {
            heightSpec = exact(this.height);
        }
        this.view.measure(widthSpec, heightSpec);
        int wrappedWidth = this.view.getMeasuredWidth();
        // With automatic height and a wrapped width that differs from the set width, the view is
        // measured again at exactly the set width, so its height fits the width it will get. This
        // is skipped when the width is zero or less, hasPreferred is false and only an offered
        // width applies.
        if (this.autoHeight && (this.width > 0 || this.hasPreferred || this.offeredWidth == null) && this.width != wrappedWidth) {
            this.view.measure(exact(this.width), heightSpec);
        }
        int wrappedHeight = this.view.getMeasuredHeight();
        float density = this.view.getResources().getDisplayMetrics().density;
        // The width comes from the first measure and the height from the last one. Example: at
        // density 2, a measure of 300 by 120 pixels reports 150 by 60. A zero in either side
        // reports nothing.
        if (wrappedWidth > 0 && wrappedHeight > 0) {
            intrinsicSize(new SizeF(wrappedWidth / density, wrappedHeight / density));
        }
        // If the last measure missed the set size, the view is measured once more to fit it.
        // Example: with a set height of 100, automatic height and a measured height of 150, the
        // spec is AT_MOST 100; in other cases it is exactly 100.
        if (this.view.getMeasuredWidth() != this.width || this.view.getMeasuredHeight() != this.height) {
            int finalHeightSpec;
            if (this.autoHeight && wrappedHeight > this.height) {
                finalHeightSpec = View.MeasureSpec.makeMeasureSpec(this.height, View.MeasureSpec.AT_MOST);
            } else {
                finalHeightSpec = exact(this.height);
            }
            this.view.measure(exact(this.width), finalHeightSpec);
        }
    }

    public final boolean offer$canvas(JSONObject message) {
        // A message without autoHeight changes no field and returns false.
        if (!message.has("autoHeight")) {
            return false;
        }
        boolean previousPreferred = this.hasPreferred;
        this.hasPreferred = message.optBoolean("hasPreferred");
        Integer previousWidth = this.offeredWidth;
        boolean previousAutoHeight = this.autoHeight;
        // optDouble gives NaN when autoWidth is missing. NaN fails the finite check, so the
        // offered width becomes null.
        double autoWidth = message.optDouble("autoWidth");
        Integer px = null;
        if (Math.abs(autoWidth) <= Double.MAX_VALUE) {
            // Example: autoWidth 120.4 at density 2.5 gives 301 pixels; a negative result is
            // clamped to 0.
            int rounded = Rounding.roundToInt(autoWidth * this.view.getResources().getDisplayMetrics().density);
            px = rounded < 0 ? 0 : rounded;
        }
        this.offeredWidth = px;
        this.autoHeight = message.optBoolean("autoHeight", true);
        // True when the offered width or autoHeight changed, or when hasPreferred changed while no
        // width is set. A view that does not wrap always gets false.
        return this.wraps && (!Equality.areEqual(previousWidth, this.offeredWidth)
                || previousAutoHeight != this.autoHeight
                || previousPreferred != this.hasPreferred && this.width == 0);
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public synchronized void onViewAttachedToWindow(View v) {
        this.detached = false;
        // Only a size that was recorded but not yet sent is rescheduled, because intrinsicSize
        // ignores calls made while the view is detached.
        if (this.reported && !this.delivered) {
            schedule();
        }
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public synchronized void onViewDetachedFromWindow(View v) {
        // Raising the count makes pending tasks and later isCurrent checks for the earlier
        // attachment fail. Clearing delivered forces a resend after the view reattaches.
        this.attachment++;
        this.detached = true;
        v.removeCallbacks(this.flush);
        this.queued = false;
        this.delivered = false;
    }

    public final android.widget.FrameLayout.LayoutParams params$canvas(int width, int height) {
        this.width = width;
        this.height = height;
        // Width wraps only when wrapping with an offered width, and height wraps only when wrapping
        // with automatic height.
        int codeWidth = (!this.wraps || this.offeredWidth == null) ? width : FrameLayout.LayoutParams.WRAP_CONTENT;
        int codeHeight = (this.wraps && this.autoHeight) ? FrameLayout.LayoutParams.WRAP_CONTENT : height;
        return new FrameLayout.LayoutParams(codeWidth, codeHeight);
    }

    public final synchronized void retire$canvas() {
        // Once live is false, flushSizing, scheduleSizing and isCurrent all refuse, so no further
        // size is sent.
        this.live = false;
        this.view.removeOnAttachStateChangeListener(this);
        this.view.removeCallbacks(this.flush);
    }

    public final void wrapContent() {
        this.wraps = true;
        // requestLayout makes the new wrap mode take effect on the next layout pass.
        this.view.requestLayout();
    }

    public static boolean isCurrent(NativeViewSizing sizing, long attachment) {
        return checkCurrent(sizing, attachment);
    }

    public static void flushNow(NativeViewSizing sizing) {
        flushSizing(sizing);
    }

    public static void scheduleNow(NativeViewSizing sizing, long attachment) {
        scheduleSizing(sizing, attachment);
    }
}
