/*
 * The exact-sign-in-button view: a button whose label and enabled state follow the element's
 * props ("label", "disabled").
 */
package unnamed;

import android.content.Context;
import android.widget.Button;

import org.json.JSONObject;

public final class GoogleButton extends Button {
    public GoogleButton(Context context) {
        super(context);
    }

    public void set(JSONObject props) {
        setText(props.optString("label", "Sign in with Google"));
        setEnabled(!props.optBoolean("disabled"));
    }
}
