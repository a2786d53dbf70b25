/*
 * Maps keys by identity while holding them only weakly, so an entry goes away once its key is
 * collected. Stored keys are registered with the gone queue, and every read first runs sweep to
 * drop entries whose keys have been cleared.
 */
package dev.exact.canvas;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import unnamed.Callback;

public final class WeakIdentityMap<K, V> {
   private final ReferenceQueue<K> gone = new ReferenceQueue();
   private final HashMap<WeakIdentityMap.Ref<K>, V> map = new HashMap();

   // Drops the entries whose keys have been collected
   private final void sweep() {
      Reference reference;
      do {
         reference = this.gone.poll();
         if (reference == null) {
            return;
         }

         // The queued Ref is the stored key object itself, and a cleared Ref equals only itself,
         // so this finds and removes exactly its entry.
         this.map.remove(reference);
      } while(reference != null);

   }

   public final V getOrPut(K key, Callback defaultValue) {
      this.sweep();
      // The lookup Ref has no queue, so it is never enqueued. A stored null value counts as
      // absent: defaultValue runs again and the entry is replaced.
      V found = this.map.get(new WeakIdentityMap.Ref<>(key, null));
      if (found != null) {
         return found;
      }
      V created = (V)defaultValue.invoke();
      this.map.put(new WeakIdentityMap.Ref<>(key, this.gone), created);
      return created;
   }

   public final int getSize() {
      this.sweep();
      return this.map.size();
   }

   public static final class Ref<K> extends WeakReference<K> {
      private final int hash;

      public Ref(K referent, ReferenceQueue<K> queue) {
         super(referent, queue);
         // The identity hash is taken while the referent is alive, so it stays the same after the
         // reference is cleared.
         this.hash = System.identityHashCode(referent);
      }

      @Override
      public boolean equals(Object other) {
         boolean same = true;
         if (other != this) {
            if (other instanceof WeakIdentityMap.Ref) {
               Object mine = this.get();
               Object theirs = ((WeakIdentityMap.Ref)other).get();
               // Two live references are equal only when they point to the same object. A cleared
               // reference is never equal to another Ref.
               if (mine == null || mine != theirs) {
                  same = false;
               }
            } else {
               same = false;
            }
         }

         return same;
      }

      @Override
      public int hashCode() {
         return this.hash;
      }
   }
}
