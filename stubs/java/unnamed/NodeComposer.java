/*
 * Stand-in for the UI toolkit's Composer as a node-emitting body uses it: replace and reusable
 * groups, the node being created or reused, the compound key hash and the composition locals in
 * scope.
 */
package unnamed;

public class NodeComposer extends ComposerScope {
    public long compoundKeyHash;
    public CompositionLocals locals;
    public ComposeNode currentNode;

    public void startReplaceGroup(int key) {
        startReplaceable(key);
    }

    public void startReusableNode() {
        startKeyGroup(NoOpHolder.EMPTY);
    }

    /** A new node, emitted and made current. */
    public void createNode() {
        currentNode = new ComposeNode();
        emit(currentNode);
    }

    /** The node emitted last is reused and made current. */
    public void useNode() {
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (nodes.get(i) instanceof ComposeNode) {
                currentNode = (ComposeNode) nodes.get(i);
                return;
            }
        }
        createNode();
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
