/*
 * Holds shared spring presets and spec builders, plus a composable that calls a callback when an
 * animated value returns to its initial state. The builders wrap a spring in a SpringState, either
 * as a float spec or as an Anim around a SlideOffset. observeValueChange keeps two remembered
 * slots across passes and records a restart block with its own arguments.
 */
package unnamed;

import java.util.Map;

public abstract class AnimationSpecs {
    public static final SpringConfig defaultSpring;
    public static final SpringSpec offsetSpring;
    public static final SpringSpec floatSpring;
    public static final SpringSpec alphaSpring;
    public static final SpringSpec scaleSpring;

    static {
        Curves start = Curves.start;
        Curves end = Curves.end;
        defaultSpring = new SpringConfig(start, end);
        offsetSpring = SpringFactory.spring(0.0F, 400.0F, null, 5);
        floatSpring = SpringFactory.spring(0.0F, 400.0F, null, 5);
        Map thresholds = VisibilityThresholds.byType;
        // 4294967297L packs the pair (1, 1) as the visibility threshold.
        alphaSpring = SpringFactory.spring(0.0F, 400.0F, new ScaleTransform(4294967297L), 1);
        scaleSpring = SpringFactory.spring(0.0F, 400.0F, new OffsetTransform(4294967297L), 1);
    }

    public static final void observeValueChange(ValueState state, Callback onReachedInitialValue, ComposerScope composer, int changed) {
        composer.startRestartGroup(-1186853286);
        int dirty;
        // If changed has no bits in 6, the state's change test adds 4 or 2; if it has none in 48,
        // the callback test adds 32 or 16. Example: changed 0 with nothing changed gives 18, so
        // (18 & 19) == 18 and the second skip argument is false; a changed state gives 20 and
        // true.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(state) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 48) == 0) {
            dirty |= composer.changedInstance(onReachedInitialValue) ? 32 : 16;
        }
        if (composer.skipping(dirty & 1, (dirty & 19) != 18)) {
            FlagState cancelState = state.cancelState;
            FlagState previousState = state.previousState;
            boolean animationCancelled = cancelState.getValue() != null;
            // The callback fires when the current state equals the previous one and no
            // cancellation is pending.
            if (Equality.areEqual(state.currentState(), previousState.getValue()) && !animationCancelled) {
                onReachedInitialValue.invoke();
            }
            // Slots are read in a fixed order, the boolean flag first and then the previous value.
            // They are filled on the first pass only, so the same arrays persist and are mutated
            // in place.
            Object cancelledSlot = composer.nextSlot();
            EmptyState empty = NoOpHolder.EMPTY;
            if (cancelledSlot == empty) {
                cancelledSlot = new boolean[]{animationCancelled};
                composer.updateSlot(cancelledSlot);
            }
            boolean[] wasAnimationCancelled = (boolean[]) cancelledSlot;
            Object previousSlot = composer.nextSlot();
            if (previousSlot == empty) {
                previousSlot = new Object[1];
                composer.updateSlot(previousSlot);
            }
            Object[] lastPreviousValue = (Object[]) previousSlot;
            // A new previous value also fires the callback, unless a cancellation is pending now
            // or was pending at the last pass; the new value is then recorded.
            if (!Equality.areEqual(lastPreviousValue[0], previousState.getValue())) {
                if (!animationCancelled && !wasAnimationCancelled[0]) {
                    onReachedInitialValue.invoke();
                }
                lastPreviousValue[0] = previousState.getValue();
            }
            wasAnimationCancelled[0] = animationCancelled;
        } else {
            composer.skipToGroupEnd();
        }
        ScopeHandle scope = composer.recordScope();
        if (scope != null) {
            // The recorded block reruns this function with the same state, callback and changed
            // value.
            scope.block = new ValueObserver(state, onReachedInitialValue, changed);
        }
    }

    public static EnterTransition createFloatSpringSpec(FloatSpec springSpec, int defaults) {
        // Bit 1 of defaults replaces the passed spec with the default spring, ignoring the
        // argument.
        FloatSpec spec = (defaults & 1) != 0 ? SpringFactory.spring(0.0F, 400.0F, null, 5) : springSpec;
        return new EnterTransition(new SpringState(new FloatSpecImpl(0.0F, spec), null, null, null, null, 126));
    }

    public static final ExitTransition createScaleSpec(SpringSpec springSpec, ResultCallback toAnimationSpec) {
        SlideOffset offset = new SlideOffset(toAnimationSpec, (byte) 3);
        return new ExitTransition(new SpringState(null, new Anim(offset, springSpec), null, null, null, 125));
    }

    public static final EnterTransition createOffsetSpec(SpringSpec springSpec, ResultCallback toAnimationSpec) {
        SlideOffset offset = new SlideOffset(toAnimationSpec, (byte) 2);
        return new EnterTransition(new SpringState(null, new Anim(offset, springSpec), null, null, null, 125));
    }

    public static ExitTransition createSpringSpec(FloatSpec springSpec, int defaults) {
        FloatSpec spec = (defaults & 1) != 0 ? SpringFactory.spring(0.0F, 400.0F, null, 5) : springSpec;
        return new ExitTransition(new SpringState(new FloatSpecImpl(0.0F, spec), null, null, null, null, 126));
    }
}
