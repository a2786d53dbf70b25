/*
 * Binds a ModuleOwners, the current Surfaces.Shown and a Surfaces instance so a no-argument
 * callback can run backInvoked, isLiveWindow or isCurrentWindowed on Surfaces with all
 * three values.
 */
package dev.exact.canvas;

import unnamed.Callback;

public final class SurfaceDispatch implements Callback {
    // selects the forwarded call
    public final byte mode;
    public final ModuleOwners owners;
    public final Surfaces.Shown current;
    public final Surfaces surfaces;

    /**
     * This constructor always sets mode 0, so its instances call backInvoked; the second
     * constructor takes the parameters in a different order and lets the caller choose mode 1 or
     * the default branch.
     */
    public SurfaceDispatch(final ModuleOwners owners, final Surfaces.Shown current, final Surfaces surfaces) {
        this.mode = 0;
        this.owners = owners;
        this.current = current;
        this.surfaces = surfaces;
    }

    public SurfaceDispatch(final Surfaces surfaces, final Surfaces.Shown current, final ModuleOwners owners, final byte mode) {
        this.mode = mode;
        this.surfaces = surfaces;
        this.current = current;
        this.owners = owners;
    }

    @Override public final Object invoke() { switch (mode) { case 0: return Surfaces.backInvoked(owners, current, surfaces);
            case 1: return Surfaces.isLiveWindow(owners, current, surfaces);
            default: return Surfaces.isCurrentWindowed(owners, current, surfaces); } }
}
