/*
 * Stand-in for a listener registrar: each registration with its dispatcher, scheduler, callback and
 * listener.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class Registrar {
    public final List<Object[]> registrations = new ArrayList<>();

    public void register(Dispatcher dispatcher, Scheduler scheduler, ListenerCallback callback, Listener listener) {
        registrations.add(new Object[] {dispatcher, scheduler, callback, listener});
    }
}
