/*
 * A one-shot answer to request id: the first send or fail takes the atomic flag and hands an
 * Answer or Refused to the session, and any later call does nothing.
 */
package dev.exact.canvas;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExactReply {
  private final AtomicBoolean answered = new AtomicBoolean();
  private final int id;
  /**
   * Weak, so a pending reply does not keep the session alive; if the session is gone, the flag is
   * still taken and the result dropped.
   */
  private final WeakReference<ModuleSession> session;

  public ExactReply(int id, ModuleSession session) {
    this.id = id;
    this.session = new WeakReference<>(session);
  }

  public final void refuse(String error, String message) {
    if (this.answered.compareAndSet(false, true)) {
      ModuleSession mine = this.session.get();
      if (mine != null) {
        mine.hand(new OwnerReplies.Handed.Refused(this.id, error, message));
      }
    }
  }

  public final void send(JSONObject body) {
    try {
      // Encoding runs before the flag is taken, so a body that cannot be written becomes a refusal
      // instead of an answer.
      String content = ExactModuleKt.moduleReplyJson(body);
      if (this.answered.compareAndSet(false, true)) {
        ModuleSession mine = this.session.get();
        if (mine != null) {
          mine.hand(new OwnerReplies.Handed.Answer(this.id, content));
        }
      }
    } catch (JSONException e) {
      fail("the reply was not JSON");
    }
  }

  public final void fail(String message) {
    refuse("Error", message);
  }

  @Override
  public final void finalize() {
    // A reply collected unanswered is refused; after an answer this does nothing.
    fail("the module dropped the reply");
  }
}
