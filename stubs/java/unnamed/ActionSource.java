/*
 * Stand-in for a selectable action entry of the UI toolkit's text: the range it covers, its
 * attributes, what selecting it does, and its run action.
 */
package unnamed;

import java.util.Map;

public interface ActionSource extends Runnable {
    Map getAttributes();

    int getCount();

    ResultCallback getOnSelect();

    int getStartOffset();
}
