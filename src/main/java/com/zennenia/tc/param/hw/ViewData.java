package com.zennenia.tc.param.hw;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import static java.util.Objects.requireNonNull;

/**
 * Represents data being displayed in grid table
 */
record ViewData(
        String fileName,
        String version,
        String buildHash,
        String buildNumber,
        Map<String, String> options,
        File file,
        PersistingState persistingState
) {
    ViewData {
        requireNonNull(fileName); requireNonNull(version); requireNonNull(buildHash);
        requireNonNull(buildNumber); requireNonNull(persistingState);

        if (options != null) {
            // The options map is wrapped read-only, so the record gives no way to change it after
            // construction.
            options = Collections.unmodifiableMap(options);
        }
    }

    /**
     * Only the state changes here; the copy stays equal in every other field, so matching it
     * against older rows compares all of them.
     */
    public ViewData withPersistingState(PersistingState persistingState) {
        return new ViewData(fileName, version, buildHash, buildNumber, options, file, persistingState);
    }

    /**
     * When user modify content of grid table then changes {@link ViewData} has to be persisted.
     * In that case {@link PersistingState} indicate to do it
     */
    enum PersistingState {NOT_CHANGE, PERSIST, REMOVE}
}
