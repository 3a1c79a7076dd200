package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

import java.util.Collection;
import java.util.Objects;

/**
 * Wynik z pobrania próbek
 * @param templates Pobrane próbki
 * @param matched Czy udało się dopasowanie
 */
public record EnrollerResult(
    Collection<byte[]> templates,
    boolean matched
) {
    /**
     * Konstruktor
     */
    public EnrollerResult {
        // Only null is rejected; an empty collection is accepted.
        Objects.requireNonNull(templates);
    }

    @Override
    public String toString() {
        // Prints the byte[] references only, not the template contents.
        return "EnrollResult{" +
            "templates=" + templates +
            ", matched=" + matched +
            '}';
    }
}
