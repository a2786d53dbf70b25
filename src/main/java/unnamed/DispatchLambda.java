/*
 * Composable lambda holding the arguments of one of two content calls. The picker constructor sets
 * kind 0, and invoke forwards its fields to PickerBar.content. The slot constructor sets kind 1,
 * and invoke forwards its fields to FontFileReader.layout. Fields are kept as Object and cast back
 * in invoke, so each field's meaning depends on kind.
 */
package unnamed;

import java.util.Locale;

public final class DispatchLambda implements ErrorCallback {
  public final byte kind;
  public final Object primary;
  public final FunctionValue secondary;
  public final long timestamp;
  public final Object tertiary;
  public final Object callback;
  public final Object callbackAlt;
  public final Object state;
  public final Object locale;

  /**
   * Maps secondaryField to secondary, tertiaryField to tertiary, initialValue to callback,
   * compositionType to callbackAlt, interopID to state and the locale to locale; the trailing int
   * is ignored.
   */
  public DispatchLambda(PickerModel primaryField, ResultCallback secondaryField, long timestamp, Long tertiaryField, PickerRange initialValue, PickerColors compositionType, PickerFormatter interopID, Locale localContextProvider, int ignored) {
      this.kind = 0;
      this.primary = primaryField;
      this.secondary = secondaryField;
      this.timestamp = timestamp;
      this.tertiary = tertiaryField;
      this.callback = initialValue;
      this.callbackAlt = compositionType;
      this.state = interopID;
      this.locale = localContextProvider;
  }

  /**
   * Here callback and callbackAlt take the two ErrorCallbacks, state takes the SlotStyle and
   * locale takes a third ComposableSlot; the trailing int is ignored.
   */
  public DispatchLambda(
        ComposableSlot primary,
        ComposableSlot secondary,
        ComposeState tertiary,
        ErrorCallback callback,
        ErrorCallback callbackAlt,
        SlotStyle valueRetriever,
        long timestamp,
        ComposableSlot locale,
        int ignored
    ) {
        this.kind = 1;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.callback = callback;
        this.callbackAlt = callbackAlt;
        this.state = valueRetriever;
        this.timestamp = timestamp;
        this.locale = locale;
    }

  @Override
  public final Object invoke(Object composer, Object changed) {
      switch (this.kind) {
        // Serves kind 1, since only the picker constructor sets 0.
        default: {
            ComposableSlot slot = (ComposableSlot) this.primary;
            ComposableSlot composableSlot = (ComposableSlot) this.secondary;
            ComposeState composeState = (ComposeState) this.tertiary;
            ErrorCallback errorCallback = (ErrorCallback) this.callback;
            ErrorCallback errorCallback2 = (ErrorCallback) this.callbackAlt;
            SlotStyle style = (SlotStyle) this.state;
            ComposableSlot composableSlot2 = (ComposableSlot) this.locale;
            ComposerScope composerScope = (ComposerScope) composer;
            ((Integer) changed).getClass();
            // The change flags come from a fixed constant, not from the value passed in as
            // changed.
            int flags = FontFileReader.changedFlags(1);
            FontFileReader.layout(slot, composableSlot, composeState, errorCallback, errorCallback2, style, this.timestamp, composableSlot2, composerScope, flags);
            return UnitResult.INSTANCE;
        }
        case 0: {
            PickerModel model = (PickerModel) this.primary;
            ResultCallback resultCallback = (ResultCallback) this.secondary;
            Long selection = (Long) this.tertiary;
            PickerRange initialValue = (PickerRange) this.callback;
            PickerColors compositionType = (PickerColors) this.callbackAlt;
            PickerFormatter interopID = (PickerFormatter) this.state;
            Locale localContextProvider = (Locale) this.locale;
            ComposerScope composerScope = (ComposerScope) composer;
            ((Integer) changed).getClass();
            int flags = FontFileReader.changedFlags(221185);
            // The timestamp sits between the callback and the selection, as PickerBar.content
            // expects.
            PickerBar.content(model, resultCallback, this.timestamp, selection, initialValue, compositionType, interopID, localContextProvider, composerScope, flags);
            return UnitResult.INSTANCE;
        }
      }
  }
}
