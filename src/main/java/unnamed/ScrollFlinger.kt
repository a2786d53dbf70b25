/*
 * Turns scroll-wheel events into queued deltas and plays them back as scroll steps followed by a
 * fling. handleScroll is the producer: it sums an event's deltas, scales them to pixels, and
 * queues them on flingChannel only when the scroll state can move that way. animateFling is the
 * consumer: it folds in any deltas already waiting and dispatches them inside a scroll block. It
 * keeps taking new deltas until none arrives within idleMillis, then derives a release velocity
 * from the two velocity trackers and hands it to onStopped. The unlimited channel is the only
 * state the two sides share.
 */
package unnamed

import android.view.ViewConfiguration
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

class ScrollFlinger(
    host: FlingHost,
    private val viewHost: OwnerNode,
    scrollState: ScrollState,
    settings: FlingSettings
) : FlingBase(host, scrollState, settings) {

    var job: ScrollJob? = null

    /**
     * With UNLIMITED capacity, trySend can fail only once the channel is closed, never because the
     * buffer is full.
     */
    val flingChannel: Channel<FlingDelta> = Channel(Channel.UNLIMITED)

    override fun distanceForVelocity(
        scope: FlingScope,
        delta: Float
    ): Float {
        val host = this.host
        // The delta is passed through reverse before it becomes an offset, and the result of
        // dispatchScroll is reduced to its single-axis float, so the return value is the distance
        // actually consumed.
        val offset = host.toOffset(host.reverse(delta))
        val scopeHost = scope.host
        return host.toFloat(host.singleAxis(scopeHost.dispatchScroll(scopeHost.scrollScope, offset, 1)))
    }

    override suspend fun animateFling(
        flingHost: FlingHost,
        delta: FlingDelta,
        idleMillis: Float,
        maxSpeed: Float
    ) {
        val tracker = velocityTracker
        var target = delta
        // Offsets are packed as two floats: x in the high 32 bits, y in the low 32 bits.
        tracker.first.addPosition(Float.fromBits((delta.offset shr 32).toInt()), delta.timeMillis)
        tracker.second.addPosition(Float.fromBits((delta.offset and 0xffffffffL).toInt()), delta.timeMillis)
        // Deltas that queued up while nothing was consuming them are merged into this one, so a
        // single pass covers them. For example, a y delta of 10 plus waiting deltas of 4 and 6
        // gives a target y of 20.
        val pending = mergeFlingFlow(flingChannel)
        if (pending != null) {
            tracker.first.addPosition(Float.fromBits((pending.offset shr 32).toInt()), pending.timeMillis)
            tracker.second.addPosition(Float.fromBits((pending.offset and 0xffffffffL).toInt()), pending.timeMillis)
            target = target.plus(pending)
        }

        var remaining = flingHost.toFloat(flingHost.singleAxis(target.offset))
        // A near-zero start returns before any scroll or onStopped call.
        if (isNearZero(remaining)) return
        var animationState = initialFlingState(0f, 0f)

        // Waits for the next queued delta and restarts the fling from it.
        suspend fun awaitNextDelta(timeoutMillis: Long): Boolean {
            // idleMillis is truncated by toLong, so 0.9 becomes 0. withTimeoutOrNull with a zero
            // timeout returns null at once, which ends the loop.
            if (timeoutMillis < 0L) return false
            val next = withTimeoutOrNull(timeoutMillis) { flingChannel.receive() } ?: return false
            // The new delta replaces the remaining distance instead of adding to it, and the
            // immediate flag of the first delta is kept.
            target = FlingDelta(next.offset, next.timeMillis, target.immediate)
            remaining = flingHost.axisValue(flingHost.singleAxis(next.offset))
            animationState = initialFlingState(0f, 0f)
            tracker.first.addPosition(Float.fromBits((next.offset shr 32).toInt()), next.timeMillis)
            tracker.second.addPosition(Float.fromBits((next.offset and 0xffffffffL).toInt()), next.timeMillis)
            return !isNearZero(remaining)
        }

        // Each pass dispatches what is left and subtracts the consumed part, so the leftover after
        // the loop is what scrolling could not absorb. That leftover feeds the fallback velocity
        // below.
        scroll {
            do {
                val consumed = distanceForVelocity(this, remaining)
                remaining -= consumed
            } while (awaitNextDelta(idleMillis.toLong()))
        }

        var velocity = packXY(
            tracker.first.velocity(Float.MAX_VALUE),
            tracker.second.velocity(Float.MAX_VALUE)
        )
        // 0L means both packed floats are +0f, that is, the trackers saw no motion. The fallback
        // is then based on the leftover distance: remaining 500 with maxSpeed 3 gives min(5, 3) =
        // 3, and reverse(±1) * 3 * 1000 yields a velocity of magnitude 3000. A remaining of 0
        // gives sign 0, so the velocity is 0L.
        if (velocity == 0L) {
            val speed = min(abs(remaining) / 100f, maxSpeed)
            val directed = flingHost.reverse(sign(remaining)) * speed * 1000f
            velocity = if (directed == 0f) {
                0L
            } else if (flingHost.orientation == ScrollOrientation.Horizontal) {
                packXY(directed, 0f)
            } else {
                packXY(0f, directed)
            }
        }
        onStopped(FlingVelocity(velocity))
    }

    fun handleScroll(event: ScrollEvent): Boolean {
        // The scaled scroll factors convert wheel units to pixels and are negated before use.
        val configuration = viewHost.target as ViewConfiguration
        val scrollY = -configuration.scaledVerticalScrollFactor
        val scrollX = -configuration.scaledHorizontalScrollFactor

        // All changes are summed component-wise, starting from a packed zero.
        val sumPacked = event.changes.fold(PackedPoint(0L)) { acc, change ->
            PackedPoint(PackedPoint.add(acc.value, change.scrollDelta))
        }
        val x = Float.fromBits((sumPacked.value shr 32).toInt()) * scrollX
        val y = Float.fromBits((sumPacked.value and 0xffffffffL).toInt()) * scrollY
        // The value is repacked in the same layout that animateFling unpacks.
        val packed = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
        val host = this.host
        val axisValue = host.axisValue(host.singleAxis(packed))
        var canScroll = false
        // A zero axis component leaves canScroll false. A positive one checks canScrollForward, a
        // negative one canScrollBackward.
        if (axisValue != 0f) {
            canScroll = if (axisValue > 0f) host.state.canScrollForward else host.state.canScrollBackward
        }

        if (canScroll) {
            val delta = FlingDelta(
                packed,
                event.changes.last().uptimeMillis,
                false
            )
            val send = flingChannel.trySend(delta)
            // Because the channel is unlimited, this reports true unless the channel has been
            // closed.
            return !send.isClosed
        }
        // When the delta is not queued, the result falls back to consumeWhenIdle.
        return consumeWhenIdle
    }
}

// Sums every delta already waiting in the channel, without suspending.
fun mergeFlingFlow(channel: Channel<FlingDelta>): FlingDelta? {
    // tryReceive never suspends, so only deltas already in the channel are taken. An empty channel
    // gives null, a single delta is returned as is, and three deltas a, b, c become (a + b) + c.
    var sum: FlingDelta? = null
    val pending = iterator {
        while (true) {
            val next = channel.tryReceive().getOrNull() ?: break
            yield(next)
        }
    }
    while (pending.hasNext()) {
        var next = pending.next()
        if (sum != null) {
            next = sum.plus(next)
        }
        sum = next
    }
    return sum
}
