/*
 * Jackson-mapped response holding a single link string.
 */
package com.zennenia.tc.restapi.personalidentifier

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Extra JSON fields are skipped; only "link" is bound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PersonalIdentifierLinkResponse(
    @JsonProperty("link")
    val link: String
)
