package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.personal.PersonalDataFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * A gui to choose PersonalData Objects.
 * Contains a Label (if showLabel is true), and a Button to open the dialog for choosing PersonalData
 * This Panel extends SwingPanelDataEditor. This provides the #setData() and the #getData() methods.
 *
 * setData will set the "current selection".
 * The UI will not be set (chosen personal may be missing there!)
 * getData() will return this value, if the user didn't change the set of personal via the dialog gui.
 *
 * getData will return the selection.
 * If the user didn't change the set of Personal via dialog gui,
 * this value will be the same as the one set via #setData
 */
public class PersonalChooseButton extends SwingPanelDataEditor<Set<Integer>> {
    private PersonalDataFilter personalDataFilter;
    private final JButton chooseButton = new JButton(Common.getStr("Common.select"));

    Set<Integer> newData;

    /**
     * Instantiates a new PersonalChooseButton panel.
     *
     * @param showLabel If true, a Label is shown on the left side of the panel
     */
    public PersonalChooseButton(boolean showLabel) {
        setLayout(new GridBagLayout());
        final JLabel chooseLabel = new JLabel(Common.getStr("ReportsTab.personal"));
        chooseButton.addActionListener(e -> onChoose());

        if(showLabel){
            add(chooseLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
            add(chooseButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        }
        else {
            add(chooseButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        }
    }

    /**
     * Sets the PersonalDataFilter.
     * This is a list of personal the user can choose from.
     *
     * @param personalDataFilter the personal data filter
     */
    public void setPersonalDataFilter(PersonalDataFilter personalDataFilter) {
        this.personalDataFilter = personalDataFilter;
    }

    /**
     * Opens the choose gui.
     */
    private void onChoose(){
        PersonalChooserFrame2 chooser = new PersonalChooserFrame2(MainWindow.get());
        chooser.setPrefilter(personalDataFilter);
        // A null selection is shown as empty in the chooser.
        chooser.setSet(data == null ? Collections.emptySet() : data);

        chooser.execute();

        // On cancel the stored selection stays as it was.
        if (chooser.isOkResult()) {
            setData(chooser.getSet());
        }
    }

    /**
     * Sets the current selection. This will NOT be shown via gui....
     * getData() will return this value, if the user didn't change the set via button gui.
     * @param data the current selection
     */
    @Override
    public void setDataImplementation(Set<Integer> data) {
        // Stored as given, without a copy, and not shown in the UI.
        newData = data;
    }

    /**
     * Will get the current selection, this can be different to the value set via {@link PersonalChooseButton#setDataImplementation(Set)} if the user changed the set via the button gui.
     */
    @Override
    public Set<Integer> getData() {
        // Never returns null; an unset selection reads as empty.
        return newData==null ? Collections.emptySet() : newData;
    }

    /**
     * Sets enabled of the base panel.
     * Also sets enabled of the choose button.
     * @param enabled true, to enable. false to disable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        chooseButton.setEnabled(enabled);
    }
}
