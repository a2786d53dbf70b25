/*
 * The child fragment manager a host owns (FragmentManagerImpl).
 */
package unnamed;

import androidx.fragment.app.FragmentManager;

public final class ChildManager extends FragmentManager {
}
