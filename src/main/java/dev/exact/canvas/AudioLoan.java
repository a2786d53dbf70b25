/*
 * Media sink that forwards a video player's state, events and first-frame notice, posting each one
 * to the mediaMain handler. Building a loan increments the record's audio epoch and keeps the new
 * value, so a newer loan on the same record silences older ones: their posted callbacks are
 * skipped once the epoch no longer matches. After close nothing more is posted, and the redraw
 * hook is dropped.
 */
package dev.exact.canvas;

import unnamed.Callback;
import kotlin.Unit;

public final class AudioLoan implements MediaSink {
    private boolean closed;
    private final int epoch;
    private final VideoPlayer player;
    private Callback redraw;
    private final MediaRecord record;

    public AudioLoan(MediaRecord mediaRecord, VideoPlayer videoPlayer) {
        this.record = mediaRecord;
        this.player = videoPlayer;
        mediaRecord.setAudioEpoch$canvas(mediaRecord.getAudioEpoch$canvas() + 1);
        this.epoch = mediaRecord.getAudioEpoch$canvas();
    }

    public final MediaRecord getRecord() {
        return this.record;
    }

    public final VideoPlayer getPlayer() {
        return this.player;
    }

    public final Callback getRedraw() {
        return this.redraw;
    }

    public final void setRedraw(Callback redraw) {
        this.redraw = redraw;
    }

    public final void close() {
        this.closed = true;
        this.redraw = null;
    }

    private final void send(Callback callback) {
        if (!this.closed) {
            // closed is checked only at post time, so a callback queued before close still runs,
            // subject to the epoch check.
            MediaRecordKt.mediaMain.post(() -> send$lambda$0(this, callback));
        }
    }

    // Runs the callback only while this loan still owns the record's audio.
    private static final void send$lambda$0(AudioLoan audioLoan, Callback callback) {
        if (audioLoan.record.getAudioEpoch$canvas() == audioLoan.epoch) {
            callback.invoke();
        }
        // BackgroundAudio.ended is told after every posted callback, whether or not the epoch
        // matched.
        BackgroundAudio.INSTANCE.ended(audioLoan);
    }

    @Override
    public void state(String state) {
        send(() -> state$lambda$0(this, state));
    }

    private static final Unit state$lambda$0(AudioLoan audioLoan, String state) {
        // An empty name and value mark a state update, while event$lambda$0 sends an empty state
        // instead.
        audioLoan.record.getAllocation$canvas().tell("", "", state);
        return Unit.INSTANCE;
    }

    @Override
    public void event(String name, String value) {
        send(() -> event$lambda$0(this, name, value));
    }

    private static final Unit event$lambda$0(AudioLoan audioLoan, String name, String value) {
        audioLoan.record.getAllocation$canvas().tell(name, value, "");
        return Unit.INSTANCE;
    }

    private static final Unit firstFrame$lambda$0(AudioLoan audioLoan) {
        Callback redraw = audioLoan.redraw;
        if (redraw != null) {
            redraw.invoke();
        }
        return Unit.INSTANCE;
    }

    @Override
    public void firstFrame() {
        send(() -> firstFrame$lambda$0(this));
    }
}
