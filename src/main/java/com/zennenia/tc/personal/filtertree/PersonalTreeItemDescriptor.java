/*
 * Pairs a required personal data item with a mutable byte descriptor that holds its selection
 * state in the filter tree. toString prints the item itself.
 */
package com.zennenia.tc.personal.filtertree;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

import java.util.Objects;

public class PersonalTreeItemDescriptor implements TreeDescriptor<Byte> {
    private final PersonalDataItem dataItem;
    private Byte descriptor;

    public PersonalTreeItemDescriptor(PersonalDataItem dataItem, byte descriptor) {
        // The null check here means getDataItem never returns null.
        this.dataItem = Objects.requireNonNull(dataItem);
        this.descriptor = descriptor;
    }

    public PersonalDataItem getDataItem() {
        return dataItem;
    }

    @Override
    public void setDescriptor(Byte descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public Byte getDescriptor() {
        return descriptor;
    }

    @Override
    public String toString() {
        return dataItem.toString();
    }
}
