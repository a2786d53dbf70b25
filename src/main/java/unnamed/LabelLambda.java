/*
 * Composable lambda that shows its text through RippleHost.show. Kind 0 passes a remembered state
 * built once from a DefaultAction, and any other kind passes no state. Both skip to the group end
 * when the composer says nothing needs to run.
 */
package unnamed;

public final class LabelLambda implements ErrorCallback {
  public final byte kind;
  public final String text;

  public LabelLambda(String text, byte kind) {
      this.kind = kind;
      this.text = text;
  }

  @Override
  public final Object invoke(Object composer, Object changed) {
      switch (this.kind) {
        default: {
            ComposerScope composerScope = (ComposerScope) composer;
            int flags = ((Number) changed).intValue();
            // Running is forced unless the low two bits of the flags equal 2, as with 2 or 6; only
            // then may shouldRun skip.
            if (composerScope.shouldRun(flags & 1, (flags & 3) != 2)) {
                RippleHost.show(this.text, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composerScope, 0, 0, 262142);
            } else {
                composerScope.skipToGroupEnd();
            }
            return UnitResult.INSTANCE;
        }
        case 0: {
            ComposerScope composerScope2 = (ComposerScope) composer;
            int flags2 = ((Number) changed).intValue();
            if (composerScope2.shouldRun(flags2 & 1, (flags2 & 3) != 2)) {
                Object remembered = composerScope2.rememberedValue();
                // The first composition stores a DefaultAction, so later recompositions reuse the
                // same callback for the state.
                if (remembered == NoOpHolder.EMPTY) {
                    remembered = new DefaultAction((byte) 1);
                    composerScope2.updateRememberedValue(remembered);
                }
                ResultCallback resultCallback = (ResultCallback) remembered;
                ComposeState state = StateBuilders.build(RememberContext.DEFAULT, resultCallback);
                RippleHost.show(this.text, state, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composerScope2, 0, 0, 262140);
            } else {
                composerScope2.skipToGroupEnd();
            }
            return UnitResult.INSTANCE;
        }
      }
  }
}
