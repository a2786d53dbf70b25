/*
 * Lets a background thread apply edge updates on the main thread without deadlocking when the main
 * thread is itself blocked waiting on another handler's thread. request() publishes one pending
 * task under monitor, posts flush() to the main looper and blocks until the task has run.
 * awaitOwner() posts an action to another handler and, while waiting, runs any pending request
 * itself, so whichever of flush() and awaitOwner() takes the task first runs it.
 */
package dev.exact.canvas

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class BackHandoff(private val update: (IntArray) -> Unit) {
	private val main = Handler(Looper.getMainLooper())
	private val monitor = Object()
	private var pending: FutureTask<Unit>? = null

	// Runs action on the handler's thread and, while waiting for it, runs the
	// requests handed over by request() on the calling thread.
	fun <T> awaitOwner(handler: Handler, millis: Long? = null, action: () -> T): T {
		val task =
			object : FutureTask<T>(Callable() { -> action() }) {
				// Wakes the waiting loop when the action finishes or throws.
				override fun done() {
					synchronized(monitor) { monitor.notifyAll() }
				}
			}

		val deadline =
			if (millis == null) null
			else System.nanoTime() + millis * 1_000_000L

		handler.post(task)

		while (!task.isDone) {
			val request =
				synchronized(monitor) {
					while (pending == null && !task.isDone) {
						if (deadline == null) monitor.wait()
						else {
							val remaining = deadline - System.nanoTime()
							if (remaining <= 0L) throw TimeoutException()
							TimeUnit.NANOSECONDS.timedWait(monitor, remaining)
						}
					}

					if (!task.isDone && deadline != null && System.nanoTime() >= deadline) {
						throw TimeoutException()
					}

					// Taking and clearing the slot under the lock ensures only one thread runs a
					// given request.
					pending.also { pending = null }
				}

			request?.run()
		}

		// get() rethrows a failure of action wrapped in ExecutionException.
		return task.get()
	}

	fun flush() {
		val request = synchronized(monitor) { pending.also { pending = null } }
		request?.run()
	}

	fun request(edges: IntArray) {
		if (Looper.myLooper() == main.looper) {
			update(edges)
			return
		}

		val request = FutureTask<Unit>() { update(edges) }

		synchronized(monitor) {
			pending = request
			monitor.notifyAll()
		}

		main.post() { flush() }

		try {
			request.get()
		} finally {
			synchronized(monitor) {
				if (pending === request) pending = null
			}
		}
	}
}
