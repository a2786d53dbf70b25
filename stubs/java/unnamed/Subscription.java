/*
 * Stand-in for a listener subscription: the controller and registrar it was made with.
 */
package unnamed;

public final class Subscription {
    public final Controller controller;
    public final Registrar registrar;

    public Subscription(Controller controller, Registrar registrar) {
        this.controller = controller;
        this.registrar = registrar;
    }
}
