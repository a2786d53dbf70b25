/*
 * Stand-in for the delegated boolean semantics property a semantics block sets: the property
 * references, and the setter that stores the value under the property's name.
 */
package unnamed;

public final class SemanticsHelpers {
    public static final PropertyRef[] properties = {new PropertyRef("enabled")};

    private SemanticsHelpers() {
    }

    public static void setBooleanProperty(SemanticsScope scope, Boolean value) {
        scope.set(properties[0].name, value);
    }
}
