/*
 * Stand-in for UI-toolkit statics: composing a lazy item under its saveable state holder, and
 * packing a text range (start in the high 32 bits, end in the low 32 bits).
 */
package unnamed;

public final class NodeDelegate {
    private NodeDelegate() {
    }

    public static void renderItem(ItemProvider provider, Object stateHolder, int index, Object key, ComposerScope scope, int changed) {
        scope.provided.push(stateHolder);
        try {
            provider.item(index, key, scope);
        } finally {
            scope.provided.pop();
        }
    }

    public static long packRange(int start, int end) {
        return ((long) start << 32) | (end & 0xffffffffL);
    }
}
