/*
 * An applier operation whose execute calls FontFileReader.removeGroup with the editor, the applier
 * and 0, then moves the editor past the current group. DEFAULT is a shared instance.
 */
package unnamed;

public final class SingleStepDispatcher extends ApplierOperation {
    public static final SingleStepDispatcher DEFAULT = new SingleStepDispatcher(0, 0, 3);

    public SingleStepDispatcher(int ints, int objects, int defaults) {
        super(ints, objects, defaults);
    }

    @Override // unnamed.ApplierOperation
    public final void execute(OperationArgs args, NodeApplier applier, SlotEditor editor, RememberTracker tracker, OperationContext context) {
        FontFileReader.removeGroup(editor, applier, 0);
        editor.skipGroup();
    }
}
