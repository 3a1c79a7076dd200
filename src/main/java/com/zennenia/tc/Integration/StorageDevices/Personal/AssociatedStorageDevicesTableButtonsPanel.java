/*
 * Provides the add and remove buttons that edit which storage devices belong to the employee shown
 * in the owning EmpStorageDevicesEditor. The add button checks the server connection, gathers
 * candidate devices (KeyGuard rows read by SQL and Ecos devices from the repository, each only
 * when its function is enabled), and opens AddStorageDeviceDialog with the current rows
 * preselected. It then pushes the chosen devices into the associated table panel. The remove
 * button asks for confirmation and removes the selected devices from that panel. Both handlers end
 * by calling notifyParentListener so the parent tab can show unsaved changes.
 */
package com.zennenia.tc.Integration.StorageDevices.Personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.AddStorageDeviceDialog;
import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.Integration.KeyGuard.KeyGuardDeviceOverviewData;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.EcosStorageDeviceRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AssociatedStorageDevicesTableButtonsPanel extends JPanel {
    /**
     * Owning editor; both handlers reach the table panel and the parent listener only through it.
     */
    private final EmpStorageDevicesEditor context;
    
    /**
     * Looked up once in the constructor; fetchStorageDevices uses it to list Ecos devices.
     */
    private final EcosStorageDeviceRepo ecosStorageDeviceRepo;

    public AssociatedStorageDevicesTableButtonsPanel(EmpStorageDevicesEditor context) {
        ecosStorageDeviceRepo = RepositoryProvider.getInstance().getRepository(EcosStorageDeviceRepo.class);
        this.context = context;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        
        add(Box.createHorizontalStrut(5));
        
        // The same 40x40 size is used as preferred, minimum and maximum size, so BoxLayout can
        // neither stretch nor shrink the buttons.
        Dimension buttonSize = new Dimension(40, 40);
        
        ToolButton bAddStorageDevice = new ToolButton("add-item");
        bAddStorageDevice.setFocusPainted(false);
        bAddStorageDevice.setPreferredSize(buttonSize);
        bAddStorageDevice.setMinimumSize(buttonSize);
        bAddStorageDevice.setMaximumSize(buttonSize);
        bAddStorageDevice.addActionListener(e -> onAddNewStorageDeviceButtonClicked());
        add(bAddStorageDevice);
        
        add(Box.createHorizontalStrut(3));

        ToolButton bRemoveStorageDevice = new ToolButton("del-item");
        bRemoveStorageDevice.setFocusPainted(false);
        bRemoveStorageDevice.setPreferredSize(buttonSize);
        bRemoveStorageDevice.setMinimumSize(buttonSize);
        bRemoveStorageDevice.setMaximumSize(buttonSize);
        bRemoveStorageDevice.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<StorageDeviceOverviewData> sdodList = context.getAssociatedTablePanel().getSelectedStorageDevices();
                // With no rows selected, nothing happens: no dialog and no parent notification.
                if (!sdodList.isEmpty()) {
                    // The plural text is chosen for more than one selected row (3 rows uses the
                    // Multiple key, 1 row uses the Single key); declining returns before anything
                    // is removed.
                    if (!Common.askConfirm(MainWindow.get(), sdodList.size() > 1 ? Common.getStr(
                            "StorageDevices.Personal.EmpKeyRacksEditor.bRemoveKeyRack.Confirmation.Multiple") : Common.getStr(
                            "StorageDevices.Personal.EmpKeyRacksEditor.bRemoveKeyRack.Confirmation.Single"))) {
                        return;
                    }
                    for (StorageDeviceOverviewData sdod : sdodList) {
                        // Only devices with a valid id are removed
                        if (sdod.getId() > 0) {
                            context.getAssociatedTablePanel().removeAssociatedStorageDevice(sdod);
                        }
                    }
                    // Called once after the loop, even when every selected device had an id of 0
                    // or less and nothing was removed.
                    context.notifyParentListener();
                }
            }
        });
        add(bRemoveStorageDevice);
        
        add(Box.createHorizontalStrut(5));
        
        // The trailing glue takes the spare width, keeping both buttons at the left end.
        add(Box.createHorizontalGlue());
    }

    private void onAddNewStorageDeviceButtonClicked() {
        // A true result ends the handler before any device is fetched or the dialog is opened.
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }
        
        List<StorageDeviceOverviewData> allDevices = fetchStorageDevices();
        
        List<StorageDeviceOverviewData> preSelectedDevices = context.getAssociatedTablePanel().getSds();
        // The dialog receives every candidate device and the current rows as the preselection; a
        // null result is treated as a cancel.
        List<StorageDeviceOverviewData> selectedDevices = AddStorageDeviceDialog.execute(
                SwingUtilities.windowForComponent(this), 2, allDevices, preSelectedDevices);
        
        if (selectedDevices == null) {
            return;
        } // Cancel?
        
        // Store data in panel
        selectedDevices.forEach(context.getAssociatedTablePanel()::addAssociatedStorageDevice);
        
        // Tell parent tab to show unsaved changes has occurred
        context.notifyParentListener();
    }
    
    private List<StorageDeviceOverviewData> fetchStorageDevices() {
        List<StorageDeviceOverviewData> newData = new ArrayList<>();
        
        // KeyGuard devices are only offered outside multi mode, while Ecos devices are offered in
        // either mode.
        if (EmpStorageDevicesEditor.isFunctionKeyGuardEnabled() && !context.isMultiMode()) {
            SqlConnection sqlConnection = null;
            try {
                sqlConnection = SqlPool.alloc();
                ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, KG_ADDR FROM KR_DEVICES");
                while (resultSet.next()) {
                    newData.add(new KeyGuardDeviceOverviewData(resultSet));
                }
            } catch (SQLException e) {
                // On an SQL error the exception is logged, rows read before the failure are kept,
                // and Ecos devices are still appended.
                Common.logException(e);
            } finally {
                // The connection is released in finally, so it is returned on both the success
                // path and the error path.
                SqlPool.release(sqlConnection);
            }
        }
        if (EmpStorageDevicesEditor.isFunctionEcosEnabled()) {
            List<EcosDeviceOverviewData> allowedDevices = ecosStorageDeviceRepo.findAll();
            // Ecos devices are sorted ascending by device address (addresses 7, 2, 5 become 2, 5,
            // 7) and placed after the KeyGuard rows, which keep their query order.
            newData.addAll(allowedDevices.stream()
                    .sorted(Comparator.comparingInt(EcosDeviceOverviewData::getDeviceAddress)).toList());
        }
        
        return newData;
    }
}
