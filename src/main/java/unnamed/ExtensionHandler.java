/*
 * Makes one of the app's extensions for its context, chosen by kind: 13 passkeys, 14 sign-in and 15
 * notifications. Any other kind makes none.
 */
package unnamed;

import dev.exact.canvas.ExactExtension;
import dev.exact.canvas.ExtensionContext;

import kotlin.jvm.functions.Function1;

public final class ExtensionHandler implements Function1<ExtensionContext, ExactExtension> {
    public final byte kind;

    public ExtensionHandler(byte kind) {
        this.kind = kind;
    }

    @Override
    public ExactExtension invoke(ExtensionContext context) {
        switch (this.kind) {
            case 13:
                return new PasskeyExtension(context);
            case 14:
                return new GoogleSignInExtension(context);
            case 15:
                return new NotificationsExtension(context);
            default:
                return null;
        }
    }
}
