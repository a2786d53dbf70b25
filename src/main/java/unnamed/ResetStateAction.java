/*
 * Runs one of two actions on a ViewTransformState, chosen by kind: kind 0 returns the state, and
 * any other kind resets it in place and returns Unit.
 */
package unnamed;

import java.util.Arrays;

public final class ResetStateAction extends LambdaBase implements LambdaAction {
    public final byte kind;
    public final ViewTransformState field;

    public ResetStateAction(ViewTransformState state, byte b) {
        super(0);
        this.kind = b;
        this.field = state;
    }

    @Override // unnamed.LambdaAction
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return this.field;
            // The reset clears the enabled flag, the active flag and all four flags entries, and
            // restores the origin, unit scale, initial offset and a zero timestamp.
            default:
                ViewTransformState state = this.field;
                state.enabled.setValue(false);
                state.setActive(false);
                ((MutableValue) state.flags.first).setValue(false);
                ((MutableValue) state.flags.second).setValue(false);
                ((MutableValue) state.flags.third).setValue(false);
                ((MutableValue) state.flags.fourth).setValue(false);
                state.origin = TransformDefaults.ORIGIN;
                state.scaleX = 1.0f;
                state.scaleY = 1.0f;
                SampleBuffer buffer = state.buffer;
                if (buffer != null) {
                    Sample[] samples = buffer.samples;
                    // Every slot is nulled, not only those below count, so no old Sample stays
                    // referenced. The array keeps its capacity.
                    Arrays.fill(samples, 0, samples.length, null);
                    buffer.count = 0;
                }
                state.offset = Offsets.INITIAL;
                state.timestamp = 0L;
                return kotlin.Unit.INSTANCE;
        }
    }
}
