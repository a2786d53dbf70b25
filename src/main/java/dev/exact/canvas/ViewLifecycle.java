/*
 * Lifecycle events of a view, in the order declared; $ENTRIES is built once from values() and
 * handed out by getEntries.
 */
package dev.exact.canvas;

import kotlin.enums.EnumEntries;

import unnamed.RememberHelper;

public enum ViewLifecycle {
   CREATE,
   START,
   RESUME,
   PAUSE,
   STOP,
   DESTROY,
   SAVE_INSTANCE_STATE,
   LOW_MEMORY;

   private static final EnumEntries<ViewLifecycle> $ENTRIES;

   static {
      $ENTRIES = RememberHelper.enumEntries(values());
   }

   public static EnumEntries<ViewLifecycle> getEntries() {
      return $ENTRIES;
   }
}
