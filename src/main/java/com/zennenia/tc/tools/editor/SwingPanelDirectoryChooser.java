/*
 * Directory path editor: a text field with a "..." button that opens a directories-only chooser
 * and writes the absolute path of the chosen directory back into the field. The field text is the
 * data in both directions, and its tooltip mirrors the full text so a long path can be read.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.KeepPathFileChooser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class SwingPanelDirectoryChooser extends SwingPanelDataEditor<String> {

    JTextField textField = new TextFieldWithContextMenu();
    JButton chooseButton = new JButton("...");

    public SwingPanelDirectoryChooser() {
        setLayout(new GridBagLayout());
        add(textField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(chooseButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The tooltip is cleared for empty text so an empty field shows no blank tooltip.
        textField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> {
            if ((textField.getText() != null) && (!textField.getText().isEmpty())) {
                textField.setToolTipText(textField.getText());
            } else {
                textField.setToolTipText(null);
            }
        }));
        chooseButton.addActionListener(e -> onChoose());
        fillListeners();
    }

    private void onChoose() {
        KeepPathFileChooser chooser = new KeepPathFileChooser("SwingPanelDirectoryChooser.LastDir");
        String currentPath = textField.getText();
        // The chooser starts in the directory already typed, if any.
        if (currentPath.length() > 0) {
            chooser.setCurrentDirectory(new File(currentPath));
        }
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(Common.getStr("Common.Select"));
        // Any result other than approval leaves the text unchanged.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        currentPath = chooser.getSelectedFile().getAbsolutePath();
        textField.setText(currentPath);
    }

    @Override
    protected void setDataImplementation(String data) {
        textField.setText(data);
    }

    @Override
    public String getData() throws IncompleteEntityException {
        return textField.getText();
    }
}
