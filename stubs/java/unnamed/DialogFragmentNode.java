/*
 * Stand-in for the fragment library's DialogFragment: a fragment that may show itself as a dialog.
 */
package unnamed;

public class DialogFragmentNode extends FragmentNode {
    public boolean showsDialog = true;

    public DialogFragmentNode(String who) {
        super(who);
    }
}
