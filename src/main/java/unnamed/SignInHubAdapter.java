/*
 * Adapts a SignInHubActivity to several host interfaces by forwarding each call to that activity.
 * Listener registration, saved state, view model store, lifecycle and view lookup all come from
 * the activity. hasWindowDecor only peeks for an existing decor view without creating one, and
 * clearState does nothing.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.core.util.Consumer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public final class SignInHubAdapter extends NodeUtils implements ListenerHost,
        ViewModelStoreOwner, SavedStateRegistryOwner, ViewAttacher, AttachListener {

    public final SignInHubActivity activity;
    /**
     * contextHost and lifecycleHost are the same activity instance as activity.
     */
    public final SignInHubActivity contextHost;
    public final SignInHubActivity lifecycleHost;

    public final Handler handler;

    public final ChildManager dispatcher;

    public SignInHubAdapter(SignInHubActivity activity) {
        this.activity = activity;
        // The no-argument Handler binds to the calling thread's Looper, so construction has to
        // happen on a thread that has one, such as the main thread.
        final Handler h = new Handler();
        this.dispatcher = new ChildManager();
        this.contextHost = activity;
        this.lifecycleHost = activity;
        this.handler = h;
    }

    @Override
    public void addListener(Consumer<Configuration> onChangedListener) {
        this.activity.addOnConfigurationChangedListener(onChangedListener);
    }

    @Override
    public void removeListener(Consumer<Configuration> onChangedListener) {
        this.activity.removeOnConfigurationChangedListener(onChangedListener);
    }

    @Override
    public SavedStateRegistry getSavedStateRegistry() {
        return this.activity.getSavedStateRegistry();
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return this.activity.getViewModelStore();
    }

    @Override
    public Lifecycle getLifecycle() {
        return this.activity.getLifecycle();
    }

    @Override
    public View findView(int id) {
        return this.activity.findViewById(id);
    }

    @Override
    public boolean hasWindowDecor() {
        Window window = this.activity.getWindow();
        // peekDecorView returns null until a decor view exists, so this check never forces one to
        // be created.
        return window != null && window.peekDecorView() != null;
    }

    @Override
    public void clearState() {
    }
}
