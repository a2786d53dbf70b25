/*
 * Splits Android touch events into two streams. The primary pointer, recorded by began, goes to
 * view.forward as one cursor, while every other pointer is tracked in down and sent by send() to
 * Native.finger or to the view's owner. touch returns the primary action, or -1 when only
 * secondary pointers changed, and leaves index on the primary pointer for forward. Historical
 * samples are replayed in time order before the current ones.
 */
package dev.exact.canvas

import android.os.Build
import android.view.MotionEvent
import java.util.HashMap

class Fingers(private val view: ExactView) {
	/**
	 * Holds the last position sent for each secondary pointer id; presence in the map means the
	 * pointer is tracked.
	 */
	private val down = HashMap<Int, Long>()
	/**
	 * Set to INVALID_POINTER_ID once the primary pointer lifts or the gesture cancels.
	 */
	private var first = MotionEvent.INVALID_POINTER_ID
	private var index = 0

	private fun send(action: Int, event: MotionEvent, i: Int, h: Int = -1) {
		fun x(h: Int, event: MotionEvent, i: Int) = if (h < 0) event.getX(i) else event.getHistoricalX(i, h)

		fun y(h: Int, event: MotionEvent, i: Int) = if (h < 0) event.getY(i) else event.getHistoricalY(i, h)

		val identity = event.getPointerId(i)
		val pointX = x(h, event, i)
		val pointY = y(h, event, i)
		val kind = event.getToolType(i)
		// Timestamps are in nanoseconds: eventTimeNanos on API 34 and above, otherwise
		// milliseconds times 1,000,000.
		val timestamp = if (h >= 0) FingersKt.historyNanos(event, h) else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) event.eventTimeNanos else event.eventTime * 1_000_000L
		// Packs X bits high and Y bits low. The mask stops a negative Y bit pattern from filling
		// the upper 32 bits.
		val place = pointX.toRawBits().toLong() shl 32 or (pointY.toRawBits().toLong() and 0xffffffffL)
		when (action) {
			MotionEvent.ACTION_DOWN -> down[identity] = place
			// put returns the previous value, so a move to the exact same position is dropped.
			MotionEvent.ACTION_MOVE -> if (down.put(identity, place) == place) return
			else -> down.remove(identity)
		}
		// Tracking is updated even before the view starts, so down stays correct.
		if (!view.started) return
		val firstIndex = event.findPointerIndex(first)
		// The primary pointer's position is sent along with each event, or NaN when it has already
		// lifted.
		val px = if (firstIndex >= 0) x(h, event, firstIndex) else Float.NaN
		val py = if (firstIndex >= 0) y(h, event, firstIndex) else Float.NaN
		val owner = view.owner
		if (owner == null) {
			Native.finger(action, identity, pointX, pointY, kind, timestamp, px, py)
			if (view.started) view.pump()
		} else {
			if (action != MotionEvent.ACTION_MOVE)
				owner.input()
			// Moves pass a wait of 0, and other actions pass view.releaseWait.
			if (owner.finger(action, identity, pointX, pointY, kind, timestamp, px, py, if (action == MotionEvent.ACTION_MOVE) 0L else view.releaseWait))
				view.publish()
		}
	}

	fun began(event: MotionEvent) {
		first = event.getPointerId(0)
		down.clear()
	}

	fun forward(event: MotionEvent, kind: Int) {
		val cursor = event.getToolType(index)
		// History is passed on only for a single-pointer up or move that carries samples.
		val phase = if ((kind == MotionEvent.ACTION_UP || kind == MotionEvent.ACTION_MOVE) && event.pointerCount == 1 && event.historySize > 0) event else null
		val timestamp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) event.eventTimeNanos else event.eventTime * 1_000_000L
		view.forward(kind, event.getX(index), event.getY(index), cursor, -1, timestamp, phase)
	}

	fun relay(event: MotionEvent) {
		val action = touch(event)
		if (action >= 0) forward(event, action)
	}

	fun touch(event: MotionEvent): Int {
		index = 0
		// For each historical sample, secondary moves are sent before the primary position, so
		// consumers see samples in order before the current values below.
		if (event.actionMasked == MotionEvent.ACTION_MOVE && down.isNotEmpty()) {
			val firstIndex = event.findPointerIndex(first)
			for (h in 0 until event.historySize) {
				for (i in 0 until event.pointerCount)
					if (event.getPointerId(i) in down)
						send(MotionEvent.ACTION_MOVE, event, i, h)
				if (firstIndex >= 0)
					view.forward(MotionEvent.ACTION_MOVE, event.getHistoricalX(firstIndex, h), event.getHistoricalY(firstIndex, h), event.getToolType(firstIndex), -1, FingersKt.historyNanos(event, h), null)
			}
		}
		when (event.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
			}
			MotionEvent.ACTION_MOVE -> {
				for (i in 0 until event.pointerCount) {
					val identity = event.getPointerId(i)
					// The primary pointer is skipped here because its move is returned for
					// forward.
					if (identity != first && identity in down) send(MotionEvent.ACTION_MOVE, event, i)
				}
				index = event.findPointerIndex(first)
				return if (index < 0) -1 else MotionEvent.ACTION_MOVE
			}
			MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
				val lift = event.actionIndex
				val identity = event.getPointerId(lift)
				// When a secondary pointer lifts, it is sent as up and the primary stream sees
				// nothing.
				if (identity != first) {
					if (identity in down) send(MotionEvent.ACTION_UP, event, lift)
					return -1
				}
				// When the primary pointer lifts, the other tracked pointers get a final move at
				// their current position. index then points at the lifting pointer so forward
				// reads its position.
				for (i in 0 until event.pointerCount)
					if (i != lift && event.getPointerId(i) in down)
						send(MotionEvent.ACTION_MOVE, event, i)
				first = MotionEvent.INVALID_POINTER_ID
				index = lift
				return MotionEvent.ACTION_UP
			}
			MotionEvent.ACTION_POINTER_DOWN -> {
				val press = event.actionIndex
				view.hold(null)
				send(MotionEvent.ACTION_DOWN, event, press)
				return -1
			}
			else -> {
				// Any other action cancels every tracked pointer and clears tracking. index falls
				// back to 0 if the primary pointer is absent.
				for (i in 0 until event.pointerCount)
					if (event.getPointerId(i) in down)
						send(MotionEvent.ACTION_CANCEL, event, i)
				down.clear()
				index = event.findPointerIndex(first).coerceAtLeast(0)
				first = MotionEvent.INVALID_POINTER_ID
				return MotionEvent.ACTION_CANCEL
			}
		}
		// On ACTION_DOWN, index stays 0, which is the pointer began recorded.
		return MotionEvent.ACTION_DOWN
	}
}
