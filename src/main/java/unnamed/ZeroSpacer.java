/*
 * Spacer that takes no room: its execute only advances the sizer by zero. ZERO is the shared
 * instance.
 */
package unnamed;

public final class ZeroSpacer extends SpacerBase {
    public static final ZeroSpacer ZERO = new ZeroSpacer(0, 0, 3);

    public ZeroSpacer(int first, int second, int third) {
        super(first, second, third);
    }

    @Override
    public final void execute(final MeasureContext context, final LayoutArrangement arrangement, final Sizer sizer, final LayoutConstraints constraints, final MeasureInfo measureInfo) {
        sizer.advance(0);
        return;
    }
}
