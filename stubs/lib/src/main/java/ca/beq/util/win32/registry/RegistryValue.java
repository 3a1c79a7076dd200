/*
 * Stand-in for the jRegistryKey library (ca.beq.util.win32.registry): see Win32Exception.
 */
package ca.beq.util.win32.registry;

/**
 * A named registry value with its type and data (String, String[], Integer, Long or byte[]).
 */
public class RegistryValue {
    private final String name;
    private final ValueType type;
    private final Object data;

    public RegistryValue(String name, ValueType type, Object data) {
        this.name = name;
        this.type = type;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public ValueType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    /**
     * "name type data", e.g. "InstallDir REG_SZ C:\Program Files\App".
     */
    @Override
    public String toString() {
        return name + " " + type + " " + data;
    }
}
