/*
 * Stand-in for the UI toolkit's ComposeUiNode companion: the setters a node body applies, and
 * the Box's propagateMinConstraints (false, the Box default).
 */
package unnamed;

public final class ComposeNodes {
    public static final boolean PROPAGATE_MIN = false;
    public static final NodeSetter SET_POLICY = new NodeSetter("measurePolicy");
    public static final NodeSetter SET_LOCALS = new NodeSetter("compositionLocalMap");
    public static final NodeSetter SET_KEY_HASH = new NodeSetter("compositeKeyHash");
    public static final NodeSetter SET_MODIFIER = new NodeSetter("modifier");

    private ComposeNodes() {
    }
}
