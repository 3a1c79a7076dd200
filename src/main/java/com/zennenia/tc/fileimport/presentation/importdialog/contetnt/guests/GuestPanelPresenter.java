/*
 * Builds and drives the guest column-mapping panel of the import dialog. It creates a
 * GuestsImportPanel that holds six checkbox and combo pairs plus a side-parameter panel. It
 * pre-selects each file column whose title equals a checkbox label, and it keeps each combo
 * enabled only while its checkbox is ticked. The static factory fixes the setup order, and all
 * view state is reached through package-private accessors. getImportRule merges the current
 * checkbox and combo state with the side-parameter presenter's rules into one GuestImportRule.
 */
package com.zennenia.tc.fileimport.presentation.importdialog.contetnt.guests;

import com.zennenia.tc.fileimport.model.core.filereader.TableColumn;
import com.zennenia.tc.fileimport.model.core.importrules.GuestImportRule;
import com.zennenia.tc.fileimport.model.core.importrules.SideParamImportRule;
import com.zennenia.tc.fileimport.presentation.importdialog.contetnt.PanelPresenter;
import com.zennenia.tc.fileimport.presentation.importdialog.contetnt.sideparams.SideParamPresenter;
import com.zennenia.tc.fileimport.presentation.importdialog.contetnt.sideparams.SideParamsPanel;
import com.zennenia.tc.sideparam.SideParamType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JPanel;

public class GuestPanelPresenter implements PanelPresenter<GuestImportRule> {

    /**
     * Assigned in createView rather than in the constructor, so it is null until the factory has
     * run; every other method assumes it is set.
     */
    private GuestsImportPanel view;

    /**
     * File columns offered in all six combos; the same list is also handed to the side-parameter
     * presenter.
     */
    private final List<TableColumn> comboValues;
    /**
     * Owns the side-parameter panel embedded in the view; getImportRule asks it for the
     * side-parameter rules.
     */
    private SideParamPresenter sideParamPresenter;


    /**
     * Private so that instances come only from of, which runs the setup steps in their required
     * order.
     */
    private GuestPanelPresenter(List<TableColumn> comboValues) {
        this.comboValues = comboValues;
    }

    /**
     * Order matters here. The view must exist before it can be filled, and listeners are attached
     * last. Because of that, ticking checkboxes while filling defaults fires none of them, so the
     * default step has to enable its combos itself.
     */
    public static GuestPanelPresenter of(List<TableColumn> comboValues) {
        GuestPanelPresenter presenter = new GuestPanelPresenter(comboValues);
        presenter.createView();
        presenter.setUpView();
        presenter.addListeners();
        return presenter;
    }

    private void createView() {
        //we need to create side params panel and pass it to view constructor
        SideParamsPanel sideParamsPanel = new SideParamsPanel();
        // The side-parameter panel is built first because the view takes it in its constructor;
        // its presenter gets the guest table id and the same column list.
        sideParamPresenter = SideParamPresenter.of(sideParamsPanel, SideParamType.TableId.GUEST_APPLPEOPLE, comboValues);
        view = new GuestsImportPanel(sideParamsPanel);
    }

    private void setUpView() {
        //first of all disable combos
        view.setEnabledNameCombo(false);
        view.setEnabledBirthCombo(false);
        view.setEnabledDocTypeCombo(false);
        view.setEnabledDocNumberCombo(false);
        view.setEnabledEmailCombo(false);
        view.setEnabledNoteCombo(false);

        fillComboBoxes();
        // Runs after fillComboBoxes so that the columns to select are already items of each combo.
        fillDefaultValuesToComboBoxes();
    }

    private void fillComboBoxes() {
        view.fillComboBoxes(comboValues);
    }

    /**
     * Compares each column title with the checkbox label texts, which the view set in its
     * constructor. A column is assigned to at most one field, tested in the order name, birth, doc
     * type, doc number, email, note. For example, a column whose title equals the email label
     * ticks the email checkbox, enables its combo and selects that column. If two columns share a
     * matching title, the later one stays selected. An empty list leaves everything unticked and
     * disabled.
     */
    private void fillDefaultValuesToComboBoxes() {
        for (TableColumn val : comboValues) {
            if (val.title().equals(view.getNameCheckText())) {
                view.setSelectedValueInNameCombo(val);
                view.setNameCheckSelected();
                view.setEnabledNameCombo(true);
            }
            else if (val.title().equals(view.getBirthCheckText())) {
                view.setSelectedValueInBirthCombo(val);
                view.setBirthCheckSelected();
                view.setEnabledBirthCombo(true);
            }
            else if (val.title().equals(view.getDocTypeCheckText())) {
                view.setSelectedValueInDocTypeCombo(val);
                view.setDocTypeCheckSelected();
                view.setEnabledDocTypeCombo(true);
            }
            else if (val.title().equals(view.getDocNumberCheckText())) {
                view.setSelectedValueInDocNumberCombo(val);
                view.setDocNumberCheckSelected();
                view.setEnabledDocNumberCombo(true);
            }
            else if (val.title().equals(view.getEmailCheckText())) {
                view.setSelectedValueInEmailCombo(val);
                view.setEmailCheckSelected();
                view.setEnabledEmailCombo(true);
            }
            else if (val.title().equals(view.getNoteCheckText())) {
                view.setSelectedValueInNoteCombo(val);
                view.setNoteCheckSelected();
                view.setEnabledNoteCombo(true);
            }
        }
    }

    private void addListeners() {
        view.addItemListenerToNameCheck(itemListenerToNameCheck());
        view.addItemListenerToBirthCheck(itemListenerToBirthCheck());
        view.addItemListenerToDocTypeCheck(itemListenerToDocTypeCheck());
        view.addItemListenerToDocNumberCheck(itemListenerToDocNumberCheck());
        view.addItemListenerToEmailCheck(itemListenerToEmailCheck());
        view.addItemListenerToNoteCheck(itemListenerToNoteCheck());
    }

    /**
     * Ticking the checkbox enables its combo and unticking disables it; the five methods below do
     * the same for their own field.
     */
    private ItemListener itemListenerToNameCheck() {
        return e -> view.setEnabledNameCombo(e.getStateChange() == ItemEvent.SELECTED);
    }

    private ItemListener itemListenerToBirthCheck() {
        return e -> view.setEnabledBirthCombo(e.getStateChange() == ItemEvent.SELECTED);
    }

    private ItemListener itemListenerToDocTypeCheck() {
        return e -> view.setEnabledDocTypeCombo(e.getStateChange() == ItemEvent.SELECTED);
    }

    private ItemListener itemListenerToDocNumberCheck() {
        return e -> view.setEnabledDocNumberCombo(e.getStateChange() == ItemEvent.SELECTED);
    }

    private ItemListener itemListenerToEmailCheck() {
        return e -> view.setEnabledEmailCombo(e.getStateChange() == ItemEvent.SELECTED);
    }

    private ItemListener itemListenerToNoteCheck() {
        return e -> view.setEnabledNoteCombo(e.getStateChange() == ItemEvent.SELECTED);
    }

    @Override
    public JPanel getView() {
        return view;
    }

    /**
     * Reads every field, ticked or not, so each combo must have a selected item, because the view
     * getters throw NullPointerException on an empty selection. The include flags tell which of
     * the six columns the rule actually uses.
     */
    @Override
    public GuestImportRule getImportRule() {
        //extract all data from view
        boolean isNameInclude = view.isNameCheckSelected();
        TableColumn nameColumn = view.getSelectedValueInNameCombo();

        boolean isBirthInclude = view.isBirthCheckSelected();
        TableColumn birthColumn = view.getSelectedValueInBirthCombo();

        boolean isDocTypeInclude = view.isDocTypeCheckSelected();
        TableColumn docTypeColumn = view.getSelectedValueInDocTypeCombo();

        boolean isDocNumberInclude = view.isDocNumberCheckSelected();
        TableColumn docNumberColumn = view.getSelectedValueInDocNumberCombo();

        boolean isEmailInclude = view.isEmailCheckSelected();
        TableColumn emailColumn = view.getSelectedValueInEmailCombo();

        boolean isNoteInclude = view.isNoteCheckSelected();
        TableColumn noteColumn = view.getSelectedValueInNoteCombo();

        //get side params
        List<SideParamImportRule> sideParams = sideParamPresenter.getImportedSideParams();

        return new GuestImportRule(isNameInclude, nameColumn,
                                   isBirthInclude, birthColumn,
                                   isDocTypeInclude, docTypeColumn,
                                   isDocNumberInclude, docNumberColumn,
                                   isEmailInclude, emailColumn,
                                   isNoteInclude, noteColumn,
                                   sideParams);
    }
}
