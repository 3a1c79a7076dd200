/*
 * Stand-in for the Smart ID document-recognition SDK (biz.smartengines.smartid.swig, SWIG Java
 * bindings over a native library) that no package registry serves. It behaves as a system where
 * the SDK is not installed: the engine cannot be created, so recognition is never offered.
 */
package biz.smartengines.smartid.swig;

import java.util.Map;

/**
 * Recognised string fields by name and the segmentation of the document image.
 */
public class RecognitionResult {
    private final Map<String, StringField> stringFields;
    private final SegmentationResultVector segmentationResults;

    public RecognitionResult(Map<String, StringField> stringFields, SegmentationResultVector segmentationResults) {
        this.stringFields = stringFields;
        this.segmentationResults = segmentationResults;
    }

    public StringVector GetStringFieldNames() {
        StringVector names = new StringVector();
        stringFields.keySet().forEach(names::add);
        return names;
    }

    public StringField GetStringField(String name) {
        return stringFields.get(name);
    }

    public SegmentationResultVector GetSegmentationResults() {
        return segmentationResults;
    }

    /**
     * Frees the native object.
     */
    public void delete() {
    }
}
