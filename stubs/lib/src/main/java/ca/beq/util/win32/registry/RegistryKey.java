/*
 * Stand-in for the jRegistryKey library (ca.beq.util.win32.registry): see Win32Exception.
 */
package ca.beq.util.win32.registry;

import com.sun.jna.platform.win32.Advapi32Util;

/**
 * A registry key under a hive. Off Windows there is no registry: exists() and hasValue() are
 * false, and reading or writing throws Win32Exception.
 */
public class RegistryKey {
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    private final RootKey rootKey;
    private final String path;

    public RegistryKey(RootKey rootKey, String path) {
        this.rootKey = rootKey;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    private void requireWindows() {
        if (!WINDOWS) {
            throw new Win32Exception("There is no Windows registry on this system");
        }
    }

    public boolean exists() {
        return WINDOWS && Advapi32Util.registryKeyExists(rootKey.toHkey(), path);
    }

    public void create() {
        requireWindows();
        try {
            Advapi32Util.registryCreateKey(rootKey.toHkey(), path);
        } catch (RuntimeException e) {
            throw new Win32Exception("Cannot create " + rootKey + "\\" + path, e);
        }
    }

    public boolean hasValue(String name) {
        return WINDOWS && Advapi32Util.registryKeyExists(rootKey.toHkey(), path)
                && Advapi32Util.registryValueExists(rootKey.toHkey(), path, name);
    }

    public RegistryValue getValue(String name) {
        requireWindows();
        Object data;
        try {
            data = Advapi32Util.registryGetValue(rootKey.toHkey(), path, name);
        } catch (RuntimeException e) {
            throw new Win32Exception("Cannot read " + rootKey + "\\" + path + "\\" + name, e);
        }
        ValueType type = data instanceof String ? ValueType.REG_SZ
                : data instanceof String[] ? ValueType.REG_MULTI_SZ
                : data instanceof Integer ? ValueType.REG_DWORD
                : data instanceof Long ? ValueType.REG_QWORD
                : ValueType.REG_BINARY;
        return new RegistryValue(name, type, data);
    }

    public void setValue(RegistryValue value) {
        requireWindows();
        try {
            switch (value.getType()) {
                case REG_SZ -> Advapi32Util.registrySetStringValue(rootKey.toHkey(), path, value.getName(), String.valueOf(value.getData()));
                case REG_MULTI_SZ -> Advapi32Util.registrySetStringArray(rootKey.toHkey(), path, value.getName(), (String[]) value.getData());
                case REG_DWORD -> Advapi32Util.registrySetIntValue(rootKey.toHkey(), path, value.getName(), (Integer) value.getData());
                case REG_QWORD -> Advapi32Util.registrySetLongValue(rootKey.toHkey(), path, value.getName(), (Long) value.getData());
                case REG_BINARY -> Advapi32Util.registrySetBinaryValue(rootKey.toHkey(), path, value.getName(), (byte[]) value.getData());
            }
        } catch (RuntimeException e) {
            throw new Win32Exception("Cannot write " + rootKey + "\\" + path + "\\" + value.getName(), e);
        }
    }
}
