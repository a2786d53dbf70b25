/*
 * Keeps shared elements alive across frames and animates each one from a captured start placement
 * towards its current placement. Each frame, begin reads the flight list and key table from an int
 * buffer, define records every element's content into a content node plus a slot node that redraws
 * it at its box, draw paints every in-flight element over the tree at an interpolated pose, and
 * finish retires elements missing from the key table. begin must run before define and draw so
 * that slot hiding matches this frame's flights. draw stores each flight's shown pose, which
 * capture and ancestor clipping read later. Image slots that a flight still shows from its start
 * pose can be held by holdImage and freed later by releaseImages.
 */
package dev.exact.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.RenderNode
import java.nio.IntBuffer
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Shared elements: registry, snapshot, morph draw.
 *
 * The registry keeps each shared element's recorded content and slot nodes across
 * rebuilds, snapshots an element's placement when its flight starts, and draws every
 * in-flight element between that snapshot and its current target.
 */
class SharedElements(
    private val player: Player,
    private val pictures: (Int) -> Any?,
    private val layerMap: (Int, RectF) -> Unit,
    private val layerOpacity: (Int) -> Float,
    private val groupMap: (Int, RectF) -> Unit,
) {
    /** An element placement at a render-time. */
    data class Pose(
        val box: RectF,
        val radius: Float,
        val crop: RectF,
        val image: Int = 0,
        val naturalW: Float = 0f,
        val naturalH: Float = 0f,
        val unit: RectF = RectF(0f, 0f, 1f, 1f),
        val contentBox: RectF = box,
    )

    /**
     * One element's journey, keyed in flights by its destination key. It keeps the start pose and,
     * for a route, the source's content and boxes for as long as the same source feeds the same
     * destination.
     */
    class Flight(
        val source: Long,
        val from: Pose,
        var progress: Float,
        var ancestorOpacity: Float,
        val route: Boolean,
        /** Route only: the source element's content, crossfaded out during the flight. */
        val content: RenderNode?,
        /** Route only: the source element's box. */
        val box: RectF?,
        /** Route only: the source element's content box. */
        val contentBox: RectF?,
    ) {
        /**
         * The pose that draw last computed for this flight, or the start pose before the flight is
         * first drawn. capture reads it to restart an interrupted flight from where it is on
         * screen, and draw reads it to clip descendant elements.
         */
        var shown: Pose = from
        /** The cascade captured for this flight, as `(sx, sy, ex, ey)`: a point `u` maps to
         * `u * s + e`. Applied to the target before interpolating. */
        var unpose: FloatArray = floatArrayOf(1f, 1f, 0f, 0f)
    }

    /**
     * Insertion ordered, so slot hiding in begin and the map returned by nodes follow the order in
     * which elements were first defined.
     */
    private val elements = LinkedHashMap<Long, Element>()
    /**
     * Keyed by destination element key, and each flight stores its source key. begin rebuilds this
     * map every frame.
     */
    private val flights = LinkedHashMap<Long, Flight>()
    /** When set, no flight is drawn and no element is hidden for a flight. */
    private var reduced = false
    /** Element keys listed in this frame's block (begin fills it; finish prunes by it). */
    private val alive = HashSet<Long>()
    /** Image slots whose free was deferred by a hold (freed in releaseImages). */
    private val heldFrees = LinkedHashSet<Int>()
    /** Row placements: row -> (dx, dy), used in place of an element's own origin. */
    private val rows = HashMap<Int, Pair<Float, Float>>()
    /**
     * Reused for every bitmap draw; only its alpha changes per flight.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Reused for each ancestor clip and for the flight's own rounded clip, and reset before each
     * use.
     */
    private val clip = Path()

    /** Parse this frame's shared block, keeping in-flight flights by journey identity. */
    fun begin(buffer: IntBuffer) {
        // 50 opens a shared-element block.
        if (buffer.limit() < 4 || buffer.get(0) != 50) return
        // Buffer layout: index 2 is the reduced flag and index 3 is the flight count. Each flight
        // takes 11 ints from index 4: source key, destination key, progress, ancestor opacity,
        // four cascade floats and the route flag.
        reduced = buffer.get(2) != 0
        // The new map is built while the old one is still in flights, so capture can still read
        // the shown pose of a flight that is being retargeted.
        val next = LinkedHashMap<Long, Flight>()
        // Element keys are two ints each, and floats are raw IEEE bits stored in single ints.
        val flightCount = buffer.get(3)
        for (index in 0 until flightCount) {
            val base = index * 11
            val fromKey = key(buffer, base + 4)
            val toKey = key(buffer, base + 6)
            val progress = readFloat(buffer, base + 8)
            val ancestorOpacity = readFloat(buffer, base + 9)
            // A flight is reused only when the same destination is still fed by the same source,
            // which keeps its original start pose. Otherwise the source's current pose is
            // captured. If the source element is unknown, capture returns null and the flight is
            // dropped for this frame.
            val flight = flights[toKey]?.takeIf { it.source == fromKey } ?: capture(fromKey)?.let { from ->
                val route = buffer.get(base + 14) != 0
                // A route keeps the source element's content so it can be crossfaded out.
                val element = elements[fromKey].takeIf { route }
                Flight(
                    source = fromKey,
                    from = from,
                    progress = progress,
                    ancestorOpacity = ancestorOpacity,
                    route = route,
                    content = element?.content,
                    box = element?.box?.let { RectF(it) },
                    contentBox = element?.contentBox?.let { RectF(it) },
                )
            }
            // Progress, opacity and cascade are refreshed on reused flights too, because they
            // change every frame.
            if (flight != null) {
                flight.progress = progress
                flight.ancestorOpacity = ancestorOpacity
                next[toKey] = flight
                flight.unpose = floatArrayOf(
                    readFloat(buffer, base + 10),
                    readFloat(buffer, base + 11),
                    readFloat(buffer, base + 12),
                    readFloat(buffer, base + 13),
                )
            }
        }
        // Discard content of old flights that neither a new flight nor an element still uses.
        val kept = next.values.mapNotNullTo(HashSet()) { it.content } + elements.values.map { it.content }
        for (flight in flights.values) {
            val content = flight.content
            if (content != null && content !in kept) content.discardDisplayList()
        }
        // Landed elements and ended flights stop compositing into a layer.
        for (landed in flights.keys - next.keys) elements[landed]?.content?.setUseCompositingLayer(false, null)
        // Compared by identity, so this matches old Flight objects that were not carried into the
        // new map, including retargeted ones.
        for (ended in flights.values - next.values.toSet()) ended.content?.setUseCompositingLayer(false, null)
        flights.clear()
        flights.putAll(next)
        // The key table follows the flights.
        val keysAt = flightCount * 11
        alive.clear()
        // Only keys listed here stay alive. finish removes every other element.
        val keyCount = buffer.get(keysAt + 4)
        for (order in 0 until keyCount) {
            val elementKey = key(buffer, order * 2 + keysAt + 5)
            alive.add(elementKey)
            elements[elementKey]?.order = order
        }
        // Hide the slot of every element that is flying or is the source of a flight.
        for ((elementKey, element) in elements) {
            // This also resets to 1 the slots of elements whose flights ended this frame.
            element.slot.alpha = if (flying(elementKey)) 0f else 1f
        }
    }

    /** Create or update the element of the record at [index] and record its content and
     * slot nodes. [contentRange] receives the start and end of the record's content. */
    fun define(buffer: IntBuffer, index: Int, contentRange: (Int, Int) -> Unit) {
        // Record layout: index+1 is the record length after its first two ints, index+2..3 is the
        // key, then order, group, row and the origin. Geometry begins at index+9.
        val elementKey = key(buffer, index + 2)
        val element = elements.getOrPut(elementKey) { Element(elementKey) }
        // Also set from the key table in begin. Whichever of the two runs last wins.
        element.order = buffer.get(index + 4)
        element.group = buffer.get(index + 5)
        element.row = buffer.get(index + 6)
        element.originX = readFloat(buffer, index + 7)
        element.originY = readFloat(buffer, index + 8)
        val geometry = index + 9
        // Rectangles are stored as x, y, width, height and converted by rect to left, top, right,
        // bottom.
        element.box = rect(buffer, geometry)
        element.radius = readFloat(buffer, geometry + 4)
        element.image = buffer.get(geometry + 5)
        element.crop = rect(buffer, geometry + 6)
        element.fit = buffer.get(geometry + 10)
        // Natural sizes are stored as integers, unlike the other fields, which are float bits.
        element.naturalW = buffer.get(geometry + 11).toFloat()
        element.naturalH = buffer.get(geometry + 12).toFloat()
        element.unit = rect(buffer, geometry + 13)
        element.contentBox = rect(buffer, geometry + 17)
        element.opacity = readFloat(buffer, geometry + 21)
        element.scale = readFloat(buffer, geometry + 22)
        val clipCount = buffer.get(geometry + 23)
        // The layer list has a variable length, so every later offset is counted from clipCount.
        element.layers = IntArray(clipCount) { buffer.get(geometry + 24 + it) }
        val parentBase = geometry + 24 + clipCount
        // The parent count comes first, then one two-int key per parent.
        element.parents = LongArray(buffer.get(parentBase)) {
            key(buffer, parentBase + 1 + it * 2)
        }
        val childBase = parentBase + 1 + element.parents.size * 2
        // Children run from after the parent keys to the end of the record. For a record of length
        // 40 at index 100, childEnd is 142.
        val childEnd = index + 2 + buffer.get(index + 1)
        contentRange(childBase, childEnd)

        // The content is recorded with the box's top-left as its origin.
        val width = max(1, kotlin.math.ceil(element.box.width().toDouble()).toInt())
        // Same rule for the height as for the width.
        val height = max(1, kotlin.math.ceil(element.box.height().toDouble()).toInt())
        element.content.setPosition(0, 0, width, height)
        // The box's top-left is passed along with the buffer range, so the recording matches the
        // origin that drawScaled and the slot assume.
        player.replayAt(
            element.content.beginRecording(),
            buffer,
            childBase,
            childEnd,
            element.box.left,
            element.box.top,
            element.content,
        )
        element.content.endRecording()
        // The slot has the same size as the content. Clip-to-bounds is off for both, so the
        // translated drawing is not cut off.
        element.slot.setPosition(0, 0, width, height)
        // The slot draws the content back at the box position.
        val slot = element.slot.beginRecording()
        slot.translate(element.box.left, element.box.top)
        slot.drawRenderNode(element.content)
        element.slot.endRecording()
        // This also covers elements that begin did not see because they were created after it ran.
        element.slot.alpha = if (flying(elementKey)) 0f else 1f
    }

    /** The slot node of every element, by key. */
    fun nodes(): Map<Long, RenderNode> = elements.mapValues { it.value.slot }

    /** Is this element key in an active flight? */
    internal fun isFlying(key: Long): Boolean = !reduced && flights.containsKey(key)

    /**
     * Null when the key is not a flight destination. Otherwise it is the pose that draw last
     * stored.
     */
    internal fun shown(key: Long): Pose? = flights[key]?.shown

    /** The element's slot node (lazily created on first use). */
    fun node(key: Long): RenderNode = elements.getOrPut(key) { Element(key) }.slot

    /** A row's move offset, used in place of its elements' origins. */
    fun placeRow(row: Int, dx: Float, dy: Float) {
        // Ignored while no element exists. finish later drops rows that no surviving element uses.
        if (elements.isNotEmpty()) rows[row] = Pair(dx, dy)
    }

    /** Holds the image slot [id] while a flight still shows it from its start pose and the
     * flying element has no image of its own. */
    fun holdImage(id: Int): Boolean {
        // An id is held if any flight starts from that image and its destination element has no
        // image (0) or is missing, because target then keeps drawing the start image.
        for ((flightKey, flight) in flights) {
            if (flight.from.image != id) continue
            if ((elements[flightKey]?.image ?: 0) != 0) continue
            // Recorded so that releaseImages can free the slot once no flight shows it any more.
            heldFrees.add(id); return true
        }
        // No flight needs the image, so the caller may free it now.
        return false
    }

    /** Frees held image slots that no flight still shows. */
    fun releaseImages(free: (Int) -> Unit) {
        // Rebuilt with the same test as holdImage, so an id stays held for as long as some flight
        // would still draw it.
        val stillHeld = flights.mapNotNull { (flightKey, flight) ->
            if ((elements[flightKey]?.image ?: 0) == 0) flight.from.image else null
        }.toSet()
        // Iterate a copy: the loop removes from heldFrees.
        for (id in heldFrees.toList()) {
            // Each held id is freed only once, because it leaves heldFrees before free is called.
            if (id !in stillHeld) {
                heldFrees.remove(id)
                free(id)
            }
        }
    }

    /** Paint animating shared elements over the faded retained tree. */
    fun draw(canvas: Canvas) {
        // In reduced mode no flight is painted, and begin and define keep every slot visible.
        if (reduced) return
        // Drawn by element order, so later elements paint over earlier ones. Flights whose element
        // is missing sort as order 0 and are then skipped.
        val ordered = flights.entries.sortedBy { elements[it.key]?.order ?: 0 }
        for ((key, flight) in ordered) {
            val element = elements[key] ?: continue
            // The target is the element's live placement, with the start image carried over,
            // mapped through the cascade captured for this frame.
            val to = unposed(target(element, flight.from), flight.unpose)
            val shown = interpolate(flight.from, to, flight.progress)
            // Stored before the checks below, so even a collapsed or skipped flight gives capture
            // and its children an up-to-date pose.
            flight.shown = shown
            // The emptiness checks run here, before any canvas save or clip.
            if (shown.box.width() <= 0f || shown.box.height() <= 0f) continue
            // Skip while a flying ancestor is collapsed.
            if (element.parents.any { parentKey ->
                    val parent = flights[parentKey]?.shown ?: return@any false
                    // A parent's shown pose is from this frame only if the parent's element order
                    // placed it earlier in this loop. Otherwise it is from the previous frame.
                    parent.box.width() <= 0f || parent.box.height() <= 0f
                }) continue
            // Everything below, including the matrix, clips and layers, is undone by
            // restoreToCount at the end of the iteration.
            val save = canvas.save()
            // Flights are drawn in device space.
            canvas.setMatrix(Matrix())
            // Clip to every flying ancestor's rounded box.
            for (parentKey in element.parents) {
                val parent = flights[parentKey] ?: continue
                val box = parent.shown.box
                clip.reset()
                // The radius is clamped to half the shorter side, so a 40×20 box with radius 30
                // gets radius 10.
                val parentRadius = parent.shown.radius.coerceIn(0f, min(box.width(), box.height()) / 2f)
                clip.addRoundRect(box, parentRadius, parentRadius, Path.Direction.CW)
                canvas.clipPath(clip)
            }
            // The eased progress that drives both the height reveal and the crossfade.
            val revealProgress = fade(flight.progress)
            val clipRect = RectF(shown.box)
            // Only a route flight has source content, and LABEL fits skip the reveal because their
            // content is scaled from the content box.
            if (flight.content != null && element.fit != LABEL) {
                // Reveal the height from the source's aspect towards the element's own.
                val width = shown.box.width()
                // This cannot fail, because begin sets box and content from the same source
                // element.
                val sourceBox = flight.box!!
                // Example: a 100-wide shown box, a 200×100 source (height 50 at this width) and a
                // 100×150 element (height 150). At reveal 0.25 the factor is 0.5, so the bottom is
                // top + 50 + 50 = top + 100. From reveal 0.5 the full height shows.
                val sourceHeight = sourceBox.height() * width / sourceBox.width().coerceAtLeast(0.001f)
                val targetHeight = element.box.height() * width / element.box.width().coerceAtLeast(0.001f)
                clipRect.bottom = min(
                    clipRect.bottom,
                    min(1f, revealProgress * 2f) * (targetHeight - sourceHeight) + (clipRect.top + sourceHeight),
                )
            }
            clip.reset()
            // Clamped against the reveal rectangle, which can be shorter than the shown box.
            val radius = shown.radius.coerceIn(0f, min(clipRect.width(), clipRect.height()) / 2f)
            clip.addRoundRect(clipRect, radius, radius, Path.Direction.CW)
            canvas.clipPath(clip)
            // The product of the flight's ancestor opacity and the opacities of the element's own
            // layers.
            val opacity = ancestorOpacity(element, flight)
            if (element.fit in IMAGE) {
                canvas.clipRect(shown.contentBox)
                // Rounded to the nearest step: an opacity of 0.5 gives an alpha of 128.
                paint.alpha = (element.opacity.coerceIn(0f, 1f) * opacity * 255f + 0.5f).toInt()
                // Drawing is skipped when the picture for this image id is null.
                val image = pictures(shown.image) as Bitmap?
                if (image != null) {
                    // The whole bitmap is stretched into the crop-relative rectangle and then cut
                    // down by the content-box clip.
                    canvas.drawBitmap(image, null, rasterRect(shown), paint)
                }
            } else {
                // One layer applies the combined opacity to everything drawn below it, including
                // both crossfade layers.
                if (opacity < 1f) canvas.saveLayerAlpha(shown.box, (opacity * 255f + 0.5f).toInt())
                canvas.translate(shown.box.left, shown.box.top)
                val local = RectF(0f, 0f, shown.box.width(), shown.box.height())
                // Crossfade: the source content fades out while the element's content fades in.
                val outgoing = flight.content?.takeIf { revealProgress < 1f }
                if (outgoing != null) {
                    // The outgoing alpha is min(1, 2(1 − r)) and the incoming alpha is min(1, 2r).
                    // At r = 0.25 the outgoing content is at 255 and the incoming at 128, and both
                    // are fully opaque at r = 0.5.
                    canvas.saveLayerAlpha(local, (min(1f, (1f - revealProgress) * 2f) * 255f + 0.5f).toInt())
                    drawScaled(canvas, outgoing, flight.box!!, flight.contentBox!!, shown, element.fit == LABEL)
                    canvas.restore()
                    // This layer is left open and is popped by restoreToCount along with
                    // everything else.
                    canvas.saveLayerAlpha(local, (min(1f, revealProgress * 2f) * 255f + 0.5f).toInt())
                }
                // The element's content scales from its own box. Content-box alignment is used
                // only for a LABEL fit on a route flight.
                drawScaled(canvas, element.content, element.box, element.contentBox, shown, flight.route && element.fit == LABEL)
            }
            canvas.restoreToCount(save)
        }
    }

    /** Retire elements missing from this frame, their flights and rows no element uses. */
    fun finish() {
        // Elements that were defined but not listed in this frame's key table.
        val dead = elements.keys.filterNot { it in alive }
        // Flights whose destination is no longer alive are dropped. Flights from a dead source
        // stay, because they hold their own content reference.
        flights.keys.retainAll(alive)
        val referenced = flights.values.mapNotNull { it.content }.toSet()
        for (key in dead) {
            elements.remove(key)?.also {
                it.slot.discardDisplayList()
                // The content node is kept when a remaining flight still crossfades it out, and is
                // discarded by begin once that flight ends.
                if (it.content !in referenced) it.content.discardDisplayList()
            }
        }
        // Row offsets are kept only for rows that a surviving element belongs to.
        rows.keys.retainAll(elements.values.map { it.row }.toSet())
    }

    /** An element is hidden while it flies or while it is the source of a flight. */
    private fun flying(key: Long): Boolean =
        !reduced && (flights.containsKey(key) || flights.values.any { it.source == key })

    /**
     * Image fits 1..5 with no image of their own (0) borrow the start pose's image, natural size
     * and unit, so the flight keeps showing the same bitmap.
     */
    private fun target(element: Element, from: Pose): Pose {
        val current = placed(element)
        // An image element without an image of its own keeps the start pose's image.
        return if (element.fit !in IMAGE) current
        else if (element.image != 0) current else current.copy(image = from.image, naturalW = from.naturalW, naturalH = from.naturalH, unit = from.unit)
    }

    /** Maps a pose through the flight's captured cascade. */
    private fun unposed(pose: Pose, trajectory: FloatArray): Pose {
        // x uses sx, ex and y uses sy, ey. sort restores left ≤ right when a scale is negative.
        fun map(boundary: RectF): RectF = RectF(
            boundary.left * trajectory[0] + trajectory[2],
            boundary.top * trajectory[1] + trajectory[3],
            boundary.right * trajectory[0] + trajectory[2],
            boundary.bottom * trajectory[1] + trajectory[3],
        ).apply { sort() }
        // Example: s = (2, 0.5) and e = (10, 0) map box (0,0,10,10) to (10,0,30,5), and radius 4
        // becomes 0.5 × 4 = 2.
        return pose.copy(
            box = map(pose.box),
            radius = min(kotlin.math.abs(trajectory[0]), kotlin.math.abs(trajectory[1])) * pose.radius,
            crop = map(pose.crop),
            contentBox = map(pose.contentBox),
        )
    }

    /** The element's current placement. */
    private fun placed(element: Element): Pose {
        // The box is taken through the same layer, row and group mapping as the crop and the
        // content box, so all three stay consistent.
        val box = map(element, element.box)
        // The radius is scaled by the horizontal scale only. A 100-wide box mapped to 50 turns
        // radius 8 into 4. Widths are clamped to at least 0.001 to avoid dividing by zero.
        val visual = box.width() / element.box.width().coerceAtLeast(0.001f)
        return Pose(
            box,
            element.radius * visual,
            map(element, element.crop),
            element.image,
            element.naturalW,
            element.naturalH,
            element.unit,
            map(element, element.contentBox),
        )
    }

    /**
     * Maps [rect] through the element's layers in reverse order, then offsets it by its row
     * placement (or its own origin when the row has none), then maps it through its group.
     */
    private fun map(element: Element, rect: RectF): RectF = RectF(rect).also { mapped ->
        for (layer in element.layers.asIterable().reversed()) layerMap(layer, mapped)
        (rows[element.row] ?: Pair(element.originX, element.originY))
            .let { mapped.offset(it.first, it.second) }
        // Group 0 means no group mapping.
        if (element.group != 0) groupMap(element.group, mapped)
    }

    /**
     * Draws node scaled from the rectangle it was recorded for into the shown pose. The canvas is
     * expected to be already translated to shown.box's top-left.
     */
    private fun drawScaled(canvas: Canvas, node: RenderNode, source: RectF, target: RectF, shown: Pose, scaleVisual: Boolean) {
        // The layer stays on until begin turns it off for landed elements and ended flights.
        node.setUseCompositingLayer(true, null)
        val save = canvas.save()
        // The content box's left edge and vertical centre are aligned with the shown content box,
        // with the scale taken from the content box widths.
        if (scaleVisual) {
            val scale = shown.contentBox.width() / target.width().coerceAtLeast(0.001f)
            canvas.translate(shown.contentBox.left - shown.box.left, shown.contentBox.centerY() - shown.box.top)
            canvas.scale(scale, scale)
            canvas.translate(source.left - target.left, source.top - target.centerY())
        } else {
            // Uniform scale from the width alone: a 200-wide source in a 100-wide shown box is
            // drawn at 0.5.
            val scale = shown.box.width() / source.width().coerceAtLeast(0.001f)
            canvas.scale(scale, scale)
        }
        canvas.drawRenderNode(node)
        canvas.restoreToCount(save)
    }

    /**
     * The flight's ancestor opacity times each layer's opacity, clamped to 0..1. For example, 0.8
     * × 0.5 gives 0.4.
     */
    private fun ancestorOpacity(element: Element, flight: Flight): Float {
        var value = flight.ancestorOpacity
        for (layer in element.layers) value *= layerOpacity(layer)
        return value.coerceIn(0f, 1f)
    }

    /**
     * The content node holds the recorded drawing at the box origin. The slot node redraws it at
     * the box position and is the node that begin and define hide while the element flies.
     */
    class Element(val key: Long) {
        val content = RenderNode("exact shared content").apply { setClipToBounds(false) }
        val slot = RenderNode("exact shared slot").apply { setClipToBounds(false) }
        /**
         * The z order for drawing flights, set by both define and the key table in begin.
         */
        var order = 0
        var group = 0
        var row = 0
        var originX = 0f
        var originY = 0f
        var box = RectF()
        var radius = 0f
        var image = 0
        var crop = RectF()
        /**
         * 1..5 are image fits and 6 is LABEL. Any other value draws recorded content without the
         * label alignment.
         */
        var fit = 0
        var naturalW = 0f
        var naturalH = 0f
        var unit = RectF(0f, 0f, 1f, 1f)
        var contentBox = RectF()
        var opacity = 1f
        var scale = 1f
        var layers = IntArray(0)
        var parents = LongArray(0)
    }

    /** The current placement of [key] to start a flight from: a copy of its shown pose while
     * it flies, else its placement, carried along by the nearest flying ancestor. */
    private fun capture(key: Long): Pose? {
        // The copy gets fresh RectF instances because the data class copy is shallow and RectF is
        // mutable.
        flights[key]?.let { existing ->
            return existing.shown.copy(
                box = RectF(existing.shown.box),
                crop = RectF(existing.shown.crop),
                contentBox = RectF(existing.shown.contentBox),
            )
        }
        // Unknown keys give null, and begin then starts no flight.
        val element = elements[key] ?: return null
        // Parents are walked from last to first, and only the first one that is flying is used.
        val pose = placed(element)
        element.parents.reversed().forEach { parent ->
            val flight = flights[parent] ?: return@forEach
            val destination = elements[parent]?.let { placed(it).box } ?: return@forEach
            // Example: destination (0,0,200,100) shown at (50,50,150,100) gives a scale of 0.5, so
            // a child box (20,10,60,30) becomes (60,55,80,65).
            val visual = flight.shown.box.width() / destination.width().coerceAtLeast(0.001f)
            fun map(rect: RectF) =
                RectF(
                    (rect.left - destination.left) * visual + flight.shown.box.left,
                    (rect.top - destination.top) * visual + flight.shown.box.top,
                    (rect.right - destination.left) * visual + flight.shown.box.left,
                    (rect.bottom - destination.top) * visual + flight.shown.box.top,
                )
            return pose.copy(
                box = map(pose.box),
                radius = pose.radius * visual,
                crop = map(pose.crop),
                contentBox = map(pose.contentBox),
            )
        }
        // With no flying parent, the element's own placement is used.
        return pose
    }

    /**
     * Fit codes plus buffer-decoding and pose helpers. The internal ones are also used outside
     * this class.
     */
    companion object {
        /** Fit whose content is scaled from its content box. */
        private const val LABEL = 6
        /** Fits drawn from an image. */
        private val IMAGE = 1..5

        /** Solves `1 - e^-u (u + 1) = progress` for u by bisection and returns the curve at 2u. */
        internal fun fade(progress: Float): Float {
            // The curve rises from 0 towards 1 as u grows, so bisection finds the u whose value
            // equals progress.
            val curve = { u: Double -> 1.0 - exp(-u) * (u + 1.0) }
            // The range 0..20 covers progress up to curve(20), which is almost 1. Larger progress
            // pins u near 20.
            var lo = 0.0
            var hi = 20.0
            // 32 halvings narrow the bracket to about 20/2^32.
            repeat(32) {
                val mid = (lo + hi) / 2.0
                if (curve(mid) < progress) lo = mid else hi = mid
            }
            // lo + hi is about 2u. Example: progress 0.264 gives u ≈ 1 and returns curve(2) ≈
            // 0.594, so the fade runs ahead of the progress.
            return curve(lo + hi).toFloat()
        }

        /**
         * The first int is masked so that it is not sign-extended. The ints (-1, 0) give
         * 4294967295, not -1.
         */
        fun key(buffer: IntBuffer, index: Int): Long =
            (buffer.get(index).toLong() and 0xffffffffL) or (buffer.get(index + 1).toLong() shl 32)

        /**
         * Converts x, y, width, height to left, top, right, bottom. For example, (10, 20, 30, 40)
         * becomes (10, 20, 40, 60).
         */
        private fun rect(buffer: IntBuffer, index: Int) = RectF(
            readFloat(buffer, index),
            readFloat(buffer, index + 1),
            readFloat(buffer, index) + readFloat(buffer, index + 2),
            readFloat(buffer, index + 1) + readFloat(buffer, index + 3),
        )

        /**
         * Reinterprets the int's bits as a float rather than converting its value.
         */
        private fun readFloat(buffer: IntBuffer, index: Int): Float = Float.fromBits(buffer.get(index))

        /**
         * Geometry is blended linearly, while the image, natural size and unit always come from
         * the target.
         */
        internal fun interpolate(from: Pose, to: Pose, progress: Float): Pose {
            fun rect(a: RectF, b: RectF) = RectF(
                mix(a.left, b.left, progress), mix(a.top, b.top, progress),
                mix(a.right, b.right, progress), mix(a.bottom, b.bottom, progress),
            )
            return Pose(
                rect(from.box, to.box),
                mix(from.radius, to.radius, progress),
                rect(from.crop, to.crop),
                to.image, to.naturalW, to.naturalH, to.unit,
                rect(from.contentBox, to.contentBox),
            )
        }

        /**
         * Not clamped: progress 0 gives from, 1 gives to, and values outside 0..1 extrapolate.
         */
        private fun mix(from: Float, to: Float, progress: Float) = (to - from) * progress + from

        /**
         * unit is in crop-relative fractions. Crop (10,20,110,220) with unit (0,0.25,1,0.75) gives
         * (10,70,110,170).
         */
        internal fun rasterRect(pose: Pose) = RectF(
            pose.crop.width() * pose.unit.left + pose.crop.left,
            pose.crop.height() * pose.unit.top + pose.crop.top,
            pose.crop.width() * pose.unit.right + pose.crop.left,
            pose.crop.height() * pose.unit.bottom + pose.crop.top,
        )
    }
}
