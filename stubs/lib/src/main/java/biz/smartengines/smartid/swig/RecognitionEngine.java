/*
 * Stand-in for the Smart ID document-recognition SDK (biz.smartengines.smartid.swig, SWIG Java
 * bindings over a native library) that no package registry serves. It behaves as a system where
 * the SDK is not installed: the engine cannot be created, so recognition is never offered.
 */
package biz.smartengines.smartid.swig;

public class RecognitionEngine {
    /**
     * Checks that the Java bindings match the native library; fails since there is none.
     */
    public static void AssertVersionConsistency() {
        throw new UnsatisfiedLinkError("Smart ID SDK native library is not available");
    }

    public RecognitionEngine(String configPath) {
        throw new UnsatisfiedLinkError("Smart ID SDK native library is not available: " + configPath);
    }

    public SessionSettings CreateSessionSettings() {
        throw new UnsatisfiedLinkError("Smart ID SDK native library is not available");
    }

    public RecognitionSession SpawnSession(SessionSettings settings) {
        throw new UnsatisfiedLinkError("Smart ID SDK native library is not available");
    }
}
