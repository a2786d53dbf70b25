/*
 * Sends the sign-in button's click to the engine as the view's "click" event.
 */
package unnamed;

import android.view.View;

public final class SignInClickListener implements View.OnClickListener {
    public final ErrorCallback send;

    public SignInClickListener(ErrorCallback send) {
        this.send = send;
    }

    @Override
    public void onClick(View view) {
        send.invoke("click", "{}");
    }
}
