/*
 * The extension that owns a registered track: it says whether the track is leased, and serves
 * observers and subscribers of it. observe and subscribe return the callback that ends the
 * observation or subscription, and fail with a TrackError.
 */
package dev.exact.canvas;

import unnamed.Callback;

public interface TrackOwner {
    boolean leased(String id);

    Callback observe(String id, TrackConsumer consumer) throws TrackError;

    Callback subscribe(String id, TrackConsumer consumer, boolean exclusive, Cause cause) throws TrackError;
}
