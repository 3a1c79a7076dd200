/*
 * Stand-in for the jRegistryKey library (ca.beq.util.win32.registry): see Win32Exception.
 */
package ca.beq.util.win32.registry;

/**
 * Kind of data a registry value holds.
 */
public enum ValueType {
    REG_SZ,
    REG_MULTI_SZ,
    REG_DWORD,
    REG_QWORD,
    REG_BINARY
}
