package unnamed;

import java.util.Set;

public final class SetHolder implements SetSupplier {
    public final Set set;

    public SetHolder(Set set) {
        this.set = set;
    }
}
