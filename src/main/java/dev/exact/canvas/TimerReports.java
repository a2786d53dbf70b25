/*
 * Tracks whether the current reader has caught up with the latest publication. publish bumps the
 * counter, report records how far a reader has applied, and replace and retire switch or drop the
 * reader. getApplying stays true until the reader is known, has applied the latest publication,
 * and no main work is counted.
 */
package dev.exact.canvas;

public final class TimerReports {
   private long applied;
   private boolean known;
   private int mainWork;
   private long publication;
   private Object reader;
   private boolean sampling;
   private boolean scrolling;

   public final boolean getApplying() {
      return !(this.known && this.applied >= this.publication && this.mainWork == 0);
   }

   public final boolean getKnown() {
      return this.known;
   }

   public final int getMainWork() {
      return this.mainWork;
   }

   public final long getPublication() {
      return this.publication;
   }

   public final Object getReader() {
      return this.reader;
   }

   public final boolean getSampling() {
      return this.sampling;
   }

   public final boolean getScrolling() {
      return this.scrolling;
   }

   public final long publish() {
      this.publication += 1L;
      return this.publication;
   }

   public final void replace(Object id) {
      this.reader = id;
      this.known = false;
      this.applied = 0L;
      this.scrolling = false;
      this.sampling = false;
   }

   /**
    * Reports from any reader other than the current one, compared by identity, are ignored and
    * return false. The applied value is capped at publication and never moves backward. With
    * publication 5 and applied 3, a report of 9 sets applied to 5, and a report of 2 leaves it at
    * 3.
    */
   public final boolean report(Object id, boolean scrolling, boolean sampling, long reported) {
      if (this.reader != id) {
         return false;
      } else {
         this.known = true;
         this.scrolling = scrolling;
         this.sampling = sampling;
         this.applied = Math.max(this.applied, Math.min(reported, this.publication));
         return true;
      }
   }

   /**
    * With no reader left, everything published counts as applied, so getApplying then depends only
    * on mainWork.
    */
   public final void retire() {
      this.reader = null;
      this.known = true;
      this.applied = this.publication;
      this.scrolling = false;
      this.sampling = false;
   }

   public final void setMainWork(int mainWork) {
      this.mainWork = mainWork;
   }
}
