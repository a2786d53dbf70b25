/*
 * Collects size callbacks keyed by module binding. A binding added twice before a drain keeps only
 * its latest callback, in its first insertion position. At most one main-thread post is pending
 * per batch.
 */
package dev.exact.canvas;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function0;

import org.json.JSONArray;

/**
 * Batches module size updates and hands them to {@link Exact} in one post on the main thread; each drain starts a new batch map.
 */
final class ModuleSizes {
    public static final ModuleSizes INSTANCE = new ModuleSizes();

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static LinkedHashMap<ModuleBinding, Function0<JSONArray>> batch = new LinkedHashMap<>();

    private ModuleSizes() {
    }

    /**
     * Ship whatever sizes are batched now.
     */
    public static void flushBatch() {
        drainBatch();
    }

    private static final void drainBatch() {
        // The map is swapped out before the values reach Exact, so sizes added during that call go
        // into the next batch and trigger its own post.
        LinkedHashMap<ModuleBinding, Function0<JSONArray>> sizes = batch;
        batch = new LinkedHashMap<>();
        Exact.INSTANCE.moduleSizes(sizes.values());
    }

    public final void add(ModuleBinding key, Function0<JSONArray> apply) {
        // A post is made only when the batch goes from empty to nonempty, so later adds join the
        // post already pending.
        if (batch.isEmpty()) {
            main.post(new ModuleSizesRunnable());
        }
        batch.put(key, apply);
    }
}
