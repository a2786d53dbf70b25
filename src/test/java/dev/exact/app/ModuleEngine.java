package dev.exact.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dev.exact.canvas.Exact;
import dev.exact.canvas.Owner;

import kotlin.Unit;

import org.json.JSONArray;

/**
 * The engine's side for the module tests: request records in the word layout Requests reads, handed
 * in through the owner as the engine's requests are, and the replies owed to the engine, taken on
 * the owner thread as the agent's turn takes them.
 */
final class ModuleEngine {
    private ModuleEngine() {
    }

    /** Hands [requests] to the app through the owner, and lets the main thread perform them. */
    static void request(int[] requests) {
        Owner owner = Exact.INSTANCE.getOwner();
        owner.ask(() -> {
            try {
                return owner.agentTurn(requests);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        idle();
    }

    /**
     * Hands [requests] (may be null) to the app through the owner and runs [action], while the owner
     * thread is held; then takes on the owner thread what was handed to the engine meanwhile,
     * before the owner's own deliveries reach it.
     */
    static JSONArray handed(int[] requests, Runnable action) throws Exception {
        Owner owner = Exact.INSTANCE.getOwner();
        CountDownLatch posted = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        CompletableFuture<String> out = new CompletableFuture<>();
        owner.call(() -> {
            try {
                if (requests != null) {
                    owner.agentTurn(requests);
                }
                posted.countDown();
                go.await();
                out.complete(owner.agentTurn(null));
            } catch (Exception e) {
                out.completeExceptionally(e);
            }
            return Unit.INSTANCE;
        });
        try {
            posted.await(5, TimeUnit.SECONDS);
            idle();
            action.run();
            idle();
        } finally {
            go.countDown();
        }
        return new JSONArray(out.get(5, TimeUnit.SECONDS));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
