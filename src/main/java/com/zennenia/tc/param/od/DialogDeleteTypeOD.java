/*
 * Asks what to do with an OD type being deleted: leave it, replace it with another type, or delete
 * it outright. The three radio buttons form one exclusive group, and the combo offers every type
 * except the one being deleted. OK is refused while replace is chosen with no target. execute
 * shows the dialog and returns whether OK closed it; the caller then reads getAction and, for a
 * replacement, getReplacementType.
 */
package com.zennenia.tc.param.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.od.ODType;
import com.zennenia.tc.od.ODTypesCombo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * При удалении ОД определяется что делать с удаляемым типом, остаться неизменным, заменить на другой или удалить
 *
 */
public class DialogDeleteTypeOD extends TCDialog {

    /**
     * Result of getAction, one value per radio button in the order shown.
     */
    public enum EnumAction {
        DO_NOTHING,
        REPLACE_ON,
        DELETE
    }

    /**
     * Кнопка оставить как есть
     */
    private JRadioButton notActionButton;

    /**
     * Кнопка заменить другим типом
     */
    private JRadioButton replaceTypeButton;
    /**
     * Кнопка удалить без замены
     */
    private JRadioButton deleteTypeButton;

    /**
     * Список доступных для замены типов
     */
    private ODTypesCombo odTypesCombo;

    /**
     * нажал ли пользователь ок
     */
    private boolean isOk = false;

    /**
     * Тип который будет удаляться
     */
    private final ODType replaceableType;

    /**
     * The type is stored before initialise runs because initialise removes it from the combo.
     */
    public DialogDeleteTypeOD(JFrame owner, String title, ODType replaceableType) {
        super(owner, title);
        this.replaceableType = replaceableType;
        initialise();
    }

    /**
     * Same setup for a dialog owner.
     */
    public DialogDeleteTypeOD(JDialog owner, String title, ODType replaceableType) {
        super(owner, title);
        this.replaceableType = replaceableType;
        initialise();
    }


    private void initialise() {
        setLayout(new GridBagLayout());

        notActionButton = new JRadioButton(Common.getStr("DialogDeleteTypeOD.NotActionButton"));
        // Leave-as-is is preselected, so OK without any click yields DO_NOTHING.
        notActionButton.setSelected(true);
        // Each radio button re-runs onSelectionChangeAction, so the combo is enabled only while
        // replace is selected.
        notActionButton.addActionListener((e) -> {onSelectionChangeAction();});
        add(notActionButton, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        replaceTypeButton = new JRadioButton(Common.getStr("DialogDeleteTypeOD.ReplaceTypeButton"));
        replaceTypeButton.addActionListener((e) -> {onSelectionChangeAction();});
        add(replaceTypeButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        odTypesCombo = new ODTypesCombo();
        // Removes the deleted type from the choices, so it can't be picked as its own replacement.
        odTypesCombo.removeItem(replaceableType);
        add(odTypesCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        deleteTypeButton = new JRadioButton(Common.getStr("DialogDeleteTypeOD.DeleteTypeButton"));
        deleteTypeButton.addActionListener((e) -> {onSelectionChangeAction();});
        add(deleteTypeButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // The group keeps exactly one button selected at a time, which getAction relies on.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(notActionButton);
        buttonGroup.add(replaceTypeButton);
        buttonGroup.add(deleteTypeButton);

        JPanel applyDiscardButtonPanel = new JPanel(new GridBagLayout());

        JButton okButton = new JButton(Common.getStr("DialogDeleteTypeOD.OkButton"));
        okButton.addActionListener((e)-> {onOkButtonClick();});
        okButton.setPreferredSize(new Dimension(120, 30));
        applyDiscardButtonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        JButton cancelButton = new JButton(Common.getStr("DialogDeleteTypeOD.CancelButton"));
        cancelButton.addActionListener((e)-> {onCancelButtonClick();});
        cancelButton.setPreferredSize(new Dimension(120, 30));
        applyDiscardButtonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));


        // Row 3 spans both columns and is anchored to the right, holding OK and Cancel.
        add(applyDiscardButtonPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 20), 0, 0));



        setSize(580, 160);
    }

    /**
     * isOk is read as soon as setVisible returns, so the answer reflects the user's choice only
     * when setVisible blocks until dispose, which is how the caller in ODTypesEditTab treats it.
     */
    public boolean execute(){
        center();
        setVisible(true);
        return isOk;
    }

    private void onSelectionChangeAction() {
        odTypesCombo.setEnabled(replaceTypeButton.isSelected());
    }

    private void onOkButtonClick(){
        // Choosing replace with no type picked shows a message and returns without closing, so the
        // dialog stays open for another choice.
        if (replaceTypeButton.isSelected() && odTypesCombo.getSelection() == null) {
            Common.info(this,  Common.getStr("DialogDeleteTypeOD.Error.TypeIsEmpty"));
            return;
        }
        isOk = true;
        this.dispose();
    }
    /**
     * Closes without setting isOk, so execute returns false.
     */
    private void onCancelButtonClick() {
        this.dispose();
    }


    /**
     * Checks the first two buttons and treats anything else as DELETE.
     */
    public EnumAction getAction(){
        if (notActionButton.isSelected()) {
            return EnumAction.DO_NOTHING;
        } else if (replaceTypeButton.isSelected()) {
            return EnumAction.REPLACE_ON;
        } else {
            return EnumAction.DELETE;
        }
    }

    /**
     * Returns the combo selection whatever the action; it is only meaningful when getAction is
     * REPLACE_ON.
     */
    public ODType getReplacementType(){
        return odTypesCombo.getSelection();
    }




}
