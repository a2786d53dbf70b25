/*
 * Keeps at most one callback, held weakly, which wake posts to the main thread. listen replaces
 * it, or clears it when given null, and store makes a RegionStore on the application context.
 */
package dev.exact.canvas;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import kotlin.jvm.functions.Function0;

public final class ExactRegions {
  public static final ExactRegions INSTANCE = new ExactRegions();
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Weak, so the registered callback does not keep its owner alive; once it is collected, wake
   * finds nothing and returns false.
   */
  private static WeakReference<Function0> listener;

  private ExactRegions() {
  }

  public static final void listen(Function0 callback) {
    WeakReference<Function0> weakReference;
    if (callback != null) {
      weakReference = new WeakReference<>(callback);
    } else {
      weakReference = null;
    }
    listener = weakReference;
  }

  public static final boolean wake(Context context) {
    WeakReference<Function0> weakReference = listener;
    Function0 callback = weakReference != null ? weakReference.get() : null;
    if (callback == null) {
      return false;
    }
    // The callback runs later on the main looper, so a true result means it was queued, not that
    // it has run.
    main.post(() -> callback.invoke());
    return true;
  }

  public static final RegionStore store(Context context) {
    return new RegionStore(context.getApplicationContext());
  }
}
