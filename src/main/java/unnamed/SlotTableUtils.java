/*
 * Helpers over slot-table data: a composer check, a binary search over anchors sorted by resolved
 * location, and reads and writes on a groups array laid out as five ints per group.
 */
package unnamed;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public abstract class SlotTableUtils {
  public static final ComposerInstance asComposer(ComposerInstance composer) {
      // Only a null composer fails; that case calls ComposeErrors.runtimeError and then
      // IllegalRangeThrower.raise.
      ComposerInstance composerImpl = composer instanceof ComposerInstance ? composer : null;
      if (composerImpl != null) {
          return composerImpl;
      }
      ComposeErrors.runtimeError("Inconsistent composition");
      IllegalRangeThrower.raise();
      return null;
  }

  /** Index of the anchor at the location, or the insertion point if there is none. */
  public static final int insertionSearch(ArrayList<SlotAnchor> anchors, int location, int size) {
      int searchIndex = binarySearchIndex(anchors, location, size);
      if (searchIndex >= 0) {
          return searchIndex;
      }
      // A miss comes back as -(insertion point + 1), so -3 becomes index 2.
      return -(searchIndex + 1);
  }

  /** Negative anchor locations count from the end, so the size is added before comparing. */
  public static final int binarySearchIndex(ArrayList<SlotAnchor> anchors, int location, int size) {
      int high = anchors.size() - 1;
      int low = 0;
      while (low <= high) {
          int mid = (low + high) >>> 1;
          int anchorLocation = anchors.get(mid).location;
          // Example: with size 10, an anchor stored at -2 compares as location 8.
          int comparison = Equality.compare(anchorLocation >= 0 ? anchorLocation : anchorLocation + size, location);
          if (comparison < 0) {
              low = mid + 1;
          } else {
              if (comparison <= 0) {
                  return mid;
              }
              high = mid - 1;
          }
      }
      return -(low + 1);
  }

  public static final int groupSize(int[] array, int groupIndex) {
      int address = groupIndex * 5;
      // The bit count of the group's second slot shifted right by 28, plus its fifth slot.
      return Integer.bitCount(array[address + 1] >> 28) + array[address + 4];
  }

  public static final void throwConcurrentModification() {
      throw new ConcurrentModificationException();
  }

  /** Stores the value in the low bits of the group's second slot, keeping the top six bits. */
  public static final void setNodeIndex(int group, int[] groups, int value) {
      int address = (group * 5) + 1;
      // The value must fit in the low 26 bits, or it spills into the kept top bits.
      groups[address] = (groups[address] & -67108864) | value;
  }
}
