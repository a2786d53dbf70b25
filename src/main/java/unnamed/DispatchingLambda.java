/*
 * Bundles about twenty unrelated two-argument callbacks into one class, chosen by the kind byte.
 * Each branch casts the captured first and second values and the call arguments p1 and p2 to the
 * types it needs. It then either runs a composable body against a ComposerScope, routes an event,
 * draws, starts a credential request or builds a selection menu. Most branches return
 * UnitResult.INSTANCE, and a few return their delegate's result. Any Throwable raised inside a
 * branch is rethrown unchanged through sneakyThrow.
 */
package unnamed;

import android.app.Activity;
import android.app.RemoteAction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.view.textclassifier.TextClassification;

import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CredentialProviderFactory;
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;

import dev.exact.canvas.ExactPicker;
import dev.exact.canvas.ExactView;
import dev.exact.canvas.FrameworkPickers;
import dev.exact.canvas.Presence;

import java.nio.IntBuffer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class DispatchingLambda implements ErrorCallback {
    /**
     * Selects the branch in invoke: values 0 to 19 each have their own case, and every other value
     * takes the selection-menu default branch.
     */
    public final byte kind;
    /**
     * Captured values are cast to a different type in each branch, so a kind paired with values of
     * the wrong types fails with ClassCastException inside invoke, and that exception is rethrown
     * unchanged.
     */
    public final Object first;
    public final Object second;

    /**
     * Stores kind and both captured values; the int argument is not kept, so both constructors
     * build equal-behaving instances from the same kind and values.
     */
    public DispatchingLambda(byte kind, int ignored, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        try {
            // This sentinel is what nextSlot returns for a slot that was never filled; branches 5
            // and 11 compare against it to decide whether to create and store a fresh value.
            EmptyState empty = NoOpHolder.EMPTY;
            switch (this.kind) {
                case 0:
                    // Item idx is written and an update is signalled only when its id is not in
                    // the filter's ignored set; ignored items still return Unit and emit nothing.
                    SelectionFilter filter = (SelectionFilter) this.first;
                    ContentCaptureTracker writer = (ContentCaptureTracker) this.second;
                    int idx = (Integer) p1;
                    SelectionItem item = (SelectionItem) p2;
                    if (!filter.ignored.contains(item.id)) {
                        writer.putObject(idx, item);
                        // The signal follows the write, so the item is already stored when the
                        // update is emitted.
                        writer.updates.tryEmit(UnitResult.INSTANCE);
                    }
                    return UnitResult.INSTANCE;
                case 1:
                    // Cases 1 to 4 and 6 only unpack the composer and forward both captured values
                    // with the same changedFlags(1) argument; cases 18 and 19 do the same with
                    // changedFlags(49).
                    ComposerScope scope = (ComposerScope) p1;
                    Equality.bindState((ComposeState) this.first, (ErrorCallback) this.second, scope, FontFileReader.changedFlags(1));
                    return UnitResult.INSTANCE;
                case 2:
                    ComposerScope scope2 = (ComposerScope) p1;
                    Closer.bind((ComposeState) this.first, (ResultCallback) this.second, scope2, FontFileReader.changedFlags(1));
                    return UnitResult.INSTANCE;
                case 3:
                    ComposerScope scope3 = (ComposerScope) p1;
                    ((ScopeHolder) this.first).scopes((Content) this.second, scope3, FontFileReader.changedFlags(1));
                    return UnitResult.INSTANCE;
                case 4:
                    ComposerScope scope4 = (ComposerScope) p1;
                    ((Pointer) this.first).draw((EmojiMetadataRepo) this.second, scope4, FontFileReader.changedFlags(1));
                    return UnitResult.INSTANCE;
                case 5:
                    TextContextMenuHolder holder = (TextContextMenuHolder) this.first;
                    TextContextMenuState menuState = (TextContextMenuState) this.second;
                    ComposerScope scope5 = (ComposerScope) p1;
                    int changedFlags = (Integer) p2;
                    // The skip check takes bit 0 of changedFlags and whether its low two bits
                    // equal 2. Flags of 2 give false for the second argument and flags of 3 give
                    // true; when the check fails, the whole group is skipped.
                    if (scope5.skipping(changedFlags & 1, (changedFlags & 3) != 2)) {
                        boolean holderChanged = scope5.changed(holder);
                        Object dataState = scope5.nextSlot();
                        // The derived state is rebuilt only when the holder changed or the slot
                        // was never filled; otherwise the stored one is reused, and its current
                        // value is read on every pass.
                        if (holderChanged || dataState == empty) {
                            dataState = StateFactory.derivedStateOf(new DataProvider(0, holder, TextContextMenuHolder.class, "data",
                                    "data()Landroidx/compose/foundation/text/contextmenu/data/TextContextMenuData;",
                                    0, (byte) 1));
                            scope5.updateSlot(dataState);
                        }
                        TextFieldDraw.draw(menuState, (ContextMenuData) ((ComposeState) dataState).getValue(), scope5, 0);
                    } else {
                        scope5.skipToGroupEnd();
                    }
                    return UnitResult.INSTANCE;
                case 6:
                    ComposerScope scope6 = (ComposerScope) p1;
                    TextFieldDraw.draw((TextContextMenuState) this.first, (ContextMenuData) this.second, scope6, FontFileReader.changedFlags(1));
                    return UnitResult.INSTANCE;
                case 7:
                    // Cases 7, 8, 12 and 17 return their delegate's result rather than Unit, with
                    // p1 and p2 unboxed or cast as that delegate expects.
                    return ExactView.ingestRange((ExactView) this.first, (IntBuffer) this.second, (Integer) p1, (Integer) p2);
                case 8:
                    return FrameworkPickers.isTimeAllowed((ExactPicker) this.first, (LocalDate) this.second, (Integer) p1, (Integer) p2);
                case 9:
                    ActionSink sink = (ActionSink) this.first;
                    ComposeLoop loop = (ComposeLoop) this.second;
                    int step = (Integer) p1;
                    // Events are routed by type. ActionEvent is queued on the sink, and
                    // DismissEvent and unknown types are dropped. SignalEvent and ScopeHandle are
                    // first sent to the loop at this step, then forgotten or released.
                    if (p2 instanceof ActionEvent) {
                        ActionEvent event = (ActionEvent) p2;
                        sink.events.add(event);
                    } else if (!(p2 instanceof DismissEvent)) {
                        if (p2 instanceof SignalEvent) {
                            Equality.sendEvent(loop, step, p2);
                            sink.forget((SignalEvent) p2);
                        } else if (p2 instanceof ScopeHandle) {
                            Equality.sendEvent(loop, step, p2);
                            ((ScopeHandle) p2).release();
                        }
                    }
                    return UnitResult.INSTANCE;
                case 10:
                    ToggleState toggleState = (ToggleState) this.first;
                    ErrorCallback content = (ErrorCallback) this.second;
                    ComposerScope scope7 = (ComposerScope) p1;
                    int changedFlags2 = (Integer) p2;
                    if (scope7.skipping(changedFlags2 & 1, (changedFlags2 & 3) != 2)) {
                        // The boxed visibility value keys the group and the unboxed copy chooses
                        // the branch; a null state value fails when it is unboxed.
                        Boolean visibleValue = (Boolean) toggleState.state.getValue();
                        boolean visible = visibleValue;
                        scope7.startKeyGroup(visibleValue);
                        boolean changed = scope7.changed(visible);
                        if (visible) {
                            content.invoke(scope7, 0);
                        } else {
                            // Hidden content: deactivate the rest of the group instead of composing it.
                            if (scope7.groupNodeCount != 0) {
                                RuntimeChecks.fail("No nodes can be emitted before calling deactivateToEndGroup");
                            }
                            // While inserting there is nothing to deactivate, so nothing is done.
                            // When visibility did not change, the reader just skips the group.
                            // Only a change flushes pending changes, queues DEACTIVATE, drops
                            // invalidations between the group's start and end, and then skips.
                            if (!scope7.inserting) {
                                if (!changed) {
                                    scope7.skipReaderToGroupEnd();
                                } else {
                                    GroupReader reader = scope7.reader;
                                    int start = reader.currentGroup;
                                    int end = reader.currentEnd;
                                    ChangeWriter changeWriter = scope7.changeWriter;
                                    // Pending changes are flushed before DEACTIVATE is pushed, so
                                    // the deactivation is queued after them.
                                    changeWriter.flushPending(false);
                                    changeWriter.changes.operations.push(OpCodes.DEACTIVATE);
                                    Equality.removeRange(scope7.invalidations, start, end);
                                    scope7.reader.skipToGroupEnd();
                                }
                            }
                        }
                        // Leaving the group that started reuse ends reuse, with -1 meaning no
                        // reusing group.
                        if (scope7.reusing && scope7.reader.parent == scope7.reusingGroup) {
                            scope7.reusingGroup = -1;
                            scope7.reusing = false;
                        }
                        // Closes the group opened by startKeyGroup in both the visible and hidden
                        // paths.
                        scope7.endReplaceable(false);
                    } else {
                        scope7.skipToGroupEnd();
                    }
                    return UnitResult.INSTANCE;
                case 11:
                    LazyState lazyState = (LazyState) this.first;
                    LazyKey lazyKey = (LazyKey) this.second;
                    ComposerScope scope8 = (ComposerScope) p1;
                    int changedFlags3 = (Integer) p2;
                    if (scope8.skipping(changedFlags3 & 1, (changedFlags3 & 3) != 2)) {
                        ItemProvider itemProvider = (ItemProvider) lazyState.provider.invoke();
                        int itemIndex = lazyKey.index;
                        Object key = lazyKey.value;
                        // The cached index is stale when the item moved; look the key up again.
                        if (itemIndex >= itemProvider.size() || !itemProvider.keyAt(itemIndex).equals(key)) {
                            itemIndex = itemProvider.indexOf(key);
                            // A failed lookup leaves the cached index untouched and composes an
                            // empty group instead of the item. Example: a cached index of 5 with 3
                            // items fails the size test, so indexOf runs, and a found index of 1
                            // is written back.
                            if (itemIndex != -1) {
                                lazyKey.index = itemIndex;
                            }
                        }
                        if (itemIndex != -1) {
                            // The two branches open different group keys, so the item case and the
                            // empty case stay distinct.
                            scope8.startReplaceable(-1664741271);
                            NodeDelegate.renderItem(itemProvider, lazyState.owner, itemIndex, lazyKey.value, scope8, 0);
                            scope8.endReplaceable(false);
                        } else {
                            scope8.startReplaceable(-1664505826);
                            scope8.endReplaceable(false);
                        }
                        // KeyCallback is recreated only when the lazyKey instance changes or the
                        // slot is empty, and is then passed with the key to Closer.remember.
                        boolean keyChanged = scope8.changedInstance(lazyKey);
                        Object keyCallback = scope8.nextSlot();
                        if (keyChanged || keyCallback == empty) {
                            keyCallback = new KeyCallback(lazyKey, (byte) 3);
                            scope8.updateSlot(keyCallback);
                        }
                        Closer.remember(key, (ResultCallback) keyCallback, scope8);
                    } else {
                        scope8.skipToGroupEnd();
                    }
                    return UnitResult.INSTANCE;
                case 12:
                    // Wraps the lazy state and the placement argument in a LazyBlock and returns
                    // the runner's measure result for the bounds value.
                    return ((Runner) this.second).measure(new LazyBlock((LazyState) this.first, (PlacementHolder) p1), ((MeasureBounds) p2).value);
                case 13:
                    ComposerScope scope9 = (ComposerScope) p1;
                    int changedFlags4 = (Integer) p2;
                    if (scope9.skipping(changedFlags4 & 1, (changedFlags4 & 3) != 2)) {
                        ((ComposableSlot) this.first).invoke((ViewHolder) this.second, scope9, 0);
                    } else {
                        scope9.skipToGroupEnd();
                    }
                    return UnitResult.INSTANCE;
                case 14:
                    String placeholderText = (String) this.first;
                    ComposeState themeState = (MutableStateHolder) this.second;
                    ComposerScope scope10 = (ComposerScope) p1;
                    int changedFlags5 = (Integer) p2;
                    if (scope10.skipping(changedFlags5 & 1, (changedFlags5 & 3) != 2)) {
                        // A null placeholder falls back to the theme color read from themeState;
                        // otherwise the text is composed. Each branch opens its own replaceable
                        // group, and both are closed by the shared endReplaceable.
                        if (placeholderText == null) {
                            scope10.startReplaceable(-1940698965);
                            EmptyState.defaults.apply(((ThemeState) themeState.getValue()).color, 384, scope10, null);
                        } else {
                            scope10.startReplaceable(-1940698421);
                            TextComposables.text(placeholderText, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, scope10, 0, 0, 262142);
                        }
                        scope10.endReplaceable(false);
                    } else {
                        scope10.skipToGroupEnd();
                    }
                    return UnitResult.INSTANCE;
                case 15:
                    LayerCoordinator coordinator = (LayerCoordinator) this.first;
                    DrawLambda drawBlock = (DrawLambda) this.second;
                    Cont canvas = (Cont) p1;
                    Pass layer = (Pass) p2;
                    LayoutNodeEntity layoutNode = coordinator.layoutNode;
                    // Canvas and layer are stored before observing reads, so the draw block run
                    // under observeReads can reach them; a detached node only sets drawSkipped.
                    if (layoutNode.isAttached()) {
                        coordinator.drawCanvas = canvas;
                        coordinator.drawLayer = layer;
                        SnapshotObserver snapshotObserver = ((OwnerView) Owners.requireOwner(layoutNode)).getSnapshotObserver();
                        CommitCallback onCommit = LayerCoordinator.ON_COMMIT;
                        // Track state reads of the draw block so the layer redraws when they change.
                        snapshotObserver.observer.observeReads(coordinator, onCommit, drawBlock);
                        coordinator.drawSkipped = false;
                    } else {
                        coordinator.drawSkipped = true;
                    }
                    return UnitResult.INSTANCE;
                case 16:
                    JSONObject obj = (JSONObject) this.first;
                    PasskeyExtension settings = (PasskeyExtension) this.second;
                    CancellationSignal token = (CancellationSignal) p1;
                    ResultCallback callback = (ResultCallback) p2;
                    // The request carries the JSON text of obj, while obj itself is also handed to
                    // CredentialCallback.
                    String jsonString = obj.toString();
                    CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(jsonString);
                    Activity activity = settings.getContext().getActivity();
                    CredentialManager value = (CredentialManager) settings.credentialManagerLazy.getValue();
                    Executor mainExecutor = activity.getMainExecutor();
                    CredentialCallback credentialCallback = new CredentialCallback(callback, settings, activity, token, obj);
                    // Failures are reported through credentialCallback.onError rather than thrown,
                    // checked in order: no provider found, then a watch device. Only when both
                    // checks pass does the provider create the credential, delivering on the
                    // activity's main executor.
                    // The manager was created from the extension context's application, the context its factory
                    // reads.
                    CredentialProvider provider = new CredentialProviderFactory(settings.getContext().getApplication()).getBestAvailableProvider(request, true);
                    if (provider == null) {
                        credentialCallback.onError(new CreateCredentialProviderConfigurationException("createCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"));
                    } else if (activity.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                        credentialCallback.onError(new CreateCredentialUnsupportedException("createCredential is not supported on this device"));
                    } else {
                        provider.onCreateCredential(activity, request, token, mainExecutor, credentialCallback);
                    }
                    return UnitResult.INSTANCE;
                case 17:
                    return Presence.onPrompt((ModuleCallback) this.first, (CallContext) this.second, (BiometricPrompt.CryptoObject) p1, (JSONObject) p2);
                case 18:
                    ComposerScope scope11 = (ComposerScope) p1;
                    SlotBinder.bindSlot((ComposeState) this.first, (ComposableSlot) this.second, scope11, FontFileReader.changedFlags(49));
                    return UnitResult.INSTANCE;
                case 19:
                    ComposerScope scope12 = (ComposerScope) p1;
                    ((EmptyState) this.first).show((Drawable) this.second, scope12, FontFileReader.changedFlags(49));
                    return UnitResult.INSTANCE;
                default:
                    ViewState viewState = (ViewState) this.first;
                    MenuCallback menuCallback = (MenuCallback) this.second;
                    MenuBuilder builder = (MenuBuilder) p1;
                    Context context = (Context) p2;
                    // The default branch fills a selection menu. It reads the selection text and
                    // range, maps the range through the offset mapping, then adds classification
                    // entries, fallback items and default entries in that order.
                    boolean selectionVisible = viewState.isSelectionVisible();
                    Selection selection = viewState.getSelection();
                    String text = selection != null ? selection.text : null;
                    SelectionRange range = viewState.selectionRange;
                    SelectionRange mappedRange;
                    if (range != null) {
                        long packed = range.packed;
                        OffsetMapper mapping = viewState.offsetMapping;
                        // Map both packed ends of the selection through the offset mapping.
                        long mappedPacked = NodeDelegate.packRange(mapping.mapOffset((int) (packed >> 32)), mapping.mapOffset((int) (packed & 0xffffffffL)));
                        mappedRange = new SelectionRange(mappedPacked);
                    } else {
                        mappedRange = null;
                    }
                    Holder classificationHolder = viewState.classifications;
                    Wrapper fallback = new Wrapper(viewState, menuCallback, context, (byte) 16);
                    TypedAttribute scopedResource = FontHolder.coroutineScope;
                    // Classification entries need text, a mapped range and a classification
                    // holder. Without the holder only fallback items are added, and the defaults
                    // still follow when text and range exist.
                    if (text != null && mappedRange != null && classificationHolder != null) {
                        long rangeValue = mappedRange.packed;
                        Object source = classificationHolder.source;
                        Flag pending = classificationHolder.pending;
                        Menu menuContent;
                        // A cached classification is used only while the pending flag is set, and
                        // only when its range and text equal the current ones. The flag is cleared
                        // whenever it was set, so a result is consumed by at most one menu build.
                        if (!pending.isSet()) {
                            menuContent = null;
                        } else {
                            Menu cached = (Menu) classificationHolder.result.getValue();
                            menuContent = cached == null || !SelectionRange.equalsPacked(rangeValue, cached.range) || !Equality.areEqual(text, cached.text) ? null : cached;
                            pending.set(null);
                        }
                        if (menuContent == null) {
                            fallback.invoke(builder);
                        } else {
                            ArrayList icons = menuContent.icons;
                            TextClassification classification = menuContent.classification;
                            // With actions, entry 0 uses the first icon. Without actions, an entry
                            // is added only if the classification has an icon or a label and also
                            // an intent or a click listener; that entry uses index -1 and the
                            // classification's own icon.
                            if (!classification.getActions().isEmpty()) {
                                Drawable drawable = (Drawable) icons.get(0);
                                GlyphProducer glyph = new GlyphProducer(source, classification, 0, drawable);
                                builder.items.add(glyph);
                            } else if ((classification.getIcon() != null || !TextUtils.isEmpty(classification.getLabel()))
                                    && (classification.getIntent() != null || classification.getOnClickListener() != null)) {
                                Drawable icon = classification.getIcon();
                                GlyphProducer glyph2 = new GlyphProducer(source, classification, -1, icon);
                                builder.items.add(glyph2);
                            }
                            // Fallback items sit between the first classification entry and the
                            // remaining actions. Example: three actions give entry 0, then the
                            // fallback items, then entries 1 and 2.
                            fallback.invoke(builder);
                            List<RemoteAction> actions = classification.getActions();
                            int size = actions.size();
                            // The first action is already in the menu; add the remaining ones.
                            for (int index = 0; index < size; index++) {
                                RemoteAction action = actions.get(index);
                                if (index > 0) {
                                    // icons is read at the action's index, so it must hold at
                                    // least as many drawables as there are actions.
                                    Drawable drawable = (Drawable) icons.get(index);
                                    GlyphProducer binder = new GlyphProducer(source, classification, index, drawable);
                                    builder.items.add(binder);
                                }
                            }
                        }
                        NodeUtils.appendDefaults(builder, context, selectionVisible, text, mappedRange.packed);
                    } else {
                        fallback.invoke(builder);
                        if (text != null && mappedRange != null) {
                            NodeUtils.appendDefaults(builder, context, selectionVisible, text, mappedRange.packed);
                        }
                    }
                    return UnitResult.INSTANCE;
            }
        } catch (Throwable thrown) {
            // Every failure from any branch leaves here unwrapped, so callers get the original
            // exception type even though invoke declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fills the same three fields as the other constructor, taking kind as the last argument.
     */
    public DispatchingLambda(Object first, Object second, byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    // Rethrows checked exceptions from the called code unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
