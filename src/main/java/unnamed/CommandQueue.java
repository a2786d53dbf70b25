/*
 * A double-ended queue (Kotlin's ArrayDeque), used as a FIFO of pending work.
 */
package unnamed;

import java.util.ArrayDeque;

public final class CommandQueue<E> extends ArrayDeque<E> {
}
