/*
 * Describes a LazyPositionMeasurer node. create builds a new node from the quad, the state holder
 * and the position listener, and update copies those three values into an existing node so the
 * node is reused instead of rebuilt.
 */
package unnamed;

final class ElementNodeFactory<S> extends NodeElement {
    public final StateHolder factory;
    public final PositionListener listener;
    public final AnimatedQuad quad;

    public ElementNodeFactory(AnimatedQuad animatedQuad, StateHolder stateHolder, PositionListener positionListener) {
        this.quad = animatedQuad;
        this.factory = stateHolder;
        this.listener = positionListener;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ElementNodeFactory)) {
            return false;
        }
        ElementNodeFactory elementNodeFactory = (ElementNodeFactory) obj;
        // Equality compares the quad, which may be null, the state holder and the position
        // listener.
        return RememberHelper.areEqual(elementNodeFactory.quad, this.quad) && elementNodeFactory.factory.equals(this.factory) && elementNodeFactory.listener.equals(this.listener);
    }

    @Override // unnamed.NodeElement
    public final ElementNode create() {
        StateHolder stateHolder = this.factory;
        PositionListener positionListener = this.listener;
        return new LazyPositionMeasurer(this.quad, stateHolder, positionListener);
    }

    @Override // unnamed.NodeElement
    public final void update(ElementNode elementNode) {
        LazyPositionMeasurer lazyPositionMeasurer = (LazyPositionMeasurer) elementNode;
        lazyPositionMeasurer.cache = this.quad;
        lazyPositionMeasurer.measurer = this.factory;
        lazyPositionMeasurer.listener = this.listener;
    }

    @Override
    public final int hashCode() {
        AnimatedQuad animatedQuad = this.quad;
        // A null quad contributes 0, and the listener, quad and holder hashes are combined with
        // the multiplier 31.
        int hashCode = (this.listener.hashCode() * 31) + (animatedQuad != null ? animatedQuad.hashCode() : 0);
        return (hashCode * 31) + this.factory.hashCode();
    }
}
