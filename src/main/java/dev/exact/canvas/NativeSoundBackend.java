/*
 * Turns SoundBackend calls into static SoundNative calls. Each policy is passed as its usage and
 * content values, and each JSON op is unpacked into typed arguments.
 */
package dev.exact.canvas;

import org.json.JSONObject;

/**
 * Delegates to {@link SoundNative}.
 */
final class NativeSoundBackend implements SoundBackend {
    public static final NativeSoundBackend INSTANCE = new NativeSoundBackend();

    private NativeSoundBackend() {
    }

    @Override
    public long open(String[] paths, SoundPolicy policy, boolean[] finite) {
        return SoundNative.open(paths, policy.getUsage(), policy.getContent(), finite);
    }

    @Override
    public boolean op(long track, JSONObject op) {
        try {
            // kind is the only required field; every other field falls back to a default when it
            // is absent.
            int kind = op.getInt("kind");
            // kind 4 leaves gain, rate and pan unset (NaN) unless the op gives them
            double defaultScale;
            if (kind == 4) {
                defaultScale = Double.NaN;
            } else {
                defaultScale = 1.0;
            }
            // Example: a kind 4 op with only kind and id sends gain, rate and pan as NaN. Any
            // other kind with the same fields sends gain 1, rate 1 and pan 0. In both cases sound,
            // at and ramp default to 0.
            return SoundNative.op(track, kind, op.optLong("id"), op.optInt("sound"), op.optDouble("at", 0.0),
                    (float) op.optDouble("gain", defaultScale),
                    (float) op.optDouble("pan", kind == 4 ? Double.NaN : 0.0), (float) op.optDouble("rate", defaultScale),
                    op.optDouble("ramp", 0.0));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public double[] counts(long track) {
        return SoundNative.counts(track);
    }

    @Override
    public void pause(long track) {
        SoundNative.pause(track);
    }

    @Override
    public boolean resume(long track, String[] paths, SoundPolicy policy, boolean[] finite) {
        return SoundNative.resume(track, paths, policy.getUsage(), policy.getContent(), finite);
    }

    @Override
    public void close(long track) {
        SoundNative.close(track);
    }

    // Throws any throwable unchecked, so checked JSON errors pass through unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is erased at runtime, so the throwable leaves unchanged. The
        // RuntimeException return type lets callers write throw rethrow(...) so the compiler sees
        // the method end there.
        throw (T) thrown;
    }
}
