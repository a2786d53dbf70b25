/*
 * Creates two TypedAttribute constants once at class load, from ByteIndex values 20 and 21, each
 * with a second byte of 0.
 */
package unnamed;

public abstract class TypeConstants
{
    public static final TypedAttribute firstAttribute;
    public static final TypedAttribute secondAttribute;
    
    static {
        final ByteIndex dtype01 = new ByteIndex((byte)20);
        firstAttribute = new TypedAttribute(dtype01, (byte)0);
        final ByteIndex type02 = new ByteIndex((byte)21);
        secondAttribute = new TypedAttribute(type02, (byte)0);
    }
}
