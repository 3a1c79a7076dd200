/*
 * Swing panel with four rows, for state number, model, color and note. Each row pairs a check box
 * with a filterable combo, using the same column constraints as the dialog header. The
 * side-parameter panel passed in sits below the rows. The package-private accessors let the
 * presenter fill every combo, toggle and read each check box, enable each combo and set or read
 * its selected column. The panel holds no decisions of its own.
 */
package com.zennenia.tc.fileimport.presentation.importdialog.contetnt.auto;

import static com.zennenia.tc.fileimport.presentation.importdialog.ImportDialog.CHECK_CONSTRAINTS;
import static com.zennenia.tc.fileimport.presentation.importdialog.ImportDialog.COMBO_CONSTRAINTS;

import com.zennenia.tc.Common;
import com.zennenia.tc.fileimport.model.core.filereader.TableColumn;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ItemListener;
import java.util.List;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AutoImportPanel extends JPanel {

    private JCheckBox stateNumberCheck;
    private FilterableComboBox stateNumberCombo;
    private JCheckBox modelCheck;
    private FilterableComboBox modelCombo;
    private JCheckBox colorCheck;
    private FilterableComboBox colorCombo;
    private JCheckBox noteCheck;
    private FilterableComboBox noteCombo;
    /**
     * Owned and filled by a separate presenter. This panel only places it.
     */
    private final JPanel sideParamPanel;

    public AutoImportPanel(JPanel sideParamPanel) {
        this.sideParamPanel = sideParamPanel;
        initLayout();
        initLocale();
    }

    private void initLayout() {
        // A single column stacks the grid of rows above the side-parameter panel.
        this.setLayout(new MigLayout("ins 0, wrap 1"));

        // Two columns put each check box and its combo on the same row.
        JPanel panel = new JPanel(new MigLayout("ins 0, wrap 2"));

        stateNumberCheck = new JCheckBox();
        panel.add(stateNumberCheck, CHECK_CONSTRAINTS);
        stateNumberCombo = new FilterableComboBox();
        panel.add(stateNumberCombo, COMBO_CONSTRAINTS);

        modelCheck = new JCheckBox();
        panel.add(modelCheck, CHECK_CONSTRAINTS);
        modelCombo = new FilterableComboBox();
        panel.add(modelCombo, COMBO_CONSTRAINTS);

        colorCheck = new JCheckBox();
        panel.add(colorCheck, CHECK_CONSTRAINTS);
        colorCombo = new FilterableComboBox();
        panel.add(colorCombo, COMBO_CONSTRAINTS);

        noteCheck = new JCheckBox();
        panel.add(noteCheck, CHECK_CONSTRAINTS);
        noteCombo = new FilterableComboBox();
        panel.add(noteCombo, COMBO_CONSTRAINTS);

        this.add(panel);

        this.add(sideParamPanel);
    }

    private void initLocale() {
        stateNumberCheck.setText(Common.getStr("GuestAppl.Import.Auto.ColSel.1"));
        modelCheck.setText(Common.getStr("GuestAppl.Import.Auto.ColSel.2"));
        colorCheck.setText(Common.getStr("GuestAppl.Import.Auto.ColSel.3"));
        noteCheck.setText(Common.getStr("GuestAppl.Import.Auto.ColSel.4"));
    }

    // interface

    //********************************* stateNumber panel *********************************
    void addItemListenerToStateNumberCheck(ItemListener listener) {
        stateNumberCheck.addItemListener(listener);
    }
    String getStateNumberCheckText() {
        // The label text is also used as a key: the presenter preselects a file column whose title
        // equals it.
        return stateNumberCheck.getText();
    }
    boolean isStateNumberCheckSelected() {
        return stateNumberCheck.isSelected();
    }
    void setStateNumberCheckSelected() {
        // JCheckBox fires its item listeners when setSelected changes the state, so this also
        // toggles the combo once a listener is attached.
        stateNumberCheck.setSelected(true);
    }
    void setEnabledStateNumberCombo(boolean enabled) {
        stateNumberCombo.setEnabled(enabled);
    }
    void setSelectedValueInStateNumberCombo(TableColumn selectedValue) {
        stateNumberCombo.setSelectedItem(selectedValue);
    }
    TableColumn getSelectedValueInStateNumberCombo() {
        // Throws NullPointerException when the combo reports no selection. The cast holds because
        // fillComboBoxes adds only TableColumn items.
        return (TableColumn) Objects.requireNonNull(stateNumberCombo.getSelectedItem());
    }

    //********************************** model panel **********************************
    void addItemListenerToModelCheck(ItemListener listener) {
        modelCheck.addItemListener(listener);
    }
    String getModelCheckText() {
        // Compared with the column titles when defaults are chosen, just as for the state number
        // row.
        return modelCheck.getText();
    }
    boolean isModelCheckSelected() {
        return modelCheck.isSelected();
    }
    void setModelCheckSelected() {
        // Fires the item listener only if one is attached and the state changes.
        modelCheck.setSelected(true);
    }
    void setEnabledModelCombo(boolean enabled) {
        modelCombo.setEnabled(enabled);
    }
    void setSelectedValueInModelCombo(TableColumn selectedValue) {
        modelCombo.setSelectedItem(selectedValue);
    }
    TableColumn getSelectedValueInModelCombo() {
        // Same non-null check and TableColumn cast as the state number getter.
        return (TableColumn) Objects.requireNonNull(modelCombo.getSelectedItem());
    }

    //********************************** color panel **********************************
    void addItemListenerToColorCheck(ItemListener listener) {
        colorCheck.addItemListener(listener);
    }
    String getColorCheckText() {
        return colorCheck.getText();
    }
    boolean isColorCheckSelected() {
        return colorCheck.isSelected();
    }
    void setColorCheckSelected() {
        colorCheck.setSelected(true);
    }
    void setEnabledColorCombo(boolean enabled) {
        colorCombo.setEnabled(enabled);
    }
    void setSelectedValueInColorCombo(TableColumn selectedValue) {
        colorCombo.setSelectedItem(selectedValue);
    }
    TableColumn getSelectedValueInColorCombo() {
        // Throws NullPointerException when the color combo has no selection.
        return (TableColumn) Objects.requireNonNull(colorCombo.getSelectedItem());
    }

    //********************************** note panel **********************************
    void addItemListenerToNoteCheck(ItemListener listener) {
        noteCheck.addItemListener(listener);
    }
    String getNoteCheckText() {
        return noteCheck.getText();
    }
    boolean isNoteCheckSelected() {
        return noteCheck.isSelected();
    }
    void setNoteCheckSelected() {
        noteCheck.setSelected(true);
    }
    void setEnabledNoteCombo(boolean enabled) {
        noteCombo.setEnabled(enabled);
    }
    void setSelectedValueInNoteCombo(TableColumn selectedValue) {
        noteCombo.setSelectedItem(selectedValue);
    }
    TableColumn getSelectedValueInNoteCombo() {
        // Throws NullPointerException when the note combo has no selection.
        return (TableColumn) Objects.requireNonNull(noteCombo.getSelectedItem());
    }

    // fillers
    //********************************** common **********************************
    void fillComboBoxes(List<TableColumn> comboValues) {
        // Each column goes into all four combos in list order. The method only appends, so a
        // second call would add every column twice.
        for (TableColumn val : comboValues) {
            stateNumberCombo.addItem(val);
            modelCombo.addItem(val);
            colorCombo.addItem(val);
            noteCombo.addItem(val);
        }
    }
}
