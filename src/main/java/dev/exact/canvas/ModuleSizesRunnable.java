/*
 * Runnable whose only work is calling ModuleSizes.flushBatch, so the flush can run anywhere a
 * Runnable is accepted.
 */
package dev.exact.canvas;

public final class ModuleSizesRunnable implements Runnable {
    @Override
    public final void run() {
        ModuleSizes.flushBatch();
    }
}
