/*
 * Names the entry at an index of a notification's actions array, for the journal note about
 * actions Android does not show: the entry's action name.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class ArrayEntryFormatter implements Function1<Integer, CharSequence> {
    public final JSONArray actions;
    public final byte kind;

    public ArrayEntryFormatter(JSONArray actions, byte kind) {
        this.actions = actions;
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Integer index) {
        JSONObject action = this.actions.optJSONObject(index);
        return action != null ? action.optString("action") : String.valueOf(this.actions.opt(index));
    }
}
