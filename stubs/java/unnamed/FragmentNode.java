/*
 * Stand-in for the fragment library's Fragment: identified by its who, and told results of the
 * launches it made.
 */
package unnamed;

import android.content.Intent;

public class FragmentNode {
    public final String who;
    public int lastRequestCode = -1;
    public int lastResultCode;
    public Intent lastData;

    public FragmentNode(String who) {
        this.who = who;
    }

    public void deliverActivityResult(int requestCode, int resultCode, Intent data) {
        lastRequestCode = requestCode;
        lastResultCode = resultCode;
        lastData = data;
    }
}
