/*
 * Declares the JNI entry points of the exactcanvas native library, together with two Kotlin
 * helpers that wrap them or forward to Exact. Because Native is an object, its init block runs on
 * first access, so the first call to any member sets the environment and loads the library before
 * anything native runs. @JvmStatic turns every member into a static method of the Native class,
 * which makes the functions callable from Java and lets JNI resolve them as plain static natives.
 * The natives are bound by package, class and method name, so renaming a method, changing its
 * parameter types or moving this class breaks the binding unless the library registers them some
 * other way.
 */
package dev.exact.canvas

import android.content.Context
import android.graphics.Bitmap
import android.hardware.HardwareBuffer
import android.os.ParcelFileDescriptor
import android.system.Os
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException

internal object Native {
  init {
    // Setting this mimalloc variable before loadLibrary means the library can already see it when
    // it starts; passing false as overwrite keeps any value the process environment already has.
    Os.setenv("MIMALLOC_PURGE_DELAY", "0", false)
    // If the library cannot be loaded, UnsatisfiedLinkError fails the object's initialisation; the
    // first access then throws, and later accesses throw NoClassDefFoundError.
    System.loadLibrary("exactcanvas")
  }

  /**
   * A negative descriptor from appDescriptor means no file and gives null. Otherwise adoptFd hands
   * the descriptor to the returned ParcelFileDescriptor, and closing that object closes it; for
   * example, 37 becomes a descriptor object owning fd 37, while -1 becomes null.
   */
  @JvmStatic
  fun openApp(path: String): ParcelFileDescriptor? = appDescriptor(path)
    .takeIf { it >= 0 }?.let(ParcelFileDescriptor::adoptFd)

  @JvmStatic
  @Throws(InterruptedException::class, ExecutionException::class)
  fun requestBack(ids: IntArray) {
    Exact.backHandoff?.request(ids)
  }

  /**
   * Each external function is linked to its native symbol on first call; a missing symbol throws
   * UnsatisfiedLinkError at that call, not at load time.
   */
  @JvmStatic external fun activate(appId: String, appName: String, root: String, token: String?)

  @JvmStatic external fun trust(context: Context)
  @JvmStatic external fun configure(
    low: Boolean,
    density: Float,
    locale: String,
    dark: Boolean,
    highContrast: Boolean,
    reducedMotion: Boolean,
    largeText: Boolean,
    boldText: Boolean,
    rtl: Boolean,
    touch: Boolean,
    framePeriod: Float,
    dataDir: String,
    cacheDir: String,
    displayWidth: Int,
    displayHeight: Int,
  )

  @JvmStatic external fun bindExtensions(list: String)

  @JvmStatic external fun orientationApplied(
    surface: String, rotated: Boolean, pose: String?,
  )

  @JvmStatic external fun poll(): Boolean

  @JvmStatic external fun moved(): Boolean
  @JvmStatic external fun animating(active: Boolean = false): Boolean
  /**
   * The deadline is an Int, so nanosecond values above Int.MAX_VALUE, about 2.147 seconds, cannot
   * be expressed here, unlike the Long nanosecond parameters elsewhere.
   */
  @JvmStatic external fun ahead(deadlineNanos: Int): Boolean
  @JvmStatic external fun hintSession(
    surfaces: IntArray,
    targetNanos: Long,
  ): Boolean
  @JvmStatic external fun now(): Double
  @JvmStatic external fun hidden(isHidden: Boolean, releaseReserve: Boolean)
  /**
   * The return type is nullable, so callers must allow for a frame call that yields no buffer.
   */
  @JvmStatic external fun frame(touching: Boolean): ByteBuffer?
  @JvmStatic
  external fun frameTurn(
    deliveryNanos: Long,
    displayNanos: Long,
    deadlineNanos: Long,
    estimateBeforeNanos: Long,
    estimateAfterNanos: Long,
    periodNanos: Long,
  )
  @JvmStatic external fun frameLanded(
    deliveryNanos: Long,
    displayNanos: Long,
    deadlineNanos: Long,
  )
  @JvmStatic external fun frameIdle()
  @JvmStatic external fun framePeriod(nanos: Long)
  @JvmStatic
  external fun frameWindow(
    retainedFloats: LongArray,
    count: Int,
    retainedInput: Long,
  )
  @JvmStatic external fun moduleSizes(json: String)
  /**
   * May return null, unlike most array-returning functions here, whose types are non-null.
   */
  @JvmStatic external fun frameRates(): IntArray?
  @JvmStatic external fun under(x: Float, y: Float): IntArray
  @JvmStatic external fun colocate(id: Int): Boolean
  @JvmStatic external fun touch(action: Int, x: Float, y: Float, tool: Int, time: Long): IntArray?
  @JvmStatic external fun finger(action: Int, pointer: Int, x: Float, y: Float, tool: Int, time: Long, firstX: Float, firstY: Float)
  /**
   * Every argument except the three flags may be null, and so may the result.
   */
  @JvmStatic external fun press(urls: String?, token: String?, extensionBridge: Boolean, webBridge: Boolean, navigationBridge: Boolean): String?
  @JvmStatic external fun cancelPress(token: Long)
  @JvmStatic external fun pressLive(token: Long): Boolean
  @JvmStatic external fun start(id: Int, intent: Int, velocity: Float, axis: String?, urls: String?, push: Boolean): Boolean
  @JvmStatic external fun startAsync(id: Int, intent: Int, velocity: Float, axis: String?, urls: String?, push: Boolean)
  @JvmStatic external fun storeDrain(id: Int): Boolean
  @JvmStatic external fun environment(value: ByteArray)
  @JvmStatic external fun agent(value: ByteArray): ByteArray
  @JvmStatic external fun underAgent(name: String): Boolean
  @JvmStatic
  external fun touching(value: Boolean): Boolean
  @JvmStatic external fun scratchStorage(): Boolean
  @JvmStatic external fun background(active: Boolean): Double
  @JvmStatic external fun backgroundAudio(token: Int, observation: Int, display: Int, elapsed: Long): ByteArray
  @JvmStatic external fun scroll(amount: Float)
  @JvmStatic external fun scrolled(id: Int, x: Float, y: Float, phase: Int)
  @JvmStatic external fun scrollers(): IntArray?
  @JvmStatic external fun liftBegan(token: Int)
  @JvmStatic external fun snapsAround(token: Int, horizontal: Boolean, value: Float, velocity: Float): IntArray
  @JvmStatic external fun snapTarget(token: Int, horizontal: Boolean, value: Float, velocity: Float)
  @JvmStatic external fun liftEnded(token: Int, completed: Boolean)
  @JvmStatic external fun flingEnded(token: Int)
  @JvmStatic external fun frameLoaded(id: Int, revision: Int, status: Int, token: Long)
  @JvmStatic external fun frameFocused(id: Int, revision: Int, status: Int, token: Long, focused: Boolean)
  @JvmStatic external fun hostedBack(set: Boolean): Boolean
  @JvmStatic external fun frameMessage(id: Int, revision: Int, status: Int, token: Long, text: String)
  @JvmStatic external fun frameEvent(id: Int, revision: Int, status: Int, token: Long, kind: String, attributes: String)
  @JvmStatic external fun keyboardProgress(permille: Int)
  @JvmStatic external fun fieldFocused(id: Int, revision: Int, focused: Boolean)
  @JvmStatic external fun fieldInput(id: Int, revision: Int, editEnter: Int)
  @JvmStatic external fun fieldAction(id: Int, revision: Int, action: Int)
  @JvmStatic external fun fieldScrolled(id: Int, revision: Int, x: Int, y: Int)
  @JvmStatic external fun fieldDrop(id: Int, x: Float, y: Float): Int
  @JvmStatic external fun dropLanded(token: Int, types: String)
  @JvmStatic external fun fieldEdited(id: Int, revision: Int, start: Int, text: String, selectionStart: Int, selectionEnd: Int)
  @JvmStatic external fun fieldComposing(id: Int, revision: Int, has: Boolean, text: String?)
  @JvmStatic external fun fieldSelected(id: Int, revision: Int, start: Int, end: Int)
  @JvmStatic external fun fields(): IntArray?
  @JvmStatic external fun assetRoot(): String?
  @JvmStatic external fun fds(): IntArray
  @JvmStatic external fun publishApp(name: String, archive: String): Boolean
  @JvmStatic external fun appDescriptor(name: String): Int
  @JvmStatic external fun appFile(name: String): String
  @JvmStatic external fun appRoot(id: Int): String
  @JvmStatic external fun refresh(identifier: Int)
  @JvmStatic external fun requests(): IntArray?
  @JvmStatic
  external fun hardwarePictures(enabled: Boolean)
  @JvmStatic
  external fun invoke(call: String): Int
  @JvmStatic external fun feed(): Int
  @JvmStatic external fun answer(token: Int, value: String?)
  /**
   * The returned Long handle is what detachSurface later expects for the same pictureId.
   */
  @JvmStatic external fun attachSurface(pictureId: Int, surface: Surface, width: Int, height: Int): Long
  @JvmStatic external fun detachSurface(pictureId: Int, handle: Long)
  @JvmStatic
  external fun attachBuffers(pictureId: Int, width: Int, height: Int)
  @JvmStatic external fun imageBuffer(pictureId: Int): HardwareBuffer?
  @JvmStatic external fun refine(pictureId: Int, megapixels: Float): Int
  @JvmStatic external fun drew(): Boolean
  @JvmStatic external fun dataActive(active: Boolean): Int
  @JvmStatic external fun scrollDrag(intent: Int, up: Boolean, x: Float, y: Float, overflow: Boolean, weight: Float, velocity: Float, started: Boolean)
  @JvmStatic external fun sheetDrag(intent: Int, surface: Int, weight: Float, ended: Boolean, velocity: Float)
  @JvmStatic external fun zoomWheel(x: Float, y: Float, vertical: Float)
  @JvmStatic external fun zoomTap(id: Int, x: Float, y: Float)
  @JvmStatic external fun zoom(id: Int, phase: Int, scale: Float, x: Float, y: Float, dx: Float, dy: Float)
  @JvmStatic external fun dropReleased(x: Float, y: Float, kind: Int): Int
  @JvmStatic external fun dragOver(x: Float, y: Float)
  @JvmStatic external fun dragLeft()
  @JvmStatic external fun dragDropped(x: Float, y: Float)
  @JvmStatic external fun hatchAct(node: Int, action: Int, argument: String?): Long
  @JvmStatic external fun inputHint(): Boolean
  @JvmStatic external fun canvasBuffer(surface: Int): HardwareBuffer?
  @JvmStatic external fun copyImage(surface: Int, bitmap: Bitmap?): Boolean
  @JvmStatic external fun copyImageToBuffer(surface: Int, target: HardwareBuffer?): Boolean
  /**
   * The native side ends its session here; ModuleSession.end covers only the Kotlin module session
   * and does not call this.
   */
  @JvmStatic external fun endSession()
  @JvmStatic external fun picture(id: Int, source: Bitmap?, uri: String?)
  @JvmStatic external fun pendingPictures(): IntArray
  @JvmStatic external fun canvasFrame(surface: Int): Long
  @JvmStatic external fun timerHeld(): Int
  @JvmStatic external fun timerObservation(alive: Boolean, enabled: Boolean, foregroundVisible: Boolean, visible: Boolean): Boolean
  @JvmStatic external fun displayFrame(surface: Long, estimateNanos: Long, conservativeNanos: Long, displayedFrame: Int, displayedTokenHigh: Long)
  @JvmStatic external fun frameIdentity(value: ByteArray)
  @JvmStatic external fun pictureChanged(uri: String, load: Boolean)
  @JvmStatic external fun picturePresented(token: Long, surface: Long): Boolean
  @JvmStatic external fun presentToken(): Long
  @JvmStatic external fun owed(): Boolean
  @JvmStatic external fun canvasReady(id: Int): Int
  @JvmStatic external fun chrome(): IntArray?
  @JvmStatic external fun bars(): IntArray?
  @JvmStatic external fun bar(id: Int, kind: Int, x: Float, y: Float)
  @JvmStatic external fun fastThread(id: Int, held: Boolean): Boolean
  @JvmStatic external fun fastCores(): Boolean
  @JvmStatic external fun colors(buffer: IntArray?)
  @JvmStatic external fun namedKey(leaf: String, host: String?, revision: Boolean, bridge: Boolean, hashCategory: Boolean)
  @JvmStatic
  external fun key(code: Int, press: Boolean)
  @JvmStatic external fun pad(id: Int, pressed: Boolean, axes: FloatArray, time: Long)
  @JvmStatic external fun refuseModule(identifier: Int, code: String, message: String?)
  @JvmStatic external fun activities(activities: String)
  @JvmStatic external fun share(result: String)
  @JvmStatic external fun acquired(ok: Boolean)
  @JvmStatic external fun launch(document: String)
  @JvmStatic external fun open(url: String)
  @JvmStatic external fun invoked(id: Int): String
  @JvmStatic external fun journal(text: String)
  @JvmStatic external fun changed(json: String)
  @JvmStatic external fun adopt(): Boolean
  @JvmStatic external fun launchShare(document: String)
  @JvmStatic external fun sensorInput(family: String, channel: String, values: DoubleArray?, width: Int, timestamp: Double, unavailable: Boolean): Boolean
  @JvmStatic external fun surface(id: Int, kind: Int, x: Float, y: Float)
  @JvmStatic external fun window(width: Int, height: Int, density: Float, insets: IntArray)
  @JvmStatic external fun frameMediaGrants(): Int
  @JvmStatic external fun moduleEvent(id: Int, revision: Int, status: Int, token: Long, type: String, json: String)
  @JvmStatic external fun nextDue(): Double
  @JvmStatic external fun moduleAfter(token: Int, seconds: Double)
  @JvmStatic external fun presence(json: String?)
  @JvmStatic external fun surfaceHas(id: String): Boolean
  @JvmStatic
  external fun access(active: Boolean): IntArray
  @JvmStatic external fun accessAct(node: Int, action: Int, deadlineNanos: Float, observation: Int): Boolean
  @JvmStatic external fun readerSelection(node: Int, previous: Float, deadline: Float): String?
  @JvmStatic
  external fun accessOff()
  @JvmStatic external fun back(deadlineMilliseconds: Int, kind: Int): Int
  /**
   * The deadline here is an Int of nanoseconds, while back takes milliseconds.
   */
  @JvmStatic external fun backProgress(commandId: Int, deadlineNanos: Int, edge: Int, progress: Float, phase: Int): Boolean

  @JvmStatic external fun media(id: Int, revision: Int, status: Int, token: Long, event: String, permission: String, description: String)
  /**
   * Takes a command string and returns a string, so any structure is carried in that text.
   */
  @JvmStatic external fun forma(command: String): String
}
