/*
 * The mixer behind SoundOutput: open loads a set of sound files for a policy and gives a track
 * handle, op runs one JSON op on the track, counts reports the track's counters, pause and resume
 * follow the app's foreground, and close frees the track.
 */
package dev.exact.canvas;

import org.json.JSONObject;

interface SoundBackend {
    long open(String[] paths, SoundPolicy policy, boolean[] finite);

    boolean op(long track, JSONObject op);

    double[] counts(long track);

    void pause(long track);

    boolean resume(long track, String[] paths, SoundPolicy policy, boolean[] finite);

    void close(long track);
}
