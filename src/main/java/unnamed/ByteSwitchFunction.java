/*
 * Two-argument callback whose behavior is chosen by kind. Case 0 folds context elements into a
 * ContextState. Case 1 turns picker content into a list of saved values. Any other kind runs the
 * shared default handler on the first argument.
 */
package unnamed;

import android.os.Trace;
import kotlin.Unit;

public final class ByteSwitchFunction implements ErrorCallback {
    public final byte kind;

    public ByteSwitchFunction(final byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(final Object a, final Object b) {
        switch (kind) {
            case 0: {
                final ContextState contextState = (ContextState) a;
                final ContextElement cutoutHelper = (ContextElement) b;
                // Elements that are not thread-bound leave the state unchanged. The same
                // ContextState is returned in every case, so repeated calls act as the steps of a
                // fold.
                if (cutoutHelper instanceof ThreadBoundElement) {
                    final ThreadBoundElement element = (ThreadBoundElement) cutoutHelper;
                    final ExecutionContext owner = contextState.owner;
                    Trace.beginSection(null);
                    // Appends the element and its saved value at the next free slot.
                    final Object[] values = contextState.values;
                    final int size = contextState.size;
                    // No bounds check is made, so values and elements must already have room at
                    // index size.
                    values[size] = Unit.INSTANCE;
                    final ThreadBoundElement[] elements = contextState.elements;
                    contextState.size = size + 1;
                    elements[size] = element;
                }
                return contextState;
            }

            case 1: {
                final SaveScope saveScope = (SaveScope) a;
                final PickerContent pickerFetchContext = (PickerContent) b;
                // The list order is fixed: firstState's value, then secondState's value, then the
                // key.
                return CollectionUtils.toList(new Object[] {pickerFetchContext.firstState.read(), pickerFetchContext.secondState.read(), pickerFetchContext.key});
            }

            default: {
                final ByteRowLookup byteRowLookupM = SharedLambdas.defaultHandler;
                // The cast throws ClassCastException unless b is a Unit. The value itself is never
                // used.
                final Unit saverScopeA = (Unit) b;
                byteRowLookupM.invoke(a);
                return Unit.INSTANCE;
            }
        }
    }
}
