package com.zennenia.tc.restapi.personalidentifier

/**
 * Kinds of personal identifier.
 */
enum class PersonalIdentifierType {
    /**
     * Constant names serve as JSON values, so renaming one breaks existing payloads.
     */
    MOBILE_ID,
    PIN,
    QR
}
