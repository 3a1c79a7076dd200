package com.zennenia.tc.restapi.personalidentifier

/**
 * Encoding formats of a personal identifier.
 */
enum class PersonalIdentifierFormat {
    /**
     * Constant names are the wire values, so renaming one changes the JSON contract.
     */
    W26,
    W34,
    W36,
    W37,
    W42,
    W58,
    W58DEC
}
