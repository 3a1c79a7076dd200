/*
 * Stand-in for the Smart ID document-recognition SDK (biz.smartengines.smartid.swig, SWIG Java
 * bindings over a native library) that no package registry serves. It behaves as a system where
 * the SDK is not installed: the engine cannot be created, so recognition is never offered.
 */
package biz.smartengines.smartid.swig;

import java.util.Map;

/**
 * The raw fields found on one page and where they lie on the image.
 */
public class SegmentationResult {
    private final Map<String, Quadrangle> rawFields;

    public SegmentationResult(Map<String, Quadrangle> rawFields) {
        this.rawFields = rawFields;
    }

    public StringVector GetRawFieldsNames() {
        StringVector names = new StringVector();
        rawFields.keySet().forEach(names::add);
        return names;
    }

    public Quadrangle GetRawFieldQuadrangle(String name) {
        return rawFields.get(name);
    }
}
