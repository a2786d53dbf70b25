/*
 * Routes script calls to the FrameAutomation that owns the target frame or realm. Natives readers
 * sit in a weakly keyed set, so a garbage-collected reader drops out with no removal call, and
 * every lookup asks each live reader for its automations. run checks the target's shape, then
 * resolves a realm across all readers, or a context or iframe id to exactly one live frame, and
 * passes the same callbacks on.
 */
package dev.exact.canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CollectionUtils;
import unnamed.ArrayUtils;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class FrameAutomations {
    public static final FrameAutomations INSTANCE = new FrameAutomations();
    
    private static final Set<Natives> readers = Collections.newSetFromMap(new WeakHashMap<>());
    
    private FrameAutomations() {
    }
    
    public static final void release(String partition) {
        partition.getClass();
        FrameAutomation.Companion.release(partition);
    }
    
    /**
     * Runs {@code method} without a result callback; failures go to {@code onError}.
     */
    public static final void run(String method, JSONObject params, Function1<? super JSONObject, Unit> onError) throws JSONException {
        method.getClass();
        params.getClass();
        onError.getClass();
        run(method, params, null, onError);
    }
    
    /**
     * Resolves {@code params}' target to the owning automation - iframe id
     * (the registry's live frames) or realm id (every reader's tracked
     * realms) - and routes the raw dictionary to it.
     */
    public static final void run(String method, JSONObject params, Function1<? super JSONObject, Unit> onResult, Function1<? super JSONObject, Unit> onError) throws JSONException {
        method.getClass();
        params.getClass();
        onError.getClass();
        JSONObject target = params.optJSONObject("target");
        // A target that is present but not a JSON object is refused; absent or JSON null means no
        // target.
        if (!params.isNull("target") && target == null) {
            onError.invoke(invalidTargetFailure());
            return;
        }
        String id = null;
        if (target != null) {
            for (String field : CollectionUtils.listOf(new String[]{"context", "sandbox", "realm"})) {
                // context, sandbox and realm must each be absent, JSON null or a string.
                if (!target.isNull(field) && !(target.opt(field) instanceof String)) {
                    onError.invoke(invalidTargetFailure());
                    return;
                }
            }
            // Targets are for evaluate and callFunction only, with no top-level id or sandbox,
            // exactly one of realm and context, and no sandbox beside a realm; {context: a, realm:
            // r} fails because both isNull tests are false.
            if (!ArrayUtils.listOf(new String[]{"evaluate", "callFunction"}).contains(method)
                    || !params.isNull("id") || !params.isNull("sandbox")
                    || target.isNull("realm") == target.isNull("context")
                    || !target.isNull("realm") && !target.isNull("sandbox")) {
                onError.invoke(FrameAutomation.Companion.failure("invalid argument",
                        "use one script target: context and optional sandbox, or realm"));
                return;
            }
            if (!target.isNull("realm")) {
                String realm = target.getString("realm");
                realm.getClass();
                ArrayList<FrameAutomation> all = new ArrayList<>();
                // A null filter asks each reader for all its automations, so the realm may live in
                // any frame.
                for (Natives reader : readers) {
                    CollectionsKt.addAll(all, reader.automations$canvas(null));
                }
                Pair resolved = FrameAutomation.Companion.resolveRealm(realm, all);
                if (resolved == null) {
                    onError.invoke(FrameAutomation.Companion.missingRealm());
                    return;
                }
                FrameAutomation realmOwner = (FrameAutomation) resolved.getFirst();
                String sandbox = (String) resolved.getSecond();
                // params is changed in place: the realm's sandbox is written at top level before
                // the owner runs it.
                params.put("sandbox", sandbox);
                realmOwner.run(method, params, onResult, onError);
                return;
            }
            // When the target has no sandbox, opt gives null, and put with null removes any
            // top-level sandbox key.
            params.put("sandbox", target.opt("sandbox"));
        }
        // Realm is null here, so the shape check guarantees a context; without a target the iframe
        // id is used instead.
        String context = target != null ? target.optString("context") : null;
        if (context == null) {
            String raw = params.optString("id");
            // optString gives an empty string for a missing id, so id is taken only when the key
            // holds a value.
            if (!params.isNull("id")) id = raw;
            if ((context = id) == null) {
                onError.invoke(FrameAutomation.Companion.failure("invalid argument", "a script needs an iframe id or a target"));
                return;
            }
        }
        List contexts = new ArrayList<>();
        for (Natives reader : readers) {
            CollectionsKt.addAll(contexts, reader.automations$canvas(context));
        }
        // No match and more than one match both fail, so a shared id is never guessed between.
        if (contexts.size() != 1) {
            onError.invoke(FrameAutomation.Companion.failure("NotFoundError", "no unique live iframe with id " + context));
            return;
        }
        FrameAutomation owner = (FrameAutomation) contexts.get(0);
        // A null entry for the matched id is refused rather than run.
        if (owner == null) {
            onError.invoke(FrameAutomation.Companion.failure("NotSupportedError", method
                    + ": iframe " + context + " has no partition; only a partitioned frame is driven"));
            return;
        }
        owner.run(method, params, onResult, onError);
    }
    
    private static final JSONObject invalidTargetFailure() {
        return FrameAutomation.Companion.failure("invalid argument",
                "use a string context and optional sandbox, or a string realm");
    }
    
    public final Set<Natives> getReaders$canvas() {
        return readers;
    }
}
