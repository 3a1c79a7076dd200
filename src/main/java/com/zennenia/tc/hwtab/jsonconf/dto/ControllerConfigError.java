/*
 * Carries a list of typed error entries for a controller configuration and renders them as text,
 * one "type: message" line per entry, each ending in a newline; an empty list yields an empty
 * string.
 */
package com.zennenia.tc.hwtab.jsonconf.dto;

import java.util.List;

import org.jspecify.annotations.NonNull;

public record ControllerConfigError(List<ControllerConfigError.Error> errors) {

    public record Error(String errorType, String errorMessage) { }

    @Override
    public @NonNull String toString() {
        StringBuilder builder = new StringBuilder();

        for (Error error : errors) {
            builder.append(error.errorType())
                    .append(": ")
                    .append(error.errorMessage())
                    .append("\n");
        }

        return builder.toString();
    }
}
