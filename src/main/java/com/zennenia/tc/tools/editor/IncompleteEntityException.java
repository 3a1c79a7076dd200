/*
 * Carries one or more error messages from an editor that could not build its value; showErrors
 * joins them with newlines and passes them to Common.errorNoOwner.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;

import java.util.ArrayList;
import java.util.List;

public class IncompleteEntityException extends Exception {
    public List<String> errors = new ArrayList<>();
    public IncompleteEntityException(String error) {
        errors.add(error);
    }

    public IncompleteEntityException(List<String> errors) {
        this.errors.addAll(errors);
    }

    public void showErrors(){
        Common.errorNoOwner(String.join("\n", errors));
    }
}
