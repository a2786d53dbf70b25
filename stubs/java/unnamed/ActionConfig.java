/*
 * Stand-in for the configuration of an action entry: the layout node it belongs to.
 */
package unnamed;

public final class ActionConfig {
    public final LayoutNodeEntity node;

    public ActionConfig(LayoutNodeEntity node) {
        this.node = node;
    }
}
