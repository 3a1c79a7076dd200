/*
 * Holds the user ID from a duplicate-template reply; it may be absent.
 */
package com.zennenia.tc.Integration.Iris.personal.parsing;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

public record IrisDuplicateDTO(@Nullable @JsonProperty String userID)
{
}
