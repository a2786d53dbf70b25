/*
 * Decodes a flat IntArray of records from the runtime and routes them to the app's ExactHatches,
 * keeping one ExactElement per node and the registered callbacks in step with the runtime. told
 * walks the array record by record: skip finds each record's end, then clock handles callback
 * records and moment handles app and element records. Outgoing requests go through Exact.hatchAct;
 * a non-negative result counts as success, and for register it becomes the call id. The elements,
 * calls and hosted maps are the shared state, and an element's end clears its node from elements
 * and hosted.
 */
package dev.exact.canvas

import android.content.Context
import android.graphics.RectF
import android.util.Log
import android.view.View
import java.lang.reflect.InvocationTargetException

/**
 * Reads the hatch records sent by the runtime and hands them to the app's [ExactHatches]: app and element
 * moments, and the tick, fired and heard calls registered through [register].
 */
class HatchReader(activity: ExactActivity, private val hatches: ExactHatches) {

  /**
   * One object per node, reused across updates so the app keeps the same ExactElement until the
   * node ends; current() checks identity against this map.
   */
  private val elements = HashMap<Int, ExactElement>()
  /**
   * Callbacks keyed by the non-negative id hatchAct returned in register; an entry leaves through
   * stop, a DROPPED record or a fired-once call.
   */
  private val calls = HashMap<Long, Call>()
  private val hosted = HashMap<Int, (Context) -> View>()   // hosted view factories by element node

  /**
   * Assigning also pushes the activity to the hatches, so the two always match.
   */
  var activity: ExactActivity? = activity
    set(value) {
      field = value
      hatches.activity = value
    }

  /**
   * Links the hatches both ways before any record is read: they see the activity and can reach
   * this reader.
   */
  init {
    hatches.activity = activity
    hatches.reader = this
  }

  /** The view the activity hosts for [node], if there is an activity. */
  fun view(node: Int): View? = activity?.hostedField(node)

  /**
   * True only for the live object the map still holds for that node, so an element the app kept
   * after its node ended fails.
   */
  fun current(element: ExactElement): Boolean =
      element.isLive && elements[element.node] === element

  /**
   * Short-circuits, so a stale element never reaches the runtime.
   */
  fun act(element: ExactElement, kind: Int, payload: String?): Boolean =
      current(element) && Exact.hatchAct(element.node, kind, payload) >= 0L

  /**
   * Sets the factory for this element's hosted view. [factory] gets a Context and returns the View;
   * null removes it.
   */
  fun host(element: ExactElement, factory: ((Context) -> View)?): Boolean {
    if (!current(element)) return false
    // A null factory clears the local entry, while a non-null one is stored before the runtime is
    // told.
    if (factory == null) {
      hosted.remove(element.node)
      return Exact.hatchAct(element.node, 14, null) >= 0L
    }
    hosted[element.node] = factory
    return Exact.hatchAct(element.node, 13, null) >= 0L
  }

  /** Builds the hosted view for [node]; null if none is set or the factory fails. */
  fun made(node: Int, context: android.content.Context): View? = hosted[node]?.let {
    // Any exception from the app's factory is logged and becomes null instead of reaching the
    // caller.
    try { it(context) } catch (e: Exception) { Log.e(TAG, "hatch host: $e"); null }
  }

  /** Hands the user's pick to the hatches of the element [node]. */
  internal fun picker(node: Int, picks: ExactPicker) {
    // Picks for a node with no held element are dropped.
    val element = elements[node] ?: return
    try { hatches.picker(element, picks) } catch (e: Exception) { Log.e(TAG, "hatch picker: $e") }
  }

  /**
   * The ticket carries the id even when hatchAct returned a negative one; such an id is never
   * stored, so stopping it later does nothing.
   */
  internal fun register(node: Int, kind: Int, payload: String?, call: Call): ExactTicket {
    val id = Exact.hatchAct(node, kind, payload)
    if (id >= 0L) calls[id] = call
    return ExactTicket(id, this)   // id remains available for stop()
  }

  /** Releases the call and tells the runtime to drop it. */
  fun stop(id: Long) {
    // Only a call still held here sends DROPPED, so stopping twice, or after a fire-once call
    // completed, reaches the runtime at most once.
    if (calls.remove(id) != null) Exact.hatchAct(0, DROPPED, id.toString())
  }

  /**
   * Walks words from offset up to end, where each record starts with its tag word.
   */
  fun told(words: IntArray, offset: Int, end: Int) {
    var i = offset
    while (i < end) {
      val tag = words[i]
      // The next index is computed before handling, so a record whose handler throws is still
      // stepped over.
      val next = skip(tag, words, i)
      try {
        when (tag) {
          TICK, FIRED, HEARD -> clock(tag, words, i)
          DROPPED -> calls.remove(token(words[i + 1]))
          else -> moment(words, i)
        }
      } catch (e: Exception) { Log.e(TAG, "hatch: $e") }     // a malformed record is logged and skipped
      i = next
    }
  }

  /**
   * Layout: tag, lifecycle, node, four float words (left, top, width, height), the hatch and id
   * strings, a pair count, then that many key and value strings.
   */
  private fun moment(words: IntArray, at: Int) {
    val kind = words[at]; val lifecycle = words[at + 1]; val node = words[at + 2]
    var i = at + 7
    // Width and height become right and bottom: left 10 with width 30 gives right 40.
    val box = RectF(float(words, at, 3), float(words, at, 4), 0f, 0f)
    box.right = box.left + float(words, at, 5)
    box.bottom = box.top + float(words, at, 6)
    val (hatch, afterHatch) = string(words, i); i = afterHatch
    val (id, afterId) = string(words, i); i = afterId
    val count = words[i++]; val attrs = LinkedHashMap<String, String>()
    // A repeated key keeps its first position in the map but takes the later value.
    repeat(count) { val (key, afterKey) = string(words, i); i = afterKey; val (value, afterValue) = string(words, i); i = afterValue; attrs[key] = value }

    when (kind) {
      // An ENDED app record is not passed on; BUILT sets the app's flag and any other lifecycle
      // clears it.
      APP -> if (lifecycle != ENDED) hatches.app(ExactApp(attrs, lifecycle == BUILT))
      ELEMENT -> element(node, lifecycle, hatch, id, box, attrs)
    }
  }

  private fun element(node: Int, life: Int, hatch: String, id: String, frame: RectF,
                      words: Map<String, String>) {
    // Fields are overwritten in place on every record for the node.
    val element = elements.getOrPut(node) { ExactElement(node, this) }
    element.hatch = hatch; element.id = id; element.frame = frame; element.words = words
    element.isNew = life == BUILT; element.isLive = life != ENDED
    // An ended element leaves both maps, so current() turns false and made() returns null for that
    // node.
    if (life == ENDED) {
      elements.remove(node); hosted.remove(node)
      hatches.elementEnded(element); return
    }
    hatches.element(element)
  }

  /**
   * Layout: tag, call id, then tag-specific words; records for ids not held in calls are ignored.
   */
  private fun clock(tag: Int, words: IntArray, at: Int) {
    val id = token(words[at + 1]); val call = calls[id]
    when (call) {
      is Call.Tick -> {
        // High 32 bits come from at + 2 and low bits from at + 3; masking the low word keeps its
        // sign bit out of the high half.
        val time = Double.fromBits((words[at + 2].toLong() shl 32) or (words[at + 3].toLong() and 0xffffffffL))
        call.callback(ExactFrame(time, words[at + 4]))
      }
      is Call.Fired -> { calls.remove(id); call.callback() }    // fire-once completes
      is Call.Heard -> call.callback(input(words, at + 3))
      null -> {}
    }
  }

  /**
   * Must agree with the layouts read by clock, moment and input, or every later record is read
   * from the wrong index.
   */
  private fun skip(tag: Int, words: IntArray, at: Int): Int {
    if (tag == TICK) return at + 5
    if (tag == FIRED) return at + 2
    if (tag == HEARD) {
      // a pointer input has a fixed length; a key input ends after its two strings and three flags
      if (words[at + 3] == 1) return at + 10
      val (_, k) = string(words, at + 4)
      val (_, end) = string(words, k)
      return end + 3
    }
    if (tag == DROPPED) return at + 2
    // App and element records: the seven fixed words, the two strings, then count * 2 pair
    // strings.
    var i = at + 7; val (_, a) = string(words, i); i = a; val (_, b) = string(words, i); i = b
    val count = words[i++]; repeat(count * 2) { val (_, j) = string(words, i); i = j }; return i
  }

  /** An input record at [at]: 1 = pointer (phase, four floats, a flag), otherwise a key (two strings, three flags). */
  private fun input(words: IntArray, at: Int): ExactInput {
    if (words[at] == 1) return ExactInput.Pointer(
        PHASES[words[at + 1]], float(words, at, 2), float(words, at, 3),
        float(words, at, 4), float(words, at, 5), words[at + 6] != 0)
    val (key, a) = string(words, at + 1)
    val (code, b) = string(words, a)
    // The three key flags follow directly after the second string.
    return ExactInput.Key(key, code, words[b] != 0, words[b + 1] != 0, words[b + 2] != 0)
  }

  private fun float(words: IntArray, at: Int, i: Int): Float = Float.fromBits(words[at + i])

  companion object {
    // Resolved once per process without running the class's static initialisers; when null, every
    // make() returns null.
    val appType: Class<*>? by lazy {
      try { Class.forName("exact.app.Hatches", false, HatchReader::class.java.classLoader) }
      catch (e: ClassNotFoundException) { null }   // the app declares no hatches
    }

    fun make(activity: ExactActivity): HatchReader? {
      val type = appType ?: return null
      return try {
        // Needs an accessible no-argument constructor and a type implementing ExactHatches; a
        // failing constructor or cast is caught below.
        HatchReader(activity, type.getDeclaredConstructor().newInstance() as ExactHatches)
      } catch (e: Exception) {
        // A throwing constructor arrives wrapped in InvocationTargetException, so the log shows
        // the inner exception.
        val cause = (e as? InvocationTargetException)?.targetException ?: e
        Log.e(TAG, "hatches: exact.app.Hatches could not be made: $cause")
        null
      }
    }

    /** Reads a length-prefixed UTF-8 string packed four bytes per word; returns it and the index after it. */
    fun string(words: IntArray, at: Int): Pair<String, Int> {
      val length = words[at]; val bytes = ByteArray(length)
      // Bytes are little-endian within a word: byte b sits at bit (b % 4) * 8 of word at + 1 + b /
      // 4.
      for (b in 0 until length) bytes[b] = (words[at + 1 + b / 4] ushr ((b % 4) * 8)).toByte()
      // The length is rounded up to whole words: length 5 takes two words, giving at + 3 as the
      // next index, and length 0 gives at + 1.
      return String(bytes, Charsets.UTF_8) to at + 1 + (length + 3) / 4
    }

    private const val TAG = "exact"
    private const val BUILT = 0; private const val APP = 1; private const val ENDED = 2
    private const val ELEMENT = 3; private const val TICK = 5; private const val FIRED = 6
    private const val HEARD = 7; private const val DROPPED = 8
    private val PHASES = arrayOf("down", "move", "up", "cancel")

    // For example, word -1 becomes 4294967295 instead of -1.
    private fun token(word: Int): Long = word.toLong() and 0xffffffffL   // call ids are unsigned: never sign-extend
  }
}
