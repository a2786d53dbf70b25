/*
 * One-argument function that applies an int mapper to the low 32 bits of a PackedOffset's packed
 * long. Kinds 0 and 1 keep the high 32 bits and return a PackedOffset. Kind 2 and every other kind
 * drop the high half and return a PackedSize.
 */
package unnamed;

public final class LongMapFunction extends FunctionBase implements ResultCallback {
    public final byte kind;
    public final ResultCallback mapper;

    public LongMapFunction(final ResultCallback mapper, final byte kind) {
        super(1);
        this.kind = kind;
        this.mapper = mapper;
    }

    @Override
    public final Object invoke(final Object value) {
        switch (kind) {
            case 2: {
                // The mapped int is masked before widening, so a result of -1 becomes 0xFFFFFFFF
                // instead of sign-extending. For example, with packed 0x00000005_00000003 and a
                // mapper that doubles, this gives 0x00000000_00000006.
                final long result = ((Number) mapper.invoke((int) (((PackedOffset) value).packed & 0xffffffffL))).intValue() & 0xffffffffL;
                return new PackedSize(result);
            }

            case 1: {
                final long value1 = ((PackedOffset) value).packed;
                // Maps the low 32 bits and keeps the high 32 bits.
                final long result = ((Number) mapper.invoke((int) (value1 & 0xffffffffL))).intValue() & 0xffffffffL
                        | (long) (int) (value1 >> 32) << 32;
                // Same input as above: the result is 0x00000005_00000006, because the high half 5
                // is kept.
                return new PackedOffset(result);
            }

            case 0: {
                final long value2 = ((PackedOffset) value).packed;
                final long result = ((Number) mapper.invoke((int) (value2 & 0xffffffffL))).intValue() & 0xffffffffL
                        | (long) (int) (value2 >> 32) << 32;
                // Works exactly like kind 1.
                return new PackedOffset(result);
            }

            default: {
                final long result = ((Number) mapper.invoke((int) (((PackedOffset) value).packed & 0xffffffffL))).intValue() & 0xffffffffL;
                return new PackedSize(result);
            }
        }
    }
}
