/*
 * Routes the platform drag-and-drop events of the canvas root and its text fields to Exact,
 * keeping one session's state in fields that both paths share. The root listener calls heard, and
 * each field's listener calls field, which claims an event with true or leaves it with null. A
 * drag exit is only posted, so a later location or drop on any view can withdraw it. A drop the
 * canvas accepts is landed at once if it holds no files; otherwise its files are copied on a
 * worker thread and landed back on main.
 */
package dev.exact.canvas

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ContentResolver
import android.os.Handler
import android.os.Looper
import android.view.DragAndDropPermissions
import android.view.DragEvent
import android.view.View

// Receives system drags on the canvas and its text fields, reports them
// to Exact, and copies dropped files into staging before they land.
class DragIn(private val root: View) {
  /**
   * Reference view for drop coordinates; while null, root is used.
   */
  var page: View? = null

  private val main = Handler(Looper.getMainLooper())

  // Exit posts its retraction to main; a following location or drop
  // cancels it before it runs.
  private val exit = Runnable { if (dragging && carries && !settled) Exact.dragLeft() }

  // One drag session: `carries` says whether this drag holds text or
  // files, and `landed` is where a field last kept a drop for itself.
  var dragging = false
    private set
  private var settled = false

  private var carries = false

  private var landed: Pair<Float, Float> = 0f to 0f

  /**
   * Shifts event coordinates from the receiving view into the page by the difference of their
   * window positions; a view at window (100, 50) over a page at (0, 20) maps an event at (10, 10)
   * to (110, 40).
   */
  private fun inPage(view: View, event: DragEvent): Pair<Float, Float> =
    if (view === page ?: root) event.x to event.y else {
      val from = IntArray(2).also(view::getLocationInWindow)
      val to = IntArray(2).also((page ?: root)::getLocationInWindow)
      (event.x + from[0] - to[0]) to (event.y + from[1] - to[1])
    }

  private fun over(x: Float, y: Float) {
    main.removeCallbacks(exit)
    if (carries) Exact.dragOver(x, y)
  }

  private fun exited() {
    main.removeCallbacks(exit)
    main.post(exit)
  }

  fun field(
    text: FieldText,
    event: DragEvent,
  ): Boolean? {
    // Fields that are inert or own drops claim the start and location events with true; others
    // leave them to the field with null.
    val focusless =
      text.inert || text.ownsDrops
    return when (event.action) {
      DragEvent.ACTION_DRAG_STARTED -> if (focusless) true else null
      DragEvent.ACTION_DRAG_LOCATION -> {
        val (x, y) = inPage(text, event)
        over(x, y)
        if (focusless) true else null
      }
      DragEvent.ACTION_DROP -> {
        val (x, y) = inPage(text, event)
        val ans =
          Exact.fieldDrop(text.node, x, y)
        // A field that would take the drop's text still yields it to the
        // canvas when the clip holds a file.
        val files = ans == 2 &&
            event.clipData?.let { holdsFile(it, text.context.contentResolver) } == true
        // Any answer other than -1 or 1 keeps the drop in the field, unless it is 2 and the clip
        // holds a file; the point is saved so fieldDropped can report it later.
        if (ans != -1 && ans != 1 && !files) {
          landed = x to y
          null
        } else drop(event, x, y)
      }
      DragEvent.ACTION_DRAG_EXITED -> { exited(); null }
      else -> null
    }
  }

  fun fieldDropped() {
    main.removeCallbacks(exit)
    // Marks the session settled so ending the drag does not also report a leave.
    settled = true
    if (carries) Exact.dragDropped(landed.first, landed.second)
  }

  fun heard(event: DragEvent): Boolean {
    when (event.action) {
      DragEvent.ACTION_DRAG_STARTED -> {
        dragging = true
        settled = false
        // Computed once per session from the clip types, and it gates every later report.
        carries = Companion.carries(event.clipDescription)
      }
      DragEvent.ACTION_DRAG_EXITED -> exited()
      DragEvent.ACTION_DRAG_ENDED -> {
        dragging = false
        main.removeCallbacks(exit)
        // A drag that ends without a drop is withdrawn here, and the pending exit is dropped first
        // so it is not reported twice.
        if (carries && !settled) Exact.dragLeft()
        val id = own(event)
        // The result is read now, before the posted call runs.
        val ok = event.result
        if (id != 0) main.post { Exact.liftEnded(id, ok) }
      }
      DragEvent.ACTION_DROP -> {
        val (x, y) = inPage(root, event)
        return drop(event, x, y)
      }
      DragEvent.ACTION_DRAG_LOCATION -> {
        val (x, y) = inPage(root, event)
        over(x, y)
      }
    }
    // Returning true for the start keeps the root receiving this session's later events.
    return true
  }

  private fun drop(
    event: DragEvent,
    x: Float,
    y: Float,
  ): Boolean {
    main.removeCallbacks(exit)
    val clip = event.clipData
    // False tells the system the drop was not accepted.
    if (!carries || clip == null) return false
    settled = true
    val id = Exact.dropReleased(x, y, own(event))
    // An id of 0 means Exact refused the drop, so nothing is landed.
    if (id == 0) return false
    val items = DropItems.read(clip)
    if (items.files.isEmpty()) {
      Exact.dropLanded(id, items.json(emptyList()))
      return true
    }
    val app = root.context.applicationContext
    val notes = ArrayList<String>()
    var permissions: DragAndDropPermissions? = null
    // Back on main: release the read grant, journal the notes, and land
    // the drop with whatever files were copied.
    val land = { copied: List<String> ->
      main.post {
        try {
          permissions?.release()
        } catch (e: RuntimeException) {
          notes += "drop: its read permission could not be released: ${e.message}"
        }
        for (note in notes) Exact.journal(note)
        Exact.dropLanded(id, items.json(copied))
      }
    }
    try {
      // The grant is requested while the drop event is still being handled.
      permissions = (root.context as? Activity)?.requestDragAndDropPermissions(event)
      // Without a grant only an in-app lift can still be read.
      if (permissions == null && event.localState !is DragOut.Lift) {
        notes += "drop: Android granted no read permission for its files," +
            " so it delivers its text and link alone"
        land(emptyList())
        return true
      }
      // Copying runs off the main thread, and notes added here are read on main only after land
      // posts.
      Thread({
        val paths =
          try {
            val head = DropStaging.INSTANCE.next(app)
            DropItems.copy(app.contentResolver, head, items.files) { notes += it }
          } catch (e: Exception) {
            notes += "drop: its files could not be copied: " +
                (e.message ?: e.javaClass.simpleName) +
                ", so it delivers its text and link alone"
            emptyList()
          }
        land(paths)
      }, "exact-drop").start()
      return true
    } catch (e: RuntimeException) {
      val message = e.message ?: e.javaClass.simpleName
      notes += "drop: its files could not be read: $message," +
          " so it delivers its text and link alone"
      land(emptyList())
      return true
    }
  }

  // The id of a lift this app started from this same context, or 0.
  private fun own(event: DragEvent): Int =
    (event.localState as? DragOut.Lift)?.takeIf { it.owner === root.context }?.id ?: 0

  companion object {
    // Android's own clip types, which count as neither text nor files.
    private val ANDROID_OWN =
      setOf("text/vnd.android.intent", "application/vnd.android.activity",
        "application/vnd.android.shortcut", "application/vnd.android.task")
    // Primary MIME types that name a file.
    private val FILES =
      setOf("application", "audio", "font", "haptics", "image", "message",
        "model", "multipart", "video")

    private fun file(type: String): Boolean =
      FILES.contains(type.substringBefore('/')) && type !in ANDROID_OWN

    private fun text(type: String): Boolean =
      type.startsWith("text/") && type !in ANDROID_OWN

    private fun types(description: ClipDescription?): List<String> {
      if (description == null) return emptyList()
      return List(description.mimeTypeCount) { description.getMimeType(it) }
    }

    fun carries(description: ClipDescription?): Boolean =
      types(description).any { text(it) || file(it) }

    // A content URI whose type is unknown or not text counts as a file.
    fun holdsFile(data: ClipData, resolver: ContentResolver): Boolean =
      (0 until data.itemCount).any { index ->
        val uri = data.getItemAt(index).uri ?: return@any false
        // Only content URIs are checked; any other scheme never makes the clip count as holding a
        // file.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return@any false
        val type =
          try {
            resolver.getType(uri)
          } catch (e: Exception) {
            null
          }
        // A failed lookup leaves the type null, which counts as a file.
        type == null || !text(type)
      }
  }
}
