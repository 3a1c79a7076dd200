/*
 * Provides a dialog for editing one rule's tags. A top row holds a button for adding a tag and a
 * help button, and a RulesTagsEditor fills the rest of the dialog. The add button opens the nested
 * NewTagCreator prompt. A new name is accepted only if no rule already uses that text, and an
 * accepted name is written to the database and shown as a ticked checkbox. Each of the two classes
 * is opened through a static execute method.
 */
package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class RulesTagsEditorFrame extends TCDialog {

    /**
     * A small prompt with a text field across two columns, and OK on the left and Cancel on the
     * right of the row below; both buttons dispose the prompt.
     */
    private static class NewTagCreator extends TCDialog {

        /**
         * Stays false unless OK is pressed, so closing the window by other means also makes
         * execute return null.
         */
        public boolean isOk;
        public JTextField newTagNameField;
        
        private NewTagCreator(JFrame owner) {

            super(owner, Common.getStr("RulesTab.Tags.AddNewTag"));

            setSize(200, 100);
            setLayout(new GridBagLayout());

            newTagNameField = new TextFieldWithContextMenu("");
            newTagNameField.setEditable(true);

            GridBagConstraints constraints = new GridBagConstraints();

            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.gridwidth = 2;
            constraints.gridheight = 1;
            constraints.weightx = 0.5;
            constraints.weighty = 0.5;
            constraints.insets = new Insets(5, 5, 5, 5);
            constraints.fill = GridBagConstraints.HORIZONTAL;

            add(newTagNameField, constraints);

            JButton button;

            button = new JButton(Common.getStr("DialogForSelectPasteMode.Ok"));

            constraints.gridwidth = 1;
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.anchor = GridBagConstraints.WEST;

            button.addActionListener(e -> {
                isOk = true;
                dispose();
            });

            add(button, constraints);

            button = new JButton(Common.getStr("DialogForSelectPasteMode.Cancel"));

            constraints.gridwidth = 1;
            constraints.gridx = 1;
            constraints.gridy = 1;
            constraints.anchor = GridBagConstraints.EAST;

            button.addActionListener(e -> {
                isOk = false;
                dispose();
            });

            add(button, constraints);
            center();

        }

        /**
         * Reads isOk and the field right after setVisible returns, which relies on setVisible
         * blocking until the prompt is disposed, as it does for a modal dialog.
         */
        public static String execute(JFrame owner) {

            NewTagCreator window = new NewTagCreator(owner);
            window.setVisible(true);

            if (window.isOk) {
                return window.newTagNameField.getText();
            } else {
                return null;
            }

        }
    }

    private RulesTagsEditorFrame(JFrame owner, int ruleID) {
        
        super(owner, Common.getStr("RulesTab.Tags.ChangeTags"));

        setSize(300, 600);
        setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 0.5;
        // The top row takes 0.05 of the spare vertical space and the tag list takes 0.95.
        constraints.weighty = 0.05;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;

        JButton addNewTagButton = new ToolButton("add-item");
        addNewTagButton.setToolTipText(Common.getStr("RulesTab.Tags.AddNewTag"));

        addNewTagButton.setFocusPainted(false);
        // Minimum, preferred and maximum sizes are all 40x20, so with fill NONE the button never
        // stretches with the cell.
        addNewTagButton.setMinimumSize(new Dimension(40, 20));
        addNewTagButton.setPreferredSize(new Dimension(40, 20));
        addNewTagButton.setMaximumSize(new Dimension(40, 20));

        add(addNewTagButton, constraints);

        JButton button;
        button = new ToolButton("smallhelp");
        button.addActionListener(event -> Common.info(this, Common.getStr("RulesTab.Tags.Info")));
        button.setToolTipText(Common.getStr("RulesTab.Tags.AddNewTag"));

        button.setFocusPainted(false);
        button.setMinimumSize(new Dimension(40, 20));
        button.setPreferredSize(new Dimension(40, 20));
        button.setMaximumSize(new Dimension(40, 20));

        constraints.gridx = 1;
        constraints.anchor = GridBagConstraints.EAST;
        add(button, constraints);

        // Built before the add handler is attached, because the handler works on this editor's
        // tagsSet and panel.
        RulesTagsEditor editor = new RulesTagsEditor(ruleID);

        constraints.weightx = 1;
        constraints.weighty = 0.95;

        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.gridheight = 1;

        constraints.fill = GridBagConstraints.BOTH;

        add(editor, constraints);

        // A cancelled prompt gives null, and an empty name is also ignored. The add to tagsSet
        // fails when any rule already has that text; for example, typing "urgent" while another
        // rule has "urgent" shows TagExists, even though that checkbox is unticked here. On
        // success, revalidate and repaint are needed because addPanel does neither.
        addNewTagButton.addActionListener(event -> {

            String name = NewTagCreator.execute(MainWindow.get());

            if (name != null && !name.isEmpty()) {

                if (!editor.tagsSet.add(new RulesTagsEditor.TagBind(ruleID, name))) {
                    Common.error(MainWindow.get(), Common.getStr("RulesTab.Tags.TagExists"));
                } else {
                    editor.addNewTagToDb(name);
                    editor.addPanel(name, true);
                    editor.revalidate();
                    editor.repaint();
                }
            }

        });
        center();
    }

    /**
     * Always returns 0, whatever the user does in the dialog.
     */
    public static int execute(JFrame owner, int ruleID) {
        RulesTagsEditorFrame p = new RulesTagsEditorFrame(owner, ruleID);
        p.setVisible(true);
        return 0;
    }

}
