/*
 * Freezes the nine values that FrameAutomation.sendCallback needs, so the call can run later from
 * a no-argument callback. These are the realm, call URL, name, frame id, automation, world,
 * pending entry, numeric id and callback string.
 */
package dev.exact.canvas;

import unnamed.Callback;

public final class RealmInvocation implements Callback {
    public final FrameAutomation.Realm realm;
    public final String callUrl;
    public final String name;
    public final String frameId;
    public final FrameAutomation automation;
    public final FrameAutomation.World world;
    public final FrameAutomation.Pending pending;
    public final int id;
    public final String callback;

    public RealmInvocation(final FrameAutomation.Realm realm, final String callUrl, final String name, final String frameId, final FrameAutomation automation,
                    final FrameAutomation.World world, final FrameAutomation.Pending pending, final int id, final String callback) {
        this.realm = realm;
        this.callUrl = callUrl;
        this.name = name;
        this.frameId = frameId;
        this.automation = automation;
        this.world = world;
        this.pending = pending;
        this.id = id;
        this.callback = callback;
    }

    /**
     * Every field is final, so repeated invocations send the same values each time and return
     * whatever sendCallback returns.
     */
    @Override public final Object invoke() { return FrameAutomation.sendCallback(realm, callUrl, name, frameId, automation, world, pending, id, callback); }
}
