/*
 * Tracks a selection session whose state lives on the native side: begin, handle drags, select all
 * and refresh each send a numbered request to Native.readerSelection and install the returned JSON
 * geometry. Every reply checks the sequence it captured and is dropped once a newer change, begin
 * or clear has advanced it. Requests run directly when the view has no owner; otherwise they run
 * on the owner and post their reply back to the main thread. touch routes events to handle
 * dragging or tap-to-stop, and stop ends the mode, whose destruction clears state and, for a live
 * session, sends the closing request.
 */
package dev.exact.canvas

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.ActionMode
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Magnifier
import android.widget.TextView

import kotlin.math.abs
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

// Text selection over an ExactView. The geometry and the selected text come
// from Native.readerSelection; the view shows them with a floating action
// mode, two handles and a magnifier that follows the dragged handle.
internal class TextSelection(private val view: ExactView) :
  ActionMode.Callback2() {
  /**
   * Non-null while a selection is shown; most entry points return early without it.
   */
  private var mode: ActionMode? = null
  /**
   * Generation counter: callbacks capture it when issued and ignore their reply if it has moved on
   * since.
   */
  private var sequence = 0
  /**
   * Set by begin; clear sends the closing request (kind 6) only while it is set.
   */
  private var live = false
  private var again = false
  private var refreshing = false
  private var marks = emptyList<RectF>()
  private var first: Drawable? = null
  private var last: Drawable? = null
  // Rounded-out bounds of all marks, reported as the action mode's content rect.
  private val anchor = Rect()
  private var start = RectF()
  private var end = RectF()
  private var drag = 0  // 0 none, 1 the first handle, 2 the last
  /**
   * Offset from the finger to the dragged caret's left edge and vertical centre, so the handle
   * keeps its position relative to the finger instead of jumping.
   */
  private var dx = 0f
  private var dy = 0f
  private var downX = 0f
  private var downY = 0f
  /**
   * True while the current gesture can still count as a tap; any movement past slop or a second
   * pointer cancels it.
   */
  private var tap = false
  private val slop = ViewConfiguration.get(view.context).scaledTouchSlop
  private val appearance by lazy { TextView(view.context) }
  private val ink by lazy { Paint().apply { color = appearance.highlightColor } }
  private var magnifier: Magnifier? = null
  private val firstHandle by lazy {
    Handle(appearance)
  }
  private val lastHandle by lazy {
    Handle(appearance)
  }

  /**
   * Each Handle holds its own mutated copies, so setting bounds on the first handle does not move
   * the last one or the TextView's drawables.
   */
  class Handle(private val text: TextView) {
    private val left by lazy { copy(text.textSelectHandleLeft) }
    private val right by lazy { copy(text.textSelectHandleRight) }
    fun drawable(right: Boolean): Drawable? = if (right) this.right else left

    companion object {
      // A fresh copy of each handle drawable, as the lazy initializers make.
      @JvmStatic fun leftDrawableOf(handle: Handle): Drawable? = handle.copy(handle.text.textSelectHandleLeft)
      @JvmStatic fun rightDrawableOf(handle: Handle): Drawable? = handle.copy(handle.text.textSelectHandleRight)
    }

    /**
     * Prefers a new drawable from the constant state for this theme, and falls back to mutating
     * the source itself when there is no constant state.
     */
    private fun copy(source: Drawable?): Drawable? {
      if (source != null) {
        val element = source.constantState
          ?.newDrawable(text.resources, text.context.theme)
          ?.mutate()
        if (element != null) return element
      }
      return source?.mutate()
    }
  }

  private fun bounds(array: JSONArray) = RectF(array.getDouble(0).toFloat(),
    array.getDouble(1).toFloat(), array.getDouble(2).toFloat(), array.getDouble(3).toFloat())

  /**
   * Throws JSONException if any key is missing, before later fields are assigned, which can leave
   * marks updated while the handles keep their old values.
   */
  private fun geometry(body: String) {
    val document = JSONObject(body)
    val selectionMarks = document.getJSONArray("marks")
    marks = List(selectionMarks.length()) { bounds(selectionMarks.getJSONArray(it)) }
    val clip = bounds(document.getJSONArray("clip"))
    start = bounds(document.getJSONArray("start"))
    end = bounds(document.getJSONArray("end"))
    val firstRtl = document.getBoolean("startRtl")
    val lastRtl = document.getBoolean("endRtl")
    // In LTR text the first handle takes the left drawable and the last the right one; RTL swaps
    // each.
    first = firstHandle.drawable(firstRtl)
    last = lastHandle.drawable(!lastRtl)
    place(first, start, clip, !firstRtl)
    place(last, end, clip, lastRtl)
    val hull = RectF()
    for (r in marks) hull.union(r)
    hull.roundOut(anchor)
    mode?.invalidateContentRect()
    view.invalidate()
  }

  // Puts a handle under the bottom left of its caret, or hides it when that
  // point lies outside the clip.
  private fun place(drawable: Drawable?, loose: RectF, clip: RectF, right: Boolean) {
    if (drawable == null) return
    val x = loose.left.roundToInt()
    val y = loose.bottom.roundToInt()
    // For a caret at (120.4, 300.6) the point is (120, 301); it must lie inside clip, edges
    // included.
    val visible = x >= clip.left && x <= clip.right && y >= clip.top && y <= clip.bottom
    if (!visible) {
      drawable.setBounds(0, 0, 0, 0)
      return
    }
    val width = drawable.intrinsicWidth
    // With a 40-pixel-wide drawable the handle starts 30 pixels left of x when right is true,
    // otherwise 10.
    val left = x - (width * if (right) 0.75f else 0.25f).roundToInt()
    drawable.setBounds(left, y, left + width, y + drawable.intrinsicHeight)
  }

  // Drawing and hit-testing run on the main thread and reuse the projected
  // geometry installed by the last valid selection response.
  private fun near(drawable: Drawable?, x: Float, y: Float): Boolean {
    if (drawable == null) return false
    val bounds = drawable.bounds ?: return false
    if (bounds.isEmpty) return false
    // Slop widens the hit box on every side, so a touch just outside the drawable still grabs it.
    return x >= bounds.left - slop && x <= bounds.right + slop &&
      y >= bounds.top - slop && y <= bounds.bottom + slop
  }

  /**
   * Kinds 4 and 5 go through owner.tell and the rest through owner.call. Without an owner the call
   * is synchronous and its callback runs before return; view.turned then follows for every kind
   * except 4 and 5.
   */
  private fun request(kind: Int, x: Float = 0f, y: Float = 0f, then: (String?) -> Unit = {}) {
    val owner = view.owner
    val used = kind == 4 || kind == 5
    if (owner == null) {
      then(Native.readerSelection(kind, x, y))
      if (!used) view.turned()
      return
    } else {
      val task: () -> Unit = {
        val body = Native.readerSelection(kind, x, y)
        view.post { then(body) }
      }
      if (used) owner.tell(task) else owner.call(task)
    }
  }

  override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean = when (item.itemId) {
    android.R.id.copy, android.R.id.shareText -> {
      // Copy and share capture the sequence without advancing it, so they do not invalidate
      // pending geometry but are dropped if the selection changes first.
      val answered = sequence
      request(5) { body ->
        if (answered == sequence && mode === actionMode && body != null) {
          if (item.itemId == android.R.id.copy) view.context
            .getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText(null, body))
          else {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
              .putExtra(Intent.EXTRA_TEXT, body)
            view.context.startActivity(Intent.createChooser(intent, null))
          }
        }
        // Finishes the mode even when the text reply was null, as long as the reply is still
        // current.
        if (answered == sequence && mode === actionMode) actionMode.finish()
      }
      true
    }
    android.R.id.selectAll -> { change(3); true }
    else -> false
  }

  override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
    menu.add(Menu.NONE, android.R.id.copy, 0, android.R.string.copy)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    menu.add(Menu.NONE, android.R.id.shareText, 1, R.string.exact_share)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    menu.add(Menu.NONE, android.R.id.selectAll, 2, android.R.string.selectAll)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    return true
  }

  override fun onDestroyActionMode(actionMode: ActionMode) {
    mode = null
    clear()
  }

  override fun onGetContentRect(actionMode: ActionMode, host: View, out: Rect) {
    out.set(anchor)
  }

  /**
   * Returning false tells the framework the menu was left unchanged.
   */
  override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu) = false

  private fun change(kind: Int, x: Float = 0f, y: Float = 0f) {
    // Advancing here makes every earlier pending reply, including one from an in-flight refresh,
    // stale.
    val answered = ++sequence
    request(kind, x, y) { body ->
      if (answered == sequence && mode != null) {
        if (body == null) stop() else geometry(body)
      }
    }
  }

  // Gate and coalesce refreshes on the main thread: a second request issued
  // while one is in flight would let the older, slower one finish last and
  // stamp stale geometry onto newer state. At most one is ever outstanding,
  // and anything arriving meanwhile settles for a single follow-up.
  fun refresh() {
    if (mode == null) return
    if (refreshing) { again = true; return }
    refreshing = true
    val answered = sequence
    request(4) { body ->
      refreshing = false
      if (answered == sequence && mode != null) {
        if (body == null) stop() else geometry(body)
      }
      // A refresh that arrived while this one was in flight runs exactly once now, whether this
      // reply was used or dropped.
      if (again) { again = false; refresh() }
    }
  }

  /**
   * Reports to then whether a selection mode is showing after the reply.
   */
  fun begin(x: Float, y: Float, then: (Boolean) -> Unit) {
    val answered = ++sequence
    live = true
    request(0, x, y) { body ->
      if (body != null && answered == sequence && view.isAttachedToWindow) {
        tap = false
        geometry(body)
        // A repeated begin reuses the existing mode and only replaces its geometry.
        val item = mode ?: view.startActionMode(this, ActionMode.TYPE_FLOATING).also { mode = it }
        if (item == null) stop() else view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        then(mode != null)
      } else {
        // Only a current reply with no mode resets live; a stale reply leaves it untouched for the
        // newer request.
        then(if (answered == sequence && mode == null) false.also { live = it } else false)
      }
    }
  }

  fun draw(canvas: Canvas) {
    if (mode == null) return
    for (mark in marks) canvas.drawRect(mark, ink)
    first?.draw(canvas); last?.draw(canvas)
  }

  private fun clear() {
    // Advancing the sequence drops every reply still pending for this session.
    sequence++; tap = false; drag = 0; magnifier?.dismiss()
    magnifier = null
    if (marks.isNotEmpty()) {
      marks = emptyList()
      view.invalidate()
    }
    if (live && view.started) request(6)
    live = false
  }

  // A touch near a handle drags that handle; a tap elsewhere ends the selection.
  fun touch(event: MotionEvent): Boolean {
    if (mode == null) return false
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = event.x; downY = event.y
        val a = near(first, event.x, event.y)
        val b = near(last, event.x, event.y)
        // When both handles are hit, the one whose caret left edge is horizontally nearer wins; at
        // x 100 with carets at 90 and 115, the first handle is chosen.
        drag = if (a && b) if (abs(event.x - start.left) <= abs(event.x - end.left)) 1 else 2
        else if (a) 1 else if (b) 2 else 0
        tap = drag == 0
        if (drag != 0) {
          val handleCenter = if (drag == 1) start else end
          dx = handleCenter.left - event.x; dy = handleCenter.centerY() - event.y
          view.parent?.requestDisallowInterceptTouchEvent(true)
          // The toolbar hides for the default duration; hide(0) on release shows it again.
          mode?.hide(ActionMode.DEFAULT_HIDE_DURATION.toLong())
        }
      }
      MotionEvent.ACTION_POINTER_DOWN -> tap = false
      MotionEvent.ACTION_MOVE -> {
        if (abs(event.x - downX) > slop || abs(event.y - downY) > slop) tap = false
        if (drag != 0) {
          val x = event.x + dx; val y = event.y + dy
          // Each move sends a new request, so only the reply for the latest finger position gets
          // applied.
          change(drag, x, y)
          (magnifier ?: Magnifier.Builder(view).build().also { magnifier = it })
            .show(x, y)
        }
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        val dragged = drag != 0
        if (dragged) {
          magnifier?.dismiss()
          view.parent?.requestDisallowInterceptTouchEvent(false)
          mode?.hide(0); mode?.invalidateContentRect()
        } else if (tap && event.actionMasked == MotionEvent.ACTION_UP) stop()
        drag = 0; tap = false
        return dragged
      }
    }
    return drag != 0
  }

  fun stop() {
    // Finishing the mode runs onDestroyActionMode, which calls clear; with no mode, clear runs
    // directly.
    mode?.finish() ?: clear()
  }
}
