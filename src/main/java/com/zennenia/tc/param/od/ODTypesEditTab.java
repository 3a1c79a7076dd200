/*
 * Edits the list of OD types held by ODTypesManager, with a list on the left, an editor for the
 * selected type on the right, and add, delete, apply and discard buttons. The list model reads the
 * manager on every call, and Apply writes field values straight into the selected ODType object.
 * The modified flag and currentODTypeIdx tie the editor to one list row; changing the selection
 * with unsaved edits prompts to apply or discard them. panelToCfg finally saves the manager's
 * types to the database and reloads them.
 */
package com.zennenia.tc.param.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.od.ODType;
import com.zennenia.tc.od.ODTypesManager;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.ui.ToolButton;

import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentListener;

/**
 * Вкладка параметров типов ОД
 *
 */
public class ODTypesEditTab extends ParamEditTab {
    public static String NAME = Common.getStr("ODTypesEditTab.Title");

    private final ToolButton addTypeButton, deleteTypeButton;
    private final JList<ODType> odTypesList;
    private final JPanel editor;
    private final JTextField nameField, codeField;
    private final FilterableComboBox priorityCombo, calculationCombo;
    private final JTextArea descriptionArea;
    /**
     * One listener is shared by the three text fields; updateControlState detaches it while
     * filling them, so loading a type doesn't count as an edit.
     */
    private final DocumentListener docListener;
    private final AbstractTextFieldValidator nameFieldValidator;
    private final JButton applyButton, discardButton;


    /**
     * Модель списка типов ОД
     */
    private static class ODTypesListModel extends AbstractListModel<ODType> {

        /**
         * The model holds no list of its own: size and elements come from ODTypesManager on each
         * call, so the list only redraws after fireGlobalUpdate.
         */
        @Override
        public int  getSize() {
            return ODTypesManager.get().getODTypes().size();
        }

        @Override
        public ODType getElementAt(int id) {
            return  ODTypesManager.get().getODTypes().get(id);
        }

        /**
         * Reports the whole range 0..size-1 as changed; for an empty list the range is 0..-1.
         */
        public void fireGlobalUpdate(){
            fireContentsChanged(this, 0, getSize()-1);
        }
    }


    /**
     * Была ли изменена информация о типах ОД на вкладке.
     */
    private boolean modified = false;

    /**
     * Индекс редактируемого типа ОД
     */
    private int currentODTypeIdx = -1;

    /**
     * Метод, вызываемый в случае если какая-то из информации до вкладки модифицирована.
     * В таком случае она начинает активно участвовать в процессе проверки данных и сохранения.
     */
    private void fireSettingsChanged() {
        // Any edit marks the tab modified. Apply is enabled only while the name validator passes,
        // Discard is always enabled, and both become visible.
        modified = true;
        applyButton.setEnabled(nameFieldValidator.validate());
        discardButton.setEnabled(modified);
        applyButton.setVisible(modified);
        discardButton.setVisible(modified);
    }

    public ODTypesEditTab() {
        // Null layout: every component is placed by the setBounds calls below.
        setLayout(null);

        docListener = new Common.DocumentListenerAdapter(e -> fireSettingsChanged());

        addTypeButton = new ToolButton("add-item");
        addTypeButton.setBounds(10, 10, 40, 40);
        addTypeButton.setToolTipText(Common.getStr("ODtypesPanel.addType"));
        addTypeButton.addActionListener(e -> onAddTypeButtonClick());

        deleteTypeButton = new ToolButton("del-item");
        deleteTypeButton.setBounds(60, 10, 40, 40);
        deleteTypeButton.setToolTipText(Common.getStr("ODtypesPanel.delType"));
        deleteTypeButton.addActionListener(e -> onDeleteTypeButtonClick());

        add(addTypeButton);
        add(deleteTypeButton);

        odTypesList = new JList<>(new ODTypesListModel());
        odTypesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Only settled selection events are handled, so a drag over the list triggers one change
        // rather than one per row.
        odTypesList.addListSelectionListener(e -> {if (!e.getValueIsAdjusting()) onODTypesListSelectionChanged();});
        JScrollPane scrollPane = new JScrollPane(odTypesList);
        scrollPane.setBounds(10, 60, 200, 405);
        add(scrollPane);


        editor = new JPanel();
        editor.setBorder(new CompoundBorder(new EmptyBorder(0, 0, 10, 0), new TitledBorder(new EtchedBorder(), Common.getStr("ODTypesPanel.EditOdType.Title"))));
        editor.setBounds(215, 60, 375, 225);
        editor.setLayout(null);
        add(editor);

        {
            nameFieldValidator = new AbstractTextFieldValidator() {
                @Override
                public boolean validate(String value) {
                    // isBlank rejects a name made only of spaces (for example, three spaces),
                    // which disables Apply.
                    return !value.isBlank();
                }
            };
            JLabel nameLabel = new JLabel();
            nameLabel.setText(Common.getStr("ODTypesPanel.nameLabel"));
            nameLabel.setBounds(10, 20, 110, 20);
            editor.add(nameLabel);
            // The 200 matches the maximum name length checked in validateNameType.
            nameField = new RestrictedField(200);
            nameFieldValidator.bindTo(nameField);
            nameField.getDocument().addDocumentListener(docListener);
            nameField.setBounds(120, 20, 245, 20);
            editor.add(nameField);
        }

        {
            JLabel codeLabel = new JLabel();
            codeLabel.setText(Common.getStr("ODTypesPanel.codeLabel"));
            codeLabel.setBounds(10, 45, 110, 20);
            editor.add(codeLabel);
            codeField = new RestrictedField(32);
            codeField.getDocument().addDocumentListener(docListener);
            codeField.setBounds(120, 45, 245, 20);
            editor.add(codeField);
        }

        {
            JLabel priorityLabel = new JLabel(Common.getStr("ODTypesPanel.priorityLabel"));
            priorityLabel.setBounds(10, 70, 110, 20);
            editor.add(priorityLabel);
            priorityCombo = new FilterableComboBox();
            priorityCombo.setBounds(120, 70, 245, 20);
            editor.add(priorityCombo);
            // Items 0..9 stand for priorities 1..10, so index = priority - 1; for example,
            // priority 3 is item 2, as used when loading and applying.
            priorityCombo.addItem("1 ("+Common.getStr("ODTypesPanel.priorityHighest")+")");
            for(int i = 2;i < 11;i++)
                priorityCombo.addItem(Integer.toString(i));
            priorityCombo.addActionListener((e)->{fireSettingsChanged();});
        }

        {
            JLabel calculationLabel = new JLabel(Common.getStr("ODTypesPanel.calculationLabel"));
            calculationLabel.setBounds(10, 95, 110, 20);
            editor.add(calculationLabel);
            calculationCombo = new FilterableComboBox();
            calculationCombo.setBounds(120, 95, 245, 20);
            editor.add(calculationCombo);
            // One item per calculation type, in enum order; Apply casts the selected item back to
            // ODCalculationType.
            for (ODType.ODCalculationType odCalcType: ODType.ODCalculationType.values())
                calculationCombo.addItem(odCalcType);
            calculationCombo.addActionListener((e)->{fireSettingsChanged();});
        }

        {
            JLabel descLabel = new JLabel();
            descLabel.setText(Common.getStr("ODTypesPanel.descLabel"));
            descLabel.setBounds(10, 120, 110, 20);
            editor.add(descLabel);
            descriptionArea = new TextAreaWithContextMenu();
            descriptionArea.getDocument().addDocumentListener(docListener);
            JScrollPane descriptionScrollPane = new JScrollPane(descriptionArea);
            descriptionScrollPane.setBounds(120, 120, 245, 80);
            editor.add(descriptionScrollPane);
        }




        applyButton = new JButton(Common.getStr("Common.apply"));
        applyButton.setBounds(280, 305, 150, 30);
        applyButton.addActionListener(e -> onApplyButtonClick());

        discardButton = new JButton(Common.getStr("Common.discard"));
        discardButton.setBounds(440, 305, 150, 30);
        discardButton.addActionListener(e -> onCancelButtonClick());

        add(applyButton);
        add(discardButton);

        setSize(610, 470);

        // Nothing is selected yet, so this hides the editor and the Apply and Discard buttons.
        updateControlState();
    }

    @Override
    public void cfgToPanel() {
        // данные напрямую из менеджера ODTypesManager.get().
    }

    /**
     * Изменение данных вне вкладки. обновляет список и выделяет тип с которым произошли изменения.
     * @param selectedItem ОД Тип который был дабавлен/изменен.
     */
    public void refresh(Object selectedItem) {
        // When this changes the selection, it fires the list selection listener, which moves the
        // editor to that type; the model update afterwards redraws all rows, for example after a
        // rename.
        if (selectedItem != null)
            odTypesList.setSelectedValue(selectedItem, true);
        ((ODTypesListModel) odTypesList.getModel()).fireGlobalUpdate();
        updateControlState();
    }

    /**
     * Добавить тип
     */
    private void onAddTypeButtonClick() {
        // Confirming goes on without applying the edits: modified is cleared before the new type
        // is selected, so the editor is simply refilled with the new type.
        if (modified && !Common.askConfirm(Objects.requireNonNull(MainWindow.get()).getParamEditDialog(),
                Common.getStr("ODTypesPanel.DataChanged")))
            return;

        // requireNonNull throws a NullPointerException if MainWindow.get() returns null.
        String typeName = Common.askForString(Objects.requireNonNull(MainWindow.get()).getParamEditDialog(),
                Common.getStr("ODTypesPanel.newType.Title"));

        // A null answer ends the add without a message.
        if (typeName == null) return;
        typeName = typeName.trim();

        // The trimmed name must be new, non-empty and at most 200 characters; validateNameType
        // shows the reason when it is not.
        if (!validateNameType(typeName))
            return;

        ODType newType = ODTypesManager.get().addODType(typeName);
        // A null result from addODType leaves the list and selection as they were, but listeners
        // are still notified below.
        if (newType != null) {
            modified = false;
            refresh(newType);
            // This usually returns at once, since the selection listener already handled the new
            // row during refresh.
            onODTypesListSelectionChanged();
        }

        notifyChangeListeners();
        updateControlState();
    }

    /**
     * Удалить тип
     */
    private void onDeleteTypeButtonClick() {
        ODType typeToDelete = odTypesList.getSelectedValue();
        if (typeToDelete == null) return;

        DialogDeleteTypeOD dialogDeleteTypeOD = new DialogDeleteTypeOD(MainWindow.get(),
                Common.getStr("ODTypesPanel.DeltingType"), typeToDelete);

        // false means the dialog was cancelled, so nothing changes.
        if (!dialogDeleteTypeOD.execute()) return;

        // Leaving the type as is returns before any refresh or notification.
        if (dialogDeleteTypeOD.getAction() == DialogDeleteTypeOD.EnumAction.DO_NOTHING) {
            return;
        } else if (dialogDeleteTypeOD.getAction() == DialogDeleteTypeOD.EnumAction.REPLACE_ON) {
            ODTypesManager.get().replaceODType(typeToDelete, dialogDeleteTypeOD.getReplacementType());
        } else if (dialogDeleteTypeOD.getAction() == DialogDeleteTypeOD.EnumAction.DELETE) {
            ODTypesManager.get().removeODType(typeToDelete);
        }

        // modified is cleared before the selection is cleared, so the resulting selection event
        // doesn't prompt to save edits of a type that may be gone.
        modified = false;
        odTypesList.clearSelection();
        refresh(null);
        onODTypesListSelectionChanged();

        notifyChangeListeners();
        updateControlState();
    }

    /**
     * В случае изменения выбранного типа сохраняет изменения.
     */
    private void onODTypesListSelectionChanged() {
        int selectedIndex = odTypesList.getSelectedIndex();
        if (currentODTypeIdx == selectedIndex) return;
        // Only prompts when there are edits and a type was being edited; index -1 means none.
        if (modified && currentODTypeIdx > -1) {
            // Apply runs while currentODTypeIdx still holds the old row and the fields still hold
            // its edits, which is why the index is updated only afterwards. doClick does nothing
            // on a disabled button (for example, Apply with a blank name), and the edits are then
            // lost when the fields reload.
            if (Common.askConfirm(this,  Common.getStr("Common.askToSaveModifications.Text")))
                applyButton.doClick();
            else
                discardButton.doClick();
        }
        // если изменился список данных, индекс который мы сохранили ранее в currentODTypeIdx уже может указывать
        // не на тот тип и мы просто обязаны обновить информацию перед началом дальнейшей работы.
        // так как мы из обработчика удаления типа вызываем данный метод, то обновление должно быть здесь, а не в refresh()
        updateControlState();
        // This is needed when the selection is cleared, because updateControlState only sets the
        // index when a type is selected.
        currentODTypeIdx = selectedIndex;
        updateControlState();
    }

    /**
     * Проверка наименования ОД типа на правильность.
     * @param newName - проверяемое имя.
     * @return true - если с именем всё ок, false - если не корректно или имя уже используется.
     */
    private boolean validateNameType(String newName) {
        // Duplicate names are checked first, then emptiness and length: a 201-character name
        // fails, while a 200-character one passes.
        if (ODTypesManager.get().containsName(newName)) {
            Common.info(this,  Common.getStr("ODTypesPanel.errorName.nameExists"));
            return false;
        }
        if (newName.isEmpty() || newName.length() > 200){
            Common.info(this,  Common.getStr("ODTypesPanel.errorName.badName"));
            return false;
        }
        return true;
    }

    /**
     * Применение изменений по выбранному типу ОД
     */
    private void onApplyButtonClick() {
        String newName = nameField.getText().trim();
        // Needs currentODTypeIdx to point at a row of the model.
        ODType changedODType = odTypesList.getModel().getElementAt(currentODTypeIdx);
        // A name that is unchanged after trimming skips validation, which would otherwise reject
        // the type's own name as a duplicate.
        if (!changedODType.getName().trim().equals(newName) && !validateNameType(newName)) return;

        changedODType.setName(newName);
        changedODType.setCode(codeField.getText());
        // Combo index 0 is stored as priority 1.
        changedODType.setPriority(priorityCombo.getSelectedIndex()+1);
        changedODType.setDesc(descriptionArea.getText());
        changedODType.setCalculationType(((ODType.ODCalculationType) calculationCombo.getSelectedItem()));

        refresh(null); // обновим список, чтобы переименования сразу проявились
        modified = false;
        notifyChangeListeners();
        updateControlState();
    }

    /**
     * Отмена изменений по выбранному ОД типу
     */
    private void onCancelButtonClick() {
       // Discards by refilling the fields from the selected type, which also resets modified.
       updateControlState();
    }

    /**
     * Корректировка отображаемого состояния элементов управления: активизация/деактивизация в зависимости
     * от их текущего состояния.
     */
    private void updateControlState() {
        // The listener is detached while the fields are filled, so setText doesn't call
        // fireSettingsChanged.
        boolean typeSelected = odTypesList.getSelectedValue() != null;

        nameField.getDocument().removeDocumentListener(docListener);
        codeField.getDocument().removeDocumentListener(docListener);
        descriptionArea.getDocument().removeDocumentListener(docListener);
        if (typeSelected) {
            nameField.setText(odTypesList.getSelectedValue().getName());
            codeField.setText(odTypesList.getSelectedValue().getCode());
            priorityCombo.setSelectedIndex(odTypesList.getSelectedValue().getPriority()-1);
            descriptionArea.setText(odTypesList.getSelectedValue().getDesc());
            calculationCombo.setSelectedItem(odTypesList.getSelectedValue().getCalculationType());
            currentODTypeIdx = odTypesList.getSelectedIndex();
            // Reset after the combos are set: their action listeners call fireSettingsChanged when
            // the selection is changed in code, as a JComboBox does, and that sets modified.
            modified = false;
        }

        addTypeButton.setEnabled(true);

        deleteTypeButton.setEnabled(typeSelected);
        editor.setVisible(typeSelected);
        // With nothing selected, the buttons are hidden whatever modified holds; with a selection,
        // they are enabled only when there are edits.
        applyButton.setVisible(typeSelected);
        discardButton.setVisible(typeSelected);
        applyButton.setEnabled(modified);
        discardButton.setEnabled(modified);
        nameField.getDocument().addDocumentListener(docListener);
        codeField.getDocument().addDocumentListener(docListener);
        descriptionArea.getDocument().addDocumentListener(docListener);
    }

    @Override
    public void panelToCfg() {
        boolean saveChanges = true;

        // Asks only when modified is set; with no edits, Apply is clicked, which does nothing
        // while it is disabled.
        if (containsUnsavedChanges())
            saveChanges = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));

        if (saveChanges) {
            applyChanges();
        } else {
            discardChanges();
        }

        // Runs in both branches, writing the manager's current types and reading them back.
        ODTypesManager.get().saveToDb(); // обновляем БД
        ODTypesManager.get().reload(); // перечитываем типы
    }

    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public boolean containsUnsavedChanges() {
        return modified;
    }

    /**
     * This and applyChanges go through doClick, so they are no-ops whenever the matching button is
     * disabled.
     */
    @Override
    public void discardChanges() {
        discardButton.doClick();
    }

    @Override
    public void applyChanges() {
        applyButton.doClick();
    }
}
