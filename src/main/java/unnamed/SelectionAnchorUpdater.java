/*
 * Publishes selection-handle semantics: it reads the current position and stores a HandleInfo
 * under SelectionProperties.HANDLE_INFO on the receiver it is given.
 */
package unnamed;

import kotlin.Unit;

public final class SelectionAnchorUpdater implements ResultCallback {
    public final PositionSource state;
    public final boolean handlesLtr;
    public final boolean isStartHandle;

    public SelectionAnchorUpdater(PositionSource positionSource, boolean isStartHandle, boolean handlesLtr) {
        this.state = positionSource;
        this.isStartHandle = isStartHandle;
        this.handlesLtr = handlesLtr;
    }

    @Override // unnamed.ResultCallback
    public final Object invoke(Object semantics) {
        SemanticsReceiver receiver = (SemanticsReceiver) semantics;
        long position = this.state.position();
        // The kind follows isStartHandle and the direction follows handlesLtr. The last flag is
        // false only when the position, with the top bit of each 32-bit half cleared, equals the
        // fixed constant.
        receiver.set(SelectionProperties.HANDLE_INFO, new HandleInfo(this.isStartHandle ? HandleKind.SelectionStart : HandleKind.SelectionEnd, position, this.handlesLtr ? HandleDirection.Left : HandleDirection.Right, (0x7fffffff7fffffffL & position) != 9205357640488583168L));
        return Unit.INSTANCE;
    }
}
