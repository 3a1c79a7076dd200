/*
 * Request body for creating a personal identifier.
 */
package com.zennenia.tc.restapi.personalidentifier

import kotlinx.serialization.Serializable

/**
 * Only type and format are required; omitted string fields decode as null.
 */
@Serializable
data class CreatePersonalIdentifierRequest(
    val type: PersonalIdentifierType,
    val format: PersonalIdentifierFormat,
    val value: String? = null,
    val formattedValue: String? = null,
    val startTime: String? = null,
    val expirationTime: String? = null
)
