/*
 * Handle that stops its reader by token; a negative token or a null reader makes stop do nothing.
 */
package dev.exact.canvas;

public final class ExactTicket {
  private final HatchReader reader;
  private final long token;

  public ExactTicket(long token, HatchReader reader) {
    this.token = token;
    this.reader = reader;
  }

  public final void stop() {
    long id = this.token;
    if (id >= 0) {
      HatchReader hatchReader = this.reader;
      if (hatchReader != null) {
        hatchReader.stop(id);
      }
    }
  }
}
