package com.zennenia.tc.badges.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.Common.IconType;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.AuditTools;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.badges.base.Badge;
import com.zennenia.tc.badges.base.BadgeType;
import com.zennenia.tc.badges.base.BadgesOverviewData;
import com.zennenia.tc.badges.base.BadgesOverviewData.BadgeOverviewData;
import com.zennenia.tc.badges.base.Db267port;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Component;
import java.sql.SQLException;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

/**
 * The main frame listing the badges. It allows to add, delete, copy and edit them; a newly
 * added badge is stored in the application database and the Edit Badge frame is invoked
 * for it right away.
 *
 */
public class MainBadgesFrame extends TCDialog {
    /** The locale string of the title of this frame. */
    public static final String LOCALE_TITLE = "Badges.mainFrame.Title";
    
    /** The label of the edit button which invokes the Edit Badge frame. */
    public static final String LOCALE_EDIT = "Badges.mainFrame.Badges.Edit";
    /** The label of the delete button which removes a badge from the DB. */
    public static final String LOCALE_DELETE = "Badges.mainFrame.Badges.Del";
    /** The label of the button which adds a new badge. */
    public static final String LOCALE_ADD = "Badges.mainFrame.Badges.Add";
    /** The label of the button which copies a badge. */
    public static final String LOCALE_COPY = "Badges.mainFrame.Badges.Copy";
    
    /**
     * The default width of a new badge.
     */
    public static final int DEFAULT_BADGE_WIDTH = 860;
    
    /**
     * The default height of a new badge.
     */
    public static final int DEFAULT_BADGE_HEIGHT = 540;
    
    /* UI */
    /**
     * The list of badge metadata present in the DB. It contains instances of the
     * {@link BadgeOverviewData} class.
     */
    protected BadgesOverviewData data;
    
    /** UI panel. */
    protected JPanel badgesPanel;
    
    /** List for badge selection. */
    protected JList<BadgeOverviewData> badgesList;
    
    /** A list data model containing a list of the badges. */
    protected BadgesListModel badgesListDataModel;
    
    /** Buttons. */
    protected JButton addBadgeButton, delBadgeButton, copyBadgeButton, editBadgeButton;
    
    /**
     * The audit point associated to this modal frame.
     */
    private final @NonNull AuditPoint auditPoint;
    
    /* Helper classes */
    
    /** Intermediate data model for badges. */
    protected class BadgesListModel extends AbstractListModel<BadgeOverviewData> {
        /** Obtains the badge data holder. */
        public BadgesListModel() {
            // The model does not own this object: it replaces the outer frame's data field with
            // the shared holder from Database.
            data = Database.getBadgeDataHolder();
        }
        
        @Override
        public BadgeOverviewData getElementAt(int index) {
            return data.get(index);
        }
        
        @Override
        public int getSize() {
            return data.size();
        }
        
        /**
         * Downloads the badge data from the DB.
         */
        public void refreshDataModel() {
            data.downloadFromDb();
        }
        
        public void refreshList() {
            // The range is reported as 0 to getSize() after the data has been downloaded, so rows
            // that were added are included.
            fireContentsChanged(this, 0, getSize());
            // Clearing the selection fires the selection listener, which disables the buttons that
            // need a selection.
            badgesList.getSelectionModel().clearSelection();
        }
    }
    
    /** Intermediate renderer for displaying badges colored by their type. */
    protected class BadgesListRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            JLabel comp = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The badge is read from the model by index instead of by the value passed in; both
            // refer to the same row.
            BadgeOverviewData xBadge = badgesListDataModel.getElementAt(index);
            
            // Selected rows use the look-and-feel selection color so their text stays readable;
            // other rows use the foreground color of their badge type.
            comp.setForeground(isSelected ? UIManager.getLookAndFeelDefaults().getColor("List.selectionForeground")
                    : xBadge.getType().getFg());
            return comp;
        }
    }
    
    /**
     * Update buttons state depending on selected badge and current user rights
     */
    protected void updateControls() {
        // Without this user flag, every button is disabled, including Add.
        final boolean editBadgesAllowed = ActiveUser.getFlag("USER_T_PERSONAL_BADGES_EDIT");
        BadgeOverviewData selectedBadge = getSelectedBadge();
        final boolean selectionEmpty = selectedBadge == null;
        
        boolean defaultBadgeSelected = false;
        if (selectedBadge != null) {
            defaultBadgeSelected = selectedBadge.isSystemDefault();
        }
        
        addBadgeButton.setEnabled(editBadgesAllowed);
        delBadgeButton.setEnabled(!selectionEmpty && !defaultBadgeSelected && editBadgesAllowed);
        // A system default badge can be copied, but it cannot be deleted or edited.
        copyBadgeButton.setEnabled(!selectionEmpty && editBadgesAllowed);
        editBadgeButton.setEnabled(!selectionEmpty && !defaultBadgeSelected && editBadgesAllowed);
    }
    
    /** Called when the selected badge changes. */
    protected void onBadgeSelectionChanged() {
        updateControls();
    }
    
    /**
     * Returns the selected badge.
     * 
     * @return The selected badge, or null if no badge is selected.
     */
    protected BadgeOverviewData getSelectedBadge() {
        ListSelectionModel sm = badgesList.getSelectionModel();
        if (sm.isSelectionEmpty()) {
            return null;
        } else {
            // SINGLE_SELECTION is set in the constructor, so the minimum selection index is the
            // only selected index.
            Object obj = badgesListDataModel.getElementAt(sm.getMinSelectionIndex());
            return (BadgeOverviewData) obj;
        }
    }
    
    
    /* Listeners */
    /**
     * Called when the user clicks on the add button.
     */
    private void onAddBadgeClick() {
        final AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_ADD, auditPoint);
        addBadge(ap);
    }
    
    /**
     * Adds a badge from user input.
     * 
     * @param addAuditPoint The non-null audit point for creating badge.
     */
    private void addBadge(@NonNull final AuditPoint addAuditPoint) {
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }
        
        // #1a: prompt the user to specify the badge name
        String name = Common.askForString(this, Common.getStr("Badges.mainFrame.Badges.Add.NewName"));
        
        if (null == name) {
            return; // canceled
            
        }
        // #2: validate the name
        if (!Badge.validateName(this, name)) {
            // Each retry calls this method again, so the connection check at the top runs again
            // and the call stack grows by one frame per invalid name.
            addBadge(addAuditPoint); // ask again
            return;
        }
        
        // #3: have the name in db?
        if (Badge.isBadgeAvailable(this, name)) {
            Common.error(this, Common.getStr("Badges.mainFrame.Badges.Add.AlreadyAvail"));
            addBadge(addAuditPoint); // ask again
            return;
        }
        
        // #4: prompt for badge type for guest modules
        BadgeType type = BadgeType.REGULAR;
        // Without the guest module, the type prompt is skipped and every new badge is REGULAR.
        if (ModuleManager.get().getBool(LicenceField.MODULE_GUEST)) {
            type = BadgeTypeFrame.execute(this); // 1. prompt for badge type
            if (type == null) {
                return; // 2. canceled? stop
            }
        }
        
        // #5: really connected to the DB now?
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }
        
        // create the badge and allocate its ID
        int id = -1;
        try (SyncTransaction transaction = new SyncTransaction()) {
            // The switch over BadgeType has no default branch, so adding a new type to the enum
            // makes this switch fail to compile until that type is handled.
            final Badge createdBadge = switch (type) { // #1: create an empty badge
                case GUEST -> new Badge(name, DEFAULT_BADGE_WIDTH, DEFAULT_BADGE_HEIGHT, BadgeType.GUEST);
                case REGULAR -> new Badge(name, DEFAULT_BADGE_WIDTH, DEFAULT_BADGE_HEIGHT, BadgeType.REGULAR);
                case QR -> new Badge(name, DEFAULT_BADGE_WIDTH, DEFAULT_BADGE_HEIGHT, BadgeType.QR);
            };
            // #2: update the db
            transaction.update("INSERT INTO BADGES2 (NAME, TYPE, WIDTH, HEIGHT) VALUES (?, ?, ?, ?)", createdBadge.getName(), createdBadge.getType().name(), createdBadge.getWidth(), createdBadge.getHeight());
            // #3: fetch the new ID
            id = transaction.compute(conn -> conn.queryLastAutoId("BADGES2"));
            
            // #4: save audit
            saveAddAudit(transaction, addAuditPoint, createdBadge);
            // If commit is never reached, an exception skips both the editor and the refresh, and
            // the user only sees the database error.
            transaction.commit();
        } catch (Exception ee) {
            Common.logException(ee);
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            return;
        }
        
        // #1: invoke the edit badge frame
        BadgeEditFrame.execute(this, auditPoint, id);
        
        // #2: now refresh
        badgesListDataModel.refreshDataModel();
        badgesListDataModel.refreshList(); // change the view stuff
    }
    
    /**
     * Called when the user clicks on the delete section button.
     */
    private void onDelBadgeClick() {
        final AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_DELETE, auditPoint);
        deleteBadge(ap);
    }
    
    /**
     * Prompts user on deletion.
     * 
     * @param deleteAuditPoint The audit point associated to deletion.
     */
    private void deleteBadge(@NonNull final AuditPoint deleteAuditPoint) {
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }
        final BadgeOverviewData selectedBadge = getSelectedBadge();
        if (selectedBadge == null) {
            return;
        }
        
        final int id = selectedBadge.getId();
        // Identifier 1 is never deleted here, even though updateControls decides enablement from
        // isSystemDefault rather than from the ID.
        if (id == 1) { // not deleting the def badge
            return;
        }
        
        // The system default badge of the same type is looked up before the user confirms, so its
        // ID is ready when the personal records are reassigned.
        final int newBadgeIdForItems = data.getSystemDefaultBadgeByType(selectedBadge.getType()).getId();
        final boolean confirm = Common.askConfirm(this, Common.getStr("Badges.mainFrame.mainFrame.Badges.ConfirmDel"), Common.getStr("Badges.mainFrame.mainFrame.Badges.ConfirmDelTitle"));
        if (!confirm) {
            return;
        }
        
        if (Server.get().showErrorIfNotConnected()) {
            return; // alert
        }
        
        try (SyncTransaction transaction = new SyncTransaction()) {
            // The check sits inside the transaction so that a default ID below 1 rolls back
            // through the catch block and shows the database error instead of writing anything.
            if (newBadgeIdForItems < 1) {
                throw new IllegalArgumentException("invalid badge a id: " + newBadgeIdForItems);
            }
            // The badge's personal records are moved to the default badge first, so that no record
            // keeps pointing at a badge ID that no longer exists.
            transaction.update("UPDATE PERSONAL SET BADGE = " + newBadgeIdForItems + " WHERE BADGE = " + id); // reassign to the default badge
            transaction.update("DELETE FROM BADGES2 WHERE ID = " + id);
            // The badge's items are deleted in the same transaction as the badge row, so a failure
            // leaves both tables unchanged.
            transaction.update("DELETE FROM BADGEITEMS WHERE BADGEID = " + id);
            saveDeleteAudit(transaction, deleteAuditPoint, selectedBadge.getName(), selectedBadge.getType());
            // The list is refreshed even when the transaction failed, because the code after the
            // catch block always runs.
            transaction.commit();
        } catch (Exception ee) {
            Common.logException(ee);
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
        }
        
        // now refresh
        badgesListDataModel.refreshDataModel();
        badgesListDataModel.refreshList(); // change the view stuff
    }
    
    /**
     * Called when the user clicks on the copy section button.
     */
    private void onCopyBadgeClick() {
        final AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_COPY, auditPoint);
        copyBadge(ap);
    }
    
    /**
     * Prompts the user to copy a badge and executes the copy action.
     * 
     * @param copyAuditPoint The audit point associated to this modal dialog.
     */
    private void copyBadge(@NonNull final AuditPoint copyAuditPoint) {
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }
        final BadgeOverviewData selectedBadge = getSelectedBadge();
        if (selectedBadge == null) {
            return;
        }
        
        final int selectedId = selectedBadge.getId();
        String name = JOptionPane.showInputDialog(this, Common.getStr("Badges.mainFrame.Badges.Add.NewName"), Common.getStr("Badges.mainFrame.Badges.Add.NewName.Title"), JOptionPane.QUESTION_MESSAGE);
        
        // #3: bad name or missing info: fail-and-retry
        if (null == name) {
            return;
        }
        if (!Badge.validateName(this, name)) {
            copyBadge(copyAuditPoint); // ask again
            return;
        }
        if (Badge.isBadgeAvailable(this, name)) {
            Common.error(this, Common.getStr("Badges.mainFrame.Badges.Add.AlreadyAvail"));
            copyBadge(copyAuditPoint); // ask again
            return;
        }
        
        // #5: copy: need connection
        if (Server.get().showErrorIfNotConnected()) {
            return; // alert
        }
        final Badge badge;
        // The source badge is loaded completely before the transaction opens; if loading fails,
        // nothing is inserted.
        try {
            badge = new Badge(this, selectedId);
        } catch (Exception ee) {
            Common.logException(ee);
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            return;
        }
        
        // now copy the values: one transaction only
        try (SyncTransaction transaction = new SyncTransaction()) {
            // #1: the db
            transaction.update("INSERT INTO BADGES2 (NAME, TYPE) VALUES (?, '" + selectedBadge.getType().name() + "')", name);
            // #2: fetch the new ID
            int id = transaction.compute(conn -> conn.queryLastAutoId("BADGES2"));
            
            // #3: instance -> DB
            badge.setId(id); // store the copy under the freshly inserted row
            badge.setName(name);
            transaction.execute(conn -> badge.updateDb(conn, null));
            
            // #4: save audit
            saveCopyAudit(transaction, copyAuditPoint, badge, selectedBadge.getName());
            transaction.commit();
        } catch (Exception ee) {
            Common.logException(ee);
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            return;
        }
        
        // now refresh
        badgesListDataModel.refreshDataModel();
        badgesListDataModel.refreshList(); // change the view stuff
    }
    
    /**
     * Invokes a modal badge edition frame and refreshes the view.
     */
    protected void onEditBadgeClick() {
        final AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_EDIT, auditPoint);
        editBadge(ap);
    }
    
    /**
     * Invokes the modal badge editor and refresh the GUI.
     * 
     * @param ap The audit point associated to this badge editor.
     */
    private void editBadge(AuditPoint ap) {
        final BadgeOverviewData selectedBadge = getSelectedBadge();
        if (selectedBadge == null) {
            return;
        }
        final int id = selectedBadge.getId();
        // Identifier 1 is refused here as well, just as in deleteBadge.
        if (id == 1) { // not editing the def badge
            return;
        }
        
        // invoke the edit frame; execution resumes after the user closes it
        BadgeEditFrame.execute(this, ap, id);
        // now refresh
        badgesListDataModel.refreshDataModel();
        badgesListDataModel.refreshList();
    }
    
    @NullMarked
    private void saveAddAudit(SyncTransaction transaction, AuditPoint ap, Badge badge) throws SQLException {
        final AuditDescription description = AuditDescription.of("Add", AuditAction.BADGE_CREATE, badge.getName());
        saveCreateAudit(transaction, ap, description, badge);
    }
    
    @NullMarked
    private void saveCopyAudit(SyncTransaction transaction, AuditPoint ap, @NonNull Badge badge, String sourceName) throws SQLException {
        final AuditDescription description = AuditDescription.of("Copy", AuditAction.BADGE_CREATE, badge.getName(), sourceName);
        saveCreateAudit(transaction, ap, description, badge);
    }
    
    @NullMarked
    private void saveCreateAudit(SyncTransaction transaction, AuditPoint ap, AuditDescription description, Badge badge) throws SQLException {
        final AuditObject object = AuditObject.of(badge);
        final AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.BADGE_NAME, badge.getName());
        newValues.add(AuditField.BADGE_TYPE, badge.getType().toString());
        newValues.add(AuditField.BADGE_SIZE, AuditTools.getBadgeSize(badge.getWidth(), badge.getHeight()));
        
        AuditLog auditLog = AuditLog.builder(ap, description).newValues(newValues).firstObject(object).build();
        transaction.audit(auditLog);
    }
    
    @NullMarked
    private void saveDeleteAudit(SyncTransaction transaction, AuditPoint ap, String name, BadgeType type) throws SQLException {
        final AuditObject object = AuditObject.getBadge(name, type.toString());
        final AuditDescription description = AuditDescription.of(AuditAction.BADGE_DELETE, name);
        AuditLog auditLog = AuditLog.builder(ap, description).firstObject(object).build();
        transaction.audit(auditLog);
    }
    
    /* Constructors */
    /**
     * Allocates and initializes the GUI and the data model.
     * 
     * @param xOwner The parent frame.
     * @param dialogButtonAuditPoint The audit point of the button invoking this dialog,
     *            which allows to derive its parent.
     */
    protected MainBadgesFrame(JFrame xOwner, @NonNull AuditPoint dialogButtonAuditPoint) {
        super(xOwner, Common.getStr(LOCALE_TITLE));
        // This dialog's audit point is the parent of every button audit point it creates.
        auditPoint = AuditPoint.createNonNull(AuditPointType.MODAL, LOCALE_TITLE, dialogButtonAuditPoint);
        
        // init GUI
        setSize(530, 280);
        center();
        // With a null layout, every component is placed by the absolute bounds that follow, inside
        // the 530 by 280 window.
        setLayout(null);
        
        badgesPanel = new JPanel();
        badgesPanel.setBounds(5, 10, 510, 190);
        badgesPanel.setLayout(null);
        add(badgesPanel);
        
        // Initialize the badge list: get the data and push it to the UI
        badgesListDataModel = new BadgesListModel();
        // list
        badgesList = new JList<>(badgesListDataModel);
        // style each class differently
        badgesList.setCellRenderer(new BadgesListRenderer());
        badgesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        badgesList.addListSelectionListener(evt -> onBadgeSelectionChanged());
        JScrollPane badgesListScroll = new JScrollPane(badgesList);
        badgesListScroll.setBounds(10, 25, 210, 155);
        badgesPanel.add(badgesListScroll);
        
        // Buttons
        addBadgeButton = new JButton(Common.getStr(LOCALE_ADD), Common.createFlatSVGIcon("toolicon-add-item.svg", IconType.NORMAL));
        badgesPanel.add(addBadgeButton);
        addBadgeButton.setBounds(230, 25, 270, 35);
        addBadgeButton.setHorizontalAlignment(SwingConstants.LEFT);
        addBadgeButton.addActionListener(xEvent -> onAddBadgeClick());
        delBadgeButton = new JButton(Common.getStr(LOCALE_DELETE), Common.createFlatSVGIcon("toolicon-del-item.svg", IconType.NORMAL));
        badgesPanel.add(delBadgeButton);
        delBadgeButton.setBounds(230, 65, 270, 35);
        delBadgeButton.setHorizontalAlignment(SwingConstants.LEFT);
        delBadgeButton.addActionListener(xEvent -> onDelBadgeClick());
        editBadgeButton = new JButton(Common.getStr(LOCALE_EDIT), Common.createFlatSVGIcon("toolicon-edit-item.svg", IconType.NORMAL));
        badgesPanel.add(editBadgeButton);
        editBadgeButton.setBounds(230, 105, 270, 35);
        editBadgeButton.setHorizontalAlignment(SwingConstants.LEFT);
        editBadgeButton.addActionListener(xEvent -> onEditBadgeClick());
        copyBadgeButton = new JButton(Common.getStr(LOCALE_COPY), Common.createFlatSVGIcon("toolicon-copy.svg", IconType.NORMAL));
        badgesPanel.add(copyBadgeButton);
        copyBadgeButton.setBounds(230, 145, 270, 35);
        copyBadgeButton.setHorizontalAlignment(SwingConstants.LEFT);
        copyBadgeButton.addActionListener(xEvent -> onCopyBadgeClick());
        
        // The buttons start in the state the current selection and the user's rights allow
        updateControls();
        
        // close dialog button
        JButton okButton = new JButton(Common.getStr("MainBadgesFrame.Close"));
        add(okButton);
        okButton.setBounds(310, 205, 200, 30);
        okButton.addActionListener(xEvent -> dispose());
    }
    
    /**
     * Displays the modal frame. Runs the badge DB port first, then allocates and
     * displays a new instance of this frame.
     * 
     * @param owner The parent component.
     * @param dialogButtonAuditPoint The audit point of the button invoking this dialog,
     *            which allows to derive its parent.
     */
    public static void execute(JFrame owner, @NonNull AuditPoint dialogButtonAuditPoint) {
        // The port step runs before the frame is built, because the constructor's model reads the
        // badge data holder.
        Db267port.execute();
        final MainBadgesFrame xInstance = new MainBadgesFrame(owner, dialogButtonAuditPoint);
        // TCDialog is expected to be modal, so this call returns only after the frame is closed.
        xInstance.setVisible(true);
    }
    
}
