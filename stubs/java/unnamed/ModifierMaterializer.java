/*
 * Stand-in for the UI toolkit's materializeModifier: composed modifiers resolved for the composer;
 * plain ones, as all are here, stay as they are.
 */
package unnamed;

public final class ModifierMaterializer {
    private ModifierMaterializer() {
    }

    public static UiModifier materialize(ComposerScope composer, UiModifier modifier) {
        return modifier;
    }
}
