/*
 * Holds pool sizes and a hold time as private static integer constants.
 */
package dev.exact.canvas;

/**
 * Pool sizes for native modules, video and web views, and how long a vote is held.
 */
public final class NativesKt {
    private static final int MODULE_POOL = 2;
    private static final int VIDEO_POOL = 2;
    private static final int VOTE_HOLD_MS = 100;
    private static final int WEB_POOL = 3;
}
