/*
 * Delivers each display frame to the turned callback as frame time, deadline, frame interval, and
 * the time of delivery. On API 33 and later it uses a vsync callback from Vsyncs that supplies a
 * real deadline and interval. Older versions use a plain frame callback. The kind is fixed in the
 * constructor, so post and remove always act on the same callback.
 */
package dev.exact.canvas;

import android.os.Build;
import android.view.Choreographer;

import unnamed.FlingFrameCallback;
import kotlin.jvm.functions.Function4;

public final class Turns {
   private final Function4 turned;
   private final Choreographer.FrameCallback frame;
   /**
    * Stored as Object; it is cast to the vsync callback type only inside Vsyncs.
    */
   private final Object vsync;

   public Turns(Function4 turned) {
      this.turned = turned;
      this.frame = new FlingFrameCallback(this, (byte)2);
      this.vsync = Build.VERSION.SDK_INT >= 33 ? Vsyncs.INSTANCE.callback(turned) : null;
   }

   // Plain frame callbacks carry no deadline or frame interval, so both are passed as zero
   public static void onFrame(Turns turns, long frameTimeNanos) {
      turns.turned.invoke(frameTimeNanos, 0L, 0L, System.nanoTime());
   }

   /**
    * The callback runs once per post, so turned sees the next frame only if the caller posts
    * again.
    */
   public final void post(Choreographer choreographer) {
      Object vsync = this.vsync;
      if (vsync != null) {
         Vsyncs.INSTANCE.post(choreographer, vsync);
      } else {
         choreographer.postFrameCallback(this.frame);
      }
   }

   public final void remove(Choreographer choreographer) {
      Object vsync = this.vsync;
      if (vsync != null) {
         Vsyncs.INSTANCE.remove(choreographer, vsync);
      } else {
         choreographer.removeFrameCallback(this.frame);
      }

   }
}
