/*
 * Describes an existing user decoded from JSON. Unknown keys are ignored, and a missing tabId or
 * oauthId defaults to null.
 */
package com.zennenia.tc.devel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
internal data class ExistingUserDTO(
    val id: UInt,
    val tabId: String? = null,
    val active: Boolean,
    val oauthId: String? = null,
    val name: String,
    val username: String,
    val depRestriction: Boolean,
    val depAccessList: List<UInt>
)
