/*
 * A value kept in a SaveRegistry under a key: register makes the registry save it through the
 * saver, and the entry it leaves lets the holder move to a new registry or key.
 */
package unnamed;

public final class SavedValueHolder {
    public SaveRegistry registry;
    public String key;
    public ValueSaver saver;
    public Object value;
    public Object[] inputs;
    public RegistryEntry entry;

    public SavedValueHolder(ValueSaver saver, SaveRegistry registry, String key, Object value, Object[] inputs) {
        this.saver = saver;
        this.registry = registry;
        this.key = key;
        this.value = value;
        this.inputs = inputs;
    }

    public void register() {
        SaveRegistry target = this.registry;
        if (target != null && this.entry == null) {
            this.entry = target.registerProvider(this.key, () -> this.saver.save(this.value));
        }
    }
}
