/*
 * Two parts share these fields. The first is an indexed min-heap of long keys whose handles stay
 * valid while entries move. The second reads attribute values from a TypedArray. The resource
 * methods treat keys as the XmlPullParser that decides whether an attribute is present, and they
 * OR the array's changing-configuration bits into size.
 */
package unnamed;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.util.Log;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

public final class ResourceValueReader {
    /**
     * Heap storage in insert and swap (a long[]), and the XmlPullParser in the resource methods.
     */
    public Object keys;
    /**
     * Maps a handle to its heap index. Unused entries form a free list in which each holds the
     * next free handle.
     */
    public Object slots;
    /**
     * Maps a heap index back to the handle stored there.
     */
    public int[] links;
    /**
     * First free handle; insert pops it.
     */
    public int freeHead;
    public int size;

    // Adds a key to the min-heap and returns the handle that tracks its position
    public int insert(final long key) {
        long[] keyList = (long[]) this.keys;
        // Key and link arrays double together once the heap is full.
        if (this.size + 1 > keyList.length) {
            final int capacity = keyList.length * 2;
            long[] nextKeyList = new long[capacity];
            int[] nextLinkList = new int[capacity];
            ArrayUtils.copyLongRange(keyList, nextKeyList, 0, 0, keyList.length);
            ArrayUtils.copyIntArray(0, 0, 14, this.links, nextLinkList);
            this.keys = nextKeyList;
            this.links = nextLinkList;
        }

        final int sizeIndex = this.size;
        this.size = sizeIndex + 1;
        int[] slotList = (int[]) this.slots;
        // The grown slot array is first filled with i + 1, so its new tail is already a free
        // chain. The old entries are then copied over the front.
        if (this.freeHead >= slotList.length) {
            int[] nextSlotList = new int[slotList.length * 2];

            for (int slotIndex = 0; slotIndex < nextSlotList.length; ++slotIndex) {
                nextSlotList[slotIndex] = slotIndex + 1;
            }

            ArrayUtils.copyIntArray(0, 0, 14, slotList, nextSlotList);
            this.slots = nextSlotList;
            slotList = nextSlotList;
        }

        int freeIndex = this.freeHead;
        // Pops the free list, so the handle is reused after being released.
        this.freeHead = slotList[freeIndex];
        keyList = (long[]) this.keys;
        keyList[sizeIndex] = key;
        this.links[sizeIndex] = freeIndex;
        slotList[freeIndex] = sizeIndex;
        int nodeIndex = sizeIndex;

        while (nodeIndex > 0) {
            // Parent of index n is (n - 1) / 2. For example, node 4 gives (5 >> 1) - 1 = 1, and
            // node 2 gives 0.
            final int parentIndex = (nodeIndex + 1 >> 1) - 1;
            final long parentKey = keyList[parentIndex];
            // Sift-up stops at the first parent whose key is not larger, so equal keys stay below
            // their parent.
            if (Equality.compare(parentKey, key) <= 0) {
                break;
            }

            this.swap(parentIndex, nodeIndex);
            nodeIndex = parentIndex;
        }

        // The handle stays valid because swap keeps slots in step with every move.
        return freeIndex;
    }

    public ComplexColor getComplexColor(TypedArray array, Resources.Theme theme, String name, int index) {
        ComplexColor color;
        if (ResourceXml.hasAttribute((XmlPullParser) this.keys, name)) {
            TypedValue value = new TypedValue();
            array.getValue(index, value);
            // types 28 to 31 are color literals
            if (value.type >= 28 && value.type <= 31) {
                color = new ComplexColor((Shader) null, value.data);
                this.addChangingConfigurations(array.getChangingConfigurations());
                return color;
            }
            // Any type other than a colour literal is treated as a resource reference; index
            // without one gives id 0.
            Resources resources = array.getResources();
            int resourceId = array.getResourceId(index, 0);
            try {
                color = ComplexColor.inflate(resources, resourceId, theme);
            }
            catch (Exception e) {
                // An inflate failure is logged and falls through to the transparent fallback
                // below.
                Log.e("ComplexColorCompat", "Failed to inflate ComplexColor.", e);
                color = null;
            }

            if (color != null) {
                this.addChangingConfigurations(array.getChangingConfigurations());
                return color;
            }
        }

        // Used when the attribute is absent or inflation produced nothing: no shader and colour 0.
        color = new ComplexColor((Shader) null, 0);
        this.addChangingConfigurations(array.getChangingConfigurations());
        return color;
    }

    /**
     * Swaps the keys and their handles, then points both handles' slots at their new heap indices.
     */
    public void swap(final int index1, final int index2) {
        final long[] keyList = (long[]) this.keys;
        final int[] slotList = this.links;
        final int[] linkList = (int[]) this.slots;
        final long swapKey = keyList[index1];
        keyList[index1] = keyList[index2];
        keyList[index2] = swapKey;
        final int swapSlot = slotList[index1];
        slotList[index1] = slotList[index2];
        slotList[index2] = swapSlot;
        linkList[slotList[index1]] = index1;
        linkList[slotList[index2]] = index2;
    }

    public float getFloat(TypedArray array, String name, int index, float defaultValue) {
        // The default is returned without reading the array when the parser lacks the attribute.
        float result = ResourceXml.hasAttribute((XmlPullParser) this.keys, name) ? array.getFloat(index, defaultValue) : defaultValue;
        this.addChangingConfigurations(array.getChangingConfigurations());
        return result;
    }

    public void addChangingConfigurations(int config) {
        // OR only adds bits, so repeated calls accumulate every configuration that any read
        // depends on.
        this.size = config | this.size;
    }
}
