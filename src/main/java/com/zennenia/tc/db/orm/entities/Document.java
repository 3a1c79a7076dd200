/*
 * Builds a validated document entry: the constructor trims and checks the local name before it
 * stores any field, and throws IncompleteEntityException when the name is blank or is the
 * localized not-selected label on a document that is not default. toString shows the local name.
 * Equality and hashing leave that name out for default documents.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.IsEditable;
import com.zennenia.tc.tools.editor.Locale;

import java.util.Objects;

import lombok.Getter;

public class Document {

    @ComponentEditor("Ignore")
    public final Integer id;
    @Getter
    @ComponentEditor("Ignore")
    public final String name;
    @ComponentEditor("Ignore")
    public final Boolean isDefault;
    @Getter
    @ComponentEditor("TextField 100")
    @Locale("Common.Name")
    @IsEditable(value = "Document.localName")
    public final String localName;
    @Getter
    @Locale("DocumentEditor.IsVisibleInComboBox")
    public final Boolean isVisibleInComboBoxes;

    /**
     * A blank or all-space local name always fails. The not-selected label is refused when
     * isDefault is null or false, with a different message for each case, but is accepted when
     * isDefault is true. A null localName throws at the trim.
     */
    public Document(Integer id, String name, Boolean isDefault, String localName, Boolean isVisibleInComboBoxes) throws IncompleteEntityException {
        localName = localName.trim();
        if (localName.isEmpty()) {
            throw new IncompleteEntityException(Common.getStr("Document.IncorrectName"));
        } else if (isDefault == null && localName.equals(Common.getStr("DocType.NOT_SELECTED"))) {
            throw new IncompleteEntityException(Common.getStr("DocumentEditor.NotPossibleCreateNotSelectedDocument"));
        } else if (isDefault != null && (!isDefault) && localName.equals(Common.getStr("DocType.NOT_SELECTED"))) {
            throw new IncompleteEntityException(Common.getStr("DocumentEditor.NotPossibleUseNotSelectedDocument"));
        }
        this.id = id;
        this.name = name != null ? name.trim() : null;
        // Null becomes false here, so a stored isDefault is never null once the object is built.
        this.isDefault = isDefault != null && isDefault;
        this.localName = localName;
        this.isVisibleInComboBoxes = isVisibleInComboBoxes;
    }

    @Override
    public String toString() {
        return localName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Document document = (Document) o;
        // the local name of a default document is not compared
        return Objects.equals(id, document.id)
                && Objects.equals(name, document.name)
                && (isDefault != null && isDefault || Objects.equals(localName, document.localName))
                && Objects.equals(isDefault, document.isDefault)
                && Objects.equals(isVisibleInComboBoxes, document.isVisibleInComboBoxes);
    }

    @Override
    public int hashCode() {
        // localName is left out so that two default documents that are equal, though their local
        // names differ, still get the same hash.
        return Objects.hash(id, name, isDefault, isVisibleInComboBoxes);
    }
}
