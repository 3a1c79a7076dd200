/*
 * Checks a guest import rule: it passes only when both the name flag and the document-type flag
 * are set, and getInfoText gives the localized message shown when it fails.
 */
package com.zennenia.tc.fileimport.presentation.progress.uivalidation;

import com.zennenia.tc.Common;
import com.zennenia.tc.fileimport.model.core.importrules.GuestImportRule;

public class GuestImportUIValidator implements UIValidator{
    
    private final GuestImportRule rule;
    
    public GuestImportUIValidator(final GuestImportRule rule) {
        this.rule = rule;
    }
    
    @Override
    public boolean validate() {
        return rule.isNameInclude() && rule.isDocTypeInclude();
    }
    
    @Override
    public String getInfoText() {
        return Common.getStr("GuestAppl.Import.Guests.UIValidation.Text");
    }
}
