/*
 * A zero-argument function whose invoke result depends on mode. The shared randomIdSupplier (mode
 * 0) returns a random Integer of at least 65536, while trueSupplier and any other mode return
 * Boolean true.
 */
package unnamed;

public final class ValueSupplier extends FunctionBase implements Callback
{
    public static final ValueSupplier randomIdSupplier;
    public static final ValueSupplier trueSupplier;
    public final byte mode;
    
    static {
        randomIdSupplier = new ValueSupplier(0, (byte)0);
        trueSupplier = new ValueSupplier(0, (byte)1);
    }
    
    public ValueSupplier(final int n, final byte mode) {
        super(n);
        this.mode = mode;
    }
    
    @Override
    public final Object invoke() {
        switch (this.mode) {
            default: {
                return true;
            }
            case 0: {
                final DefaultRandom defaultRandom = RandomSource.defaultRandom;
                // a random value in [65536, Integer.MAX_VALUE]
                return RandomSource.holder.get().nextInt(2147418112) + 65536;
            }
        }
    }
}
