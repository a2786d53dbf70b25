/*
 * Stand-in for the UI toolkit's change-list Operation: the number of int and object arguments it
 * takes, and the change it applies.
 */
package unnamed;

public abstract class ApplierOperation {
    public final int ints;
    public final int objects;

    public ApplierOperation(int ints, int objects, int defaults) {
        this.ints = (defaults & 1) != 0 ? 0 : ints;
        this.objects = (defaults & 2) != 0 ? 0 : objects;
    }

    public abstract void execute(OperationArgs args, NodeApplier applier, SlotEditor editor, RememberTracker tracker, OperationContext context);
}
