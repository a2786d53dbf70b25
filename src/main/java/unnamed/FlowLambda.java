/*
 * Packs a byte kind and up to four captured objects into one ResultCallback, so one class can
 * stand in for many different callbacks. invoke switches on the kind, casts the captured fields to
 * the types that branch expects and applies them to the incoming argument. Kinds 1 and 3 act on
 * credential creation and sign-in responses, either by launching HiddenActivity or by completing
 * through an executor. Kind 4 sums packed measurement extents, kind 6 tears down a hosted view
 * once, and kind 7 steps a fling animation. The remaining kinds forward to picker or drawing
 * routines. A caller must pair each kind with fields of the matching types, or the casts fail.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.CancellationSignal;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.credentials.playservices.controllers.identityauth.HiddenActivity;

import dev.exact.canvas.ExactPicker;
import dev.exact.canvas.FrameworkPickers;
import dev.exact.canvas.Warm;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class FlowLambda implements ResultCallback, Function1 {
    /**
     * Selects the branch of invoke; its value fixes which types first through fourth must hold.
     */
    public final byte $kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * General constructor: the caller picks the kind and must pass the four objects in the order
     * that kind's branch casts them.
     */
    public FlowLambda(Object object, Object object2, Object object3, Object object4, byte b) {
        this.$kind = b;
        this.first = object;
        this.second = object2;
        this.third = object3;
        this.fourth = object4;
    }

    /**
     * Builds a kind 4 callback: first collects one total per call, second counts calls, third
     * gives the size the counter stops at, and fourth supplies the orientation.
     */
    public FlowLambda(ArrayList arrayList, IntCounter intCounter, List list, int n, LayoutContext layoutContext) {
        this.$kind = (byte) 4;
        this.first = arrayList;
        this.second = intCounter;
        this.third = list;
        this.fourth = layoutContext;
    }

    @Override
    public final Object invoke(Object object) {
        byte kind = this.$kind;
        ViewGroup group = null;
        int i = 0;
        // Most branches return this shared empty value; kinds 0, 2 and 5 and the drawing kinds
        // return their own results.
        Unit result = Unit.INSTANCE;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                {
                    TaskHolder holder = (TaskHolder) first;
                    Controller controller = (Controller) second;
                    Dispatcher dispatcher = (Dispatcher) third;
                    Scheduler scheduler = (Scheduler) fourth;
                    Event event = (Event) object;
                    // An inactive holder registers nothing, but a Completion is still returned.
                    if (holder.isActive()) {
                        Target target = holder.target;
                        Listener firstListener = holder.first;
                        Listener secondListener = holder.second;
                        // The callback is built before the subscription exists, so it is handed
                        // this ref, which is filled in once the subscription has been made.
                        Ref.ObjectRef ref = new Ref.ObjectRef();
                        ListenerCallback callback = new ListenerCallback(target, firstListener, ref, (byte) 14);
                        Registrar registrar = controller.registrar;
                        registrar.register(dispatcher, scheduler, callback, secondListener);
                        Subscription subscription = new Subscription(controller, registrar);
                        // The same subscription goes to the controller's pending slot, the ref and
                        // the holder, so each of them can reach it later.
                        controller.pending.set(subscription);
                        ref.element = subscription;
                        holder.subscription = subscription;
                    }
                    return new Completion((byte) 1);
                }
            case 1:
                {
                    CancellationSignal signal = (CancellationSignal) first;
                    Request request = (Request) second;
                    Context context = request.context;
                    Executor executor = (Executor) third;
                    Completer completer = (Completer) fourth;
                    Response response = (Response) object;
                    PendingIntent pendingIntent = response.pendingIntent;
                    Fallback fallback = response.fallback;
                    // With no pending intent and no fallback there is nothing to show or return,
                    // so the completer runs with kind 1 unless the signal was cancelled.
                    if (pendingIntent == null && fallback == null) {
                        CredentialProviderPlayServicesImpl.Companion.getClass();
                        if (!CancelChecks.isCancelled(signal)) {
                            executor.execute(new CompleterRunnable(completer, (byte) 1));
                        }
                    } else {
                        if (pendingIntent != null) {
                            // HiddenActivity is started from the request's context, with the
                            // request info tagged as a public key creation and the pending intent
                            // added as an extra.
                            Intent intent = new Intent(context, HiddenActivity.class);
                            IntentExtras.addRequestInfo(request.origin, intent, "CREATE_PUBLIC_KEY_CREDENTIAL");
                            intent.putExtra("EXTRA_FLOW_PENDING_INTENT", pendingIntent);
                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                CredentialProviderPlayServicesImpl.Companion.getClass();
                                if (!CancelChecks.isCancelled(signal)) {
                                    // A failed launch is reported on the request's own executor,
                                    // not on the captured one in third; a missing executor goes to
                                    // requireInitialized.
                                    Executor requestExecutor = request.executor;
                                    if (requestExecutor == null) {
                                        Equality.requireInitialized("executor");
                                        throw null;
                                    }
                                    requestExecutor.execute(new RequestRunnable(request, (byte) 0));
                                }
                            }
                        }
                        // This also runs after the activity has been launched, so when a pending
                        // intent and a fallback both yield a CreatedOutcome, the completer
                        // receives that outcome as well.
                        if (fallback != null) {
                            Outcome outcome = OutcomeFactory.create(fallback.type, fallback.data);
                            if (outcome instanceof CreatedOutcome) {
                                CredentialProviderPlayServicesImpl.Companion.getClass();
                                if (CancelChecks.isCancelled(signal)) {
                                    return result;
                                }
                                // A CreatedOutcome returns early, so the kind 0 completion below
                                // is skipped.
                                executor.execute(new CreatedCredentialRunnable(completer, (CreatedOutcome) outcome, (byte) 5));
                                return result;
                            }
                        }
                        // Reached when the fallback did not yield a CreatedOutcome and there is no
                        // pending intent; the completer then runs with kind 0.
                        if (pendingIntent == null) {
                            CredentialProviderPlayServicesImpl.Companion.getClass();
                            if (!CancelChecks.isCancelled(signal)) {
                                executor.execute(new CompleterRunnable(completer, (byte) 0));
                            }
                        }
                    }
                    return result;
                }
            case 2:
                // Forwards the picked date along with the captured callback, picker, dialog holder
                // and activity.
                return FrameworkPickers.showResult((Function1) first, (ExactPicker) second, (Ref.ObjectRef) third, (Activity) fourth, (LocalDate) object);
            case 3:
                {
                    CancellationSignal signal = (CancellationSignal) first;
                    SignInRequest request = (SignInRequest) second;
                    Context context = request.context;
                    Executor executor = (Executor) third;
                    Completer completer = (Completer) fourth;
                    SignInResponse response = (SignInResponse) object;
                    CredentialProviderPlayServicesImpl.Companion.getClass();
                    // A cancelled signal skips the launch entirely, and the completer hears
                    // nothing.
                    if (!CancelChecks.isCancelled(signal)) {
                        Intent intent = new Intent(context, HiddenActivity.class);
                        IntentExtras.addRequestInfo(request.origin, intent, "BEGIN_SIGN_IN");
                        intent.putExtra("EXTRA_FLOW_PENDING_INTENT", response.pendingIntent);
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            CredentialProviderPlayServicesImpl.Companion.getClass();
                            if (!CancelChecks.isCancelled(signal)) {
                                // A failed launch is reported through the captured executor with
                                // completer kind 10.
                                executor.execute(new CompleterRunnable(completer, (byte) 10));
                            }
                        }
                    }
                    return result;
                }
            case 4:
                {
                    List list = (List) first;
                    IntCounter counter = (IntCounter) second;
                    List items = (List) third;
                    LayoutContext layout = (LayoutContext) fourth;
                    Measurement measurement = (Measurement) object;
                    MeasureList measures = measurement.measures;
                    // A null measure list counts as empty, so the loop is skipped and a total of 0
                    // is still recorded.
                    int count = measures != null ? measures.size() : 0;
                    int total = 0;
                    // Sum the low (vertical) or high (otherwise) 32 bits of each packed entry.
                    for (; i < count; i++) {
                        Orientation orientation = layout.orientation;
                        MeasureList current = measurement.measures;
                        long packed = 0L;
                        long extent;
                        // For packed = (5L << 32) | 7, a vertical layout adds 7 and any other
                        // layout adds 5; the high half uses an arithmetic shift, so its sign is
                        // kept.
                        if (orientation == Orientation.Vertical) {
                            if (current != null) {
                                packed = current.get(i);
                            }
                            extent = 0xffffffffL & packed;
                        } else {
                            if (current != null) {
                                packed = current.get(i);
                            }
                            extent = packed >> 32;
                        }
                        // Each long extent is narrowed to int before it is added, and the int
                        // total can wrap when extents are large or many.
                        total += (int) extent;
                    }
                    if (list != null) {
                        list.add(total);
                    }
                    // The counter advances once per call until it equals the item count and then
                    // stays there; with 3 items it goes 0, 1, 2, 3 and holds at 3.
                    if (counter.count != items.size()) {
                        counter.count++;
                    }
                    return result;
                }
            case 5:
                {
                    ResultHolder holder = (ResultHolder) first;
                    Source source = (Source) second;
                    Binder binder = (Binder) third;
                    Scope scope = (Scope) fourth;
                    Event event = (Event) object;
                    // Replaces any earlier provider in the holder, and the returned kind 7 Wrapper
                    // carries that holder.
                    holder.provider = new Provider(source, binder, scope);
                    return new Wrapper(holder, (byte) 7);
                }
            case 6:
                {
                    Flag flag = (Flag) first;
                    View view = (ComposeHostView) second;
                    HostOwner owner = (HostOwner) third;
                    ResultCallback callback = (ResultCallback) fourth;
                    String s = (String) object;
                    // The flag makes teardown one-shot: later calls return the empty result
                    // without touching the view or calling back.
                    if (!flag.done) {
                        flag.done = true;
                        ViewParent parent = view.getParent();
                        // The view is removed only when its parent is a ViewGroup; otherwise
                        // removal is skipped.
                        if (parent instanceof ViewGroup) {
                            group = (ViewGroup) parent;
                        }
                        if (group != null) {
                            group.removeView(view);
                        }
                        StateRegistry registry = owner.registry;
                        // The thread check runs before the state moves to DESTROYED, and the
                        // callback gets the string only after the view has been removed and
                        // destroyed.
                        registry.checkThread("setCurrentState");
                        registry.moveTo(HostState.DESTROYED);
                        callback.invoke(s);
                    }
                    return result;
                }
            case 7:
                {
                    FloatHolder consumed = (FloatHolder) first;
                    FlingBase flinger = (FlingBase) second;
                    FlingTarget target = (FlingTarget) third;
                    StopCondition stop = (StopCondition) fourth;
                    AnimationRun run = (AnimationRun) object;
                    // delta is how far the animated value has moved beyond the amount already
                    // consumed.
                    float delta = ((Number) run.valueState.getValue()).floatValue() - consumed.value;
                    if (!FloatUtils.isInvalid(delta)) {
                        // If delta minus the flinger's distance for it is not flagged by
                        // isInvalid, the run stops at once and delta is not added to consumed.
                        if (!FloatUtils.isInvalid(delta - flinger.distanceForVelocity(target, delta))) {
                            run.stop();
                            return result;
                        }
                        // Otherwise delta is added to consumed, so the next frame measures from
                        // the new value.
                        consumed.value += delta;
                    }
                    // The stop condition sees the running consumed total, and it is checked even
                    // when delta itself was flagged by isInvalid.
                    if ((Boolean) stop.invoke(consumed.value)) {
                        run.stop();
                    }
                    return result;
                }
            case 8:
                return Warm.Companion.pathFrame((Path) first, (Paint) second, (Path) third, (Path) fourth, (Canvas) object);
            case 9:
                return Warm.Companion.bitmapFrame((Bitmap) first, (Paint) second, (Bitmap) third, (RectF) fourth, (Canvas) object);
            case 10:
                return Warm.Companion.ovalFrame((RectF) first, (Paint) second, (Paint) third, (Bitmap) fourth, (Canvas) object);
            default:
                return Warm.Companion.gradientFrame((Paint) first, (LinearGradient) second, (RectF) third, (Paint) fourth, (Canvas) object);
        }
    }
}
