/*
 * Composable body that draws a clickable icon whose look depends on checked. When size holds a
 * real value, the icon sits inside a Box layout node sized to that width and height, with the
 * alignment chosen by checked. Otherwise it renders directly with the caller's modifier. In both
 * branches the click callback is remembered in the composer and rebuilt only when source changes.
 */
package unnamed;

public final class AnimatedIconContent implements ErrorCallback {
    public final long size;
    public final boolean checked;
    public final UiModifier modifier;
    public final StateSource source;

    public AnimatedIconContent(final long size, final boolean checked, final UiModifier modifier, final StateSource source) {
        this.size = size;
        this.checked = checked;
        this.modifier = modifier;
        this.source = source;
    }

    @Override
    public final Object invoke(final Object arg, final Object arg2) {
        final NodeComposer composer = (NodeComposer) arg;
        final int changedFlags = (Integer) arg2;
        // When bit 0 is clear and the low two bits equal 2, no parameter changed. shouldExecute
        // may then skip, and skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute(changedFlags & 0x1, (changedFlags & 0x3) != 0x2)) {
            final long size = this.size;
            final boolean checked = this.checked;
            final UiModifier modifier = this.modifier;
            final StateSource source = this.source;
            final EmptyState empty = ComposerValues.EMPTY;
            // both halves NaN: no fixed size
            if (size != 9205357640488583168L) {
                // The two branches use different replace-group keys, so switching between sized
                // and unsized output discards the old slots instead of reusing them.
                composer.startReplaceGroup(3458246);
                final BoxAlignment alignment = checked ? Alignments.ALTERNATE : Alignments.DEFAULT;
                final UiModifier sized = ModifierUtils.withSize(modifier, SizeUtils.widthOf(size), SizeUtils.heightOf(size), 0.0f, 0.0f, 12);
                final LayoutPolicy policy = BoxLayout.measurePolicy(alignment, ComposeNodes.PROPAGATE_MIN, composer, 0);
                final int keyHash = Long.hashCode(composer.compoundKeyHash);
                final CompositionLocals locals = composer.currentCompositionLocalMap();
                final UiModifier materialized = ModifierMaterializer.materialize(composer, sized);
                ComposeDefaults.INSTANCE.getClass();
                // On the first composition, inserting is true and a new layout node is created.
                // Later recompositions reuse the existing node.
                composer.startReusableNode();
                if (composer.inserting) {
                    composer.createNode();
                }
                else {
                    composer.useNode();
                }
                // Applies the measure policy, composition locals, key hash and materialized
                // modifier to the node that was just created or reused.
                KeyBase.set(ComposeNodes.SET_POLICY, composer, policy);
                KeyBase.set(ComposeNodes.SET_LOCALS, composer, locals);
                KeyBase.set(ComposeNodes.SET_KEY_HASH, composer, keyHash);
                KeyBase.updateKeyHash(composer);
                KeyBase.set(ComposeNodes.SET_MODIFIER, composer, materialized);
                final boolean changed = composer.changed(source);
                Object remembered = composer.rememberedValue();
                // The remembered value is the empty sentinel on first composition. Either that or
                // a changed source forces a new IconStateAction.
                if (changed || remembered == empty) {
                    remembered = new IconStateAction(source, (byte) 0);
                    composer.updateRememberedValue(remembered);
                }
                final Callback callback = (Callback) remembered;
                ClickableHelper.render(BaseModifier.INSTANCE, callback, checked, composer, 6);
                // Closes the reusable node and then the replace group, mirroring the order in
                // which they were opened.
                composer.endGroup(true);
                composer.endGroup(false);
            }
            else {
                composer.startReplaceGroup(4389176);
                final boolean changed = composer.changed(source);
                Object remembered = composer.rememberedValue();
                if (changed || remembered == empty) {
                    remembered = new IconStateAction(source, (byte) 1);
                    composer.updateRememberedValue(remembered);
                }
                ClickableHelper.render(modifier, (Callback) remembered, checked, composer, 0);
                composer.endGroup(false);
            }
        }
        else {
            composer.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }
}
