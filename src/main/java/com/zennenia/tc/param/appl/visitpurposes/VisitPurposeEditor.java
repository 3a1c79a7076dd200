/*
 * Edits one visit purpose through a name field and a description area laid out in a two-column
 * grid. setDataImplementation copies an entity's name and description into the fields. getData
 * builds a new entity from the current field contents. Edits in either field are reported to this
 * editor's notifier listeners.
 */
package com.zennenia.tc.param.appl.visitpurposes;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.VisitPurpose;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.LimitedTextField;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.ui_tools.AutoResizingTextGridArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

public class VisitPurposeEditor extends SwingPanelDataEditor<VisitPurpose> {

    private final LimitedTextField nameField;
    private final AutoResizingTextGridArea descriptionField;

    public VisitPurposeEditor() {

        setLayout(new GridBagLayout());

        JLabel nameLabel = new JLabel(Common.getStr("VisitPurpose.Name"));
        nameField = new LimitedTextField(255);
        add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        // The name field spans two grid columns and takes all extra horizontal space (weightx 1),
        // while its label keeps its natural size.
        add(nameField, new GridBagConstraints(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        JLabel descriptionLabel = new JLabel(Common.getStr("VisitPurpose.Description"));
        descriptionField = new AutoResizingTextGridArea(2000, true);
        // Gives the description area the name field's font so both inputs render text alike.
        descriptionField.setFont(nameField.getFont());
        add(descriptionLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(descriptionField, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // Every insert, remove or change in the name field's document notifies listeners, so
        // typing marks the editor as changed.
        nameField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> notifyNotifierListeners()));
        // Changes in the description area are forwarded the same way as those in the name field.
        descriptionField.addNotifierListener(this::notifyNotifierListeners);

    }


    @Override
    public void setDataImplementation(VisitPurpose data) {

        nameField.setText(data.name);
        descriptionField.setData(data.description);
    }

    @Override
    public VisitPurpose getData() throws IncompleteEntityException {

        // Returns a fresh entity on each call rather than mutating the loaded one. It carries over
        // the id of the loaded entity, or null if no data was loaded.
        return new VisitPurpose(data != null ? data.id : null, nameField.getText(), descriptionField.getData());
    }
}
