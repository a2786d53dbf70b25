/*
 * Keeps a queue of items owed to the owner, locked on the queue itself. Each call to hand both
 * queues an item and schedules a task for it. Whichever runs first, that task or take, removes the
 * item and so claims its delivery. The companion's deliver fits the deliver parameter and forwards
 * each kind of item to Native.
 */
package dev.exact.canvas

/**
 * Replies and notifications owed to the owner.
 *
 * [hand] queues an item and asks [post] to run a delivery of it; that delivery hands the item to [deliver]
 * only if it is still pending. [take] drains everything queued so far, so each item is delivered once,
 * either by its posted delivery or by whoever took it.
 */
class OwnerReplies(
    private val post: (() -> Unit) -> Unit,
    val deliver: (Handed) -> Unit,
) {
  /** An item queued for delivery to the owner. */
  sealed interface Handed {
    data class Refused(val id: Int, val error: String, val message: String?) : Handed

    data class After(val timer: Int, val due: Double) : Handed

    data class Answer(val id: Int, val value: String?) : Handed

    data class Changed(val topic: String) : Handed

    data class Picture(val source: String, val revoked: Boolean) : Handed

    data class Journal(val line: String) : Handed
  }

  /**
   * Shared by callers of hand and take and by the posted tasks, so every access locks on it.
   */
  private val pending = ArrayDeque<Handed>()

  /** Queues [handed] and posts a delivery of it through [post]. */
  fun hand(handed: Handed) {
    synchronized(pending) { pending.addLast(handed) }
    post {
      // A take() may already have drained this very item; if so, never deliver it twice.
      if (synchronized(pending) { pending.removeAll { it === handed } }) {
        // This runs outside the lock, so other threads can still call hand and take while deliver
        // works.
        this.deliver(handed)
      }
    }
  }

  /** Removes and returns everything queued so far, in the order it was handed. */
  fun take(): List<Handed> =
      synchronized(pending) { pending.toList().also { pending.clear() } }

  companion object {
    /** Forwards [handed] to the matching [Native] call. */
    fun deliver(handed: Handed) {
      // The subject is a sealed type, so a new Handed subtype without a matching branch fails to
      // compile.
      when (handed) {
        is Handed.Refused -> Native.refuseModule(handed.id, handed.error, handed.message)
        is Handed.After -> Native.moduleAfter(handed.timer, handed.due)
        is Handed.Answer -> Native.answer(handed.id, handed.value)
        is Handed.Changed -> Native.changed(handed.topic)
        is Handed.Picture -> Native.pictureChanged(handed.source, handed.revoked)
        is Handed.Journal -> Native.journal(handed.line)
      }
    }
  }
}
