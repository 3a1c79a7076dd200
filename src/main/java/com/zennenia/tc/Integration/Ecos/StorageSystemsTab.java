/*
 * Splits the view into the storage device table on the left and a tabbed pane of equipment panels
 * on the right, with widths weighted 4 to 6. Selecting a device stops any cell edit in the active
 * panel and asks it to save pending changes. It then hands the device to every panel and retitles
 * the tabs for the device's type. activeTab tracks the visible panel: switching tabs asks it to
 * save before the new panel takes over, and the apply, discard and modified calls all go to it.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosStorageDeviceDataHolderOperatorRightsAware;
import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class StorageSystemsTab extends EcosPaneTab {

    private final EcosStorageDeviceDataHolderOperatorRightsAware ecosDeviceHolder = EcosStorageDeviceDataHolderOperatorRightsAware.getInstance();

    private final StorageSystemsTable storageSystemTable;

    private final JTabbedPane equipmentsPane;

    private AbstractEquipmentPanel activeTab;

    public StorageSystemsTab() {
        setLayout(new GridBagLayout());

        // storage system table
        storageSystemTable = new StorageSystemsTable();
        storageSystemTable.addSelectionListener(this::onEcosDeviceSelectionUpdate);

        // equipment pane
        equipmentsPane = new JTabbedPane(SwingConstants.TOP);
        // This also fires when the first tab is added, which selects it; activeTab is still null
        // then, so no save prompt appears and that panel becomes active.
        equipmentsPane.addChangeListener(e -> {
            AbstractEquipmentPanel selectedTab = (AbstractEquipmentPanel) equipmentsPane.getSelectedComponent();
            if (activeTab != selectedTab) {
                askToSaveActiveTab();
                activeTab = selectedTab;
            }
        });
        equipmentsPane.add(Common.getStr("Ecos.StorageSystemsTab.KeysTab.Name"), new EquipmentsPanel());
        equipmentsPane.add(Common.getStr("Ecos.StorageSystemsTab.KeyListsTab.Name"), new EquipmentListsPanel());
        equipmentsPane.setSelectedIndex(0);

        add(new JScrollPane(storageSystemTable), new GridBagConstraints(0, 0, 1, 1, 4, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(equipmentsPane, new GridBagConstraints(1, 0, 1, 1, 6, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private void onEcosDeviceSelectionUpdate(EcosDeviceOverviewData ecosDevice) {
        // nothing to do yet
        if (activeTab == null) return;

        // Stopping the edit first puts any open name edit into the model before askToSaveChanges
        // checks for pending changes.
        activeTab.stopEditing();

        // ask to save current unsaved changes before updating device
        activeTab.askToSaveChanges();

        // Every tab component is cast to AbstractEquipmentPanel, so any tab added to this pane
        // must be one.
        Arrays.stream(equipmentsPane.getComponents()).map(p -> (AbstractEquipmentPanel) p).forEach(p -> p.onEcosDeviceSelectionUpdate(ecosDevice));

        // update equipment type
        updateEquipmentTitles(Optional.ofNullable(ecosDevice).map(EcosDeviceOverviewData::getDeviceType).orElse(StorageDeviceOverviewData.DeviceType.KEYRACK));

    }

    /**
     * A null device, as sent by dbToPanel, is titled as KEYRACK. The equipment type's lowercased,
     * capitalized name fills both keys, e.g. a type named KEY would give the KeysTab and
     * KeyListsTab keys the constructor uses.
     */
    private void updateEquipmentTitles(StorageDeviceOverviewData.DeviceType ecosDeviceType) {
        // update title of pages
        EquipmentType equipmentType = EquipmentType.mapDeviceTypeToEquipmentType(ecosDeviceType);
        String localizationKey = Common.capitalize(equipmentType.name().toLowerCase());
        equipmentsPane.setTitleAt(0, Common.getStr("Ecos.StorageSystemsTab." + localizationKey + "sTab.Name"));
        equipmentsPane.setTitleAt(1, Common.getStr("Ecos.StorageSystemsTab." + localizationKey + "ListsTab.Name"));
        Arrays.stream(equipmentsPane.getComponents()).map(p -> (AbstractEquipmentPanel) p).forEach(p -> p.setEquipmentType(equipmentType));
    }

    @Override
    public void dbToPanel() {
        storageSystemTable.clearSelection();
        onEcosDeviceSelectionUpdate(null);
        loadEcosDevices();
    }

    @Override
    public boolean isModified() {
        return activeTab.isModified();
    }

    @Override
    public void onApplyButtonClicked() {
        activeTab.onApplyButtonClicked();
    }

    @Override
    public void onDiscardButtonClicked() {
        activeTab.onDiscardButtonClicked();
    }

    private void askToSaveActiveTab() {
        if (activeTab == null) return;
        activeTab.askToSaveChanges();
    }

    private void loadEcosDevices() {
        // Devices are copied into a list and sorted by their natural ordering before being
        // appended, so row order does not depend on what findAll returns.
        Collection<EcosDeviceOverviewData> ecosDevices = ecosDeviceHolder.findAll();
        storageSystemTable.getModel().clear();

        List<EcosDeviceOverviewData> sortedEcosDevices = new ArrayList<>(ecosDevices);
        sortedEcosDevices.sort(Comparator.naturalOrder());
        sortedEcosDevices.forEach(storageSystemTable.getModel()::addRow);
    }

}
