/*
 * Lets a holder expose its PersonalFilterTreeSelectionData for reading and replacement through a
 * getter and setter pair.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.personal.filtertree.PersonalFilterTreeSelectionData;

public interface PersonalFilterSelectionDataOwner {
    PersonalFilterTreeSelectionData getSelectionData();
    void setSelectionData(PersonalFilterTreeSelectionData selectionData);

}
