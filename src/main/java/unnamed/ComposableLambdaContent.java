/*
 * Composable content lambda that emits a single layout node around its content slot. When the
 * composer says it must run, it builds the modifier chain from state, a value adjusted from offset
 * and scale, elevation in pixels, the text style, then a clickable shape with an indication. It
 * then opens the node, sets the measure policy, scope, key hash and materialized modifier, runs
 * the content, and closes the node. Otherwise it calls skip.
 */
package unnamed;

import kotlin.Unit;

/** Emits a container node with the given modifier chain around the content. */
public final class ComposableLambdaContent implements ErrorCallback {
    public final ComposeState state;
    public final TextStyleSpec textStyle;
    public final long offset;
    public final float scale;
    public final Shape shape;
    public final boolean enabled;
    public final Callback onClick;
    public final float elevation;
    public final ErrorCallback content;

    public ComposableLambdaContent(ComposeState state, TextStyleSpec textStyle, long offset, float scale, Shape shape, boolean enabled, Callback onClick, float elevation, ErrorCallback content) {
        this.state = state;
        this.textStyle = textStyle;
        this.offset = offset;
        this.scale = scale;
        this.shape = shape;
        this.enabled = enabled;
        this.onClick = onClick;
        this.elevation = elevation;
        this.content = content;
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        ComposerScope composerScope = (ComposerScope) composer;
        int flags = ((Number) changed).intValue();
        // The low bit of flags is passed together with whether the two low bits differ from 2:
        // flags 2 gives (0, false), flags 3 gives (1, true), and flags 0 gives (0, true).
        if (composerScope.shouldExecute(flags & 1, (flags & 3) != 2)) {
            ContentColor contentColor = ContentColors.DEFAULT;
            EmptyModifier emptyModifier = EmptyModifier.INSTANCE;
            ComposeState merged = state.then(emptyModifier);
            long color = OffsetUtils.adjust(offset, scale, composerScope);
            Object density = composerScope.consume(LocalKeys.DENSITY);

            // Elevation is converted to pixels with the density read from the composition locals
            // before decorate uses it.
            float px = ((DensityHolder) density).toPx(elevation);
            ComposeState decorated = OffsetUtils.decorate(merged, textStyle, color, null, px);

            ResultCallbackHolder indication = ResultCallbacks.create();

            ComposeState textStyleState = FontCallback.asContainer(
                    FontCallback.withClick(decorated, shape, indication, enabled, null, onClick, 24));

            SpecHolder policy = ComposeBuilderHelper.measurePolicy(ContentKeys.ALIGNMENT, true);
            int keyHash = CompositeKeys.hash(composerScope);
            Scope scope = composerScope.currentScope();
            ComposeState materialized = FontCallback.materialize(composerScope, textStyleState);
            NodeFactories.CONSTRUCTOR.getClass();
            // startNode comes before createNode or useNode, and endNode(true) comes after the
            // content, so each run emits exactly one balanced node.
            composerScope.startNode();

            // On first insertion a new node is created; on recomposition the existing node is
            // reused.
            if (composerScope.inserting) {
                composerScope.createNode();
            } else {
                composerScope.useNode();
            }

            ComposeLambdaSupport.set(ContentKeys.SET_MODIFIER, composerScope, policy);

            ComposeLambdaSupport.set(ContentKeys.SET_DENSITY, composerScope, scope);

            Setter setter2 = ContentKeys.SET_CONTENT;
            // The key hash is written only while inserting, or when it differs from the remembered
            // value.
            if (composerScope.inserting || !Equality.areEqual(composerScope.rememberedValue(), keyHash)) {
                HashUtil.updateKeyHash(keyHash, composerScope, keyHash, setter2);
            }

            ComposeLambdaSupport.set(ContentKeys.SET_STATE, composerScope, materialized);

            Integer zero = 0;
            // The content slot is always invoked with 0 as its flags.
            this.content.invoke(composerScope, zero);

            composerScope.endNode(true);
        } else {
            composerScope.skip();
        }
        return Unit.INSTANCE;
    }
}
