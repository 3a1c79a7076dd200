/*
 * Stand-in for the jRegistryKey library (ca.beq.util.win32.registry), a Windows registry access
 * library published only as a 32-bit JNI DLL and served by no registry. This stand-in reads and
 * writes the registry through jna-platform's Advapi32Util on Windows; on other systems there is
 * no registry, so keys do not exist and writes fail with this exception.
 */
package ca.beq.util.win32.registry;

/**
 * A registry operation failed, or there is no registry on this system.
 */
public class Win32Exception extends RuntimeException {

    public Win32Exception(String message) {
        super(message);
    }

    public Win32Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
