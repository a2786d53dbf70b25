/*
 * Brings the Exact runtime up inside a plain Context with no activity, then lets callers run
 * sessions that wait for its owner to become active. start sets the global flags, the environment,
 * a new owner, device facts, colours and the window size from the display metrics, and then boots.
 * session calls start only while Exact.live is false, so later sessions reuse the running owner.
 * All session work is posted to the main looper.
 */
package dev.exact.canvas

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

/** Starts Exact without an activity and runs sessions against it. */
object Headless {

  private fun start(context: Context) {
    Exact.live = true
    Exact.unshown = true
    Setup.environment(context)
    Setup.nativeEnvironment()
    try { FilePicker.start(context) }
    catch (e: Exception) { Log.w("exact", "file picker: startup cleanup failed", e) }
    val owner = Owner(true, true, 0) { null }
    Exact.owner = owner
    owner.running(false)
    Native.trust(context)
    Extensions.bind(context)
    Setup.assets(context)
    owner.configure(Device.read(context))
    owner.colors(Palette.INSTANCE.read(context))
    val metrics = context.resources.displayMetrics
    val density = Device.scale(context)
    owner.window(metrics.widthPixels, metrics.heightPixels, density, IntArray(16))
    owner.boot(metrics.widthPixels, metrics.heightPixels, density,
        context.filesDir.absolutePath, context.noBackupFilesDir.absolutePath,
        false, Exact.hiddenAtBoot()) {}
  }

  private val main = Handler(Looper.getMainLooper())

  /**
   * Runs a session on the main thread: if [probe] holds, starts the runtime when it is not live, then reports
   * through [done] whether the owner became active and [probe] still holds; on success extensions get the
   * first frame.
   */
  fun session(context: Context, probe: () -> Boolean = { true }, done: (Boolean) -> Unit) {
    main.post {
      // The probe is checked before starting and again once the owner reports, so a probe that
      // turns false in between yields false.
      if (!probe()) { done(false); return@post }
      if (!Exact.live) start(context.applicationContext)
      val owner = Exact.owner
      // Without an owner, done gets false and no activity wait is made.
      if (owner == null) { done(false); return@post }
      owner.active { active ->
        val ok = active && probe()
        // Extensions get the first frame only on success, before done is called.
        if (ok) Extensions.firstFrame()
        done(ok)
      }
    }
  }

  /**
   * The extension side of [session]: on success [body] runs with an extension context on the
   * application; on failure it does not run.
   */
  @JvmName("sessionWithContext")
  fun session(context: Context, probe: () -> Boolean = { true }, body: (ExtensionContext) -> Unit) {
    session(context, probe) { ok: Boolean ->
      if (ok) body(ExtensionContext(context.applicationContext, SESSION))
    }
  }

  // The name a headless session's extension context is scoped by.
  private const val SESSION = "headless"
}
