/*
 * Stand-in for the controller of listener registrations: its registrar and the subscription most
 * recently made.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class Controller {
    public final Registrar registrar = new Registrar();
    public final AtomicReference<Object> pending = new AtomicReference<>();
}
