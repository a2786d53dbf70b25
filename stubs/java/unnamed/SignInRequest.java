/*
 * Stand-in for the Play-services sign-in controller's state: the context that launches the hidden
 * activity and the receiver its result comes back on.
 */
package unnamed;

import android.content.Context;
import android.os.ResultReceiver;

public final class SignInRequest {
    public final Context context;
    public final ResultReceiver origin;

    public SignInRequest(Context context, ResultReceiver origin) {
        this.context = context;
        this.origin = origin;
    }
}
