/*
 * Stand-in for the Smart ID document-recognition SDK (biz.smartengines.smartid.swig, SWIG Java
 * bindings over a native library) that no package registry serves. It behaves as a system where
 * the SDK is not installed: the engine cannot be created, so recognition is never offered.
 */
package biz.smartengines.smartid.swig;

public class RecognitionSession {
    public RecognitionResult ProcessImageData(byte[] imageData) {
        throw new UnsatisfiedLinkError("Smart ID SDK native library is not available");
    }

    /**
     * Frees the native object.
     */
    public void delete() {
    }
}
