/*
 * Runnable that later reports on a frame load or navigation: FrameClient.verifyLoadWithClient in
 * mode 0, Natives.reportNavigateError in mode 1, and Natives.reportFrameEvent otherwise.
 */
package dev.exact.canvas;

public final class ClientRunnable implements Runnable {
    // selects the forwarded call
    public final byte mode;
    public final Object subject;
    public final String value;
    public final Object arg;

    /**
     * Sets mode 2, so the default branch runs reportFrameEvent with the element, value and detail.
     */
    public ClientRunnable(final Natives.Element element, final String value, final String detail) {
        this.mode = 2;
        this.subject = element;
        this.value = value;
        this.arg = detail;
    }

    public ClientRunnable(final Object subject, final Object arg, final String value, final byte mode) {
        this.mode = mode;
        this.subject = subject;
        this.arg = arg;
        this.value = value;
    }

    @Override public final void run() { switch (mode) { case 0: FrameClient.verifyLoadWithClient((FrameClient) subject, (FrameLoad) arg, value); return;
            // Mode 1 expects the Natives in subject and the Element in arg, and swaps them to
            // match the parameter order of reportNavigateError.
            case 1: Natives.reportNavigateError((Natives.Element) arg, (Natives) subject, value); return;
            default: Natives.reportFrameEvent((Natives.Element) subject, value, (String) arg); return; } }
}
