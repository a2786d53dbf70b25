/*
 * Track failure whose message and code are the same string, such as "NotFoundError".
 */
package dev.exact.canvas;

public final class TrackError extends Exception {
   private final String code;

   public TrackError(String code) {
      super(code);
      this.code = code;
   }

   public final String getCode() {
      return this.code;
   }
}
