/*
 * Builds the fixed-size import dialog with MigLayout. From top to bottom it holds a source path
 * row, a bold header row, the content panel the caller supplies and a row with the Import and
 * Cancel buttons. Texts come from localized keys, and pack sizes the window afterwards. The
 * package-private methods let the presenter fill the path, lock it and attach the button
 * listeners. The dialog itself holds no import logic.
 */
package com.zennenia.tc.fileimport.presentation.importdialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ImportDialog extends TCDialog {

    private JLabel sourceFilePathLabel;
    private JTextField sourceFilePathField;
    private JLabel dataAvailabilityLabel;
    private JLabel dataColumnLabel;
    private final JPanel contentPanel;
    private JButton importButton;
    private JButton cancelButton;

    /**
     * Shared with the content panels so the header labels line up over the check box and combo
     * columns; "w 250!" fixes each column at 250 pixels.
     */
    public static final String CHECK_CONSTRAINTS = "align right, w 250!";
    public static final String COMBO_CONSTRAINTS = "align left, w 250!";

    public ImportDialog(String title, JPanel contentPanel) {
        super(title);
        this.contentPanel = contentPanel;
        // initLocale needs the components that initLayout creates. pack runs last so the window
        // size takes the label and button texts into account.
        initLayout();
        initLocale();
        pack();
    }

    private void initLayout() {
        this.setResizable(false);
        this.setLayout(new MigLayout("wrap 2"));

        JPanel sourcePanel = new JPanel(new MigLayout("ins 0, wrap 2"));
        sourceFilePathLabel = new JLabel();
        sourcePanel.add(sourceFilePathLabel);
        sourceFilePathField = new JTextField();
        sourcePanel.add(sourceFilePathField);
        this.add(sourcePanel, "span 2");

        JPanel headPanel = new JPanel(new MigLayout("ins 0, wrap 2"));
        dataAvailabilityLabel = new JLabel();
        dataAvailabilityLabel.setFont(Common.getDefaultFont().deriveFont(Font.BOLD));
        headPanel.add(dataAvailabilityLabel, CHECK_CONSTRAINTS);

        dataColumnLabel = new JLabel();
        dataColumnLabel.setFont(Common.getDefaultFont().deriveFont(Font.BOLD));
        headPanel.add(dataColumnLabel, COMBO_CONSTRAINTS);

        this.add(headPanel, "span 2");

        // The content panel spans both columns and sits between the header row and the buttons,
        // with a 10 pixel gap below it.
        this.add(contentPanel, "span 2, gapbottom 10");

        JPanel buttonsPanel = new JPanel(new MigLayout("wrap 2"));
        importButton = new JButton();
        buttonsPanel.add(importButton);

        cancelButton = new JButton();
        buttonsPanel.add(cancelButton);

        this.add(buttonsPanel, "align right");
        this.center();
    }

    private void initLocale() {
        sourceFilePathLabel.setText(Common.getStr("PersonalTab.Import.File"));

        dataAvailabilityLabel.setText(Common.getStr("PersonalTab.Import.ColSel.ItemCol"));
        dataColumnLabel.setText(Common.getStr("PersonalTab.Import.ColSel.SelectorCol"));

        importButton.setText(Common.getStr("PersonalTab.Import.Go"));
        cancelButton.setText(Common.getStr("PersonalTab.Import.Cancel"));
    }

    // interface

    //********************************* source path panel *********************************
    void setSourceFilePathField(String filePath) {
        sourceFilePathField.setText(filePath);
    }
    /**
     * Lets the field display the path without being changed.
     */
    void setNotEditableSourceFilePathField() {
        sourceFilePathField.setEditable(false);
    }

    //********************************** buttons panel **********************************
    void addActionListenerToImportButton(ActionListener actionListener) {
        importButton.addActionListener(actionListener);
    }
    void addActionListenerToCancelButton(ActionListener actionListener) {
        cancelButton.addActionListener(actionListener);
    }
}
