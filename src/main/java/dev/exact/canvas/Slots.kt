/*
 * Caches one RenderNode per slot, recorded by replaying a slice of an int-encoded command buffer
 * through a Player. set() keeps a copy of the slice and indexes the pictures its op 8 and 14
 * commands name, so redraw() and pictureFreed() can find the affected slots; structure.end() steps
 * from one command to the next. Owners register holds with own(), and again() and gone() release
 * them through letGo(), which drops a node once its count reaches zero. node() creates nodes
 * lazily, so a drawing set before its node exists is recorded when the node is first requested.
 */
package dev.exact.canvas

import android.graphics.RenderNode

import java.nio.IntBuffer

// Keeps a RenderNode per slot, recorded from the slot's last stored drawing. Owners hold slots, and
// a slot's node is freed when its last owner lets go. `changed` fires when a node is added or freed.
class Slots(
  private val again: Player,
  // Whether a referenced picture is still alive; a drawing that references a dead one isn't stored.
  private val alive: (Int) -> Boolean,
) {
  val nodes = HashMap<Int, RenderNode>()
  /**
   * Fires when node() creates a node and when letGo() removes one.
   */
  var changed: () -> Unit = {}

  private val structure = Structure()
  // slot -> copy of its last drawing, used to re-record the node
  private val drawings = HashMap<Int, IntArray>()
  // picture -> slots whose stored drawing references it
  private val drawnIn = HashMap<Int, HashSet<Int>>()

  // owner -> slots it holds
  private val byOwner = HashMap<Int, HashSet<Int>>()
  /**
   * A slot's count equals the number of byOwner sets containing it.
   */
  private val owners = HashMap<Int, Int>() // slot -> number of owners holding it

  // Drops one hold on each slot; a slot with no holds left loses its node.
  private fun letGo(prevSlots: Set<Int>) {
    for (s in prevSlots) {
      // A missing count is treated as 1, so such a slot is freed.
      val n = (owners[s] ?: 1) - 1
      if (n > 0) { owners[s] = n; continue }
      owners.remove(s)
      // The stored drawing stays, so a node created again later for this slot is re-recorded from
      // it.
      nodes.remove(s)?.also { it.discardDisplayList(); changed() }
    }
  }

  // Calls og with the picture referenced by each op 8 or 14 command in [refStart, refEnd).
  private fun pictures(fb: IntBuffer, refStart: Int, refEnd: Int, og: (Int) -> Unit) {
    // A command starts with its op at j; for ops 8 and 14 the picture index is at j+1.
    var j = refStart
    while (j < refEnd) {
      val ref = fb.get(j)
      if (ref == 8 || ref == 14) og(fb.get(j + 1))
      // structure.end() returns the index just past this command.
      j = structure.end(fb, j)
    }
  }

  private fun record(slot: Int) {
    // A slot without a node is skipped; node() records it when created.
    val node = nodes[slot] ?: return
    // Replay the stored drawing into the slot's node.
    val ints = drawings[slot] ?: return
    val canvas = node.beginRecording()
    // Re-recording always replays through the constructor's player, not the one passed to set().
    again.replay(canvas, IntBuffer.wrap(ints), 0, ints.size, node = node)
    node.endRecording()
  }

  // Removes slot from the slots drawing ref.
  private fun unlist(ref: Int, slot: Int) {
    val set = drawnIn[ref] ?: return
    set.remove(slot)
    if (set.isEmpty()) drawnIn.remove(ref)
  }

  // Runs og with the owner's holds detached, then lets go of the holds from before; slots that og
  // took again stay held.
  fun again(owner: Int, og: () -> Unit) {
    // Removing the set first makes own() calls inside og start a fresh one: an owner holding {1,
    // 2} that owns 2 and 3 in og leaves slot 2 at its old count and frees slot 1.
    val held = byOwner.remove(owner)
    og()
    held?.also { letGo(it) }
  }

  // The owner is gone: lets go of every slot it held.
  fun gone(key: Int) {
    byOwner.remove(key)?.also { letGo(it) }
  }

  // Returns the slot's node, creating it and recording the stored drawing on first use.
  fun node(slot: Int): RenderNode {
    var node = nodes[slot]
    if (node == null) {
      node = RenderNode("exact slot")
      // A 16384-pixel square from the origin with clipping off, so content outside it still draws.
      node.setPosition(0, 0, 16384, 16384)
      node.setClipToBounds(false)
      nodes[slot] = node
      changed()
      record(slot)
    }
    return node
  }

  // Makes key hold slot.
  fun own(key: Int, slot: Int) {
    val slots = byOwner.getOrPut(key) { HashSet(4) }
    // Count each owner only once per slot.
    if (slots.add(slot)) owners[slot] = (owners[slot] ?: 0) + 1
  }

  // The picture was freed: forget the drawings that reference it, unlist them from the other
  // pictures they reference, and discard their nodes' display lists.
  fun pictureFreed(index: Int) {
    // The freed picture's own entry goes first, so the loop below only unlists the other pictures.
    val pics = drawnIn.remove(index) ?: return
    for (slot in pics) {
      val ints = drawings.remove(slot)
      if (ints != null) {
        val buffer = IntBuffer.wrap(ints)
        var j = 0
        while (j < ints.size) {
          val ref = buffer.get(j)
          if (ref == 8 || ref == 14) {
            val linked = buffer.get(j + 1)
            if (linked != index) unlist(linked, slot)
          }
          j = structure.end(buffer, j)
        }
      }
      // The node stays but is emptied; with its drawing gone, record() and refill() leave it empty
      // until set() stores a new drawing.
      nodes[slot]?.discardDisplayList()
    }
  }

  // The picture changed: re-record the slots whose drawing references it.
  fun redraw(index: Int) =
    drawnIn[index]?.forEach(::record) ?: Unit

  // Re-records the owner's slots whose node has lost its display list.
  fun refill(index: Int) =
    byOwner[index]?.forEach { s ->
      val node = nodes[s]
      // A node emptied by pictureFreed() stays empty here, since record() finds no stored drawing.
      if (node != null && !node.hasDisplayList()) record(s)
    } ?: Unit

  // Records [start, end) of buffer into the slot's node, if it has one, and stores a copy for
  // re-recording when every picture it references is alive.
  fun set(slot: Int, buffer: IntBuffer, start: Int, end: Int, player: Player) {
    // The node is recorded even when the drawing below ends up not stored.
    nodes[slot]?.let { node ->
      val canvas = node.beginRecording()
      player.replay(canvas, buffer, start, end, node = node)
      node.endRecording()
    }
    // The old references are unlisted first, so drawnIn never lists a slot under a picture its
    // current drawing no longer names.
    val old = drawings.remove(slot)
    if (old != null) {
      val oldBuffer = IntBuffer.wrap(old)
      var j = 0
      while (j < old.size) {
        val ref = oldBuffer.get(j)
        if (ref == 8 || ref == 14) unlist(oldBuffer.get(j + 1), slot)
        j = structure.end(oldBuffer, j)
      }
    }
    // An empty range is never stored, and with the old drawing already removed the slot ends with
    // none.
    var keep = end > start
    var j = start
    while (j < end) {
      val ref = buffer.get(j)
      if (ref == 8 || ref == 14) {
        if (!alive(buffer.get(j + 1))) keep = false
      }
      j = structure.end(buffer, j)
    }
    // With a dead reference neither drawnIn nor drawings gets an entry, though the node above was
    // still recorded.
    if (!keep) return
    j = start
    while (j < end) {
      val ref = buffer.get(j)
      if (ref == 8 || ref == 14) drawnIn.getOrPut(buffer.get(j + 1)) { HashSet(2) }.add(slot)
      j = structure.end(buffer, j)
    }
    // Copies the slice, so the stored drawing no longer depends on the caller's buffer.
    drawings[slot] = IntArray(end - start) { buffer.get(start + it) }
  }

  /**
   * Slot 0 maps to -1 and slot 5 to -6.
   */
  companion object {
    // Maps an index to its negative layer id.
    fun layer(slot: Int): Int = -1 - slot
  }
}
