/*
 * Tracks permission requests so that only one system prompt is shown at a time. ask() merges a
 * request into an active or queued one that names the same set of permissions, or else queues a
 * new one. advance() starts the queue head only while in the foreground, no request is active and
 * no callbacks are running. The prompt itself goes through the present callback. result() or
 * resumed() then hands the granted set to finish(), which notifies every merged callback and moves
 * on to the next request.
 */
package dev.exact.canvas;

import java.util.Arrays;

import android.content.pm.PackageManager;

import unnamed.CollectionUtils;
import unnamed.CommandQueue;
import unnamed.EmptyList;
import unnamed.EmptySet;
import unnamed.ErrorCallback;
import unnamed.ListUtils;
import unnamed.ArrayUtils;
import unnamed.ResultCallback;

public final class PermissionRequests {
    /**
     * Called with the names and request code. It returns a Boolean saying whether a prompt was
     * actually shown.
     */
    private final ErrorCallback present;
    private final CommandQueue waiting;
    /**
     * Running counter used to derive request codes. It is incremented for each new request, never
     * for merged ones.
     */
    private int serial;
    /**
     * The request whose prompt is in flight. result() only accepts a code that matches this
     * request.
     */
    private Request active;
    private boolean foreground;
    /**
     * True while finish() runs callbacks. It keeps advance() from starting the next request
     * mid-loop and keeps ask() queuing instead of answering empty.
     */
    private boolean completing;

    public PermissionRequests(ErrorCallback present) {
        this.present = present;
        waiting = new CommandQueue();
    }

    public final void resumed() {
        foreground = true;
        // A request still active when the host resumes is completed with an empty grant set.
        // finish() then advances the queue itself.
        if (active != null) finish(EmptySet.INSTANCE);
        else advance();
    }

    public final void paused() {
        foreground = false;
    }

    public final void ask(String[] rawNames, ResultCallback callback) {
        String[] names = rawNames;
        ResultCallback cb = callback;
        // Grouping is names.length == 0 || (all four background-idle checks). So an empty request,
        // or one made in the background with nothing active, queued or completing, is answered at
        // once with no grants.
        if (names.length == 0 || !foreground
                && active == null
                && waiting.isEmpty()
                && !completing) {
            cb.invoke(EmptySet.INSTANCE);
        } else {
            Request queued = null;
            Request work = active;
            // The active request is checked before the queued ones, so a match attaches to the
            // prompt already showing.
            java.util.List pending = work != null
                    ? CollectionUtils.listOf(work)
                    : EmptyList.INSTANCE;
            java.util.List merge = ListUtils.plus(pending, waiting);
            int i = 0;
            int size = merge.size();
            while (true) {
                if (i >= size) {
                    break;
                }
                Object item = merge.get(i);
                i++;
                Request candidate = (Request) item;
                java.util.Set previewSet = ArrayUtils.toSet(candidate.getNames());
                java.util.Set candidateSet = ArrayUtils.toSet(names);
                // Set comparison ignores order and duplicates. For example, {A, B} matches {B, A,
                // A}.
                boolean available = previewSet.equals(candidateSet);
                if (available) {
                    queued = candidate;
                    break;
                }
            }
            Request composite = queued;
            if (composite != null) {
                java.util.ArrayList<ResultCallback> box = composite.getCallbacks();
                // Merged callers share one prompt and all receive the same granted set.
                box.add(cb);
            } else {
                // Request codes cycle within 16384..20479.
                int raw = serial++;
                // Worked example: a counter value of 4097 gives 4097 % 4096 + 16384 = 16385.
                int serial = raw % 4096 + 16384;
                // The names are copied, so later changes to the caller's array cannot alter
                // matching or the prompt.
                String[] container = Arrays.copyOf(names, names.length);
                Request vessel = new Request(container, serial, cb);
                waiting.addLast(vessel);
                advance();
            }
        }
    }

    public final void result(int code, String[] rawAuthorities, int[] rawCodes) {
        Request request = active;
        if (request != null) {
            if (code == request.getCode()) {
                // Only names within the first rawCodes.length whose grant int is PERMISSION_GRANTED
                // are kept, and returned names outside the request are dropped by the intersection.
                java.util.Set requested = new java.util.HashSet();
                for (int i = 0; i < rawCodes.length && i < rawAuthorities.length; i++) {
                    if (rawCodes[i] == PackageManager.PERMISSION_GRANTED) requested.add(rawAuthorities[i]);
                }
                java.util.Set granted = ListUtils.intersect(requested, ArrayUtils.toSet(request.getNames()));
                finish(granted);
            }
        }
    }

    private void advance() {
        if (!foreground
                || active != null
                || completing) {
            return;
        }
        CommandQueue queue = waiting;
        Object head = queue.isEmpty()
                ? null
                : queue.removeFirst();
        Request request = (Request) head;
        if (request == null) return;
        // active is set before present is invoked, so a synchronous result() call can already
        // match the code.
        active = request;
        String[] names = request.getNames();
        boolean shown = (Boolean) present.invoke(names, request.getCode());
        if (!shown) {
            // If no prompt was shown, the request completes empty. finish() then advances, so the
            // queue keeps draining.
            finish(EmptySet.INSTANCE);
        }
    }

    private void finish(java.util.Set granted) {
        Request request = active;
        if (request == null) return;
        // Clearing active before the callbacks run means a callback's ask() cannot merge into a
        // request that is already finished.
        active = null;
        completing = true;
        try {
            java.util.ArrayList<ResultCallback> callbacks = request.getCallbacks();
            int i = 0;
            for (int l = callbacks.size(); i < l; i++) callbacks.get(i).invoke(granted);
        } finally {
            completing = false;
            // Runs even if a callback throws, so the flag is reset and the next request still
            // starts.
            advance();
        }
    }

    public static final class Request {
        private final String[] names;
        private final int code;
        private final java.util.ArrayList<ResultCallback> callbacks;

        public Request(String[] names, int code, ResultCallback callback) {
            this.names = names;
            this.code = code;
            ResultCallback[] clumpItems = new ResultCallback[1];
            // Throws NullPointerException for a null callback.
            callback.getClass();
            clumpItems[0] = callback;
            // The list is mutable so that ask() can append merged callbacks.
            this.callbacks = CollectionUtils.arrayListOf(clumpItems);
        }

        public final String[] getNames() {
            return this.names;
        }

        public final int getCode() {
            return this.code;
        }

        public final java.util.ArrayList<ResultCallback> getCallbacks() {
            return this.callbacks;
        }
    }
}
