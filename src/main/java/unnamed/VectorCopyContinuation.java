/*
 * invoke takes a packed point and runs a new continuation on it at once. That continuation splits
 * the 64-bit value into two floats and writes them into the target's offsets. Each call to invoke
 * builds its own instance, so packedValue is never shared between calls.
 */
package unnamed;

import kotlin.Unit;

/**
 * Stores a packed pointer offset into a {@link GestureOffset}.
 */
public final class VectorCopyContinuation extends SuspendBlock implements ComposeContentLambda {
	/**
	 * The high 32 bits hold the float bits of x and the low 32 bits hold those of y.
	 */
	public long packedValue;

	public final GestureOffset target;

	@Override
	public final Object invokeSuspend(Object template) {
		// Runs first, so a failed result throws before the target is changed.
		ResultChecks.throwIfFailure(template);
		long value = this.packedValue;
		GestureOffset target = this.target;
		float high = Float.intBitsToFloat((int) (value >> 32));
		target.offsetX = high;
		// The cast to int keeps only the low 32 bits, which are then read as float bits for y.
		float low = Float.intBitsToFloat((int) (value & 0xFFFFFFFF));
		target.offsetY = low;
		return Unit.INSTANCE;
	}

	@Override
	public final Object invoke(Object point, Object timestamp, Object movementUp) {
		GestureScope scope = (GestureScope) point;
		long value = ((PackedPoint) timestamp).packed;
		ContinuationRef cont = (ContinuationRef) movementUp;
		VectorCopyContinuation continuation = new VectorCopyContinuation(
				target,
				cont);
		continuation.packedValue = value;
		Unit result = Unit.INSTANCE;
		// Runs synchronously, so the target's offsets are already updated when invoke returns.
		continuation.invokeSuspend(result);
		return Unit.INSTANCE;
	}

	public VectorCopyContinuation(GestureOffset target, ContinuationRef completion) {
		super(3, completion);
		this.target = target;
	}
}
