/*
 * Wraps the API-33 Choreographer vsync calls behind Object-typed parameters, so that callers hold
 * the callback without naming its type.
 */
package dev.exact.canvas;

import android.view.Choreographer;

import kotlin.jvm.functions.Function4;

final class Vsyncs {
   public static final Vsyncs INSTANCE;

   private Vsyncs() {
   }

   public final Object callback(Function4 delivered) {
      return new Choreographer.VsyncCallback() {
         @Override
         public void onVsync(Choreographer.FrameData data) {
            // The time is taken before the frame data is read, so it marks when the callback
            // started.
            long now = System.nanoTime();
            Choreographer.FrameTimeline[] timelines = data.getFrameTimelines();
            // Frame interval taken from the gap between the first two predicted presentations
            long interval;
            if (timelines.length < 2) {
               interval = 0L;
            } else {
               // For example, presentations at 16,666,666 and 33,333,333 ns give an interval of
               // 16,666,667 ns. With fewer than two timelines the interval is 0.
               interval = timelines[1].getExpectedPresentationTimeNanos();
               interval -= timelines[0].getExpectedPresentationTimeNanos();
            }

            delivered.invoke(data.getFrameTimeNanos(), data.getPreferredFrameTimeline().getDeadlineNanos(), interval, now);
         }
      };
   }

   public final void post(Choreographer choreographer, Object callback) {
      choreographer.postVsyncCallback((Choreographer.VsyncCallback)callback);
   }

   public final void remove(Choreographer choreographer, Object callback) {
      choreographer.removeVsyncCallback((Choreographer.VsyncCallback)callback);
   }

   static {
      INSTANCE = new Vsyncs();
   }
}
