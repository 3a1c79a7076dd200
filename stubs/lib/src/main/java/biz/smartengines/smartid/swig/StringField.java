/*
 * Stand-in for the Smart ID document-recognition SDK (biz.smartengines.smartid.swig, SWIG Java
 * bindings over a native library) that no package registry serves. It behaves as a system where
 * the SDK is not installed: the engine cannot be created, so recognition is never offered.
 */
package biz.smartengines.smartid.swig;

public class StringField {
    private final String name;
    private final String utf8Value;

    public StringField(String name, String utf8Value) {
        this.name = name;
        this.utf8Value = utf8Value;
    }

    public String GetName() {
        return name;
    }

    public String GetUtf8Value() {
        return utf8Value;
    }
}
