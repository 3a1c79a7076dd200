package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.service.EntityInheritanceService;
import com.zennenia.tc.db.orm.service.HwEntityInheritanceService;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwItemType;
import com.zennenia.tc.hw.HwTree;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabModel;
import com.zennenia.tc.hwtab.controllerInfo.ControllerInfoTabModel;
import com.zennenia.tc.hwtab.controllerInfo.dto.Controller;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.time.SpnxTimezoneCombo;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.JTabbedPane;

import org.jspecify.annotations.NonNull;

public class HwTabV2 extends MainWindowTab {
    public static final @NonNull AuditPoint auditPoint = AuditPoint.createRoot(
            AuditPointType.TAB,
            "HwTab.IconText"
    );

    private ToolButton addButton;
    private HwTree hwTree;

    private HwDataItem[] currentItems = null;
    private SelectionKind selectionKind = SelectionKind.NOTHING;
    private boolean suppressMod = false;

    //Param panel
    private SpnxTimezoneCombo timezoneCombo;
    private JTabbedPane paramPanelTabs;
    private PanelProfileTab paramPanelProfileTab;
    private final AlarmLineTabModel alarmLineTabModel;
    private final PanelAccessTab paramPanelAccessTab;

    //ControllerInfo Panel
    private final ControllerInfoTabModel controllerInfoTabModel;
    private Collection<Controller> selectedControllers = Collections.emptyList();
    protected HwDataHolder hwDataHolder = null;

    public enum SelectionKind {
        NOTHING,
        SINGLE_GROUP,
        SINGLE_DEV,
        MULT_GROUPS,
        MULT_DEVS,
        OTHER
    }

    private void addItemImpl(@NonNull AuditPoint addAuditPoint, HwItemType eType) {
        DebugTrace.trace("Call addItemImpl");
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }
        // A missing or empty selection aborts the add, because the first selected item supplies
        // the parent group of the new row.
        if ((currentItems == null || currentItems.length < 1) || selectionKind == SelectionKind.NOTHING) {
            return;
        }

        HwDataItem xCurrentItem = currentItems[0];

        // Pending edits on the current selection are offered for saving before the tree is
        // reloaded; if that step fails, nothing is inserted.
        try {
            askToSaveModification();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }
        // The link cache is refreshed before the free id and free bus address are read from it, so
        // both reflect rows other sessions may have added.
        Database.getDeviceLinkDataHolder().updateFromDb();

        // check item count
        SqlConnection xSqlConnection = null;
        // Stays at -1 when the query returns no row, which then passes the limit check.
        int count = -1;
        try {
            xSqlConnection = SqlPool.alloc();
            String sQuery = "SELECT COUNT(*) AS R FROM DEVICES";
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            if (xSqlRes.next()) {
                count = xSqlRes.getInt("R");
            }
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        DebugTrace.trace(String.format("item count: %d", count));
        // Stops before the next insert once the DEVICES row count reaches 65535 (0xFFFF); the
        // count covers both groups and devices, since both are stored in DEVICES.
        if (count >= 0xFFFF) {
            Common.info(MainWindow.get(), Common.getStr("HwTab.Edit.ItemsCountLimit"));
            return;
        }

        int iDev = Database.getDeviceLinkDataHolder().getMinFreeId();
        // A result below 1 means no usable id is left, so the add stops.
        if (iDev < 1) {
            Common.info(MainWindow.get(), Common.getStr("DevTab.addDevice.noFreeId"));
            return;
        }

        // The new item goes under the group of the first selected item, whether that item is a
        // device or a group.
        int iParentId = xCurrentItem.getGroupId();
        String sName;
        if (eType == HwItemType.GROUP) {
            sName = Common.askForString(MainWindow.get(), Common.getStr("DevTab.newGroupName"));
        } else {
            sName = Common.getStr("DevTab.addDevice.defaultName") + " " +
                Database.getHwDataHolder().getMinFreeDeviceNameIdx();
        }
        // Null means the name dialog was cancelled; the default device name is never null.
        if (sName == null) {
            return;
        }

        // A rejected name (empty or over 50 characters) re-enters the whole add flow, so the user
        // is asked again until they cancel or give a valid name.
        if (sName.isEmpty() || sName.length() > 50) {
            Common.info(MainWindow.get(), Common.getStr("DevTab.badName"));
            addItemImpl(addAuditPoint, eType);
            return;
        }

        // Devices start on bus 1 at the lowest free address there; an address outside 1..255 falls
        // back to 1, so two devices can end up sharing address 1.
        int iBus = 1;
        int iBusAddr = Database.getDeviceLinkDataHolder().getMinFreeBusAddr(iBus);
        if (iBusAddr < 1 || iBusAddr > 255) {
            iBusAddr = 1;
        }

        // Groups have no bus link, so both link parameters are stored as 0.
        if (eType == HwItemType.GROUP) {
            iBus = 0;
            iBusAddr = 0;
        }

        // The parent is looked up in this tab's holder; if it is gone, the add is dropped
        // silently.
        HwDataItem xParent = hwDataHolder.getById(iParentId);
        if (xParent == null) {
            return;
        }
        int iOrderIdx = Database.getHwDataHolder().getMinFreeLastOrderIdx(xParent);
        HwDataItem xItem = new HwDataItem(
                iDev,
                iParentId,
                iOrderIdx,
                sName,
                eType
        );

        DevbindingsRepo devbindingsRepo = RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class);
        HwEntityInheritanceService inheritanceService = new HwEntityInheritanceService();

        PersonalDataHolder personalDataHolder = PersonalDataHolder.getInstance();

        // Devices and groups log under separate audit actions and fields so the audit trail can
        // tell them apart.
        AuditAction createAuditAction;
        AuditField nameAuditField;
        AuditField parentAuditField;
        if (xItem.isDevice()) {
            createAuditAction = AuditAction.AP_CREATE;
            nameAuditField = AuditField.AP_NAME;
            parentAuditField = AuditField.AP_PARENT;
        } else {
            createAuditAction = AuditAction.AP_FOLDER_CREATE;
            nameAuditField = AuditField.AP_FOLDER_NAME;
            parentAuditField = AuditField.AP_FOLDER_PARENT;
        }

        AuditDescription description = AuditDescription.of(
                createAuditAction,
                xItem.getName(),
                xParent.getName()
        );

        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(nameAuditField, xItem.getName());
        newValues.add(parentAuditField, xParent.getName());

        AuditObject object = AuditObject.of(xItem);

        AuditLog auditLog = AuditLog.builder(addAuditPoint, description)
                .newValues(newValues)
                .firstObject(object)
                .apLink(xItem.getId())
                .build();

        // The insert, its audit entry and the bindings all commit together or not at all.
        try (SyncTransaction transaction = new SyncTransaction()) {
            String sQuery = "INSERT INTO DEVICES (ID, AREA, NAME, LINKTYPE, LINKPARAM1, LINKPARAM2, PARENT_ID, TYPE, ORDER_IDX)\n" +
                    "VALUES (?, 0, ?, 'FT', ?, ?, ?, ?, ?)\n";

            //Update db, audit then de/binding
            transaction.update(
                    sQuery,
                    iDev, sName, iBus, iBusAddr, iParentId, eType.getTypeName(), iOrderIdx
            );
            transaction.audit(auditLog);
            // The runtime state learns of the new item before commit; the catch below undoes this
            // if any later step throws.
            TurnStateData.get().addApOnTheFly(iDev, eType, sName, true);

            // Personal data is reloaded so that QR-code holders added elsewhere also get bindings
            // to the new device; fired employees are left out.
            personalDataHolder.updateFromDb();
            Set<Integer> xQrCodes = personalDataHolder.getAllByType(PersonalDataItem.EmpType.QR_CODE)
                    .stream()
                    .filter(e -> !e.isFired())
                    .map(e -> e.id)
                    .collect(Collectors.toSet());

            transaction.execute(xConn -> devbindingsRepo.createDevbindingsForDevice(xConn, iDev, xQrCodes));
            transaction.execute(xConn -> inheritanceService.addBindings(xConn, xItem));

            transaction.commit();
        } catch (Exception xE) {
            TurnStateData.get().delApOnTheFly(iDev);
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }
        // New devices reset the access panel to the schedule-based policy and profile 0.
        if (eType == HwItemType.DEVICE) {
            paramPanelAccessTab.setAccessPolicySelection("ALLOW_ACCESS_ACCORDING_TO_EMP_SCHEDULE");
            paramPanelAccessTab.setAccessProfileSelection(0);
        }
        Database.getDeviceLinkDataHolder().updateFromDb();
        setModified(false);
        // Expanded rows are saved before the holder reload and restored after it, since the global
        // change rebuilds the tree.
        HashSet<Integer> xExpanded = hwTree.getExpandedRows();
        Database.getHwDataHolder().updateFromDb();
        Database.getHwDataHolder().fireGlobalChange();
        hwTree.setExpandRows(xExpanded);
        hwTree.setSelection(xItem);
        updateControlsState();

        try {
            if (Server.get().isConnected()) {
                Message xMessage = new Message();
                // Tells the server the device list changed; the message is only sent while
                // connected, and an encoding failure is only logged.
                xMessage.putAsyncHeader(69);
                Server.get().sendAsync(xMessage);
            }
        } catch (Message.EndOfBufferException xE) {
            Common.logException(xE);
        }
    }

    /**
     * Deletes the selected devices, or selected groups together with everything below them, after
     * confirmation and permission checks.
     */
    private void onDelClick() {
        AuditPoint delAuditPoint = AuditPoint.createNonNull(
                AuditPointType.BUTTON,
                "DevTab.delDevice",
                auditPoint
        );

        boolean doneSomething = false;
        if ((currentItems == null || currentItems.length < 1) || selectionKind == SelectionKind.NOTHING) {
            return;
        }

        if (Server.get().showErrorIfNotConnected()) {
            return;
        }

        Set<HwDataItem> hwSetToRemove = new LinkedHashSet<>();

        if (selectionKind == SelectionKind.SINGLE_DEV || selectionKind == SelectionKind.MULT_DEVS) {
            if (!Common.askConfirm(
                    MainWindow.get(),
                    Common.getStr(selectionKind == SelectionKind.SINGLE_DEV ? "DevTab.deleteSelected.Dev" : "DevTab.deleteSelected.Devs"),
                    Common.getStr("DevTab.confirmReq")
            )) {
                return;
            }

            hwSetToRemove.addAll(Arrays.asList(currentItems));
        } else if (selectionKind == SelectionKind.SINGLE_GROUP ||
                selectionKind == SelectionKind.MULT_GROUPS ||
                selectionKind == SelectionKind.OTHER) {
            if (!Common.askConfirm(MainWindow.get(), Common.getStr("HwTab.Edit.Del.Items"), Common.getStr("DevTab.confirmReq"))) {
                return;
            }
            // A root anywhere in the selection cancels the whole delete, even if other items were
            // already collected.
            for (HwDataItem hwDataItem : currentItems) {
                if (hwDataItem.isRoot()) {
                    Common.info(MainWindow.get(), Common.getStr("HwTab.Edit.Del.cantDelRoot"));
                    return;
                }

                // Collects the item and its whole subtree; the linked set drops duplicates when a
                // selected child lies under a selected group.
                Database.getHwDataHolder().doActionForItem(hwDataItem, hwSetToRemove::add);
            }
        }

        // Users with access-point restrictions must be able to see and edit every item to be
        // removed, and may not delete SALTO doors.
        if (ActiveUser.getUser().isApRestriction()) {
            for (HwDataItem ap : hwSetToRemove) {
                if (!ActiveUser.getUser().canSeeAp(ap.getId())) {
                    Common.info(MainWindow.get(), String.format(Common.getStr("HwTab.Edit.Del.cantModifyItem")));
                    return;
                }
                if (!ActiveUser.getUser().canEditAp(ap.getId())) {
                    HwDataItem hwDataItem = Database.getHwDataHolder().getById(ap.getId());
                    Common.info(MainWindow.get(), String.format(Common.getStr("HwTab.Edit.Del.cantModifyItemReadonly"), hwDataItem.getName()));
                    return;
                }
                if (Database.getDeviceLinkDataHolder().getLinkType(ap.getId()) == DeviceLinkDataHolder.LinkType.SALTO_DOOR) {
                    HwDataItem hwDataItem = Database.getHwDataHolder().getById(ap.getId());
                    Common.info(MainWindow.get(), String.format(Common.getStr("HwTab.Edit.Del.cantDeleteSaltoDoor"), hwDataItem.getName()));
                    return;
                }
            }
        }

        // With the SALTO_SHIP_ENABLED global set to 1, SALTO doors are protected from deletion for
        // every user.
        if (Globals.get().getInt("SALTO_SHIP_ENABLED") == 1) {
            for (HwDataItem ap : hwSetToRemove) {
                if (Database.getDeviceLinkDataHolder().getLinkType(ap.getId()) == DeviceLinkDataHolder.LinkType.SALTO_DOOR) {
                    HwDataItem hwDataItem = Database.getHwDataHolder().getById(ap.getId());
                    Common.info(MainWindow.get(), String.format(Common.getStr("HwTab.Edit.Del.cantDeleteSaltoDoor"), hwDataItem.getName()));
                    return;
                }
            }
        }

        doneSomething = deleteImpl(delAuditPoint, hwSetToRemove);

        // The row after the first selected item is read only after the database delete but before
        // the tree reload, so it names an item from the old tree.
        int selectedRow = hwTree.getRowByItem(currentItems[0]);
        HwDataItem itemNextAfterDeleted = null;
        if (selectedRow >= 0) {
            itemNextAfterDeleted = hwTree.getItemByRow(selectedRow + 1);
        }

        if (doneSomething) {
            Database.getDeviceLinkDataHolder().updateFromDb();
            HashSet<Integer> expanded = hwTree.getExpandedRows();
            Database.getHwDataHolder().updateFromDb();
            Database.getHwDataHolder().fireGlobalChange();
            hwTree.setExpandRows(expanded);
            PhotoTools.checkFaceDataOnServer();
        }

        if (itemNextAfterDeleted != null) {
            hwTree.setSelection(itemNextAfterDeleted);
        }

        // Both notifications are sent even when nothing was deleted or the server is not
        // connected.
        try {
            Message message = new Message();
            message.putAsyncHeader(222);
            message.putInt(1);
            Server.get().sendAsync(message);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }

        try {
            Message message = new Message();
            message.putAsyncHeader(408);
            message.putInt(0);
            Server.get().sendAsync(message);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }

    /**
     * Removes every item in the set along with its dependent rows and audit entries in a single
     * transaction. Returns false and leaves runtime state alone if anything fails.
     */
    private boolean deleteImpl(
            AuditPoint delAuditPoint,
            Set<HwDataItem> xSet
    ) {
        DevbindingsRepo devbindingsRepo = RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class);
        EntityInheritanceService<HwDataItem> inheritanceService = new HwEntityInheritanceService();

        try (SyncTransaction transaction = new SyncTransaction()) {
            for (HwDataItem xDev : xSet) {
                transaction.update("DELETE FROM DEVICES WHERE ID=" + xDev.getId());
                transaction.execute((var conn) -> devbindingsRepo.deleteAllDevbindingsForDevice(conn, xDev.getId()));
                transaction.update("DELETE FROM MONITEMAPS WHERE AP_ID=?", xDev.getId());
                transaction.update("DELETE FROM MONAPSELECTION WHERE AP_ID=?", xDev.getId());
                transaction.update("DELETE FROM DEVRULEBINDINGS WHERE DEV_ID=?", xDev.getId());
                transaction.update("DELETE FROM PATROL_DEVBINDINGS WHERE DEV_ID=?", xDev.getId());
                transaction.update("DELETE FROM TRUEIP_CARDS WHERE DEV_ID=?", xDev.getId());
                transaction.update("DELETE FROM BASIP_CARDS WHERE DEV_ID=?", xDev.getId());
                transaction.update("DELETE FROM BARCODE_READERS WHERE AP_ID=?", xDev.getId());

                AuditAction deleteAuditAction = xDev.isDevice()
                        ? AuditAction.AP_DELETE
                        : AuditAction.AP_FOLDER_DELETE;
                AuditDescription description = AuditDescription.of(deleteAuditAction, xDev.getName());
                AuditObject object = AuditObject.of(xDev);

                AuditLog auditLog = AuditLog.builder(delAuditPoint, description)
                        .firstObject(object)
                        .apLink(xDev.getId())
                        .build();
                transaction.audit(auditLog);
            }
            // Inherited bindings are removed once for the whole set, after all per-item deletes.
            transaction.execute((var conn) -> inheritanceService.deleteBindings(conn, xSet));

            transaction.commit();
        } catch (Exception xE) {
            Common.logException(xE);
            return false;
        }

        // Runtime state is cleared only after a successful commit.
        for (HwDataItem xDev : xSet) {
            TurnStateData.get().delApOnTheFly(xDev.getId());
        }

        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(69);
            Server.get().sendAsync(xMessage);
        } catch (Exception e) {
            // Unlike the other notifications, a failure here is reported as fatal.
            Common.fatalError(MainWindow.get(), e.toString());
        }

        SecurityDataHolder.get().onApDeleted();
        return true;
    }

    /**
     * Tells the server which device to monitor; 0 clears it. Nothing is sent while disconnected.
     */
    private void sendSetMonAp(int ap) {
        if (!Server.get().isConnected()) {
            return;
        }

        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(140);
            xMessage.putInt(ap);
            Server.get().sendAsync(xMessage);
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Saves pending edits, then rebuilds every panel for the new selection. The flag keeps the
     * panels' own change events from marking the tab modified while they are filled.
     */
    private void onSelectionChange() {
        try {
            suppressMod = true;

            askToSaveModification();

            // save selection
            currentItems = hwTree.getSelectionMultiply();
            updateSelectionKind();

            paramPanelProfileTab.setSelectedItems(currentItems, selectionKind, paramPanelTabs);
            // The alarm-line tab gets the selection expanded recursively, while the other tabs get
            // the items as selected.
            alarmLineTabModel.setSelectedItems(getSelectedItemsRecursive(), selectionKind);
            paramPanelAccessTab.setSelectedItems(currentItems, selectionKind);

            updateSelectedControllers();
            controllerInfoTabModel.setSelectedControllers(selectedControllers);

            // A single offline device has its cached runtime values cleared so the panel does not
            // show stale data.
            if (currentItems != null &&
                    currentItems.length > 0 &&
                    selectionKind == SelectionKind.SINGLE_DEV &&
                    !TurnStateData.get().isApOnline(currentItems[0].getId())) {
                TurnStateData.get().clearVars(currentItems[0].getId());
            }

            if (currentItems != null &&
                    currentItems.length > 0 &&
                    (selectionKind != SelectionKind.NOTHING || selectionKind != SelectionKind.SINGLE_DEV)) {
                timezoneCombo.setEnabled(true);
            }

            updateControlsState();
            updateReadonlyParamPanel();
            dbToPanel();
            setModified(false);

            // Monitoring is requested only for a single selected device; any other selection sends
            // 0.
            if (currentItems != null &&
                    currentItems.length >= 1 &&
                    selectionKind == SelectionKind.SINGLE_DEV) {
                sendSetMonAp(currentItems[0].getId());
            } else {
                sendSetMonAp(0);
            }

            suppressMod = false;
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            // The flag is reset on failure as well, or later edits would no longer mark the tab as
            // modified.
            suppressMod = false;
        }
    }

    /**
     * Adding also requires the current device count to be below the licensed access-point limit.
     */
    private void updateAddButtonEnable(boolean bCanAdd) {
        int curCount = Database.getHwDataHolder().getDeviceCount();
        int maxCount = ModuleManager.get().getInt(LicenceField.AP_COUNT);
        addButton.setEnabled(bCanAdd && (curCount < maxCount));
    }
}
