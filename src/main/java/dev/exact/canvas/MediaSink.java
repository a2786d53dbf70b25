/*
 * Declares three report callbacks with no return values; each implementer decides how a report is
 * handled.
 */
package dev.exact.canvas;

/**
 * Receives what a media surface reports: its first frame, state changes and events.
 */
public interface MediaSink {
    void firstFrame();

    void state(String value);

    void event(String type, String data);
}
