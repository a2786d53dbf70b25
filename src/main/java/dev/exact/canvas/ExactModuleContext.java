/*
 * What a module sees of its host: the application context, the front activity, the agent flag and
 * a clock. It also gives ways to notify and schedule through its ModuleSession.
 */
package dev.exact.canvas;

import android.app.Activity;
import android.content.Context;

import unnamed.Callback;

public final class ExactModuleContext {
    private final Context application;
    private final ModuleSession session;

    public ExactModuleContext(Context application, ModuleSession session) {
        this.application = application;
        this.session = session;
    }

    public final Context getApplication() {
        return this.application;
    }

    public final boolean getAgent() {
        return AgentDriveKt.agentCarried();
    }

    public final Activity getActivity() {
        return Extensions.INSTANCE.getFront$canvas().invoke();
    }

    public final void changed(String id) {
        // Hands the session a Changed message carrying the given id.
        this.session.hand(new OwnerReplies.Handed.Changed(id));
    }

    public final double now() {
        return Native.now();
    }

    /**
     * Schedules body at the absolute time now + delay. NaN, infinite and negative delays become 0,
     * so after(-1, b) and after(NaN, b) both target now, while after(1.5, b) targets now + 1.5.
     */
    public final void after(double delay, Callback body) {
        double now = this.now();
        // Non-finite or negative delays count as zero.
        double wait = Math.abs(delay) <= Double.MAX_VALUE ? delay : 0.0D;
        this.session.after(now + (wait < 0.0D ? 0.0D : wait), () -> {
            body.invoke();
            return kotlin.Unit.INSTANCE;
        });
    }
}
