/*
 * Replays TransformedContent.render with the stored transformation and content slot, using the
 * composer scope it is invoked with. The stored changed byte gets bit 1 set and goes through
 * FontFileReader.updateChangedFlags before rendering.
 */
package unnamed;

import kotlin.Unit;

public final class FlaggedInvoker implements ErrorCallback {
    public final byte changed;
    public final ComposableSlot content;
    public final Transformation field;

    public FlaggedInvoker(Transformation transformation, ComposableSlot composableSlot, int changed) {
        this.field = transformation;
        this.content = composableSlot;
        this.changed = (byte) changed;
    }

    @Override // unnamed.ErrorCallback
    public final Object invoke(Object composer, Object changedArgument) {
        ComposerScope composerScope = (ComposerScope) composer;
        ((Integer) changedArgument).getClass();
        int flags = FontFileReader.updateChangedFlags(this.changed | 1);
        TransformedContent.render(this.field, this.content, composerScope, flags);
        return Unit.INSTANCE;
    }
}
