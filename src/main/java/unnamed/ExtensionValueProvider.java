/*
 * Supplies one per-extension value, chosen by kind: 0 gives the config, 1 gives the agent flag, 2
 * and 3 give a new ApplicationStore over the application context, and any other kind gives a
 * SharedPreferences file for sign-in data.
 */
package unnamed;

import android.content.Context;

import dev.exact.canvas.ExtensionContext;

import java.util.UUID;

public final class ExtensionValueProvider implements LambdaAction {
    public final byte kind;
    public final ExtensionContext extension;

    public ExtensionValueProvider(ExtensionContext extensionContext, byte b) {
        this.kind = b;
        this.extension = extensionContext;
    }

    @Override // unnamed.LambdaAction
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ExtensionContext.configFor(this.extension);
            case 1:
                return ExtensionContext.isAgent(this.extension);
            case 2:
                Context application = this.extension.getApplication();
                application.getClass();
                return new ApplicationStore(application);
            case 3:
                Context application2 = this.extension.getApplication();
                application2.getClass();
                return new ApplicationStore(application2);
            default:
                // A scratch extension gets a file named from a name-based UUID of its data path,
                // so the same path always maps to the same file and different paths stay apart.
                // All other extensions share "exact.sign-in". Mode 0 is MODE_PRIVATE.
                String str = "exact.sign-in";
                if (this.extension.getScratch()) {
                    String path = this.extension.getData().getPath();
                    path.getClass();
                    byte[] bytes = path.getBytes(CharsetHolder.DEFAULT);
                    bytes.getClass();
                    UUID nameUUIDFromBytes = UUID.nameUUIDFromBytes(bytes);
                    StringBuilder sb = new StringBuilder("exact.sign-in.");
                    sb.append(nameUUIDFromBytes);
                    str = sb.toString();
                }
                return this.extension.getApplication().getSharedPreferences(str, 0);
        }
    }
}
