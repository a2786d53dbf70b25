/*
 * Pure helper with no state; the ceiling division in presentsAt is all it does.
 */
package dev.exact.canvas;

/**
 * Rounds a positive value up to the next multiple of a positive rate; any
 * other combination gives zero.
 */
public final class PresentsKt {

    /**
     * Example: 1001 at rate 1000 gives (1001+999)/1000·1000 = 2000, while 1000 stays 1000. The sum
     * can overflow near Long.MAX_VALUE.
     */
    public static final long presentsAt(long durationMs, long rate) {
        return (durationMs > 0 && rate > 0) ? ((durationMs + rate - 1) / rate) * rate : 0;
    }
}
