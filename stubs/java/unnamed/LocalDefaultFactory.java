/*
 * Stand-in for the UI toolkit's default factories of the platform composition locals: reading a
 * local that nobody provided fails, naming the local.
 */
package unnamed;

public final class LocalDefaultFactory implements Callback {
    public final byte kind;

    public LocalDefaultFactory(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 3:
                CompositionLocals.missingLocal("LocalConfiguration");
                break;
            case 4:
                CompositionLocals.missingLocal("LocalContext");
                break;
            case 5:
                CompositionLocals.missingLocal("LocalImageVectorCache");
                break;
            case 6:
                CompositionLocals.missingLocal("LocalResourceIdCache");
                break;
            default:
                CompositionLocals.missingLocal("LocalSavedStateRegistryOwner");
                break;
        }
        return null;
    }
}
