/*
 * Describes an audio stream by channel count and sample rate; tap takes an error callback and
 * returns a Callback.
 */
package dev.exact.canvas;

import unnamed.Callback;
import unnamed.ErrorCallback;

public interface AudioSource {
    int getChannels();

    int getSampleRate();

    Callback tap(ErrorCallback errorCallback);
}
