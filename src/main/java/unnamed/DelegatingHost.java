/*
 * Passes each dispatch call, with its arguments unchanged, to the RequestHandler that this
 * instance creates and owns.
 */
package unnamed;

public final class DelegatingHost extends CollectionUtils {
	public final RequestHandler delegate = new RequestHandler();

	public final void dispatch(HostRequest request, HostSurface surface, HostCallback publicCallback,
							   HostAttribution attributionRp) {
		this.delegate.handle(request, surface, publicCallback, attributionRp);
	}
}
