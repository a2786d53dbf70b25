/*
 * Stand-in for Play-services FIDO's CBOR value base: values order by their major type, then by value.
 */
package unnamed;

public abstract class EncodedValue implements Comparable {
    public abstract int typeOrder();

    /** The CBOR major type (the top three bits of the initial byte). */
    public static int typeOrderOf(byte initialByte) {
        return (initialByte >> 5) & 7;
    }
}
