/*
 * Holds shared pools: obtainBuffer returns the NodeVector kept in sharedPool, creating and storing
 * an empty one on first use so that later calls reuse it.
 */
package unnamed;

public abstract class RecomposerPools {
  public static final ThreadLocalSlot snapshotPool = new ThreadLocalSlot((byte) 13);
  public static final ThreadLocalSlot sharedPool = new ThreadLocalSlot((byte) 13);

  public static final NodeVector obtainBuffer() {
      ThreadLocalSlot pool = sharedPool;
      NodeVector buffer = (NodeVector) pool.get();
      if (buffer == null) {
          buffer = new NodeVector(new StateEntry[0]);
          pool.set(buffer);
      }
      return buffer;
  }

  public static final DerivedValue newDerivedValue(Callback callback) {
      return new DerivedValue(callback, null);
  }
}
