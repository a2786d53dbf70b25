/*
 * Holds five private static constants: two integer or long timing values and three float lead
 * values.
 */
package dev.exact.canvas;

/**
 * Owner timing and lead constants.
 */
public final class OwnerKt {
    private static final int AHEAD_US = 1500;
    private static final float LEAD_OFF = 4000.0f;
    private static final float LEAD_ON = 8000.0f;
    private static final float LEAD_PX = 1000000.0f;
    private static final long SETTLE_MS = 100;
}
