/*
 * Contract for presenting an ExactPicker from an Activity, with the outcome delivered to sink.
 */
package dev.exact.canvas;

import android.app.Activity;

import unnamed.Callback;
import unnamed.ResultCallback;

public interface Pickers {
    Callback show(Activity source, ExactPicker request, Callback token,
                  ResultCallback sink);
}
