/*
 * Sends each batched historical sample of the first pointer to Native.touch with action code 2 and
 * a time in nanoseconds.
 */
package dev.exact.canvas;

import android.os.Build;
import android.view.MotionEvent;

public final class FingersKt {
  static final long historyNanos(MotionEvent event, int i) {
    if (Build.VERSION.SDK_INT >= 34) {
      return event.getHistoricalEventTimeNanos(i);
    }
    // Before API 34 only milliseconds are available, so 5 ms becomes 5,000,000 ns.
    return event.getHistoricalEventTime(i) * 1000000;
  }

  public static final void forwardHistory(MotionEvent event, int tool) {
    int history = event.getHistorySize();
    for (int h = 0; h < history; h++) {
      Native.touch(MotionEvent.ACTION_MOVE, event.getHistoricalX(0, h), event.getHistoricalY(0, h), tool, historyNanos(event, h));
    }
  }
}
