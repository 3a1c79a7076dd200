/*
 * Contract pairing a pass or fail check with its explanatory text.
 */
package com.zennenia.tc.fileimport.presentation.progress.uivalidation;

public interface UIValidator {
    boolean validate();
    String getInfoText();
}
