/*
 * Replays PickerSurface.render with the enabled flag, shape path, action, decay spec and content
 * slot captured at construction, using the composer scope passed to invoke.
 */
package unnamed;

import kotlin.Unit;

public final class CompositionInvoker implements ErrorCallback {
    public final LambdaAction action;
    public final ComposableSlot content;
    public final DecaySpec decay;
    public final boolean enabled;
    public final int changed;
    public final ShapePath path;

    public CompositionInvoker(boolean enabled, ShapePath shapePath, LambdaAction lambdaAction, DecaySpec decaySpec, ComposableSlot composableSlot, int changed) {
        this.enabled = enabled;
        this.path = shapePath;
        this.action = lambdaAction;
        this.decay = decaySpec;
        this.content = composableSlot;
        this.changed = changed;
    }

    @Override // unnamed.ErrorCallback
    public final Object invoke(Object composer, Object changedArgument) {
        ComposerScope composerScope = (ComposerScope) composer;
        ((Integer) changedArgument).getClass();
        // The Integer argument is only checked for null. The render flags come from the stored
        // changed value with bit 1 forced on, passed through FontFileReader.updateChangedFlags.
        int flags = FontFileReader.updateChangedFlags(this.changed | 1);
        PickerSurface.render(this.enabled, this.path, this.action, this.decay, this.content, composerScope, flags);
        return Unit.INSTANCE;
    }
}
