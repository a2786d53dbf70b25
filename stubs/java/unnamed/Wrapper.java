/*
 * Stand-in for two R8-merged one-argument lambdas, chosen by the kind byte. Kind 16 puts the
 * selection menu's fallback entry (this wrapper, carrying the view state, menu callback and
 * context) into the menu builder it is given. Kind 7 is the disposer of a result holder: it drops
 * the holder's provider.
 */
package unnamed;

import android.content.Context;

public final class Wrapper implements ResultCallback<Object, Object> {
    public final byte kind;
    public final Object first;
    public final MenuCallback callback;
    public final Context context;

    public Wrapper(ViewState state, MenuCallback callback, Context context, byte kind) {
        this.kind = kind;
        this.first = state;
        this.callback = callback;
        this.context = context;
    }

    public Wrapper(ResultHolder holder, byte kind) {
        this.kind = kind;
        this.first = holder;
        this.callback = null;
        this.context = null;
    }

    @Override
    public Object invoke(Object argument) {
        if (kind == 7) {
            ((ResultHolder) first).provider = null;
        } else {
            ((MenuBuilder) argument).items.add(this);
        }
        return kotlin.Unit.INSTANCE;
    }
}
