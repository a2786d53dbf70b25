/*
 * Field helpers: a context without font weight adjustment, and a start and end put in order.
 */
package dev.exact.canvas;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import kotlin.Pair;

public final class FieldsKt {
  // A context that ignores the system's font weight adjustment.
  public static final Context unadjusted(Context context) {
    ContextThemeWrapper themed = new ContextThemeWrapper(context, context.getTheme());
    Configuration none = new Configuration();
    none.fontWeightAdjustment = 0;
    themed.applyOverrideConfiguration(none);
    return themed;
  }

  public static final Pair<Integer, Integer> ordered(int start, int end) {
    // The smaller value comes first and both are clamped at zero: ordered(5, 2) gives (2, 5) and
    // ordered(-3, 4) gives (0, 4).
    return new Pair<>(Math.max(0, Math.min(start, end)), Math.max(0, Math.max(start, end)));
  }
}
