/*
 * Stand-in for the fragment library's FragmentController: the host's fragment manager.
 */
package unnamed;

public final class FragmentHostController {
    public final FragmentRegistry manager;

    public FragmentHostController(FragmentRegistry manager) {
        this.manager = manager;
    }
}
