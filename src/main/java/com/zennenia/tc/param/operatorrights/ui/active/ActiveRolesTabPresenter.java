/*
 * Drives the active-roles tab: it fills the view's labels, wires its buttons, list and checkboxes,
 * and forwards add, archive, copy, apply and discard actions to the roles model. Registered as
 * that model's listener, it reacts to its callbacks by refreshing the list model, notifying its
 * own modified and load listeners and resyncing the editor controls. A single mutable snapshot,
 * currentRoleState, holds the selected role as last loaded or applied; edits in the controls are
 * sent against it on apply, copied into it on a confirmed change and restored from it on discard.
 * Instances come only from of, which runs the setup steps in the order the controls need.
 */
package com.zennenia.tc.param.operatorrights.ui.active;

import com.zennenia.tc.Common;
import com.zennenia.tc.Common.DocumentListenerAdapter;
import com.zennenia.tc.param.operatorrights.Grant;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.param.operatorrights.model.ActiveRolesModelListener;
import com.zennenia.tc.param.operatorrights.model.RolesModel;
import com.zennenia.tc.param.operatorrights.ui.LoadListener;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.personal.Profile.FlagField;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import lombok.Getter;

public class ActiveRolesTabPresenter implements ActiveRolesModelListener {

    private static final String LOCALE_ACTIVE_ROLES_LOAD_DATA_ERROR = "OperatorRightsEditTab.ActiveRoles.LoadDataError";
    private static final String LOCALE_ADD_ROLE_BUTTON = "OperatorRightsEditTab.AddToolText";
    private static final String LOCALE_INPUT_NAME = "OperatorRightsEditTab.GetName";
    private static final String LOCALE_ARCHIVE_ROLE_BUTTON = "OperatorRightsEditTab.ArchiveToolText";
    private static final String LOCALE_COPY_ROLE_BUTTON = "OperatorRightsEditTab.CopyToolText";
    private static final String LOCALE_APPLY_BUTTON = "Common.apply";
    private static final String LOCALE_DISCARD_BUTTON = "Common.discard";
    private static final String LOCALE_ASK_TO_SAVE_MODIFICATIONS = "Common.askToSaveModifications.Text";
    private static final String LOCALE_ARCHIVE_ROLE_CONFIRMATION = "OperatorRightsEditTab.Archive.Confirmation";
    private static final String LOCALE_ROLE_SETTINGS = "OperatorRightsEditTab.RoleSettings";
    private static final String LOCALE_NAME = "Common.Name";
    private static final String LOCALE_PERMIT_USER_TO = "UserTab.permitUserTo";
    /**
     * The one flag whose checkbox gets an explanatory tooltip while disabled; it is matched
     * against FlagField.fieldName.
     */
    private static final String NFC_REG_AUTO_FLAG_NAME = "USER_T_NFCTERMINAL_REG_AUTO";
    private static final String NFC_REG_AUTO_TOOLTIP_LOCALE_KEY = "Profile.Flag." + NFC_REG_AUTO_FLAG_NAME + ".Tooltip";

    private final ActiveRolesTabView view;
    private final TemplateRolesListModel templatesModel;
    private final RolesModel model;
    private final List<ModifiedListener> modifiedListeners = new ArrayList<>();
    private final List<LoadListener> loadListeners = new ArrayList<>();
    /**
     * True while the editor holds edits not yet applied or discarded; it mirrors the enabled state
     * of the apply and discard buttons, which only setModifiedTemplate and setUpView change.
     */
    @Getter
    private boolean isTemplateModified = false;
    /**
     * Fixed at construction; when false, add, archive, copy, the name field and every checkbox
     * stay disabled.
     */
    private final boolean canEdit;
    /**
     * Index of the row whose edits are tracked; -1 until the first selection is handled, and it
     * moves only after the save prompt for the old row has run.
     */
    private int currentIdx = -1;
    /**
     * Placeholder with id -1 and no grants until a role is selected; updateControls copies id,
     * name and grants of the selection into it, but never the status.
     */
    private final RoleItem currentRoleState = new RoleItem(-1, "", new HashSet<>(), RoleItem.Status.ACTIVE);
    /**
     * Shown flags in the order Profile.getFlagFields returns them; checkbox setup, grant
     * collection and dependency checks all iterate this list.
     */
    private final Vector<FlagField> itemFlagFields = new Vector<>();
    /**
     * Kept as one instance so it can be detached while the presenter writes the name field itself,
     * which keeps programmatic text from marking the role modified.
     */
    private final DocumentListenerAdapter nameFieldListener = new DocumentListenerAdapter(e -> setModifiedTemplate(true));

    private ActiveRolesTabPresenter(ActiveRolesTabView view,
                                    RolesModel model,
                                    boolean canEdit) {
        this.view = view;
        this.model = model;
        this.templatesModel = new TemplateRolesListModel(model);
        this.canEdit = canEdit;
    }

    public void addModifiedListener(ModifiedListener listener) {
        this.modifiedListeners.add(listener);
    }

    public void addLoadListener(LoadListener listener) {
        this.loadListeners.add(listener);
    }

    private void initLocale() {
        view.setToolTipTextAddButton(Common.getStr(LOCALE_ADD_ROLE_BUTTON));
        view.setToolTipTextArchiveButton(Common.getStr(LOCALE_ARCHIVE_ROLE_BUTTON));
        view.setToolTipTextCopyButton(Common.getStr(LOCALE_COPY_ROLE_BUTTON));
        view.setTextApplyButton(Common.getStr(LOCALE_APPLY_BUTTON));
        view.setTextDiscardButton(Common.getStr(LOCALE_DISCARD_BUTTON));
        view.setTextRoleSettingsLabel(Common.getStr(LOCALE_ROLE_SETTINGS));
        view.setNameLabelText(Common.getStr(LOCALE_NAME));
        view.setTextPermitUserToLabel(Common.getStr(LOCALE_PERMIT_USER_TO));
    }

    private void addListeners() {
        view.addActionListenerAddButton(addButtonClick());
        view.addActionListenerArchiveButton(archiveButtonClick());
        view.addActionListenerCopyButton(copyButtonClick());
        view.addTemplateListListener(eventChangeSelectionRole());
        view.addActionListenerApplyButton(onApplyClick());
        view.addActionListenerDiscardButton(onDiscardClick());
    }

    private ActionListener addButtonClick() {
        return e -> {
            // The text from the dialog is passed to the model as returned, with no check here.
            String name = Common.askForString(SwingUtilities.getWindowAncestor(view.getParent()), Common.getStr(LOCALE_INPUT_NAME));
            model.addRole(name);
        };
    }

    private ActionListener archiveButtonClick() {
        return e -> {
            RoleItem archivedRole = view.getSelectedTemplate();
            if (archivedRole == null) {
                return;
            }

            // The confirmation text is formatted with the role name; declining leaves the role
            // untouched.
            if (!Common.askConfirm(SwingUtilities.getWindowAncestor(view.getParent()), Common.getStr(LOCALE_ARCHIVE_ROLE_CONFIRMATION, archivedRole.getName()))) {
                return;
            }

            model.archiveRole(archivedRole);
        };
    }

    private ActionListener copyButtonClick() {
        return e -> {
            RoleItem selectedRole = view.getSelectedTemplate();
            if (selectedRole == null) {
                return;
            }

            // The model gets the new name and the selected role as its source and decides what is
            // copied.
            String name = Common.askForString(SwingUtilities.getWindowAncestor(view.getParent()), Common.getStr(LOCALE_INPUT_NAME));

            model.copyRole(name, selectedRole);
        };
    }

    private ListSelectionListener eventChangeSelectionRole() {
        return e -> {
            // Intermediate events are ignored, and the handler reacts only when the selected index
            // actually changes.
            if (!e.getValueIsAdjusting()) {
                int i = view.getSelectedTemplateIndex();
                if (i != currentIdx) {
                    // The prompt is skipped when nothing was selected before (-1) or the old index
                    // is now past the end, for example after an archive shortens the list from 5
                    // rows to 4 while currentIdx is 4.
                    if (currentIdx > -1 && currentIdx < model.getActiveTemplatesSize()) {
                        askToSaveTemplateChanges();
                    }

                    // Runs after the prompt so the old role's edits are applied or discarded
                    // before the controls are overwritten with the new selection; currentIdx moves
                    // last.
                    updateControls();
                    currentIdx = i;
                }
            }
        };
    }

    public void askToSaveTemplateChanges() {
        // Defaults to saving: with no pending edits the apply button is disabled, and a disabled
        // Swing button's doClick fires no action, so nothing reaches the model.
        boolean saveChanges = true;
        if (isTemplateModified) {
            saveChanges = Common.askConfirm(SwingUtilities.getWindowAncestor(view.getParent()), Common.getStr(LOCALE_ASK_TO_SAVE_MODIFICATIONS));
        }

        if (saveChanges) {
            view.doClickApplyButton();
        } else {
            view.doClickDiscardButton();
        }
    }

    private ActionListener onApplyClick() {
        return e -> applyChanges();
    }

    /**
     * Компонент вызывает операцию применения изменений и выполнение операции транслируется в модель
     */
    public void applyChanges() {
        // oldRole is the snapshot as last loaded or applied; changedRole takes the name field and
        // current checkbox states while keeping id and status, so the model receives both sides of
        // the edit along with the shown flag list.
        RoleItem oldRole = new RoleItem(currentRoleState.getId(), currentRoleState.getName(),
                currentRoleState.getGrants(), currentRoleState.getStatus());

        RoleItem changedRole = new RoleItem(currentRoleState.getId(), view.getNameFieldValue(),
                getGrantsFromControls(), currentRoleState.getStatus());

        model.applyRoleChanges(oldRole, changedRole, itemFlagFields);
    }

    /**
     * Returns one Grant per shown flag with its true or false state, so unchecked flags are
     * reported too.
     */
    private Set<Grant> getGrantsFromControls() {
        Set<Grant> grants = new HashSet<>();
        for (FlagField field : itemFlagFields) {
            grants.add(new Grant(field.fieldName, view.isSelectedFlagField(field)));
        }
        return grants;
    }

    private ActionListener onDiscardClick() {
        return e -> discardChanges();
    }

    public void discardChanges() {
        // Restoring the controls is not done here but in onDiscardChangeRole.
        model.discardRoleChanges(currentRoleState);
    }

    /**
     * A box is selected only if the set contains a Grant for its field with value true;
     * setSelected fires no ActionEvent, so this does not mark the role modified.
     */
    private void setGrantsToControls(Set<Grant> grants) {
        for (FlagField field : itemFlagFields) {
            view.setSelectedFlagField(grants.contains(new Grant(field.fieldName, true)), field);
        }
    }

    private void addRolesListener() {
        this.model.addActiveRolesListener(this);
    }

    /**
     * Archive, copy, apply and discard start disabled; the editor and its buttons show only if the
     * list already has a selection.
     */
    private void setUpView() {
        view.setModelTemplateList(templatesModel);
        view.setEnabledArchiveButton(false);
        view.setEnabledCopyButton(false);
        view.setEnabledApplyButton(false);
        view.setEnabledDiscardButton(false);
        view.setVisibleEditorPane(view.getSelectedTemplate() != null);
        view.setVisibleBottomPanel(view.getSelectedTemplate() != null);
    }

    /**
     * Инициализация чекбоксов, служащих для предоставления прав роли
     */
    private void initCheckBoxes() {
        // Only flags with isToBeShown get a checkbox and a place in itemFlagFields; the other
        // flags are not read or written by this tab.
        Vector<FlagField> flagFields = Profile.getFlagFields();
        for (FlagField flagField : flagFields) {
            if (flagField.isToBeShown()) {
                this.itemFlagFields.add(flagField);

                JCheckBox cb = new JCheckBox(flagField.getText());
                // A user toggle marks the role modified and re-evaluates the checkboxes that
                // depend on this one.
                cb.addActionListener(e -> setModifiedTemplate(true));
                view.putItemFlagFieldsToCheck(flagField, cb);
            }
        }
    }

    /**
     * Order matters: checkboxes must exist before updateControls reads them through itemFlagFields
     * and getCheckByFlag, and the list model is set before the first updateControls reads the
     * selection.
     */
    public static ActiveRolesTabPresenter of(ActiveRolesTabView view,
                                             RolesModel model,
                                             boolean canEdit) {
        ActiveRolesTabPresenter presenter = new ActiveRolesTabPresenter(view, model, canEdit);
        presenter.initLocale();
        presenter.addListeners();
        presenter.addRolesListener();
        presenter.initCheckBoxes();
        presenter.setUpView();
        presenter.updateControls();
        return presenter;
    }

    @Override
    public void onLoadData() {
        // Tells the list that every row may have changed, then reports success to load listeners.
        templatesModel.fireGlobalUpdate();
        loadListeners.forEach(LoadListener::onResult);
    }

    @Override
    public void onLoadDataError() {
        Window owner = SwingUtilities.getWindowAncestor(view.getParent());
        Common.error(owner, Common.getStr(LOCALE_ACTIVE_ROLES_LOAD_DATA_ERROR));
        loadListeners.forEach(LoadListener::onError);
    }

    @Override
    public void onError(String errorText) {
        Window owner = SwingUtilities.getWindowAncestor(view.getParent());
        Common.error(owner, errorText);
    }

    @Override
    public void onAddRole(RoleItem roleItem) {
        templatesModel.fireGlobalUpdate();
        // Selecting the new role fires the list selection listener, which prompts about the
        // previous role and loads the new one into the editor.
        view.setSelectedTemplate(roleItem);
        modifiedListeners.forEach(ModifiedListener::modifiedPanel);
        updateControls();
    }

    @Override
    public void onArchiveRole() {
        templatesModel.fireGlobalUpdate();
        modifiedListeners.forEach(ModifiedListener::modifiedPanel);
        updateControls();
    }

    @Override
    public void onChangeRole() {
        // The snapshot takes the values from the editor controls, not from the model, so a later
        // discard reverts to what was just applied.
        currentRoleState.setName(view.getNameFieldValue());
        currentRoleState.setGrants(getGrantsFromControls());
        templatesModel.fireGlobalUpdate();
        // Clearing the flag also disables apply and discard again.
        setModifiedTemplate(false);
        modifiedListeners.forEach(ModifiedListener::modifiedPanel);
        updateControls();
    }

    /**
     * Обновить контролы
     */
    private void updateControls() {
        RoleItem selectedRole = view.getSelectedTemplate();

        view.setEnabledAddButton(canEdit);
        view.setEnabledArchiveButton(canEdit && selectedRole != null);
        view.setEnabledCopyButton(canEdit && selectedRole != null);
        view.setVisibleEditorPane(selectedRole != null);
        view.setVisibleBottomPanel(selectedRole != null);
        // With no selection the snapshot keeps its previous values, and the hidden editor is still
        // refilled from them.
        if (selectedRole != null) {
            currentRoleState.setId(selectedRole.getId());
            currentRoleState.setName(selectedRole.getName());
            currentRoleState.setGrants(selectedRole.getGrants());
        }

        setGrantsToControls(currentRoleState.getGrants());
        // The listener is detached around setText so replacing the name does not call
        // setModifiedTemplate.
        view.removeNameFieldDocumentListener(nameFieldListener);
        view.setTextNameField(currentRoleState.getName());
        view.addNameFieldDocumentListener(nameFieldListener);
        view.setEnabledNameField(canEdit);

        // Runs after the grants are restored so dependency checks see the selected role's boxes.
        updateCheckBoxes();
    }

    @Override
    public void onDiscardChangeRole() {
        // Restores the controls from the snapshot without changing the selection; the listener is
        // detached for the same reason as in updateControls.
        view.removeNameFieldDocumentListener(nameFieldListener);
        view.setTextNameField(currentRoleState.getName());
        view.addNameFieldDocumentListener(nameFieldListener);
        setGrantsToControls(currentRoleState.getGrants());
        setModifiedTemplate(false);
    }

    private void setModifiedTemplate(boolean value) {
        // Dependencies are recomputed on every edit even when the flag is unchanged; the button
        // states change only on a real transition.
        updateCheckBoxes();

        if (isTemplateModified == value) {
            return;
        }

        isTemplateModified = value;
        view.setEnabledApplyButton(value);
        view.setEnabledDiscardButton(value);
    }

    /**
     * Обновить состояние чекбоксов в зависимости от зависимостей разрешений
     */
    private void updateCheckBoxes() {
        for (FlagField itemFlagField : itemFlagFields) {
            // A box is enabled only if editing is allowed, the operator's own rights include this
            // flag, and the dependency condition below holds.
            boolean enabled = canEdit;

            // сначала проверяем, является ли текущий флаг активным согласно правам оператора
            enabled &= model.getGrantValueOfOperatorRights(itemFlagField);

            // флаг с зависимостями доступен, только если хотя бы один из флагов, от которых он зависит, доступен и отмечен
            FlagField[] depOnField = itemFlagField.dependOnFields;
            // Dependencies are read from their checkboxes as set so far in this pass, so one
            // listed earlier in itemFlagFields is already up to date. Example: with dependencies A
            // and B, A enabled but unchecked and B checked but disabled, nothing matches and this
            // box is disabled.
            enabled &= depOnField == null ||
                    Arrays.stream(depOnField).
                            map(view::getCheckByFlag).
                            anyMatch(depOnCheck -> depOnCheck.isEnabled() && depOnCheck.isSelected());

            JCheckBox checkBox = view.getCheckByFlag(itemFlagField);
            checkBox.setEnabled(enabled);

            // В режиме редактирования чекбоксы недоступных прав всегда снимаются.
            if (canEdit && !enabled) {
                // A cleared box fires no ActionEvent, so this alone does not mark the role
                // modified, yet the cleared state is what applyChanges reads.
                checkBox.setSelected(false);
            }

            boolean isNfcRegAutoCheckBox = itemFlagField.fieldName.equals(NFC_REG_AUTO_FLAG_NAME);
            if (isNfcRegAutoCheckBox) {
                // A null tooltip removes it, so the hint appears only while the box is disabled.
                String toolTip = enabled ? null : Common.getStr(NFC_REG_AUTO_TOOLTIP_LOCALE_KEY);
                checkBox.setToolTipText(toolTip);
            }
        }
    }

}
