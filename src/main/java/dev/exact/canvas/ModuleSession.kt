/*
 * Loads the app's exact.app.Module class by reflection, runs one instance of it per session, and
 * carries calls, timers and asynchronous replies between that module and the host. open() builds
 * the session and makes its context reachable from the module's constructor through a
 * thread-local. It then installs the session in the current owner's slot or in the reader slot,
 * ending the session that held it, and flushes any values handed before installation. hand() sends
 * values to the owner directly or posts them to the main thread. end() runs once: it empties the
 * slot, drops pending timers and destroys the module on the main thread.
 */
package dev.exact.canvas

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class ModuleSession private constructor(
  private val owner: Owner?,
) {
  /**
   * The handler runs on the main looper; module destruction and reader-path deliveries are posted
   * through it.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Maps each timer id to its callback, guarded by synchronized(callbacks); an entry leaves when
   * it fires or when end() clears the map.
   */
  private val callbacks = HashMap<Int, () -> Unit>()
  /**
   * Flips from false to true once, in end(); every entry point checks it so that nothing reaches a
   * finished session.
   */
  private val ended = AtomicBoolean()
  /**
   * Changes only under the callbacks lock, and is pre-incremented, so the first timer id is 1.
   */
  private var nextTimer = 0
  // Handed values queued until open() has installed this session.
  private var opening: MutableList<OwnerReplies.Handed>? = ArrayList()
  /**
   * Assigned in open() before the session is installed or returned, so callers reaching a session
   * through current or open() always see it set.
   */
  private lateinit var module: ExactModule

  /**
   * Checking ended inside the callbacks lock pairs with end(), which sets the flag first and then
   * clears under the same lock, so a callback is either refused or cleared, never left behind. The
   * id parameter is handed on as the due time; the first call stores run under 1 and hands
   * After(timer = 1, due = id).
   */
  fun after(id: Double, run: () -> Unit) {
    val timer = synchronized(callbacks) {
      if (ended.get()) return
      callbacks[++nextTimer] = run
      nextTimer
    }
    // Called outside the lock; hand() checks ended again itself.
    hand(OwnerReplies.Handed.After(timer = timer, due = id))
  }

  /**
   * Flattens the top-level JSON object into a string map in the order keys() yields them;
   * getString coerces non-string values to text, and malformed JSON throws to the caller.
   */
  fun app(json: String, dark: Boolean) {
    val value = JSONObject(json)
    val names = value.keys()
    val strings = LinkedHashMap<String, String>()
    while (names.hasNext()) {
      val key = names.next()
      strings[key] = value.getString(key)
    }
    module.app(ExactApp(strings, dark))
  }

  /**
   * Answers are strings prefixed with "=" for a result or "!" for an error. When both "extension"
   * and "sync" are strings the request goes to Extensions.sync without touching the module; a
   * NoModuleCall becomes "!NotSupportedError: <message>", and any other Throwable becomes "!" plus
   * its message or class name.
   */
  fun call(json: String): String = try {
    val arguments = JSONObject(json)
    if (arguments.opt("extension") is String && arguments.opt("sync") is String) {
      Extensions.sync(arguments)
    } else {
      "=" + ExactModuleKt.moduleJson(module.call(arguments))
    }
  } catch (error: NoModuleCall) {
    "!NotSupportedError: " + error.message
  } catch (error: Throwable) {
    "!" + (error.message ?: error.javaClass.simpleName)
  }

  /**
   * compareAndSet lets only the first caller proceed. Under the Companion monitor that open() also
   * uses, the slot is emptied only if it still holds this session, so ending an old session never
   * unseats one that replaced it.
   */
  fun end() {
    if (!ended.compareAndSet(false, true)) return
    synchronized(Companion) {
      if (owner != null) {
        if (owner.module == this) owner.module = null
      } else if (readerModule == this) readerModule = null
    }
    // Later timer(id) calls find nothing and run nothing.
    synchronized(callbacks) { callbacks.clear() }
    // Posted to the main thread; a failing destroy is logged, not thrown.
    main.post {
      try {
        module.destroy()
      } catch (error: Throwable) {
        Log.e("exact", "destroying exact.app.Module", error)
      }
    }
  }

  /**
   * Holding the session's monitor means no value can slip in between open() taking the queue and
   * setting it to null. On the reader path, ended is checked again when the post runs, so values
   * still queued when end() happens are dropped; each value that is delivered is followed by
   * Exact.turned().
   */
  fun hand(value: OwnerReplies.Handed) {
    synchronized(this) {
      if (ended.get()) return
      opening?.let { it.add(value); return }
      if (owner != null) {
        owner.hand(value)
      } else {
        main.post {
          if (!ended.get()) {
            OwnerReplies.deliver(value)
            Exact.turned()
          }
        }
      }
    }
  }

  /**
   * Once the session has ended, nothing is called and no reply is sent. Otherwise the module
   * answers through an ExactReply tied to id and this session; NoModuleCall refuses with
   * NotSupportedError, and other throwables fail with the message or class name.
   */
  fun later(id: Int, message: JSONObject) {
    if (ended.get()) return
    val reply = ExactReply(id, this)
    try {
      module.later(message, reply)
    } catch (_: NoModuleCall) {
      reply.refuse("NotSupportedError", "the app's module answers no native.later")
    } catch (error: Throwable) {
      reply.fail(error.message ?: error.javaClass.simpleName)
    }
  }

  /**
   * The callback is removed under the lock and run outside it, so each id fires at most once; an
   * unknown, already fired or cleared id does nothing.
   */
  fun timer(id: Int) {
    val run = synchronized(callbacks) { callbacks.remove(id) }
    run?.invoke()
  }

  companion object {
    // Lets the module's constructor reach the session that is building it.
    private val constructing = ThreadLocal<ExactModuleContext>()

    @Volatile private var readerModule: ModuleSession? = null

    /**
     * Loading with initialize = false through the context's class loader; asSubclass throws
     * ClassCastException if the class is not an ExactModule, which is logged and yields null. A
     * missing class yields null silently. The owner is captured once and stays bound to the
     * session.
     */
    @JvmStatic
    fun open(context: Context): ModuleSession? {
      try {
        val name = "exact.app.Module"
        val found = Class.forName(name, false, context.classLoader).asSubclass(ExactModule::class.java)
        val exactOwner = Exact.owner
        return ModuleSession(owner = exactOwner).also { session ->
          constructing.set(ExactModuleContext(context.applicationContext, session))
          try {
            // Uses the no-argument constructor; if it throws, the session is never installed and
            // null is returned, while finally always removes the thread-local.
            session.module = found.getDeclaredConstructor().newInstance()
          } finally { constructing.remove() }
          // Here this is the companion object, the same monitor end() takes; the previous session
          // is ended before the new one takes the slot.
          synchronized(this) {
            if (exactOwner != null) {
              exactOwner.module?.end()
              exactOwner.module = session
            } else {
              readerModule?.end()
              readerModule = session
            }
          }
          // After opening is set to null, re-handing sends each queued value straight on in its
          // original order, so values handed from the module's constructor, such as after() calls,
          // are sent once installation completes.
          synchronized(session) {
            val waiting = session.opening.orEmpty()
            session.opening = null
            waiting.forEach(session::hand)
          }
        }
      } catch (_: ClassNotFoundException) {
        return null
      } catch (error: Exception) {
        Log.e("exact", "cannot make exact.app.Module", error)
        return null
      } catch (error: LinkageError) {
        Log.e("exact", "cannot load exact.app.Module", error)
        return null
      }
    }

    /**
     * Runs the extension sync path of call() without any session; errors come back with the same
     * "!" prefix.
     */
    @JvmStatic
    fun sync(json: String): String = try {
      Extensions.sync(JSONObject(json))
    } catch (error: Exception) {
      "!" + (error.message ?: error.javaClass.simpleName)
    }

    /**
     * When an owner exists, its slot is used even if it is empty; the reader slot is used only
     * when there is no owner.
     */
    val current: ModuleSession?
      get() {
        val exactOwner = Exact.owner ?: return readerModule
        return exactOwner.module
      }

    /**
     * Only works on the thread that is running the module's constructor inside open(); anywhere
     * else error() throws IllegalStateException.
     */
    fun constructionContext(): ExactModuleContext = constructing.get()
      ?: error("the session constructs exact.app.Module")
  }
}
