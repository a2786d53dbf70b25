/*
 * Registry of track entries by id, holds taken on a kind of track, and observers of the camera
 * clip. observe and subscribe look an entry up and hand the call to its owner, failing with
 * NotFoundError when there is no entry or no owner. hold refuses a kind whose track is already
 * leased. The static release methods remove a hold or a clip observer from their sets.
 */
package dev.exact.canvas;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import unnamed.Callback;
import unnamed.ComposeLambda;
import unnamed.FinishCallback;
import unnamed.ListUtils;
import unnamed.RememberHelper;
import kotlin.Unit;

public final class Tracks {
   private CameraClip cameraClip;
   private final HashMap<String, TrackEntry> entries = new HashMap();
   /**
    * Holds compare by identity, so two holds of the same kind are separate entries, and held stays
    * true until both are removed.
    */
   private final HashSet<Tracks.Hold> holds = new HashSet();
   /**
    * Insertion order sets the order of notification, and an observer added twice is registered
    * once.
    */
   private final LinkedHashSet<ComposeLambda> clipObservers = new LinkedHashSet();

   public static Unit releaseHold(Tracks tracks, Tracks.Hold hold) {
      tracks.holds.remove(hold);
      return Unit.INSTANCE;
   }

   public static Unit releaseClipObserver(Tracks tracks, ComposeLambda observer) {
      tracks.clipObservers.remove(observer);
      return Unit.INSTANCE;
   }

   /**
    * An entry with an id already present replaces the earlier one.
    */
   public final void add(TrackEntry entry) {
      this.entries.put(entry.getId(), entry);
   }

   public final CameraClip getCameraClip() {
      return this.cameraClip;
   }

   public final boolean held(String kind) {
      if (holds.isEmpty()) {
         return false;
      }

      Iterator<Tracks.Hold> iterator = holds.iterator();
      while(iterator.hasNext()) {
         if (RememberHelper.areEqual(iterator.next().getKind(), kind)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Fails with NotReadableError as soon as any entry of this kind reports its id as leased by its
    * owner. Otherwise it records a new Hold and returns a callback built on this registry and that
    * hold.
    */
   public final Callback hold(String kind) throws TrackError {
      Collection<TrackEntry> values = this.entries.values();
      if (!values.isEmpty()) {
         for (TrackEntry entry : values) {
            if (RememberHelper.areEqual(entry.getKind(), kind)) {
               // A track of this kind that is already leased cannot be held
               TrackOwner owner = entry.getOwner();
               if (owner != null && owner.leased(entry.getId())) {
                  throw new TrackError("NotReadableError");
               }
            }
         }
      }

      Tracks.Hold hold = new Tracks.Hold(kind);
      this.holds.add(hold);
      return new DeferredDispatch(this, hold, (byte)3);
   }

   public final TrackEntry lookup(String id) {
      return this.entries.get(id);
   }

   public final Callback observe(String id, TrackConsumer consumer) throws TrackError {
      TrackEntry entry = this.entries.get(id);
      TrackOwner owner;
      if (entry != null) {
         owner = entry.getOwner();
      } else {
         owner = null;
      }

      if (owner != null) {
         return owner.observe(id, consumer);
      } else {
         throw new TrackError("NotFoundError");
      }
   }

   public final Callback observeClip(ComposeLambda observer) {
      this.clipObservers.add(observer);
      return new FinishCallback(this, observer, (byte)13);
   }

   public final void remove(String id) {
      this.entries.remove(id);
   }

   /**
    * Observers are told only when the clip object changes. They are called over a copy of the set,
    * so one may remove itself during notification.
    */
   public final void setCameraClip(CameraClip cameraClip) {
      if (this.cameraClip != cameraClip) {
         this.cameraClip = cameraClip;
         Iterator iterator = ListUtils.toList(this.clipObservers).iterator();

         while(iterator.hasNext()) {
            ((ComposeLambda)iterator.next()).invoke(cameraClip);
         }
      }

   }

   public final Callback subscribe(String id, TrackConsumer consumer, boolean exclusive, Cause cause) throws TrackError {
      TrackEntry entry = this.entries.get(id);
      TrackOwner owner;
      if (entry != null) {
         owner = entry.getOwner();
      } else {
         owner = null;
      }

      if (owner != null) {
         return owner.subscribe(id, consumer, exclusive, cause);
      } else {
         throw new TrackError("NotFoundError");
      }
   }

   public static final class Hold {
      private final String kind;

      public Hold(String kind) {
         this.kind = kind;
      }

      public final String getKind() {
         return this.kind;
      }
   }
}
