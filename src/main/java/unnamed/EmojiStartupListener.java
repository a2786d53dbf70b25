/*
 * On the first resume of the observed lifecycle, this posts a DeferredLoadTask to the main looper
 * with a 500 ms delay and then removes itself, so the load is scheduled only once.
 */
package unnamed;

import android.os.Looper;

import androidx.emoji2.text.EmojiCompatInitializer;

public final class EmojiStartupListener implements LifecycleListener {
    public final LifecycleHost lifecycle;

    public EmojiStartupListener(EmojiCompatInitializer emojiCompatInitializer, LifecycleHost lifecycleHost) {
        this.lifecycle = lifecycleHost;
    }

    @Override // unnamed.LifecycleListener
    public final void onResume(LifecycleSource lifecycleSource) {
        HandlerFactory.create(Looper.getMainLooper()).postDelayed(new DeferredLoadTask(), 500L);
        this.lifecycle.removeListener(this);
    }
}
