package com.zennenia.tc.reports.fw2;

import java.util.Set;

/**
 * Edits the id set of an IdFilterParamPanel (opens a chooser); the set passed in is changed in
 * place.
 */
@FunctionalInterface
public interface IdFilterParamPanelSetEditor {

    /**
     * Nothing is returned, so the caller reads the result from the same set it passed in.
     */
    void onEditIdSet(Set<Integer> xIdSet);
}
