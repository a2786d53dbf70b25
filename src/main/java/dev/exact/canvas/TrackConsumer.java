/*
 * Receives the state changes of a track from its owner.
 */
package dev.exact.canvas;

public interface TrackConsumer {
   /**
    * live and liveVideo do nothing by default, so an implementation overrides only the kinds of
    * source it takes.
    */
   default void live(AudioSource source) {
   }

   default void liveVideo(VideoSource source) {
   }

   void ended();

   void muted(String reason);

   void unmuted();
}
