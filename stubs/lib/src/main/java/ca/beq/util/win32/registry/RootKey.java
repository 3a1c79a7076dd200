/*
 * Stand-in for the jRegistryKey library (ca.beq.util.win32.registry): see Win32Exception.
 */
package ca.beq.util.win32.registry;

import com.sun.jna.platform.win32.WinReg;

/**
 * A registry hive; the short names are the same objects as the long ones.
 */
public final class RootKey {
    public static final RootKey HKEY_LOCAL_MACHINE = new RootKey("HKEY_LOCAL_MACHINE");
    public static final RootKey HKLM = HKEY_LOCAL_MACHINE;

    private final String name;

    private RootKey(String name) {
        this.name = name;
    }

    /** The hive handle for Advapi32Util; only used on Windows. */
    WinReg.HKEY toHkey() {
        return WinReg.HKEY_LOCAL_MACHINE;
    }

    @Override
    public String toString() {
        return name;
    }
}
