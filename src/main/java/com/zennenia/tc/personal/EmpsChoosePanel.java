/*
 * Swing panel that pairs a read-only text field with a button that opens PersonalChooserFrame2 and
 * stores the chosen employee IDs. The field shows up to five names, or a not-selected or
 * all-selected message. Before the chooser opens, a copy of the set is widened with its parent
 * IDs. After it closes, department IDs are stripped with EmpSetTools.removeAllParents. setSet and
 * the button both read the two option flags at the moment they run.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.UsersList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EmpsChoosePanel extends JPanel implements Notifier {
    private JTextField empsNameField;
    private JButton chooseEmpsButton;
    private Set<Integer> empsSet;

    /**
     * When true, setSet and the chooser drop employee IDs that do not match the id of any entry in
     * UsersList.
     */
    private boolean keepOnlyOperators = false;

    /**
     * When true, a null or empty set is shown as all selected in the normal colour instead of as
     * not selected in the error colour.
     */
    private boolean interpretNotSelectedAsAllSelected;

    public void keepOnlyOperators(boolean keep){
        keepOnlyOperators = keep;
    }

    public void interpretNotSelectedAsAllSelected(boolean interpret){
        interpretNotSelectedAsAllSelected = interpret;
    }

    public EmpsChoosePanel() {
        this("...", 40);
    }

    public EmpsChoosePanel(String buttonName, int prefButtonWidth) {

        setLayout(new BorderLayout());
        empsNameField = new JTextField();
        empsNameField.setEditable(false);
        add("Center", empsNameField);

        chooseEmpsButton = new JButton(buttonName);
        chooseEmpsButton.setPreferredSize(new Dimension(prefButtonWidth, 20));
        chooseEmpsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onChooseEmpsButtonClick();
            }
        });
        add("East", chooseEmpsButton);
    }

    public void setSet(Set<Integer> empsSet) {

        if (empsSet != null && !empsSet.isEmpty() && keepOnlyOperators){
            UsersList list = new UsersList();
            list.updateFromDb();

            // Edits the caller's set in place, and reloads the users list from the database on
            // each call.
            empsSet.removeIf(item ->  !list.getData().stream().anyMatch(obj -> obj.id == item));
        }

        this.empsSet = empsSet;

        if (this.empsSet == null || this.empsSet.isEmpty()) {
            showNotSelected();
        } else {
            empsNameField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
            empsNameField.setText(EmpTools.getEmpsNameByIds(this.empsSet, 5));
        }
    }

    private void showNotSelected(){
        if (interpretNotSelectedAsAllSelected){
            empsNameField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
            empsNameField.setText(Common.getStr("ChooserCommon.AllSelected"));
        }
        else{
            empsNameField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            empsNameField.setText(Common.getStr("ChooserCommon.NotSelected"));
        }
    }

    public Set<Integer> getSet() {
        return empsSet;
    }

    private void onChooseEmpsButtonClick() {
        PersonalChooserFrame2 chooser = new PersonalChooserFrame2(MainWindow.get());

        if (keepOnlyOperators) {
            UsersList list = new UsersList();
            list.updateFromDb();
            // Non-employee items always pass; an employee passes only if some user entry has the
            // same id.
            chooser.setPrefilter(item ->!keepOnlyOperators || !item.isEmp() || list.getData().stream().anyMatch(obj -> obj.id == item.id));
        }

        if (null != empsSet) {
            // Parents are added to a copy so the stored set keeps only what was chosen.
            Set<Integer> chooserSet = new HashSet<>(empsSet);
            EmpSetTools.addParents(chooserSet);
            chooser.setSet(chooserSet);
        }
        chooser.execute();
        // On cancel the stored set, the field and the listeners are left untouched.
        if (!chooser.isOkResult()) return;
        empsSet = chooser.getSet();
        if (empsSet == null) {
            showNotSelected();
        } else {
            // Drops department IDs along with -1 and 0 before display.
            empsSet = EmpSetTools.removeAllParents(empsSet);
            if (empsSet.size() == 0) {
                showNotSelected();
            } else {
                empsNameField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                empsNameField.setText(EmpTools.getEmpsNameByIds(empsSet, 5));
            }

        }
        // Listeners are notified after every accepted choice, including an empty one.
        notifyNotifierListeners();
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        chooseEmpsButton.setEnabled(isEnabled);
        empsNameField.setEnabled(isEnabled);

        // Disabling shows the not-selected text but keeps empsSet. Enabling redisplays through
        // setSet, which applies the operator filter again.
        if (!isEnabled) {
            empsNameField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
            empsNameField.setText(Common.getStr("ChooserCommon.NotSelected"));
        } else {
            setSet(empsSet);
        }
    }
}
