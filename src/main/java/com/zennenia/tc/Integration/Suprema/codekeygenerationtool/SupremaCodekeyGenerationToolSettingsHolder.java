/*
 * Immutable carrier of the key format the generation tool creates.
 */
package com.zennenia.tc.Integration.Suprema.codekeygenerationtool;

import com.zennenia.tc.personaltab.CodeKeyDispFormat;

public record SupremaCodekeyGenerationToolSettingsHolder(
        CodeKeyDispFormat dispFormatToGenerate
) {
}
