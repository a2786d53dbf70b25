/*
 * Supplies one per-extension value, chosen by kind: 0 gives the config, 1 gives the agent flag, 2
 * and 3 give a new CredentialManager over the application context, and any other kind gives a
 * SharedPreferences file for sign-in data.
 */
package unnamed;

import android.content.Context;

import dev.exact.canvas.ExtensionContext;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import androidx.credentials.CredentialManager;

public final class ExtensionValueProvider implements Callback {
    public final byte kind;
    public final ExtensionContext extension;

    public ExtensionValueProvider(ExtensionContext extensionContext, byte b) {
        this.kind = b;
        this.extension = extensionContext;
    }

    @Override // unnamed.Callback
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return this.extension.getConfig();
            case 1:
                return this.extension.getAgent();
            case 2:
                Context application = this.extension.getApplication();
                application.getClass();
                return CredentialManager.create(application);
            case 3:
                Context application2 = this.extension.getApplication();
                application2.getClass();
                return CredentialManager.create(application2);
            default:
                // A scratch extension gets a file named from a name-based UUID of its data path,
                // so the same path always maps to the same file and different paths stay apart.
                // All other extensions share "exact.sign-in".
                String fileName = "exact.sign-in";
                if (this.extension.getScratch()) {
                    String path = this.extension.getData().getPath();
                    path.getClass();
                    byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
                    bytes.getClass();
                    UUID nameUUIDFromBytes = UUID.nameUUIDFromBytes(bytes);
                    StringBuilder sb = new StringBuilder("exact.sign-in.");
                    sb.append(nameUUIDFromBytes);
                    fileName = sb.toString();
                }
                return this.extension.getApplication().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        }
    }
}
