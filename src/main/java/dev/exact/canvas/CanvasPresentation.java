/*
 * Tracks whether a canvas surface has shown its first frame and whether presentation has failed.
 * observe takes a state code and the current time. State 1 marks the first frame, state 2 starts a
 * timeout clock on its first report, and a negative state fails at once. A failure blocks
 * canAttach until attach, firstFrame, bufferFrame or setFailed clears it.
 */
package dev.exact.canvas;

public final class CanvasPresentation {
    private boolean awaitingFrame;
    private boolean failed;
    private boolean ready;
    private Long submitted;

    public final boolean canAttach(boolean attachable) {
        return attachable && !this.failed;
    }

    public final void attach() {
        clear();
        this.failed = false;
    }

    public final void discard() {
        clear();
        // awaitingFrame is set here and cleared only by firstFrame or bufferFrame.
        this.awaitingFrame = true;
    }

    public final void firstFrame() {
        this.ready = true;
        this.awaitingFrame = false;
        this.failed = false;
        this.submitted = null;
    }

    // Fails once a submitted frame has waited 2000 ms without being shown.
    public final int observe(int state, long now) {
        if (state == 1) {
            firstFrame();
            return 1;
        }
        if (state == 2 && this.submitted == null) {
            this.submitted = now;
        }
        if (state >= 0) {
            Long submitted = this.submitted;
            // Submitted at 1000, a call at 2999 returns 0 and one at 3000 returns -1; with nothing
            // submitted, non-negative states never fail.
            if (submitted == null || now - submitted < 2000) {
                return 0;
            }
        }
        this.failed = true;
        return -1;
    }

    /**
     * Returns true only when a ready surface reports state 0; ready then stays false until the
     * next first frame.
     */
    public final boolean replaced(int state) {
        if (!this.ready || state != 0) {
            return false;
        }
        clear();
        return true;
    }

    public final void setFailed(boolean failed) {
        this.failed = failed;
    }

    public final void clear() {
        this.ready = false;
        this.submitted = null;
    }

    public final void bufferFrame() {
        this.awaitingFrame = false;
        this.failed = false;
    }

    public final boolean getAwaitingFrame() {
        return this.awaitingFrame;
    }

    public final boolean getFailed() {
        return this.failed;
    }

    public final boolean getReady() {
        return this.ready;
    }
}
