/*
 * Provides a Swing panel that shows and edits which devices one employee, or a batch of employees,
 * may access, and writes those changes to the database with audit entries. In single mode it holds
 * the full wanted device set in toSetMask, starting from the stored bindings. In mass mode it
 * collects devices to add and devices to remove. The button and clipboard handlers open a chooser,
 * clip the result to the current user's device restriction, refresh the text field and notify
 * listeners. apply then compares the pending sets with stored bindings in one transaction per
 * batch, writes audit logs, commits, and afterwards sends one lock-key event per employee carrying
 * the old device ids.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.personal.lockkey.LockKeyEvent;
import com.zennenia.tc.personal.lockkey.LockKeyManager;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.ActiveUser;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.jspecify.annotations.NonNull;

/**
 * Passes itself as owner to the system clipboard; lostOwnership does nothing. Notifier listeners
 * are told after every user edit that changes a pending set.
 */
public class ApListEditor extends JPanel implements ClipboardOwner, Notifier {
    private final JPopupMenu menu;
    private final JTextField field;
    private final JButton setButton;
    private final JButton addButton;
    private final JButton removeButton;

    /**
     * Single mode only: the full device set the employee should end up with, not a diff.
     */
    private final Set<Integer> toSetMask = new HashSet<>();
    /**
     * Mass mode only: devices to grant to every employee in the batch. changeApMaskImpl removes
     * from toRemoveMask whatever it adds here, and the reverse.
     */
    private final Set<Integer> toAddMask = new HashSet<>();
    /**
     * Mass mode only: devices to revoke from every employee in the batch.
     */
    private final Set<Integer> toRemoveMask = new HashSet<>();
    private final Clipboard clipboard = this.getToolkit().getSystemClipboard();
    private boolean multMode = false;
    private boolean isEditable = true;
    /**
     * Optional door editor. The click handlers use it only when the global SALTO_SHIP_ENABLED
     * equals 1, while updateSaltoDoorsData uses it whenever it is set.
     */
    private SaltoAccessEditor saltoAccessEditor = null;
    /**
     * Every audit log written by saveAudit is filed under this point.
     */
    private final @NonNull AuditPoint apAuditPoint;

    public void setSaltoAccessEditor(SaltoAccessEditor saltoAccessEditor) {
        this.saltoAccessEditor = saltoAccessEditor;
    }

    /**
     * Uses a null layout with fixed coordinates. The set and remove buttons share x=365, which
     * works because updateControlsState never shows both at once. The field keeps zero size until
     * updateControlsState runs from setMult, setSingle or setEditable.
     */
    public ApListEditor(@NonNull AuditPoint commonAuditPoint) {
        setLayout(null);

        // Rejects null at construction, so saveAudit never receives a null point.
        this.apAuditPoint = Objects.requireNonNull(commonAuditPoint);

        field = new JTextField();
        field.setEditable(false);
        field.setLocation(0, 0);
        add(field);

        menu = new JPopupMenu();

        JMenuItem menuItem = menu.add(Common.getStr("Edit.Copy"));
        menuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onCopyClick();
            }
        });

        menuItem = menu.add(Common.getStr("Edit.Paste"));
        menuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onPasteClick();
            }
        });

        // Checks both press and release because platforms differ on which event is the popup
        // trigger. The menu opens only while setButton is visible, which means editable single
        // mode.
        field.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent ev) {
                if (ev.isPopupTrigger() && setButton.isVisible()) {
                    menu.show(ev.getComponent(), ev.getX(), ev.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent ev) {
                if (ev.isPopupTrigger() && setButton.isVisible()) {
                    menu.show(ev.getComponent(), ev.getX(), ev.getY());
                }
            }
        });

        setButton = new JButton(Common.getStr("PersonalTab.Access.DevAccess.Cha"));
        setButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onSetClick();
            }
        });
        setButton.setBounds(365, 0, 100, 20);
        add(setButton);

        addButton = new JButton(Common.getStr("PersonalTab.Access.DevAccess.Add")); // кнопка добавления доступа на набор устройств
        addButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onAddClick();
            }
        });
        addButton.setBounds(265, 0, 100, 20);
        add(addButton);

        removeButton = new JButton(Common.getStr("PersonalTab.Access.DevAccess.Remove")); // кнопка удаления доступа на набор устройств
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onRemoveClick();
            }
        });
        removeButton.setBounds(365, 0, 100, 20);
        add(removeButton);

        setSize(465, 20);
    }

    /**
     * Clears all three sets, so any pending edits from either mode are discarded.
     */
    public void setMult() { // переключение режима редактирования на массовый
        multMode = true;
        toSetMask.clear();
        toRemoveMask.clear();
        toAddMask.clear();
        updateControlsState();
        updateFieldContent();
    }

    public void setSingle(int empId) { // переключение режима редактирования на единичный
        multMode = false;
        toSetMask.clear();
        toRemoveMask.clear();
        toAddMask.clear();
        // Loads all stored bindings, or an empty set if the lookup fails; the user's AP
        // restriction applies to later edits, so bindings outside it are kept.
        toSetMask.addAll(Common.getOrDefaultSafe(() -> RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class).getAllBindingsForEmp(empId), Collections.emptySet()));
        updateControlsState();
        updateFieldContent();
    }

    /**
     * In mass mode with nothing pending it returns false without touching the database. Otherwise
     * it applies each batch and returns true if any batch reported a change.
     */
    public boolean apply(List<Integer> empIds) throws SQLException { // применение изменений доступа на оборудование для сотрудников
        if (multMode && toRemoveMask.isEmpty() && toAddMask.isEmpty()) {
            return false;
        }
        boolean result =  false;
        // Each batch runs in its own transaction, so a failure in a later batch leaves earlier
        // batches committed.
        List<List<Integer>> ids = PersonalTab.batches(empIds, 5000).collect(Collectors.toList());
        for(List<Integer> list : ids){
            // The non-short-circuit |= ensures every batch is applied even after one has returned
            // true.
            result |= innerApply(list);
        }
        return result;
    }

    /**
     * Single mode uses only the first id of the list. Old bindings are captured before any write
     * so the lock-key events can report the state before the change.
     */
    private boolean innerApply(List<Integer> empIds) throws SQLException{
        DevbindingsRepo devbindingsRepo = RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class);
        Map<Integer, Set<Integer>> oldBindings = new HashMap<>();
        try(SyncTransaction transaction = new SyncTransaction()) {
            // одиночное изменение
            if (!multMode) {
                Set<Integer> oldDevIds = transaction.compute(connection -> devbindingsRepo.getAllBindingsForEmp(connection, empIds.get(0)));
                oldBindings.put(empIds.get(0), oldDevIds);
                // For example, stored {1,2,3} and toSetMask {2,3,4} give granted {4} and revoked
                // {1}.
                Set<Integer> oldSet = new HashSet<>(oldDevIds);
                Set<Integer> grantedSet = new HashSet<>(toSetMask);
                grantedSet.removeAll(oldSet); // выданное
                Set<Integer> revokedSet  = new HashSet<>(oldSet);
                revokedSet.removeAll(toSetMask); // изъятое
                // Returning here skips both the commit and the lock-key events. Closing the
                // transaction is left to try-with-resources.
                if(revokedSet.isEmpty() && grantedSet.isEmpty()){
                    return false;
                }
                transaction.execute(connection -> devbindingsRepo.deleteCurrentEmployeeDevbindingsFromSet(connection, empIds.get(0), revokedSet));
                transaction.execute(connection -> devbindingsRepo.createDevbindingsForEmployee(connection, empIds.get(0), grantedSet));
                // Audit logs go through the same transaction object as the binding writes.
                for (int devId : revokedSet) {
                    saveAudit(transaction, apAuditPoint, AuditAction.EMP_AP_REMOVE, empIds.get(0), devId);
                }
                for (int devId : grantedSet) {
                    saveAudit(transaction, apAuditPoint, AuditAction.EMP_AP_ADD, empIds.get(0), devId);
                }
            } else { // массовое изменение
                // Old bindings are recorded for every employee in the batch, so every one of them
                // gets a lock-key event, even those no device change touched.
                for (int empId: empIds){
                    Set<Integer> oldDevIds = transaction.compute(connection -> devbindingsRepo.getAllBindingsForEmp(connection, empId));
                    oldBindings.put(empId, oldDevIds);
                }
                // Creates bindings only for batch members not already bound, so nothing is
                // inserted twice. For example, batch {10,11,12} with the device already bound to
                // {11} creates bindings for {10,12} and audits only those two.
                for (int devId : toAddMask) {
                    Set<Integer> currentBindingsForDev = transaction.compute(connection -> devbindingsRepo.getAllBindingsForDev(connection, devId));
                    Set<Integer> empSet = new HashSet<>(empIds);
                    empSet.removeAll(currentBindingsForDev);

                    transaction.execute(connection -> devbindingsRepo.createDevbindingsForDevice(connection, devId, empSet));
                    for (int empId: empSet){
                        saveAudit(transaction, apAuditPoint, AuditAction.EMP_AP_ADD, empId, devId);
                    }
                }
                for (int devId : toRemoveMask) {
                    Set<Integer> currentBindingsForDev = transaction.compute(connection -> devbindingsRepo.getAllBindingsForDev(connection, devId));
                    // Revokes only from batch members who are currently bound, so each audit entry
                    // matches a real deletion.
                    Set<Integer> revokedSet = empIds.stream().filter(el->currentBindingsForDev.contains(el)).collect(Collectors.toSet());
                    transaction.execute(connection -> devbindingsRepo.deleteCurrentDevbindingsFromSet(connection, devId, revokedSet));
                    for (int empId : revokedSet) {
                        saveAudit(transaction, apAuditPoint, AuditAction.EMP_AP_REMOVE, empId, devId);
                    }
                }
            }
            transaction.commit();
        }

        // Events are sent after the commit, outside the transaction, so they report only changes
        // that were committed.
        for(Map.Entry<Integer, Set<Integer>> entry : oldBindings.entrySet()) {
            LockKeyEvent event = new LockKeyEvent("devbindings_change_event");
            event.setParameter("devbindings_change_event_emp_id", entry.getKey());
            event.setParameter("devbindings_change_event_old_dev_ids", entry.getValue());
            LockKeyManager.get().onLockKeyEvent(event);
        }
        // Mass mode reaches this line whenever either pending set is non-empty, even if no binding
        // actually changed.
        return true;

    }

    /**
     * Looks up the employee and device by id and links both to the log. For example, a device
     * named Gate with id 17 appears in the description as "Gate (17)".
     */
    private void saveAudit(SyncTransaction transaction, @NonNull AuditPoint point, AuditAction action,int empId, int devId) throws SQLException{
        PersonalDataItem personalItem = Database.getPersonalDataHolder().getById(empId);
        AuditObject firstObject = AuditObject.of(personalItem);
        HwDataItem hwItem = Database.getHwDataHolder().getById(devId);
        AuditObject secondObject = AuditObject.of(hwItem);
        String hwItemName = hwItem.getName() + " (" + hwItem.getId() + ")";
        AuditDescription description = AuditDescription.of(action, hwItemName, personalItem.name);
        AuditLog auditLog = AuditLog.builder(point, description)
                .firstObject(firstObject)
                .secondObject(secondObject)
                .objLink(personalItem.id)
                .apLink(hwItem.getId())
                .build();
        transaction.audit(auditLog);
    }


    /**
     * When false, all three buttons are hidden and the field widens to the full 465.
     */
    public void setEditable(boolean editable) { // включает или выключает кнопки редактирования разрешений на оборудование
        isEditable = editable;
        updateControlsState();
    }

    /**
     * Only valid in single mode. The door editor filters toSetMask before the chooser opens, and
     * afterwards door states are updated from the result.
     */
    private void onSetClick() { // выбор нового набора разрешённых устройств сотрудника
        if (multMode) {
            return;
        }
        if ((Globals.get().getInt("SALTO_SHIP_ENABLED") == 1) && (saltoAccessEditor != null)) {
            saltoAccessEditor.filterSaltoDevices(toSetMask);
        }
        // A null result means the chooser selection equals the current set, so nothing is updated
        // and listeners are not notified.
        ApMask xMask = chooseApMask(toSetMask, true);
        if (xMask != null) {
            setApMaskImpl(toSetMask, xMask.toSet());
            if ((Globals.get().getInt("SALTO_SHIP_ENABLED") == 1) && (saltoAccessEditor != null)) {
                saltoAccessEditor.updateDoorsStateByDevices(toSetMask);
            }
            updateFieldContent();
            notifyNotifierListeners();
        }
    }

    private void onAddClick() { // выбор устройств для добавления доступа
        if (!multMode) {
            return;
        }
        // The chooser opens preselected with the current add set. The new selection replaces it
        // within the user's restriction.
        ApMask xMask = chooseApMask(toAddMask, true);
        if (xMask != null) {
            Set<Integer> set = xMask.toSet();
            if ((Globals.get().getInt("SALTO_SHIP_ENABLED") == 1) && (saltoAccessEditor != null)) {
                saltoAccessEditor.grantAccessByDevices(set);
            }
            changeApMaskImpl(toAddMask, toRemoveMask, set);
            updateFieldContent();
            notifyNotifierListeners();
        }
    }

    private void onRemoveClick() { // выбор устройств для удаления доступа
        if (!multMode) {
            return;
        }
        // Passing false only switches the chooser title to the remove wording.
        ApMask xMask = chooseApMask(toRemoveMask, false);
        if (xMask != null) {
            Set<Integer> set = xMask.toSet();
            if ((Globals.get().getInt("SALTO_SHIP_ENABLED") == 1) && (saltoAccessEditor != null)) {
                saltoAccessEditor.denyAccessByDevices(set);
            }
            changeApMaskImpl(toRemoveMask, toAddMask, set);
            updateFieldContent();
            notifyNotifierListeners();
        }
    }

    /**
     * Group nodes are removed from the chosen set so that only real devices are compared and
     * returned.
     */
    private ApMask chooseApMask(Set<Integer> sourceSet, boolean isAddAction) { // отображение окна выбора оборудования; null, если выбор не изменился
        ApMask xMask = new ApMask(sourceSet);
        String title = isAddAction ? Common.getStr("PersonalTab.Access.DevAccess.Cha.Title.Add") : Common.getStr("PersonalTab.Access.DevAccess.Cha.Title.Remove");
        Set<HwDataItem> set = ObjectsChooser.execute(title, Database.getHwDataHolder().getTreeData(), xMask.toHwDataSet());
        set.removeIf(HwDataItem::isGroup);
        ApMask newApMask = new ApMask(set);

        if (newApMask.equals(xMask)) {
            return null;
        }
        return newApMask;
    }

    private void onCopyClick() { // запись списка выбранного оборудования в буфер обмена
        if (multMode) {
            return;
        }
        // Copies the same list format that updateFieldContent shows in mass mode.
        StringSelection selection = new StringSelection(Common.getApList(new ApMask(toSetMask), true, false));
        clipboard.setContents(selection, this);
    }

    /**
     * Any failure while reading or parsing the clipboard is logged. Because the exception comes
     * before setApMaskImpl, toSetMask is left unchanged.
     */
    private void onPasteClick() { // замена списка разрешений на оборудование списком из буфера обмена
        if (multMode) {
            return;
        }
        Transferable content = clipboard.getContents(this);
        if (content != null) {
            try {
                String data = (String) content.getTransferData(DataFlavor.stringFlavor);
                if (data != null) {
                    ApMask xMask = new ApMask();
                    xMask.parseString(data);
                    Set<Integer> xSet = xMask.toSet();
                    setApMaskImpl(toSetMask,xSet);
                    updateFieldContent();
                    notifyNotifierListeners();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * With a restriction, src is trimmed in place to the allowed devices, and only allowed entries
     * in toAddSet are replaced. For example, with allowed {1,2,3}, toAddSet {2,5} and src {3,4},
     * src becomes {3}, toAddSet becomes {3,5}, and 3 is removed from toRemoveSet.
     */
    private void changeApMaskImpl(Set<Integer> toAddSet, Set<Integer> toRemoveSet, Set<Integer> src) { // переносит устройства в целевой набор с учётом ограничений текущего пользователя
        if (!ActiveUser.getUser().isApRestriction()) {
            toAddSet.clear();
            toAddSet.addAll(src);
            toRemoveSet.removeAll(src);
        } else {
            Set<Integer> xRestrSet = ActiveUser.getUser().getApMask().toSet();
            src.retainAll(xRestrSet);
            toAddSet.removeAll(xRestrSet);
            toAddSet.addAll(src);
            toRemoveSet.removeAll(src);
        }
    }

    /**
     * Same clipping as changeApMaskImpl, but with no opposite set to update. For example, allowed
     * {1,2,3}, dst {2,5} and src {3,4} give dst {3,5}, so devices outside the user's reach
     * survive.
     */
    private void setApMaskImpl(Set<Integer> dst, Set<Integer> src) { // заменяет маску разрешений с учётом ограничений текущего пользователя
        if (!ActiveUser.getUser().isApRestriction()) {
            dst.clear();
            dst.addAll(src);
        } else {
            Set<Integer> xRestrSet = ActiveUser.getUser().getApMask().toSet();
            src.retainAll(xRestrSet);
            dst.removeAll(xRestrSet);
            dst.addAll(src);
        }
    }

    private void updateFieldContent() { // обновление текста в строке ввода
        // Queries the database on every refresh, including in mass mode, where the count is not
        // used.
        int devicesInTotal = getDeviceCount();

        if (multMode) {
            if ((toAddMask.size() == 0) && (toRemoveMask.size() == 0)) {
                field.setText("");
                return;
            }
            StringBuilder sb = new StringBuilder();
            if (toAddMask.size() > 0) {
                sb.append(Common.getStr("PersonalTab.Access.DevAccess.Add"));
                sb.append(": ");
                sb.append(Common.getApList(new ApMask(toAddMask), true, false));
                // Uses a semicolon when a remove part follows, otherwise ends the sentence with a
                // period.
                sb.append(toRemoveMask.size() > 0 ? "; " : ".");
            }
            if (toRemoveMask.size() > 0) {
                sb.append(Common.getStr("PersonalTab.Access.DevAccess.Remove"));
                sb.append(": ");
                sb.append(Common.getApList(new ApMask(toRemoveMask), true, false));
                sb.append(".");
            }
            field.setText(sb.toString());
            field.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        } else {
            // Counts only wanted devices that also appear in the available-device mask built
            // without groups. The list shown in the partial case uses the unfiltered mask.
            ApMask mask = new ApMask(toSetMask);
            ApMask maskWithoutGroups = TurnStateData.get().createApAvaiableMask(false);
            maskWithoutGroups.andWith(mask);
            int iAllowedDevicesCount = maskWithoutGroups.getCount();

            // Zero is checked first, so a failed count query (which returns 0) with no allowed
            // devices shows No rather than all. For example, with 40 devices in total, 40 allowed
            // shows all and 12 shows the partial list.
            if (iAllowedDevicesCount == 0) {
                field.setText(" " + Common.getStr("PersonalTab.Access.DevAccess.No"));
                field.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            } else if (iAllowedDevicesCount == devicesInTotal) {
                field.setText(" " + Common.getStr("PersonalTab.Access.DevAccess.YesToAll"));
                field.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
            } else {
                field.setText(Common.getStr("PersonalTab.Access.DevAccess.YesToPart") + " " + Common.getApList(mask));
                field.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
            }
        }
    }

    /**
     * Replaces only door devices. Every door device is first dropped from the sets, then the door
     * editor's accessible devices go back in as grants and, in mass mode, its inaccessible ones as
     * removals. Entries for non-door devices are untouched.
     */
    public void updateSaltoDoorsData() {
        if (saltoAccessEditor != null) {
            if (multMode) {
                toRemoveMask.removeAll(saltoAccessEditor.getAllDoorDevices());
                toAddMask.removeAll(saltoAccessEditor.getAllDoorDevices());
                toRemoveMask.addAll(saltoAccessEditor.getNotAccessibleDevices());
                toAddMask.addAll(saltoAccessEditor.getAccessibleDevices());
                updateFieldContent();
                notifyNotifierListeners();
            } else {
                toSetMask.removeAll(saltoAccessEditor.getAllDoorDevices());
                toSetMask.addAll(saltoAccessEditor.getAccessibleDevices());
                updateFieldContent();
                notifyNotifierListeners();
            }
        }
    }

    /**
     * Counts the DEVICES rows whose TYPE is DEVICE. On an SQL error it shows an error dialog and
     * returns 0. The connection is released in every case.
     */
    private int getDeviceCount() {
        SqlConnection xConnection = null;
        int devicesInTotal = 0;
        try {
            xConnection = SqlPool.alloc();
            String sQuery = "SELECT COUNT(*) AS R FROM DEVICES WHERE TYPE='DEVICE'";
            ResultSet xSqlRes = xConnection.query(sQuery);
            // COUNT(*) always returns one row, so next() is not checked.
            xSqlRes.next();
            devicesInTotal = xSqlRes.getInt("R");
        } catch(SQLException xE) {
            Common.error(MainWindow.get(), "devAccessValueToPanel: " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
            return devicesInTotal;
        } finally {
            SqlPool.release(xConnection);
            xConnection = null;
        }
        return devicesInTotal;
    }

    private void updateControlsState() { // обновляет кнопки выбора прав для оборудований и устанавливает width у строки ввода
        setButton.setVisible(isEditable && !multMode);
        addButton.setVisible(isEditable && multMode);
        removeButton.setVisible(isEditable && multMode);
        // Editable single mode leaves room for the set button at 365, mass mode for add at 265 and
        // remove at 365, and read-only uses the full 465.
        int x = isEditable ? (multMode ? 265 : 365) : 465; // выбор ширины строки ввода разрешений на оборудование
        field.setSize(x, 20);
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    /**
     * Returns a read-only view of the live set, so it reflects later edits. The other two getters
     * behave the same way.
     */
    public Set<Integer> getToSetMask() {
        return Collections.unmodifiableSet(toSetMask);
    }

    public Set<Integer> getToAddMask() {
        return Collections.unmodifiableSet(toAddMask);
    }

    public Set<Integer> getToRemoveMask() {
        return Collections.unmodifiableSet(toRemoveMask);
    }
}
