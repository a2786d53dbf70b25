/*
 * Stand-in for the UI toolkit's Composer as a node-emitting body uses it: replace and reusable
 * groups, the node being created or reused, the compound key hash and the composition locals in
 * scope.
 */
package unnamed;

public class NodeComposer extends ComposerScope {
    public long compoundKeyHash;
    public CompositionLocals locals;

    public void startReplaceGroup(int key) {
        startReplaceable(key);
    }

    public void startReusableNode() {
        startKeyGroup(NoOpHolder.EMPTY);
    }

    public void endGroup(boolean isNode) {
        if (!groups.isEmpty()) {
            groups.pop();
        }
    }

    public CompositionLocals currentCompositionLocalMap() {
        return locals;
    }
}
