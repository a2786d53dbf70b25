/*
 * One callback class with two behaviours chosen by kind. Kind 0 wraps the given callback into a
 * FlowOperator whose result handler is a kind 1 instance sharing this density and state. Any other
 * kind rounds a size to pixels and stores it in state.
 */
package unnamed;

public final class ResultCallbackImpl implements ResultCallback {
    public final byte kind;
    public final DensityHolder density;
    public final ValueState state;

    public ResultCallbackImpl(DensityHolder density, ValueState state, byte kind) {
        this.kind = kind;
        this.density = density;
        this.state = state;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 0: {
                Callback callback = (Callback) value;
                ContentKeys keys = ContentKeys.LAYOUT;
                CallbackWrapper wrapper = new CallbackWrapper(callback, (byte) 1);
                ResultCallbackImpl result = new ResultCallbackImpl(density, state, (byte) 1);
                Scheduler hub = ClockHolder.DEFAULT;
                return new FlowOperator(wrapper, result, keys);
            }
            default: {
                SizeInfo result = (SizeInfo) value;
                int width = density.roundToPx(SizeInfo.width(result.packed));
                int height = density.roundToPx(SizeInfo.height(result.packed));
                // Width goes in the high 32 bits and height in the low 32, masked so a negative
                // height cannot touch the high bits; width 3 and height 5 pack to
                // 0x0000000300000005.
                long packed = ((long) width << 32) | (height & 0xFFFFFFFFL);
                state.setValue(new IntSize(packed));
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
