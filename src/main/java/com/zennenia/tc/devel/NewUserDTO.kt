/*
 * Carries a new user's fields decoded from JSON by kotlinx.serialization; unknown keys are
 * skipped.
 */
package com.zennenia.tc.devel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * No property has a default, so decoding fails when any key is missing.
 */
@Serializable
@JsonIgnoreUnknownKeys
internal data class NewUserDTO(
    val employeeId: UInt,
    val username: String,
    val password: String,
    val depRestriction: Boolean,
    val depAccessList: List<UInt>
)
