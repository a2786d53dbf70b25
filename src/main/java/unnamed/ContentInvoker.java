/*
 * Restart callback that calls ContentComposables.content again with the captured arguments, the
 * composer given as the first argument and updated changed flags.
 */
package unnamed;

import kotlin.Unit;

public final class ContentInvoker implements ErrorCallback {
    public final ContentSpec content;
    public final boolean flag;
    public final ContentStyle style;
    public final boolean enabled;
    public final long time;
    public final float scale;
    public final ComposeState shape;
    public final int changed;

    public ContentInvoker(final ContentSpec content, final boolean flag, final ContentStyle style, final boolean enabled, final long time, final float scale, final ComposeState shape, final int changed) {
        this.content = content;
        this.flag = flag;
        this.style = style;
        this.enabled = enabled;
        this.time = time;
        this.scale = scale;
        this.shape = shape;
        this.changed = changed;
    }

    @Override
    public final Object invoke(final Object composer, final Object changedArgument) {
        ((Integer) changedArgument).getClass();
        // Sets bit 0 of the captured flags before they go through updateChangedFlags. For example,
        // changed 6 becomes 7, and 7 stays 7.
        final int changedFlags = this.changed | 1;
        final ComposerScope composerScope = (ComposerScope) composer;

        // Arguments are passed in the same order as the fields, followed by the composer and the
        // flags.
        ContentComposables.content(this.content, this.flag, this.style, this.enabled, this.time, this.scale, this.shape, composerScope, FontFileReader.updateChangedFlags(changedFlags));

        return Unit.INSTANCE;
    }
}
