/*
 * Contract for presenting an ExactPicker from an Activity, with the outcome delivered to sink.
 */
package dev.exact.canvas;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface Pickers {
    Function0<Unit> show(Activity source, ExactPicker request, Function0<Unit> token,
                  Function1<? super String, Unit> sink);
}
