/*
 * Lays out the guest import panel: six checkbox and combo rows, one per guest field, above a
 * side-parameter panel passed in by the caller. Every row exposes the same set of package-private
 * accessors. They attach an item listener to the checkbox, read its label, read or tick it, enable
 * its combo, and set or get the combo's selected TableColumn. The presenter in this package drives
 * all state through these methods. The panel adds no listeners of its own and keeps no data
 * besides its widgets.
 */
package com.zennenia.tc.fileimport.presentation.importdialog.contetnt.guests;

import com.zennenia.tc.Common;
import com.zennenia.tc.fileimport.model.core.filereader.TableColumn;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ItemListener;
import java.util.List;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class GuestsImportPanel extends JPanel {

    /**
     * Widgets are created in initLayout, not at declaration, so they stay null until the
     * constructor's layout step has run.
     */
    private JCheckBox nameCheck;
    private FilterableComboBox nameCombo;

    private JCheckBox birthCheck;
    private FilterableComboBox birthCombo;

    private JCheckBox docTypeCheck;
    private FilterableComboBox docTypeCombo;

    private JCheckBox docNumberCheck;
    private FilterableComboBox docNumberCombo;

    private JCheckBox emailCheck;
    private FilterableComboBox emailCombo;

    private JCheckBox noteCheck;
    private FilterableComboBox noteCombo;

    /**
     * Supplied already built by the caller and placed below the column rows; the reference is
     * never replaced.
     */
    private final JPanel sideParamPanel;

    /**
     * initLayout must run before initLocale, which sets text on the checkboxes that initLayout
     * creates.
     */
    public GuestsImportPanel(JPanel sideParamPanel) {
        this.sideParamPanel = sideParamPanel;
        initLayout();
        initLocale();
    }

    /**
     * The outer layout has zero insets and wraps after every component, which stacks the column
     * panel above the side-parameter panel. The inner panel wraps after two components, so each
     * checkbox and the combo added right after it form one row. Adding them in another order would
     * shift the pairs across rows. Each cell gets a fixed width of 250 through w 250!.
     */
    private void initLayout(){
        //#################
        //#  Top Panel  #
        //#################
        //| Name          | Name cbox     |
        //| Birth         | Birth cbox    |
        //| Doc type      |doc type cbox  |
        //| Doc number    |doc number cbox|
        //| Email         | Email cbox    |
        //|    Notes       | Notes cbox    |

        setLayout(new MigLayout("ins 0, wrap 1"));

        //create panel for combo boxes
        JPanel panel = new JPanel(new MigLayout("ins 0, wrap 2"));

        //#############
        //#  NAME  #
        //#############
        nameCheck = new JCheckBox();
        // The checkbox goes in the left column, right-aligned towards its combo.
        panel.add(nameCheck, "align right, w 250!");

        nameCombo = new FilterableComboBox();
        // The combo goes in the right column, left-aligned next to its checkbox.
        panel.add(nameCombo, "align left, w 250!");

        //#############
        //#  BIRTH  #
        //#############
        birthCheck = new JCheckBox();
        panel.add(birthCheck, "align right, w 250!");

        birthCombo = new FilterableComboBox();
        panel.add(birthCombo, "align left, w 250!");

        //##############
        //#  DOC TYPE  #
        //##############
        docTypeCheck = new JCheckBox();
        panel.add(docTypeCheck, "align right, w 250!");

        docTypeCombo = new FilterableComboBox();
        panel.add(docTypeCombo, "align left, w 250!");

        //################
        //#  DOC NUMBER  #
        //################
        docNumberCheck = new JCheckBox();
        panel.add(docNumberCheck, "align right, w 250!");

        docNumberCombo = new FilterableComboBox();
        panel.add(docNumberCombo, "align left, w 250!");

        //#############
        //#  EMAIL  #
        //#############
        emailCheck = new JCheckBox();
        panel.add(emailCheck, "align right, w 250!");

        emailCombo = new FilterableComboBox();
        panel.add(emailCombo, "align left, w 250!");

        //###########
        //#  NOTE  #
        //###########
        noteCheck = new JCheckBox();
        panel.add(noteCheck, "align right, w 250!");

        noteCombo = new FilterableComboBox();
        panel.add(noteCombo, "align right, w 250!");

        // Added first, so the column rows sit above the side-parameter panel.
        add(panel);
        //sideParam panel
        add(sideParamPanel);
    }

    /**
     * The texts set here are also what the presenter compares file column titles against when
     * choosing default selections. Changing a key therefore changes which columns get matched.
     */
    private void initLocale(){
        nameCheck.setText(Common.getStr("GuestAppl.Import.Guests.ColSel.1"));
        birthCheck.setText(Common.getStr("GuestAppl.Import.Guests.ColSel.2"));
        docTypeCheck.setText(Common.getStr("GuestAppl.Import.Guests.ColSel.3"));
        docNumberCheck.setText(Common.getStr("GuestAppl.Import.Guests.ColSel.4"));
        emailCheck.setText(Common.getStr("GuestAppl.Import.Guests.ColSel.5"));
        noteCheck.setText(Common.getStr("GuestAppl.Import.Guests.ColSel.6"));
    }

    /**
     * Listeners are only ever added, never removed, so each call attaches one more.
     */
    void addItemListenerToNameCheck(ItemListener itemListener) {
        nameCheck.addItemListener(itemListener);
    }

    /**
     * Returns the label set in initLocale, which is used for default column matching.
     */
    String getNameCheckText() {
        return nameCheck.getText();
    }

    boolean isNameCheckSelected() {
        return nameCheck.isSelected();
    }

    /**
     * Only ticks and never unticks; Swing's setSelected fires the checkbox's item listeners when
     * its state actually changes.
     */
    void setNameCheckSelected() {
        nameCheck.setSelected(true);
    }

    void setEnabledNameCombo(boolean enabled) {
        nameCombo.setEnabled(enabled);
    }

    void setSelectedValueInNameCombo(TableColumn selectedValue) {
        // Called by the presenter with one of the columns that fillComboBoxes added.
        nameCombo.setSelectedItem(selectedValue);
    }

    /**
     * If value is not present then throw NPE
     *
     * @return selected value
     */
    TableColumn getSelectedValueInNameCombo() {
        // The cast relies on every combo item being a TableColumn, as fillComboBoxes adds them.
        return (TableColumn) Objects.requireNonNull(nameCombo.getSelectedItem());
    }

    /**
     * Birth row accessors; they follow the same pattern as the name row above.
     */
    void addItemListenerToBirthCheck(ItemListener itemListener) {
        birthCheck.addItemListener(itemListener);
    }

    String getBirthCheckText() {
        return birthCheck.getText();
    }

    boolean isBirthCheckSelected() {
        return birthCheck.isSelected();
    }

    void setBirthCheckSelected() {
        birthCheck.setSelected(true);
    }

    void setEnabledBirthCombo(boolean enabled) {
        birthCombo.setEnabled(enabled);
    }

    void setSelectedValueInBirthCombo(TableColumn selectedValue) {
        birthCombo.setSelectedItem(selectedValue);
    }

    /**
     * If value is not present then throw NPE
     *
     * @return selected value
     */
    TableColumn getSelectedValueInBirthCombo() {
        // Called by getImportRule whether or not the birth checkbox is ticked, so an empty
        // selection throws even for an excluded field.
        return (TableColumn) Objects.requireNonNull(birthCombo.getSelectedItem());
    }

    /**
     * Doc type row accessors, following the same pattern as the name row.
     */
    void addItemListenerToDocTypeCheck(ItemListener itemListener) {
        docTypeCheck.addItemListener(itemListener);
    }

    String getDocTypeCheckText() {
        return docTypeCheck.getText();
    }

    boolean isDocTypeCheckSelected() {
        return docTypeCheck.isSelected();
    }

    void setDocTypeCheckSelected() {
        docTypeCheck.setSelected(true);
    }

    void setEnabledDocTypeCombo(boolean enabled) {
        docTypeCombo.setEnabled(enabled);
    }

    void setSelectedValueInDocTypeCombo(TableColumn selectedValue) {
        docTypeCombo.setSelectedItem(selectedValue);
    }

    /**
     * If value is not present then throw NPE
     *
     * @return selected value
     */
    TableColumn getSelectedValueInDocTypeCombo() {
        // An empty selection becomes a NullPointerException here, regardless of the doc type
        // checkbox.
        return (TableColumn) Objects.requireNonNull(docTypeCombo.getSelectedItem());
    }

    /**
     * Doc number row accessors, following the same pattern as the name row.
     */
    void addItemListenerToDocNumberCheck(ItemListener itemListener) {
        docNumberCheck.addItemListener(itemListener);
    }

    String getDocNumberCheckText() {
        return docNumberCheck.getText();
    }

    boolean isDocNumberCheckSelected() {
        return docNumberCheck.isSelected();
    }

    void setDocNumberCheckSelected() {
        docNumberCheck.setSelected(true);
    }


    void setEnabledDocNumberCombo(boolean enabled) {
        docNumberCombo.setEnabled(enabled);
    }

    void setSelectedValueInDocNumberCombo(TableColumn selectedValue) {
        docNumberCombo.setSelectedItem(selectedValue);
    }

    /**
     * If value is not present then throw NPE
     *
     * @return selected value
     */
    TableColumn getSelectedValueInDocNumberCombo() {
        // Throws NullPointerException when nothing is selected, even if the doc number checkbox is
        // unticked.
        return (TableColumn) Objects.requireNonNull(docNumberCombo.getSelectedItem());
    }

    /**
     * Email row accessors, following the same pattern as the name row.
     */
    void addItemListenerToEmailCheck(ItemListener itemListener) {
        emailCheck.addItemListener(itemListener);
    }

    String getEmailCheckText() {
        return emailCheck.getText();
    }

    boolean isEmailCheckSelected() {
        return emailCheck.isSelected();
    }

    void setEmailCheckSelected() {
        emailCheck.setSelected(true);
    }

    void setEnabledEmailCombo(boolean enabled) {
        emailCombo.setEnabled(enabled);
    }

    void setSelectedValueInEmailCombo(TableColumn selectedValue) {
        emailCombo.setSelectedItem(selectedValue);
    }

    /**
     * If value is not present then throw NPE
     *
     * @return selected value
     */
    TableColumn getSelectedValueInEmailCombo() {
        // Throws NullPointerException on an empty selection, whatever the email checkbox state.
        return (TableColumn) Objects.requireNonNull(emailCombo.getSelectedItem());
    }

    /**
     * Note row accessors, following the same pattern as the name row.
     */
    void addItemListenerToNoteCheck(ItemListener itemListener) {
        noteCheck.addItemListener(itemListener);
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

    /**
     * If value is not present then throw NPE
     *
     * @return selected value
     */
    TableColumn getSelectedValueInNoteCombo() {
        // Throws NullPointerException when the note combo has no selected item, ticked or not.
        return (TableColumn) Objects.requireNonNull(noteCombo.getSelectedItem());
    }

    /**
     * Adds each column to all six combos in list order, so every combo offers the same choices.
     * Items are appended, so a second call would list each column twice. An empty list leaves all
     * combos without items.
     */
    void fillComboBoxes(List<TableColumn> comboValues) {
        for (TableColumn val : comboValues) {
            nameCombo.addItem(val);
            birthCombo.addItem(val);
            docTypeCombo.addItem(val);
            docNumberCombo.addItem(val);
            emailCombo.addItem(val);
            noteCombo.addItem(val);
        }
    }
}
