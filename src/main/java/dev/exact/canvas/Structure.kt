/*
 * Walks a flat int buffer of variable-length ops, stepping from op to op with end, and condenses
 * it into a root word array plus one signature array per group. read rebuilds groups, groupSigs,
 * groupParents and the row placements. updateRows relies on those placements and patches row
 * values in the root and signatures in place, so read must run first on each new buffer.
 * groupRange, layerEnd and forEachDirectRow scan ranges of the same buffer using the same op
 * lengths.
 */
package dev.exact.canvas

import java.nio.IntBuffer

// The scene's structure, kept apart from its live rows.
class Structure {
    // ── the scene's structure ───────────────────────────────────────────────────
    // Each entry is [id, start, end] of a group in the source buffer.
    val groups = ArrayList<IntArray>()
    /**
     * Group id to the words written between the group's begin and end ops, with nested groups
     * already cut out; updateRows patches values in these arrays in place.
     */
    val groupSigs = HashMap<Int, IntArray>()
    /**
     * Child group id to the id of the group open around its begin op; top-level groups have no
     * entry.
     */
    val groupParents = HashMap<Int, Int>()

    // Set when the last frame read held op 50, 51 or 52.
    var opaque = false

    // ── the frame's structure ───────────────────────────────────────────────────
    private var size = 0
    /**
     * Count of filled ints in placements, always a multiple of three.
     */
    private var used = 0
    /**
     * Scratch output reused across reads; size is its fill level and it is never shrunk.
     */
    private var words = IntArray(1024)
    /**
     * Stack of groups whose begin op has been read but not yet their end op.
     */
    private val openGroups = ArrayList<OpenGroup>(4)

    // Triplets of (row id, owning group id or -1 for the root, offset of the row's value).
    private var placements = IntArray(0)
    /**
     * The array the last read returned; updateRows writes into it, so the caller's array sees the
     * new values.
     */
    private var root = IntArray(0)
    /**
     * Filled by updateRows with ids of groups whose signature had a value change.
     */
    val changedGroups = HashSet<Int>()

    private fun copy(buffer: IntBuffer, from: Int, to: Int) {
        var i = from
        while (i < to) {
            put(buffer.get(i))
            i++
        }
    }

    private fun put(value: Int) {
        var array = words
        // Doubles capacity when full, for example 1024 to 2048.
        if (size == array.size) {
            array = array.copyOf(size * 2)
            words = array
        }
        array[size++] = value
    }

    // ── frame op lengths ────────────────────────────────────────────────────────
    private fun skipPath(buffer: IntBuffer, start0: Int): Int {
        // The path is a count word and then, per segment, a tag word followed by 2 words for tags
        // 0 and 1, 6 for tag 2 and none otherwise; count 2 with tags 0 and 2 spans 1+3+7 = 11
        // words, and the index past them is returned.
        var index = start0
        val count = buffer.get(index++)
        var segment = 0
        while (segment < count) {
            // The tag is read first: `index += when (buffer.get(index++))` would lose the step
            // past the tag word, since the left side is read before the right is evaluated.
            val tag = buffer.get(index++)
            index += when (tag) {
                0 -> 2
                1 -> 2
                2 -> 6
                else -> 0
            }
            segment++
        }
        return index
    }

    /**
     * Returns the index just past the op at start, from a fixed length or a count read from the
     * op's own words; byte payloads round up to whole words, so op 10 with 5 at start+4 ends at
     * start+5+2. An unknown op throws IllegalStateException naming the op and its position.
     */
    fun end(buffer: IntBuffer, start: Int): Int = when (buffer.get(start)) {
        1 -> start + 7
        2 -> start + 14
        3 -> skipPath(buffer, start + 3)
        4 -> start + 13
        5 -> skipPath(buffer, start + 2)
        6 -> start + 1
        7 -> start + 2
        8 -> start + 6
        // Three words per entry, with the entry count at start+5.
        9 -> start + 6 + buffer.get(start + 5) * 3
        10 -> start + 5 + (buffer.get(start + 4) + 3) / 4
        11 -> start + 4
        12 -> start + 2
        13 -> skipPath(buffer, start + 6)
        14 -> start + 18
        15 -> start + 6 + buffer.get(start + 5)
        16 -> start + 1
        17 -> start + 4
        18 -> start + 2
        19 -> start + 26
        20 -> start + 2 // begin group
        21 -> start + 1 // end group
        23 -> start + 2
        24, 25, 30, 31 -> start + 3 + buffer.get(start + 2)
        26 -> start + 3 + (buffer.get(start + 2) + 3) / 4 // bytes, padded to a whole word
        27 -> start + 14
        28 -> start + 16 + (buffer.get(start + 15) + 3) / 4
        29 -> start + 2
        32 -> start + 2
        33 -> start + 3
        40 -> start + 27
        41 -> StructureKt.fontAxesEnd(buffer, start)
        42 -> start + 14 + buffer.get(start + 1) * 2
        43 -> start + 2 + buffer.get(start + 1)
        44 -> start + 2
        45 -> start + 2 + buffer.get(start + 1)
        46 -> start + 1
        47, 49 -> start + 2
        48 -> start + 10
        50, 51 -> start + 2 + buffer.get(start + 1)
        52 -> start + 3
        53 -> start + 2 + buffer.get(start + 1)
        54 -> start + 1
        55 -> start + 8
        else -> error("op ${buffer.get(start)} at $start")
    }

    // Calls `action` with the start of every op 17 in the layer that is not nested in a group.
    fun forEachDirectRow(buffer: IntBuffer, layer: IntArray, action: (Int) -> Unit) {
        // layer holds the start and exclusive end of the range to scan.
        var row = layer[0]

        var nested = 0
        while (row < layer[1]) {
            when (buffer.get(row)) {
                // Unmatched end ops are ignored, so nesting never drops below zero.
                21 -> if (nested > 0) nested-- // END_GROUP
                20 -> nested++ // BEGIN_GROUP
                17 -> if (nested == 0) action(row)
            }
            row = end(buffer, row)
        }
    }

    /**
     * Scans the whole buffer for the first begin op carrying id and returns the index after it and
     * the index of its matching end op, skipping ends that close nested groups; returns null if
     * the id never appears or its group is never closed.
     */
    fun groupRange(buffer: IntBuffer, id: Int): IntArray? {
        val limit = buffer.limit()
        var at = 0
        var open = -1 // end of the wanted `begin_group` op, or -1 if not inside one
        var nested = 0
        while (at < limit) {
            val op = buffer.get(at)
            val next = end(buffer, at)
            if (op == 20) {
                if (open >= 0) {
                    nested++
                } else if (buffer.get(at + 1) == id) {
                    open = next
                }
            } else if (op == 21 && open >= 0) {
                if (nested == 0) return intArrayOf(open, at)
                nested--
            }
            at = next
        }
        return null
    }

    /**
     * Returns the index of the first op 6 in the range that is not balanced by an earlier op 4, 5,
     * 7, 45 or 46 there, or -1 if none exists or a group op comes first.
     */
    fun layerEnd(buffer: IntBuffer, from: Int, to: Int): Int {
        var at = from
        var depth = 0 // push/pop balance inside this layer
        while (at < to) {
            val op = buffer.get(at)
            val end = end(buffer, at)
            when (op) {
                4, 5, 7, 45, 46 -> depth++
                6 -> {
                    if (depth == 0) return at
                    depth--
                }
                20, 21 -> return -1 // crosses a group boundary
            }
            at = end
        }
        return -1
    }

    // ── walking the list ────────────────────────────────────────────────────────
    fun read(buffer: IntBuffer, longAt: (Int) -> Long = { 0L }, floatAt: (Int) -> Int): IntArray {
        // All structure is rebuilt on each read; only the capacity of words and placements carries
        // over.
        groups.clear()
        groupSigs.clear()
        groupParents.clear()
        openGroups.clear()
        opaque = false

        // Resetting used drops the previous placements, so updateRows only sees rows of this
        // buffer.
        used = 0
        size = 0
        var at = 0
        val limit = buffer.limit()
        while (at < limit) {
            val op = buffer.get(at)
            val end = end(buffer, at)
            val group = openGroups.lastOrNull()
            val id = group?.id ?: -1
            val outer = group?.outer ?: 0

            // Ops listed as left out add no words, so changes in them never alter the root or any
            // signature.
            when (op) {
                // Left out of the structure.
                10, 11, 12, 15, 18, 24, 26, 30, 31, 32, 33, 41 -> {}

                // The long value is stored as two words, low half first.
                28 -> {
                    // The value from longAt goes after the op's copied words, for example
                    // 0x100000002 puts 2 then 1.
                    val v = longAt(buffer.get(at + 1))
                    copy(buffer, at, end)
                    put(v.toInt())
                    put((v ushr 32).toInt())
                }

                // A row op is written as the op, then floatAt's value in place of the row id, then
                // the rest of the op.
                17, 55 -> {
                    val k = buffer.get(at + 1)
                    put(op)
                    if (used == placements.size) {
                        // Capacity grows 0, 48, 96 and so on, always a multiple of three, so the
                        // three writes below always fit.
                        placements = placements.copyOf(maxOf(48, used * 2))
                    }
                    placements[used++] = k
                    placements[used++] = id
                    // Offsets inside a group are relative to the group's signature.
                    placements[used++] = if (id >= 0) size - outer else size
                    // With outer 10 and size 14 the value lands at index 4 of the group's
                    // signature, which is where updateRows later patches it.
                    put(floatAt(k))
                    at += 2
                    copy(buffer, at, end)
                }

                20 -> {
                    val k = buffer.get(at + 1)
                    put(op)
                    put(k)
                    // A parent is recorded only when another group is open around this one.
                    if (id >= 0) groupParents[k] = id

                    val slot = groups.size
                    // The range starts just past the begin op; its end is set when the matching
                    // end op is read and stays equal to the start if none is.
                    groups.add(intArrayOf(k, end, end))
                    // outer is the fill level after the op and id words, so the signature leaves
                    // out the begin header.
                    openGroups.add(OpenGroup(k, size, slot))
                }

                21 -> {
                    if (openGroups.isNotEmpty()) {
                        val opened = openGroups.removeAt(openGroups.lastIndex)
                        // Nested groups were already cut out of words, so a parent's signature
                        // holds only its own words plus each child's begin and end words.
                        groupSigs[opened.id] = words.copyOfRange(opened.outer, size)
                        groups[opened.slot][2] = at
                        size = opened.outer // discard the inner frame
                    }
                    // The end op stays in the enclosing frame, and is written even when no group
                    // was open.
                    put(op)
                }

                50, 51, 52 -> {
                    // Set for these ops anywhere, including inside groups.
                    opaque = true
                    copy(buffer, at, end)
                }

                else -> {
                    copy(buffer, at, end)
                }
            }
            at = end
        }

        // Root offsets recorded earlier stay valid because every closed group resets size to where
        // its signature began.
        root = words.copyOf(size)
        return root
    }

    // Re-reads every recorded row; returns whether the root changed, and collects changed groups.
    fun updateRows(floatAt: (Int) -> Int): Boolean {
        changedGroups.clear()
        var patched = false
        var i = 0
        while (i < used) {
            val k = placements[i]
            val who = placements[i + 1]
            val slot = placements[i + 2]
            i += 3
            // A row whose group never closed has no signature and is skipped.
            val sig = if (who < 0) root else (groupSigs[who] ?: continue)
            val v = floatAt(k)
            // An unchanged value neither marks the root nor adds a group.
            if (sig[slot] == v) continue
            sig[slot] = v
            if (who < 0) {
                patched = true
                continue
            }
            // Only the row's own group is marked, not the groups around it.
            changedGroups.add(who)
        }
        return patched
    }

    class Later(val b: IntBuffer, val at: Int, val sets: Int) {
        var made = false
        var end = sets
        var top = Float.NaN
        val after = ArrayList<IntArray>(0)
    }

    /**
     * Stack entry holding the group id, the fill level of words where its signature starts, and
     * its index in groups.
     */
    class OpenGroup(val id: Int, val outer: Int, val slot: Int)

    companion object {
        const val NEAR_AHEAD = 1.0f

        const val NEAR_BEHIND = 0.5f

        const val NEAR_KEEP = 0.5f

        const val NEAR_S = 0.033f

        const val REACH_GAP = 64f
    }
}
