/*
 * Stand-in for the Smart ID document-recognition SDK (biz.smartengines.smartid.swig, SWIG Java
 * bindings over a native library) that no package registry serves. It behaves as a system where
 * the SDK is not installed: the engine cannot be created, so recognition is never offered.
 */
package biz.smartengines.smartid.swig;

import java.util.ArrayList;
import java.util.List;

/**
 * Document types the engine supports and the masks of those enabled for a session.
 */
public class SessionSettings {
    private final StringVector2d supportedDocumentTypes = new StringVector2d();
    private final List<String> enabledDocumentTypes = new ArrayList<>();

    public StringVector2d GetSupportedDocumentTypes() {
        return supportedDocumentTypes;
    }

    public void AddEnabledDocumentTypes(String mask) {
        enabledDocumentTypes.add(mask);
    }

    public void RemoveEnabledDocumentTypes(String mask) {
        enabledDocumentTypes.remove(mask);
    }
}
