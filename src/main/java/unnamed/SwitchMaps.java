/*
 * Builds, once at class load, an int table sized to the number of MappedKind constants, with
 * positions 0, 1 and 2 set to 1, 2 and 3. The table is published in $SwitchMap$unnamed$SwitchKind.
 */
package unnamed;

public abstract class SwitchMaps {
    public static final int[] $SwitchMap$unnamed$SwitchKind;

    static {
        int[] switchKindMap = new int[SwitchKind.values().length];
        try {
            switchKindMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            switchKindMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        int[] mappedKindMap = new int[MappedKind.values().length];
        try {
            mappedKindMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mappedKindMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mappedKindMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$unnamed$SwitchKind = mappedKindMap;
    }
}
