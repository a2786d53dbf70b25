/*
 * Copies a row's drawing commands out of a shared buffer and replays them into a render node. The
 * copy is kept per node, so drawn can record a node again once its display list is gone. record
 * saves and replays in one step with the player it is given, while drawn uses the player from the
 * supplier.
 */
package dev.exact.canvas

import android.graphics.RenderNode
import java.nio.IntBuffer
import java.util.WeakHashMap

// Keeps each row's drawing commands so a node that lost its display list can be recorded again.
class RowDrawings(private val player: () -> Player) {

    // Weak keys, so the commands go with a dropped node.
    private val commands = WeakHashMap<RenderNode, IntArray>()

    fun save(node: RenderNode, buffer: IntBuffer, start: Int, end: Int): IntArray {
        val size = end - start
        // Absolute gets leave the buffer's position unchanged; an end below start throws.
        val saved = IntArray(size) { buffer.get(start + it) }
        commands[node] = saved
        return saved
    }

    // Records the kept commands again into a node that has no display list.
    fun drawn(node: RenderNode) = node.apply {
        if (!hasDisplayList()) {
            // A node with no saved commands is left as it is.
            val saved = commands[this] ?: return@apply
            val canvas = beginRecording()
            // endRecording runs even if replay throws, so the node is never left recording.
            try {
                player().replay(canvas, IntBuffer.wrap(saved), 0, saved.size, node = this)
            } finally {
                endRecording()
            }
        }
    }

    // Keeps the commands and records them into the node.
    fun record(node: RenderNode, buffer: IntBuffer, start: Int, end: Int, player: Player) {
        save(node, buffer, start, end)
        val canvas = node.beginRecording()
        try {
            player.replay(canvas, buffer, start, end, node = node)
        } finally {
            node.endRecording()
        }
    }
}
