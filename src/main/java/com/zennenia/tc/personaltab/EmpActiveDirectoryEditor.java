/*
 * Provides the Active Directory sub-tab of the personnel editor, holding an enabled check box, a
 * domain combo, a user DN field and a zones list. It has two modes. For a single employee, the
 * controls are filled from that employee's PERSONAL row. For several employees or a department,
 * the controls start out neutral, and only the fields the user touches are written back. Every
 * user edit goes through notifyADChangeListeners, which sets isModified. The suppresChanges flag
 * is raised while the panel fills the controls itself, so those changes are not counted as edits.
 * apply then writes one UPDATE and its audit records in a SyncTransaction, applies the zones for
 * each employee, and sends one asynchronous server message per employee.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.AD.DomainCombo;
import com.zennenia.tc.AD.DomainDataHolder;
import com.zennenia.tc.AD.DomainDataItem;
import com.zennenia.tc.AD.EmpADEditorCellRenderer;
import com.zennenia.tc.AD.ZonesListDataModel;
import com.zennenia.tc.Common;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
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
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.ObjectChooser;
import com.zennenia.tc.tools.validation.UserDNFieldValidator;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lombok.Setter;

import org.jspecify.annotations.NonNull;

/**
 * Lazy-loaded editor whose controls, zones sub-editor and permission checks all read the shared
 * suppresChanges, isModified and selectionKind state declared below.
 */
public class EmpActiveDirectoryEditor extends AbstractLazyEditor {
    protected JTristateCheckBox aDEnabledCheck;
    protected DomainCombo aDDomainSelector;
    protected RestrictedField userDNField;
    protected EmpActiveDirectoryEditor.ZonesListEditor zonesEditor;
    protected Vector<DomainDataItem> data = null;
    /**
     * True while dbToPanel or updateControlsState sets controls from code. Every listener checks
     * it before calling notifyADChangeListeners, so loading a row does not mark the panel as
     * modified.
     */
    protected boolean suppresChanges = false;

    /**
     * Set by any counted user edit and read by apply, which writes nothing while it is false.
     * Owners reset it through setModified.
     */
    private boolean isModified = false;
    /**
     * Sub-tab audit point, created as a child of the parent tab's point. It is passed to every
     * audit log written here and to the zones model's apply.
     */
    private final @NonNull AuditPoint auditPoint;
    /**
     * Assigned from outside through the Lombok setter. While it is still null, both
     * updateControlsState methods skip the permission check and leave the controls editable.
     */
    @Setter
    private MainPersonalTree.SelectionKind selectionKind;

    public EmpActiveDirectoryEditor(@NonNull AuditPoint parentTabAuditPoint) {
        super();
        auditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, "PersonalTab.Edit.AD", parentTabAuditPoint);
        initComponents();
    }

    /**
     * The check box is shown when either AD_ENABLED or AD_SYNC_PHOTO is 1, while the zones editor
     * needs AD_ENABLED itself. For example, AD_ENABLED=0 with AD_SYNC_PHOTO=1 shows the check box
     * and hides the zones.
     */
    private void adSyncEditorVisible() {
        aDEnabledCheck.setVisible(Globals.get().getInt("AD_ENABLED") == 1 || Globals.get().getInt("AD_SYNC_PHOTO") == 1);
        zonesEditor.setVisible(Globals.get().getInt("AD_ENABLED") == 1);
    }

    private void initComponents() {
        setLayout(new BorderLayout());

        JPanel xMainPanel = new JPanel();
        xMainPanel.setLayout(new BoxLayout(xMainPanel, BoxLayout.Y_AXIS));
        JScrollPane scrollPane = new JScrollPane(xMainPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane, BorderLayout.CENTER);

        JPanel xTopPanel = new JPanel();
        // Equal minimum and maximum sizes pin the top panel at 585x100, so the vertical BoxLayout
        // neither stretches nor shrinks it whatever the preferred width.
        xTopPanel.setMinimumSize(new Dimension(585, 100));
        xTopPanel.setMaximumSize(new Dimension(585, 100));
        xTopPanel.setPreferredSize(new Dimension(0, 100));
        // Absolute layout, so each child below is placed by setBounds or setLocation and must fit
        // inside the 585x100 box.
        xTopPanel.setLayout(null);
        xTopPanel.setAlignmentX(LEFT_ALIGNMENT);
        JPanel xTopPanelWrapper = new JPanel();
        xTopPanelWrapper.setLayout(new BoxLayout(xTopPanelWrapper, BoxLayout.Y_AXIS));
        xTopPanelWrapper.add(xTopPanel);
        xTopPanelWrapper.setAlignmentX(LEFT_ALIGNMENT);
        xMainPanel.add(xTopPanelWrapper);

        JLabel lAdDomain = new JLabel(Common.getStr("EmpActiveDirectoryEditor.ADDomain"));
        lAdDomain.setBounds(10, 10, 130, 20);
        xTopPanel.add(lAdDomain);
        aDDomainSelector = new DomainCombo();
        aDDomainSelector.setBounds(140, 10, 400, 20);
        // A domain pick counts as an edit only when it comes from the user, not from setSelection
        // during a load.
        aDDomainSelector.addNotifierListener(() -> {
            if (!suppresChanges) {
                notifyADChangeListeners();
            }
        });
        xTopPanel.add(aDDomainSelector);

        JLabel lUserDN = new JLabel(Common.getStr("EmpActiveDirectoryEditor.UserDN"));
        lUserDN.setBounds(10, 40, 130, 20);
        xTopPanel.add(lUserDN);
        userDNField = new RestrictedField(4000);
        // Insert, remove and attribute changes all count as edits. setText during a load fires
        // remove and insert events, which are ignored because suppresChanges is true at that
        // point.
        userDNField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                if (!suppresChanges) {
                    notifyADChangeListeners();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                if (!suppresChanges) {
                    notifyADChangeListeners();
                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                if (!suppresChanges) {
                    notifyADChangeListeners();
                }
            }
        });
        userDNField.setBounds(140, 40, 400, 20);
        xTopPanel.add(userDNField);
        UserDNFieldValidator validator = new UserDNFieldValidator();
        validator.bindTo(userDNField);

        aDEnabledCheck = new JTristateCheckBox(Common.getStr("EmpActiveDirectoryEditor.On"));
        // Only two states at first; the group-mode dbToPanel() turns the third state on and sets
        // it.
        aDEnabledCheck.setThirdStateEnabled(false);
        aDEnabledCheck.setBounds(10, 65, 400, 20);
        aDEnabledCheck.addItemListener(e -> {
            // Only selected or deselected transitions are reported as edits, and only when they do
            // not come from the panel's own updates.
            if (!suppresChanges && (e.getStateChange() == ItemEvent.SELECTED || e.getStateChange() == ItemEvent.DESELECTED)) {
                notifyADChangeListeners();
            }
        });
        // Hidden until the first load calls adSyncEditorVisible, which decides from the global
        // settings.
        aDEnabledCheck.setVisible(false);
        xTopPanel.add(aDEnabledCheck);

        HelpButton xHelpButton = new HelpButton(Common.getStr("EmpActiveDirectoryEditor.Help.Info"), Common.createImageIcon("ad-example.gif"));
        xHelpButton.setLocation(540, 65);
        xTopPanel.add(xHelpButton);

        JPanel xBottomPanel = new JPanel();
        xBottomPanel.setLayout(new BorderLayout());
        xMainPanel.add(xBottomPanel);

        zonesEditor = new ZonesListEditor();
        zonesEditor.setBorder(new TitledBorder(Common.getStr("EmpActiveDirectoryEditor.Zones")));
        xBottomPanel.add(zonesEditor, BorderLayout.CENTER);

        // When the AD_ENABLED global changes, visibility is recomputed at once so the tab matches
        // the new setting without a reload.
        Globals.get().addEntityListener((a) -> {
            if ("AD_ENABLED".equals(a)) {
                adSyncEditorVisible();
            }
        });
        // At construction selectionKind is still null, so all controls start enabled.
        updateControlsState();
    }

    /**
     * Informs the AbstractLazyEditor listeners first, then flags the panel as modified so a later
     * apply writes the changes.
     */
    void notifyADChangeListeners() {
        notifyNotifierListeners();
        isModified = true;
    }

    @Override
    protected void dbToPanelImpl(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind) {
        try {
            if (selectionKind.isMultSelection() || selectionKind.isRootPresent() ||
                    selectionKind.isSingleEmpDep() || selectionKind.isSingleAutoDep() ||
                    selectionKind.isSingleGuestDep()) {
                dbToPanel();
            } else {
                dbToPanel(currentItems[0].id);
            }
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        updateControlsState();
    }

    /**
     * Reads AD_ENABLED, AD_DOMAIN_ID and AD_USER_DN for one employee with change tracking
     * suppressed. Every exception is caught, so suppresChanges is always cleared afterwards and
     * the pooled connection is released in finally.
     */
    public void dbToPanel(int empId) throws SQLException {
        suppresChanges = true;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String sQuery = "SELECT AD_ENABLED,AD_DOMAIN_ID,AD_USER_DN FROM PERSONAL WHERE ID=" + empId;
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            if (xSqlRes != null) {
                // Moves to the single row selected by primary key before the column reads.
                xSqlRes.next();
                aDEnabledCheck.setThirdStateEnabled(false);
                aDEnabledCheck.setSelected(xSqlRes.getInt("AD_ENABLED") == 1);
                userDNField.setText(Common.bytesToStr(xSqlRes.getBytes("AD_USER_DN")));
                // Refreshes the cached domain list before getDomain looks up the stored id below.
                DomainDataHolder.get().updateFromDb();
                aDDomainSelector.setMultipleMode(false);
                // Placeholder with id 0 stands for the "not selected" choice. This matches
                // AD_DOMAIN_ID=0 in the table, and apply writes 0 back when it is chosen.
                DomainDataItem defaultDomainDataItem = new DomainDataItem(0, Common.getStr("EmpActiveDirectoryEditor.NotSelected"), null, null, null);
                aDDomainSelector.addItem(defaultDomainDataItem);
                // For example, a stored 0 selects the placeholder, while a stored 5 selects cached
                // domain 5.
                aDDomainSelector.setSelection(xSqlRes.getInt("AD_DOMAIN_ID") == 0 ? defaultDomainDataItem : DomainDataHolder.get().getDomain(xSqlRes.getInt("AD_DOMAIN_ID")));
            }
            // The zones are loaded even when the query returned no result set.
            zonesEditor.setSingle(empId);
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        // Tracking resumes only after every control, including the zones, has been filled.
        suppresChanges = false;
        adSyncEditorVisible();
    }

    /**
     * Group mode, where each neutral value means "leave unchanged": the third state on the check
     * box, an empty DN and a null domain selection. apply reads each of these, and the zones
     * switch to pending-action marking.
     */
    public void dbToPanel() {
        suppresChanges = true;
        aDEnabledCheck.setThirdStateEnabled(true);
        aDEnabledCheck.setThirdState();
        userDNField.setText("");
        DomainDataHolder.get().updateFromDb();
        aDDomainSelector.setMultipleMode(true);
        DomainDataItem defaultDomainDataItem = new DomainDataItem(0, Common.getStr("EmpActiveDirectoryEditor.NotSelected"), null, null, null);
        aDDomainSelector.addItem(defaultDomainDataItem);
        aDDomainSelector.setSelection(null);
        zonesEditor.setMult();
        suppresChanges = false;
        adSyncEditorVisible();
    }

    /**
     * Builds one UPDATE for all given IDs that contains only the columns to change. For example,
     * with IDs [7,9], the box checked, an empty DN in group mode and domain 3, the statement is
     * "UPDATE PERSONAL SET AD_ENABLED=1, AD_DOMAIN_ID=3 WHERE ID IN (7,9)".
     */
    public void apply(List<Integer> empIds, MainPersonalTree.SelectionKind eSelectionKind) throws SQLException {
        // The empty-list check also keeps the ID builder below from deleting the opening
        // parenthesis and producing "IN )".
        if (isModified && !empIds.isEmpty()) {
            try {
                // Audit values for group mode. A single employee gets its own map in
                // saveUpdateAudit, built by comparing old and new values.
                AuditValuesMap newValues = new AuditValuesMap();
                boolean bSomethingSet = false;
                StringBuffer sb = new StringBuffer();
                sb.append("UPDATE PERSONAL SET");
                // In the third state the enabled flag is left out, so each employee keeps their
                // own value.
                if (!aDEnabledCheck.isThirdState()) {
                    sb.append(" AD_ENABLED=" + (aDEnabledCheck.isSelected() ? 1 : 0));
                    bSomethingSet = true;
                }
                boolean isUserDnEdit = false;
                // In group mode an empty DN means "unchanged". For a single employee object the DN
                // is always written, so clearing the field clears the column.
                if (!eSelectionKind.isSingleEmpObj()) {
                    if (userDNField.getText().length() != 0) {
                        if (bSomethingSet) {
                            sb.append(",");
                        }
                        sb.append(" AD_USER_DN=?");
                        bSomethingSet = true;
                        isUserDnEdit = true;
                        newValues.add(AuditField.AD_DN, userDNField.getText());
                    }
                } else {
                    if (bSomethingSet) {
                        sb.append(",");
                    }
                    sb.append(" AD_USER_DN=?");
                    bSomethingSet = true;
                    isUserDnEdit = true;
                }
                // A null selection, meaning group mode untouched, leaves AD_DOMAIN_ID out.
                // Choosing the placeholder writes 0.
                int domainId = 0;
                if (aDDomainSelector.getSelection() != null) {
                    if (bSomethingSet) {
                        sb.append(",");
                    }
                    domainId = aDDomainSelector.getSelection().getId();
                    sb.append(" AD_DOMAIN_ID=" + domainId);
                    bSomethingSet = true;
                    if (domainId != 0) {
                        newValues.add(AuditField.AD_DOMAIN, DomainDataHolder.get().getDomain(domainId).getDomainName());
                    } else {
                        newValues.add(AuditField.AD_DOMAIN, Common.getStr("EmpActiveDirectoryEditor.NotSelected"));
                    }
                }
                // For example, [7,9] gives "(7,9," and, once the trailing comma is removed,
                // "(7,9)".
                StringBuilder ids = new StringBuilder("(");
                for (int i : empIds) ids.append(i).append(",");
                ids.deleteCharAt(ids.length() - 1).append(")");
                sb.append(" WHERE ID IN ").append(ids);
                // When no column was chosen, no SQL or audit runs, but the zones and server
                // messages below still do.
                if (bSomethingSet) {
                    try (SyncTransaction transaction = new SyncTransaction()) {
                        int domainID;
                        String DN;
                        // The old domain and DN are read inside the same transaction before the
                        // UPDATE, so saveUpdateAudit compares values from before the change.
                        if (eSelectionKind.isSingleEmpObj()) {
                            String query = "SELECT AD_DOMAIN_ID,AD_USER_DN FROM PERSONAL WHERE ID=?";
                            ResultSet result = transaction.compute(connection -> connection.query(query, empIds.get(0)));
                            result.next();
                            domainID = result.getInt("AD_DOMAIN_ID");
                            DN = Common.bytesToStr(result.getBytes("AD_USER_DN"));
                        } else {
                            domainID = 0;
                            DN = "";
                        }
                        if (isUserDnEdit) {
                            // The DN is bound as the one ? parameter, trimmed.
                            transaction.update(sb.toString(), userDNField.getText().trim());
                        } else {
                            transaction.update(sb.toString());
                        }
                        if (eSelectionKind.isSingleEmpObj()) {
                            saveUpdateAudit(transaction, auditPoint, empIds.get(0), domainID, DN);
                        } else {
                            // In group mode every employee gets an audit record with the same
                            // shared values.
                            for (int id : empIds) saveMultiUpdateAudit(transaction, auditPoint, id, newValues);
                        }
                        transaction.commit();
                    }
                }
                // Zones are written per employee after the transaction block, not inside it.
                for (int id : empIds) zonesEditor.apply(id);
                if (Globals.get().getInt("AD_ENABLED") == 1) {
                    // ask the server to schedule an AD sync for each employee
                    for (int id : empIds) {
                        // The message text names one employee and keeps only rows with
                        // AD_ENABLED=1 and a domain id above 0. Employees that are disabled or
                        // have no domain are filtered out by that condition.
                        String sQuery = "AD_SYNC_PENDING+1 WHERE ID=" + id + " AND AD_ENABLED=1 AND AD_DOMAIN_ID>0";
                        Message xMessage = new Message();
                        xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_ADFORCECHECK);
                        xMessage.putStr(sQuery);
                        Server.get().sendAsync(xMessage);
                    }
                }
            } catch (Exception xE) {
                // Every failure, whether SQL, transaction or server, ends here and is reported to
                // the user rather than thrown to the caller.
                Common.logException(xE);
                xE.printStackTrace();
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }
    }

    /**
     * Compares the pre-update domain id and DN with the current controls and logs only the fields
     * that differ. For example, old domain 3 with the placeholder now selected records the "not
     * selected" label. If nothing differs, no log is written.
     */
    private void saveUpdateAudit(SyncTransaction transaction, @NonNull AuditPoint point, int empId, int domainID, String DN) throws SQLException {
        PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
        AuditObject object = AuditObject.of(item);
        AuditDescription description = AuditDescription.of(AuditAction.EMP_AD_UPDATE, item.name);
        AuditValuesMap newValues = new AuditValuesMap();
        // The stored DN is compared with the untrimmed field text.
        if (!DN.equals(userDNField.getText())) {
            newValues.add(AuditField.AD_DN, userDNField.getText());
        }
        if (aDDomainSelector.getSelection() != null) {
            int domain = aDDomainSelector.getSelection().getId();
            if (domainID != domain) {
                if (domain != 0) {
                    newValues.add(AuditField.AD_DOMAIN, DomainDataHolder.get().getDomain(domain).getDomainName());
                } else {
                    newValues.add(AuditField.AD_DOMAIN, Common.getStr("EmpActiveDirectoryEditor.NotSelected"));
                }
            }
        }
        AuditLog auditLog = AuditLog.builder(point, description).newValues(newValues).firstObject(object).objLink(item.id).build();
        if (!newValues.isEmpty()) transaction.audit(auditLog);
    }

    /**
     * Logs the shared group-mode values for one employee. AD_ENABLED is never added to that map,
     * so a change to the enabled flag alone leaves it empty and writes no log.
     */
    private void saveMultiUpdateAudit(SyncTransaction transaction, @NonNull AuditPoint point, int empId, AuditValuesMap newValues) throws SQLException {
        PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
        AuditObject object = AuditObject.of(item);
        AuditDescription description = AuditDescription.of(AuditAction.EMP_AD_UPDATE, item.name);
        AuditLog auditLog = AuditLog.builder(point, description).newValues(newValues).firstObject(object).objLink(item.id).build();
        if (!newValues.isEmpty()) transaction.audit(auditLog);
    }

    private void sendADForceCheck(String query) {
    }

    /**
     * When the current selection may not be edited, every control is disabled; otherwise all are
     * enabled. The zones editor applies the same check to its own buttons.
     */
    public void updateControlsState() {
        if (selectionKind != null && !canEditItem(selectionKind)) {
            aDDomainSelector.setEnabled(false);
            aDEnabledCheck.setEnabled(false);
            userDNField.setEditable(false);
            zonesEditor.updateControlsState();
            return;
        }
        // Enabling the check box is wrapped in suppresChanges, so any item event it raises is not
        // counted as an edit.
        suppresChanges = true;
        aDEnabledCheck.setEnabled(true);
        suppresChanges = false;
        aDDomainSelector.setEnabled(true);
        userDNField.setEditable(true);
        zonesEditor.updateControlsState();
    }

    public void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    public boolean isModified() {
        return isModified;
    }

    @Override
    protected boolean canEditGlobalPersonalDataItem() {
        return true;
    }

    /**
     * Requires the USER_T_PERSONAL_AD flag, no QR types in the selection, and edit rights on the
     * department of each selected item. With the flag set, an empty selection set passes.
     */
    private boolean canEditItem(MainPersonalTree.SelectionKind selectionKind) {
        if (!ActiveUser.getFlag("USER_T_PERSONAL_AD") || selectionKind.isQrTypesPresent()) {
            return false;
        }
        for (PersonalDataItem item : selectionKind.getSelectionSet()) {
            if (!ActiveUser.getUser().canEditPersonalDataItem(item.getDepId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Zones sub-editor that shares the outer panel's suppresChanges, selectionKind and auditPoint.
     * In single mode it adds and deletes rows. In multiple mode it marks existing rows with a
     * pending ADD or REMOVE for every selected employee.
     */
    public class ZonesListEditor extends JPanel {
        protected JButton addButton;
        protected JButton delButton;
        protected ZonesListDataModel dataModel;
        protected JList<String> zonesList;
        /**
         * Set by setSingle and setMult, and it picks the branch in updateControlsState, onAddClick
         * and onDelClick.
         */
        private boolean multMode;

        public ZonesListEditor() {
            initComponents();
        }

        protected void initComponents() {
            setLayout(new BorderLayout());
            setOpaque(false);

            JPanel xTopPanel = new JPanel();
            xTopPanel.setPreferredSize(new Dimension(300, 20));
            xTopPanel.setLayout(null);
            xTopPanel.setOpaque(false);
            add(xTopPanel, BorderLayout.NORTH);

            addButton = new JButton("+");
            addButton.setBounds(5, 5, 50, 10);
            addButton.setToolTipText(Common.getStr("EmpActiveDirectoryEditor.addItem"));
            xTopPanel.add(addButton);
            addButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onAddClick();
                }
            });

            delButton = new JButton("-");
            delButton.setBounds(60, 5, 50, 10);
            delButton.setToolTipText(Common.getStr("EmpActiveDirectoryEditor.delItem"));
            xTopPanel.add(delButton);
            delButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onDelClick();
                }
            });

            dataModel = new ZonesListDataModel();
            zonesList = new JList<>(dataModel);
            zonesList.setCellRenderer(new EmpADEditorCellRenderer());
            zonesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            add(new JScrollPane(zonesList), BorderLayout.CENTER);
            zonesList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        onSelectionChange();
                    }
                }
            });

            updateControlsState();
        }

        public void setSingle(int empId) {
            multMode = false;
            dataModel.setSingle(empId);
            updateControlsState();
        }

        public void setMult() {
            multMode = true;
            dataModel.setMult();
            updateControlsState();
        }

        /**
         * In multiple mode a button is enabled only for a selected row not already marked with
         * that action. For example, a row marked ADD disables "+" and keeps "-" enabled. Single
         * mode always allows adding and allows deleting only with a row selected.
         */
        public void updateControlsState() {
            if (selectionKind != null && !canEditItem(selectionKind)) {
                addButton.setEnabled(false);
                delButton.setEnabled(false);
                return;
            }
            int rowIdx = zonesList.getSelectedIndex();
            // A selected index past the end of the model, left from an earlier list, is treated as
            // no selection.
            if (rowIdx > (dataModel.getSize() - 1)) {
                rowIdx = -1;
            }
            ZonesListDataModel.Row row = rowIdx == -1 ? null : dataModel.getRow(rowIdx);
            if (multMode) {
                addButton.setEnabled(row != null && row.multipleAction != ZonesListDataModel.MultipleAction.ADD);
                delButton.setEnabled(row != null && row.multipleAction != ZonesListDataModel.MultipleAction.REMOVE);
            } else {
                addButton.setEnabled(true);
                delButton.setEnabled(row != null);
            }
        }

        private void onAddClick() {
            if (multMode) {
                int rowIdx = zonesList.getSelectedIndex();
                if (rowIdx > (dataModel.getSize() - 1)) {
                    rowIdx = -1;
                }
                ZonesListDataModel.Row row = rowIdx == -1 ? null : dataModel.getRow(rowIdx);
                if (row == null) {
                    return;
                }
                // Marking a row that is already ADD would change nothing, so the user is not asked
                // again.
                if (row.multipleAction == ZonesListDataModel.MultipleAction.ADD) {
                    return;
                }
                if (!Common.askConfirm(MainWindow.get(), Common.getStr("EmpActiveDirectoryEditor.addItem.multWarning"))) {
                    return;
                }
                // The row is only marked here; the model applies the action for each employee in
                // apply.
                row.multipleAction = ZonesListDataModel.MultipleAction.ADD;
                dataModel.fireGlobalUpdate();
                updateControlsState();
                if (!suppresChanges) {
                    notifyADChangeListeners();
                }
            } else {
                // Only zones not yet in the list are offered, found by removing each listed zone
                // from the provider's result. If every zone is already listed, a warning is shown
                // instead.
                List<Zone> allZones = ZonesProvider.getInstance().getAll();
                for (int i = 0; i < dataModel.getSize(); i++) {
                    allZones.remove(dataModel.getRow(i).zone);
                }
                if (allZones.isEmpty()) {
                    Common.warning(this, Common.getStr("EmpActiveDirectoryEditor.addItem.allAccTypesAreUsed"));
                    return;
                }
                Zone zone = ObjectChooser.choose(allZones);
                if (zone == null) {
                    return;
                }
                ZonesListDataModel.Row row = new ZonesListDataModel.Row();
                row.zone = zone;
                // Single-mode rows carry no pending action; the new row is simply part of the
                // list.
                row.multipleAction = null;
                dataModel.addRow(row);
                updateControlsState();
                if (!suppresChanges) {
                    notifyADChangeListeners();
                }
            }
        }

        /**
         * Multiple mode marks the selected row REMOVE after confirmation. Single mode deletes it
         * from the model after its own confirmation. Either way the change is only stored when
         * apply runs.
         */
        private void onDelClick() {
            if (multMode) {
                int rowIdx = zonesList.getSelectedIndex();
                if (rowIdx > (dataModel.getSize() - 1)) {
                    rowIdx = -1;
                }
                ZonesListDataModel.Row row = rowIdx == -1 ? null : dataModel.getRow(rowIdx);
                if (row == null) {
                    return;
                }
                if (row.multipleAction == ZonesListDataModel.MultipleAction.REMOVE) {
                    return;
                }
                if (!Common.askConfirm(MainWindow.get(), Common.getStr("EmpActiveDirectoryEditor.delItem.multWarning"))) {
                    return;
                }
                row.multipleAction = ZonesListDataModel.MultipleAction.REMOVE;
                dataModel.fireGlobalUpdate();
                updateControlsState();
                if (!suppresChanges) {
                    notifyADChangeListeners();
                }
            } else {
                int rowIdx = zonesList.getSelectedIndex();
                if (rowIdx > (dataModel.getSize() - 1)) {
                    rowIdx = -1;
                }
                ZonesListDataModel.Row row = rowIdx == -1 ? null : dataModel.getRow(rowIdx);
                if (row == null) {
                    return;
                }
                if (!Common.askConfirm(MainWindow.get(), Common.getStr("EmpActiveDirectoryEditor.delItem.singleWarning"))) {
                    return;
                }
                dataModel.delRow(rowIdx);
                updateControlsState();
                if (!suppresChanges) {
                    notifyADChangeListeners();
                }
            }
        }


        /**
         * Called once per employee by the outer apply; the model writes that employee's zones
         * under the sub-tab audit point.
         */
        public void apply(int empId) throws SQLException {
            dataModel.apply(auditPoint, empId);
        }

        private void onSelectionChange() {
            updateControlsState();
        }
    }

}
