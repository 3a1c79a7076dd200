/*
 * Lets the user view and rename the equipment of the selected Ecos device, with Apply and Discard
 * buttons. Choosing a device loads its equipment from the shared holder, sorted, into the editor
 * and keeps each item's name by id; suppressMod is raised during that load so its table events do
 * not enable the buttons. A later change in the table enables both buttons. Apply commits the open
 * edit, checks for duplicate names, saves through the holder, logs each rename and reloads the
 * editor, while Discard reloads from the holder.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosEquipmentDataHolderOperatorRightsAware;
import com.zennenia.tc.Integration.KeyGuard.NamedOverviewData;
import com.zennenia.tc.Integration.KeyGuard.OverviewData;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.users.ActiveUser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;

public class EquipmentsPanel extends AbstractEquipmentPanel {
    private final EcosEquipmentDataHolderOperatorRightsAware ecosEquipmentHolder = EcosEquipmentDataHolderOperatorRightsAware
            .getInstance();

    private final EquipmentsEditor equipmentsEditor;
    private final JButton applyButton;
    private final JButton discardButton;
    /**
     * Maps equipment id to the name last loaded or saved; Apply compares against it to decide what
     * to log as a rename.
     */
    private Map<Integer, String> initialEquipmentNames = new HashMap<>();

    public EquipmentsPanel() {
        setLayout(new GridBagLayout());

        equipmentsEditor = new EquipmentsEditor();
        // Editing also needs the USER_T_ECOS_EDIT_ELEMENT flag of the active user, whatever is
        // passed in.
        setEquipmentEditorEditable(true);

        applyButton = new JButton(Common.getStr("Common.apply"));
        applyButton.setPreferredSize(confirmButtonSize);
        applyButton.setMinimumSize(confirmButtonSize);
        applyButton.addActionListener(e -> onApplyButtonClicked());

        discardButton = new JButton(Common.getStr("Common.discard"));
        discardButton.setPreferredSize(confirmButtonSize);
        discardButton.setMinimumSize(confirmButtonSize);
        discardButton.addActionListener(e -> onDiscardButtonClicked());

        // Both buttons start disabled and turn on at the first change in the editor.
        setConfirmButtonsEnabled(false);

        equipmentsEditor.addNotifierListener(() -> {
            // Table events fired while a device's equipment is loaded are not user edits.
            if (suppressMod) return;
            setConfirmButtonsEnabled(true);
        });

        JPanel confirmButtonPanel = new JPanel(new GridBagLayout());
        confirmButtonPanel.add(applyButton, new GridBagConstraints(0,0,1,1,0,1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0,0,0,0),0,0));
        confirmButtonPanel.add(discardButton, new GridBagConstraints(1,0,1,1,1,1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0,5,0,0),0,0));

        add(equipmentsEditor, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0 , 0));
        add(confirmButtonPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0 , 0));
    }

    private void setEquipmentEditorEditable(boolean isEditable) {
        equipmentsEditor.setEditable(isEditable && ActiveUser.getFlag("USER_T_ECOS_EDIT_ELEMENT"));
    }

    private void setConfirmButtonsEnabled(boolean isEnabled) {
        applyButton.setEnabled(isEnabled);
        discardButton.setEnabled(isEnabled);
    }

    @Override
    protected void onApplyButtonClicked() {
        try {
            // Commits a cell still being edited, so the typed name is part of the data read below.
            equipmentsEditor.stopEditing();
            if (equipmentsEditor.isChanged()) {
                Collection<Equipment> data = equipmentsEditor.getData();
                ecosEquipmentHolder.update(data);

                for (Equipment equipment : data) {
                    // Gives null for ids missing from the map, and those items are not logged.
                    String initialEquipmentName = initialEquipmentNames.get(equipment.getId());

                    if (initialEquipmentName != null && !initialEquipmentName.equals(equipment.getName())) {
                        UserLog.log(Common.getStr("UserLog.EcosTab.EquipmentsPanel.Equipment.Name.Changed",
                                currentEcosDevice.getName(), initialEquipmentName, equipment.getName()));
                        // Moves the baseline forward, so a second Apply with no new change logs
                        // nothing.
                        initialEquipmentNames.put(equipment.getId(), equipment.getName());
                    }
                }

                // Reloads the editor with the saved objects; the editor clones them again.
                equipmentsEditor.setData(data);
            }
            setConfirmButtonsEnabled(false);
        } catch (IncompleteEntityException e) {
            // EquipmentsEditor builds this exception with the stripped duplicate name; the buttons
            // stay enabled because the disabling step is skipped.
            String duplicateName = e.errors.get(0);
            Common.info(this, Common.getStr("Ecos.StorageSystemsTab.Equipments.Error.DuplicateName", duplicateName));
        }
    }

    @Override
    public void stopEditing() {
        equipmentsEditor.stopEditing();
    }

    @Override
    protected void onDiscardButtonClicked() {
        updateEquipmentsForCurrentEcosDevice();
        setConfirmButtonsEnabled(false);
    }

    @Override
    protected boolean isModified() {
        // True only when there is an unapplied change: the button shows a table change happened
        // since the last apply or load, and isChanged must agree.
        return applyButton.isEnabled() && equipmentsEditor.isChanged();
    }

    @Override
    public void onEcosDeviceSelectionUpdate(EcosDeviceOverviewData ecosDevice) {
        setCurrentEcosDevice(ecosDevice);
        updateEquipmentsForCurrentEcosDevice();
    }

    private void updateEquipmentsForCurrentEcosDevice() {
        // No selected device gives an empty list, which clears the editor.
        List<Equipment> equipments = Optional.ofNullable(currentEcosDevice)
                .map(OverviewData::getId)
                .map(ecosEquipmentHolder::findAllByDeviceId)
                .map(ArrayList::new)
                .orElseGet(ArrayList::new);

        suppressMod = true;
        // Uses Equipment's own ordering, so the table order does not depend on how the holder
        // returns items.
        equipments.sort(Comparator.naturalOrder());
        equipmentsEditor.setData(equipments);

        // Rebuilt after every load so renames are measured against the state now on screen.
        initialEquipmentNames = equipments.stream()
                .collect(Collectors.toMap(OverviewData::getId, NamedOverviewData::getName));
        suppressMod = false;
    }
}
