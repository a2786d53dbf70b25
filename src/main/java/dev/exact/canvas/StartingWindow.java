/*
 * Holds back actions until the starting window is reported removed, with a timer so they still run
 * if that report never comes. after queues an action and, for the first action in a batch, arms a
 * timer of WAIT_MS that calls removed. removed clears the showing flag, cancels the timer and runs
 * the whole batch. All state is static and is reached through INSTANCE.
 */
package dev.exact.canvas;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;

import unnamed.ByteIndex;
import unnamed.Callback;
import unnamed.LazyHolder;
import unnamed.RunnableDispatch;

public final class StartingWindow {
   private static final long WAIT_MS = 1500L;
   public static final StartingWindow INSTANCE;
   private static boolean showing;
   private static final ArrayList<Callback> waiting;
   /**
    * Creates the Handler for the main looper on first use.
    */
   private static final Lazy main;
   // Releases the waiting actions if the window is not reported removed in time
   private static final Runnable giveUp;

   private StartingWindow() {
   }

   public static void runGiveUp() {
      INSTANCE.removed();
   }

   public static Handler createMain() {
      return new Handler(Looper.getMainLooper());
   }

   private final Handler getMain() {
      return (Handler)main.getValue();
   }

   /**
    * Actions are queued whether or not shown was called. Only the first action of a batch posts
    * the timer, so a later action does not push back the deadline.
    */
   public final void after(Callback action) {
      if (waiting.isEmpty()) {
         this.getMain().postDelayed(giveUp, WAIT_MS);
      }

      waiting.add(action);
   }

   public final boolean getShowing() {
      return showing;
   }

   /**
    * The queue is copied and cleared before any action runs. An action that calls after therefore
    * starts a new batch with its own timer instead of joining the list being iterated.
    */
   public final void removed() {
      showing = false;
      this.getMain().removeCallbacks(giveUp);
      List<Callback> pending = new ArrayList<>(waiting);
      waiting.clear();
      Iterator<Callback> iterator = pending.iterator();

      while(iterator.hasNext()) {
         iterator.next().invoke();
      }

   }

   public final void shown() {
      showing = true;
   }

   static {
      INSTANCE = new StartingWindow();
      waiting = new ArrayList<>();
      main = new LazyHolder(new ByteIndex((byte)18));
      giveUp = new RunnableDispatch((byte)5);
   }
}
