/*
 * Background work that brings the app's notification channels in line with their declaration.
 */
package unnamed;

import android.content.Context;

import dev.exact.canvas.Channels;

public final class ChannelWork implements Runnable {
    public final Context context;
    public final byte kind;

    public ChannelWork(Context context, byte kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        Channels.INSTANCE.ensure(this.context);
    }
}
