/*
 * Immutable value carrying the codekey display format chosen for generation.
 */
package com.zennenia.tc.Integration.Iris.settings.codekeygenerationtool;

import com.zennenia.tc.personaltab.CodeKeyDispFormat;

public record IrisCodekeyGenerationToolSettingsHolder(CodeKeyDispFormat dispFormatToGenerate) {

}
