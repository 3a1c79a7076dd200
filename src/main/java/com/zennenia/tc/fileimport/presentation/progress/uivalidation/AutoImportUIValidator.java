/*
 * Checks an automatic import rule before the import starts: the rule passes only when its
 * state-number flag is set, and getInfoText supplies the localized message shown when it fails.
 */
package com.zennenia.tc.fileimport.presentation.progress.uivalidation;

import com.zennenia.tc.Common;
import com.zennenia.tc.fileimport.model.core.importrules.AutoImportRule;

public class AutoImportUIValidator implements UIValidator {
    
    private final AutoImportRule rule;
    
    public AutoImportUIValidator(final AutoImportRule rule) {
        this.rule = rule;
    }
    
    @Override
    public boolean validate() {
        return rule.isStateNumberInclude();
    }
    
    @Override
    public String getInfoText() {
        return Common.getStr("GuestAppl.Import.Auto.UIValidation.Text");
    }
}
