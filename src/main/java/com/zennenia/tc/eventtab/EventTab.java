/*
 * Lists event conditions, lets the user add and delete them, and edits the selected condition
 * together with its one linked action. A selection in the left list runs onCondSelectionChange,
 * which finds the action id in EVCONDACTION; dbToPanel then loads the condition into a generated
 * editor and the action into an editor built for its type. Edits from either editor reach
 * onDataChanged and set currentModified, which enables Apply and Discard. Apply runs several
 * checks and then panelToDb, which writes both records, relinks them, notifies the server and
 * reloads. The shared state is currentCond, currentAction and currentModified. Before a selection
 * change, a refresh or an add, the user is offered the chance to save pending edits.
 */
package com.zennenia.tc.eventtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Cond;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.action.CondAction;
import com.zennenia.tc.event.action.CondActionEditor;
import com.zennenia.tc.event.action.CondActionEmail;
import com.zennenia.tc.event.action.CondActionFactory;
import com.zennenia.tc.event.action.CondActionType;
import com.zennenia.tc.event.action.PersonalFilterSelectionDataOwner;
import com.zennenia.tc.event.cond.CondHolder;
import com.zennenia.tc.event.cond.CondType;
import com.zennenia.tc.personal.filtertree.PersonalFilterTreeSelectionData;
import com.zennenia.tc.reports.workuniversal.ParamsHolder;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.PeriodEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;
import com.zennenia.tc.tools.validation.ValidationResult;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class EventTab extends MainWindowTab implements EditorListener {
    /**
     * Icon file name, plus the tab label and tooltip, read through Common.getStr when the class
     * loads.
     */
    public static String ICON_NAME = "icon-tab-event.png";
    public static String ICON_TEXT = Common.getStr("EventTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("EventTab.Title");

    /**
     * Read once, in the constructor, from the active user's flags. It alone gates the add and
     * delete buttons. Together with licenceEventEdit it gates the editing controls.
     */
    private final boolean userEventsEdit;
    /**
     * Only dbToPanel sets this, from whether the loaded action's type is enabled. It starts false,
     * so the right panel stays disabled until a condition has been loaded.
     */
    private boolean licenceEventEdit;

    //GUI:
    JPanel topPanel;
    /**
     * Add and delete buttons on the toolbar. They are placed by absolute bounds and enabled by
     * updateControlsState.
     */
    ToolButton addCondButton;
    ToolButton delCondButton;
    ToolButton refreshButton;

    JPanel leftPanel;
    /**
     * Model behind condList. Each holder reload is followed by fireGlobalUpdate so the list
     * repaints.
     */
    CondListModel condListModel;
    JList<Cond> condList;

    JPanel rightPanel;

    /**
     * Generated from the Cond class and replaced by rebuildCondEditor on every selection change.
     * Code must therefore read the field each time and not keep an older reference.
     */
    SwingPanelDataEditor<Cond> condEditor;
    /**
     * The one callback, bound to onDataChanged, kept in a field so that rebuildCondEditor can
     * remove it from the old editor and add it to the new one.
     */
    private static Notifier.Callback condEditorListener;

    JPanel actionEditPanel;
    /**
     * Combo of CondActionType values filled by reloadCombo. Selecting an item replaces the action
     * editor through onActionTypeSelectionChange.
     */
    JLabel actionTypeLabel; FilterableComboBox actionTypeSelector;

    /**
     * The container has no layout manager, so its preferred size is copied from the action
     * editor's size. Without that, the surrounding GridBagLayout would give it no room.
     */
    JPanel condActionEditorContainer;
    /**
     * Type-specific editor for the current action, created by CondActionFactory. It is null until
     * the first load. dbToPanel nulls it while refilling the combo, so the combo's selection
     * events are ignored by onActionTypeSelectionChange and onDataChanged.
     */
    CondActionEditor<?> condActionEditor;

    JButton applyButton;
    JButton discardButton;

    //Current data:
    int currentCond = -1;
    /**
     * The ids of the loaded condition and of its linked action, or -1 when nothing is selected.
     * panelToDb refuses to save while either is -1, and checks the editors' ids against them.
     */
    int currentAction = -1;
    /**
     * Set true by onDataChanged and by a change of action type. Cleared by a selection change, a
     * discard or a save. It drives Apply and Discard and what isTabDataModified returns.
     */
    boolean currentModified = false;

    /**
     * Builds a toolbar across the top, the condition list on the west and a scrollable editor area
     * in the center. It ends with updateControlsState; nothing is selected yet, so the editors
     * start hidden.
     */
    public EventTab() {
        super();
        setLayout(new BorderLayout());
        // Read before any control is built, because the final updateControlsState call depends on
        // it.
        userEventsEdit = ActiveUser.getFlag("USER_T_EVENTS_EDIT");

        topPanel = new JPanel();
        topPanel.setPreferredSize(new Dimension(1000, 50));
        // With no layout manager the buttons rely on setBounds. They sit at x 10, 60 and 160, each
        // 40 by 40, inside the 50-pixel-high bar.
        topPanel.setLayout(null);
        topPanel.setBorder(BorderFactory.createMatteBorder(1,0,1,0, Consts.LINE_COLOR));
        add(topPanel, BorderLayout.NORTH);
        if (true) {
            addCondButton = new ToolButton("add-item");
            topPanel.add(addCondButton);
            addCondButton.setBounds(10, 5, 40, 40);
            addCondButton.setToolTipText(Common.getStr("EventTab.addCond"));
            addCondButton.setFocusPainted(false);
            addCondButton.addActionListener(e -> onAddCondClick());
        }
        if (true) {
            delCondButton = new ToolButton("del-item");
            topPanel.add(delCondButton);
            delCondButton.setBounds(50+10, 5, 40, 40);
            delCondButton.setToolTipText(Common.getStr("EventTab.delCond"));
            delCondButton.setFocusPainted(false);
            delCondButton.addActionListener(e -> onDelCondClick());
        }
        if (true) {
            JButton xRefreshButton = new ToolButton("refresh");
            topPanel.add(xRefreshButton);
            xRefreshButton.setBounds(110+50, 5, 40, 40);
            xRefreshButton.setToolTipText(Common.getStr("EventTab.refresh"));
            xRefreshButton.setFocusPainted(false);
            xRefreshButton.addActionListener(e -> onRefreshClick());
        }
        if(true) {
            leftPanel = new JPanel();
            leftPanel.setLayout(new BorderLayout());
            leftPanel.setPreferredSize(new Dimension(310, 1000));
            add(leftPanel, BorderLayout.WEST);

            condListModel = new CondListModel();
            condList = new JList<Cond>(condListModel);
            // Rows that are not selected are drawn in the inactive text colour when the
            // condition's action type is disabled. Selected rows always use the selection colour.
            // The cast assumes every list value is a Cond.
            condList.setCellRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (!isSelected) {
                        if (((Cond)value).actionType.isEnabled()) component.setForeground(UIManager.getColor("TextField.foreground"));
                        else  component.setForeground(UIManager.getColor("TextField.inactiveForeground"));
                    }else{
                        component.setForeground(UIManager.getColor("TextField.selectionForeground"));
                    }
                    return component;
                }
            });
            condList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            leftPanel.add(new JScrollPane(condList), BorderLayout.CENTER);

            // Acts only on the final event of an adjusting sequence. Pending edits of the
            // condition being left are offered for saving before onCondSelectionChange rebuilds
            // the editor and clears currentModified.
            condList.addListSelectionListener(e -> {
                if(!e.getValueIsAdjusting())  {
                    askToSaveModifications();
                    onCondSelectionChange();
                }
            });
        }//leftPanel
        if(true) {
            rightPanel = new JPanel(new GridBagLayout());
            JScrollPane rightScrollPane = new JScrollPane(rightPanel);
            // Scrolls 16 pixels per wheel or arrow step instead of the default single pixel.
            rightScrollPane.getVerticalScrollBar().setUnitIncrement(16);
            if(true){
                condEditor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(Cond.class);
                condEditorListener = this::onDataChanged;
                condEditor.addNotifierListener(condEditorListener);
                rightPanel.add(condEditor, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(5,5,0,0),0,0));
            }
            if(true){
                actionEditPanel = new JPanel(new GridBagLayout());
                actionEditPanel.setBorder(new TitledBorder(Common.getStr("EventTab.ActionEdit.Title")));
                actionTypeLabel = new JLabel(Common.getStr("EventTab.ActionEdit.Type"));
                actionTypeLabel.setPreferredSize(new Dimension(100,20));
                actionEditPanel.add(actionTypeLabel, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0),0,0));
                    actionTypeSelector = new FilterableComboBox();
                actionEditPanel.add(actionTypeSelector, new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0),0,0));
                // With no current type, only enabled types are listed. The item listener is
                // attached afterwards, and condActionEditor is still null, so this initial fill
                // changes no editor.
                reloadCombo(null);
                actionTypeSelector.addItemListener(e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) onActionTypeSelectionChange();
                });

                condActionEditorContainer = new JPanel(null);
                // Spans both columns, with weights of 1, so the action editor gets the leftover
                // space inside the titled panel.
                actionEditPanel.add(condActionEditorContainer, new GridBagConstraints(0,1,2,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(5,5,0,0),0,0));

                rightPanel.add(actionEditPanel, new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(5,5,0,0),0,0));
            }
            if(true){
                JPanel applyDiscardButtons = new JPanel(new GridBagLayout());
                Dimension sizeButtons = new Dimension(140,30);
                applyButton = new JButton(Common.getStr("EventTab.apply"));
                applyButton.setPreferredSize(sizeButtons);
                applyButton.addActionListener(e -> onApplyClick());
                applyDiscardButtons.add(applyButton, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0),0,0));
                discardButton = new JButton(Common.getStr("EventTab.discard"));
                discardButton.setPreferredSize(sizeButtons);
                discardButton.addActionListener(e -> onDiscardClick());
                applyDiscardButtons.add(discardButton, new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0),0,0));
                // An empty panel with weightx 1 soaks up spare width, which keeps Apply and
                // Discard packed to the left.
                applyDiscardButtons.add(new JPanel(), new GridBagConstraints(2,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(5,5,0,0),0,0));
                rightPanel.add(applyDiscardButtons, new GridBagConstraints(0,2,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0),0,0));
            }
            // Filler in row 3 with weighty 1 pushes the editors to the top. Filler in column 1,
            // spanning all four rows with weightx 1, pushes them to the left.
            rightPanel.add(new JPanel(), new GridBagConstraints(0,3,1,1,0,1,GridBagConstraints.NORTH,GridBagConstraints.BOTH, new Insets(5,5,0,0),0,0));
            rightPanel.add(new JPanel(), new GridBagConstraints(1,0,1,4,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(5,5,0,0),0,0));

            add(rightScrollPane, BorderLayout.CENTER);
        }//rightPanel

        updateControlsState();
    }//constructor


    @Override public JPanel getTabPanel() {
        return this;
    }

    /**
     * Reloads the holder, refreshes the list and reloads the selected condition.
     * onCondSelectionChange clears currentModified, so the editor contents are replaced from the
     * database every time the tab gains focus.
     */
    @Override public void onFocusGet() {
        Database.getCondHolder().updateFromDb();
        condListModel.fireGlobalUpdate();
        onCondSelectionChange();
    }

    @Override public void onFocusLost() {
    }

    /**
     * Lets the hosting window ask whether this tab holds unsaved edits.
     */
    @Override public boolean isTabDataModified() {
        return currentModified;
    }

    /**
     * Discarding means reloading the current condition from the database and clearing the modified
     * flag.
     */
    @Override public void discardChanges() {
        onDiscardClick();
    }

    /**
     * Returns the list's single selected condition, or null when nothing is selected.
     */
    private Cond getSelectedCond() {
        Cond cond = condList.getSelectedValue();
        if (cond == null) return null;
        return cond;
    }

    /**
     * Does nothing unless edits are pending. A confirmed prompt saves through onApplyClick. The
     * flag is cleared whether or not the user confirmed, so declined edits are no longer tracked
     * and are overwritten by the reload that follows.
     */
    private void askToSaveModifications() {
        if (currentModified) {
            if (Common.askConfirm(MainWindow.get(), Common.getStr("EventTab.askToSaveModifications.Text"), Common.getStr("EventTab.askToSaveModifications.Title"))) {
                onApplyClick();
            }
            currentModified = false;
        }
    }

    ///////////////////// controls handlers //////////////

    private void onAddCondClick() {
        // Offers to save pending edits before checking the connection. A missing connection aborts
        // the add after the prompt.
        askToSaveModifications();
        if (Server.get().showErrorIfNotConnected()) return;

        // Each new condition gets the localized default name and an action with an empty name. The
        // last auto id has to be read right after each insert, before the next one, so that the
        // link row joins the right pair.
        String sEventName = Common.getStr("EventTab.NewCondName");
        SqlConnection xSqlConnection = null;
        int iCondId = -1;
        int iActionId = -1;
        try {
            xSqlConnection = SqlPool.alloc();
            xSqlConnection.update("INSERT INTO EVCOND (NAME) VALUES(?)", sEventName);
            iCondId = xSqlConnection.queryLastAutoId("EVCOND");
            xSqlConnection.update("INSERT INTO EVACTION (NAME) VALUES(?)", "");
            iActionId = xSqlConnection.queryLastAutoId("EVACTION");
            xSqlConnection.update("INSERT INTO EVCONDACTION (COND,ACTION) VALUES("+iCondId+","+iActionId+")");
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            // On failure the finally block still releases the connection, and the method returns
            // without reloading the list.
            return;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        UserLog.log(Common.getStr("UserLog.events.add"));

        // The holder is reloaded so the new row can be found by its id. setSelectedValue with true
        // also scrolls the list to it.
        Database.getCondHolder().updateFromDb();
        condListModel.fireGlobalUpdate();
        Cond cond = Database.getCondHolder().getCond(iCondId);
        if (cond == null) {
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } else {
            condList.setSelectedValue(cond ,true);
        }
        onCondSelectionChange();
    }

    /**
     * Deletes without offering to save pending edits. Needs a selection, a connection and the
     * user's confirmation.
     */
    private void onDelCondClick() {

        Cond xCond = getSelectedCond();
        if (xCond == null) return;

        if (true) {
            if (Server.get().showErrorIfNotConnected()) return;
            boolean confirmed = Common.askConfirm(MainWindow.get(),
                    Common.getStr("EventTab.confirmDelete.Text"),
                    Common.getStr("EventTab.confirmDelete.Title")
                    );
            if(!confirmed)return;
        }

        if (Server.get().showErrorIfNotConnected()) return;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            // After the condition is deleted, any personal filter selection data owned by the
            // current editor's action is deleted on the same connection. The editor holds the
            // selected condition's action because every selection change reloads it.
            Database.getCondHolder().deleteCond(xCond);
            CondAction condAction = condActionEditor.getData();
            if (condAction instanceof PersonalFilterSelectionDataOwner) {
                PersonalFilterTreeSelectionData selectionData = ((PersonalFilterSelectionDataOwner) condAction).getSelectionData();
                if (selectionData != null) selectionData.delete(xSqlConnection);
            }
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(xSqlConnection);
        }
        UserLog.log(Common.getStr("UserLog.events.del", xCond.name));
        // Tells the server that conditions changed, then reloads the holder, the list and the
        // editors.
        notifyServer();

        Database.getCondHolder().updateFromDb();
        condListModel.fireGlobalUpdate();
        onCondSelectionChange();
    }

    private void onRefreshClick() {
        askToSaveModifications();
        Database.getCondHolder().updateFromDb();
        condListModel.fireGlobalUpdate();
        onCondSelectionChange();
    }

    /**
     * Swaps in a freshly generated condition editor. The listener moves across, and the new editor
     * takes the same grid cell, 0,0, with the same constraints as in the constructor.
     */
    private void rebuildCondEditor(){
        condEditor.removeNotifierListener(condEditorListener);
        rightPanel.remove(condEditor);
        condEditor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(Cond.class);
        condEditor.addNotifierListener(condEditorListener);
        rightPanel.add(condEditor, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(5,5,0,0),0,0));
    }

    private void onCondSelectionChange() {
        // The editor is rebuilt blank first. For a selected condition, only the first EVCONDACTION
        // row is read, because each condition is paired with one action. A missing row or an error
        // shows a dialog and returns before the flag is cleared and the controls are updated.
        rebuildCondEditor();
        Cond cond = getSelectedCond();
        if(cond != null){
            currentCond = cond.id;
            //find action:
            SqlConnection xSqlConnection = null;
            try {
                xSqlConnection = SqlPool.alloc();
                ResultSet xSqlRes = xSqlConnection.query("SELECT ACTION FROM EVCONDACTION WHERE COND="+currentCond);
                if (xSqlRes.next()) {
                    currentAction = xSqlRes.getInt("ACTION");
                }else{
                    Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                    return;
                }
            }catch (Exception xE) {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                return;
            }finally {
                SqlPool.release(xSqlConnection);
            }
            //data to panels:
            dbToPanel();
        }else{
            // With no selection both ids become -1 and dbToPanel is skipped; updateControlsState
            // then hides the editors.
            currentCond = -1;
            currentAction = -1;

        }

        currentModified = false;
        updateControlsState();
    }

    /**
     * Example: a user who has the edit flag, looking at an action whose type is disabled, gets
     * canEdit false, so the right panel is disabled. The delete button is still enabled while a
     * condition is selected.
     */
    private void updateControlsState(){
        boolean bCondSelected = getSelectedCond() != null;
        boolean canEdit = userEventsEdit && licenceEventEdit;

        // Enables or disables the whole right panel first; the calls below then set each control's
        // own state.
        Common.enableComponents(rightPanel, canEdit);
        condEditor.setVisible(bCondSelected);
        actionEditPanel.setVisible(bCondSelected);
        condEditor.setEnabled(canEdit);
        actionEditPanel.setEnabled(canEdit);

        delCondButton.setEnabled(userEventsEdit && bCondSelected);
        addCondButton.setEnabled(userEventsEdit);
        actionTypeSelector.setEnabled(canEdit);
        if(condActionEditor != null) condActionEditor.setEnabled(canEdit);

        applyButton.setVisible(bCondSelected);
        discardButton.setVisible(bCondSelected);

        // getData can throw for an incomplete entity. The exception is logged, the name stays "",
        // and Apply stays disabled. Apply also stays disabled for a null or empty name, even when
        // currentModified is true.
        String condition_name = "";
        try {
            condition_name = condEditor.getData().name;
        } catch (IncompleteEntityException e) {
            Common.logException(e);
        }
        applyButton.setEnabled(currentModified && condition_name != null && !condition_name.isEmpty());
        discardButton.setEnabled(currentModified);

        // The action editor may just have been swapped, so the container is laid out and painted
        // again.
        condActionEditorContainer.revalidate();
        condActionEditorContainer.repaint();
    }//updateControlsState

    /**
     * Needs both ids. The condition is read with getCondFromDb, the action row from EVACTION, and
     * its type from the TYPE column through valueOf. A null or unknown TYPE throws, which is
     * caught as an Exception and reported as a database error.
     */
    private void dbToPanel() {
        if (currentCond < 0 || currentAction < 0) {
            return;
        }
        Cond cond;
        CondAction xAction;
        SqlConnection xSqlConnection = null;
        try {

            cond = Database.getCondHolder().getCondFromDb(currentCond);
            if(cond == null) return;

            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM EVACTION WHERE ID="+currentAction);
            if (!xSqlRes.next()) {
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                return;
            }
            CondActionType eCondActionType = CondActionType.valueOf(xSqlRes.getString("TYPE"));
            xAction = CondActionFactory.createCondAction(eCondActionType);
            xAction.updateFromDb(xSqlRes);
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(xSqlConnection);
        }

        condEditor.setData(cond);

        // Nulled so the item events fired by reloadCombo and setSelectedItem are ignored. Passing
        // the current type keeps it in the combo even when that type is disabled.
        condActionEditor = null;
        reloadCombo(xAction.getType());
        actionTypeSelector.setSelectedItem(xAction.getType());
        condActionEditor = CondActionFactory.createCondActionEditor(xAction.getType());
        // The action editor gets the variables of the condition's type, and its resize events keep
        // the container's preferred size in step.
        condActionEditor.setCondVars(cond.typedCond.getType().getCondVars());
        condActionEditor.setData(xAction);
        condActionEditor.addListener(this);
        condActionEditor.addResizeListener(e -> updateActionContainerSize());
        condActionEditorContainer.removeAll();
        condActionEditorContainer.add(condActionEditor);
        condActionEditorContainer.setPreferredSize(condActionEditor.getSize());
        // The only place licenceEventEdit is set. The callers follow with updateControlsState,
        // which applies it.
        licenceEventEdit = xAction.getType().isEnabled();
    }

    private void reloadCombo(CondActionType currentType) {
        // The operators group as current type OR (enabled AND not excluded), so the current type
        // is always listed. NOTIFY_EXTSYS is left out when the vendor id equals "c", unless it is
        // the current type.
        actionTypeSelector.removeAllItems();
        for(CondActionType eCondActionType : CondActionType.values()) {
            if (eCondActionType == currentType || eCondActionType.isEnabled() && (eCondActionType != CondActionType.NOTIFY_EXTSYS || !Common.getVendorId().equals("c"))) {
                actionTypeSelector.addItem(eCondActionType);
            }
        }
    }

    private void onActionTypeSelectionChange() {
        // Ignored until an action has been loaded. Builds an empty action of the chosen type but
        // keeps currentAction as its id, so saving updates the same EVACTION row. Values entered
        // for the previous type are dropped.
        if(condActionEditor == null) return;
        CondActionType eCondActionType = (CondActionType)actionTypeSelector.getSelectedItem();
        CondAction xAction = CondActionFactory.createCondAction(eCondActionType);
        xAction.setId(currentAction);
        condActionEditor = CondActionFactory.createCondActionEditor(eCondActionType);
        try {
            // If the condition is incomplete, the exception is swallowed and the new editor gets
            // no condition variables.
            condActionEditor.setCondVars(condEditor.getData().typedCond.getType().getCondVars());
        } catch (IncompleteEntityException e) {
        }
        condActionEditor.setData(xAction);
        condActionEditor.addListener(this);
        condActionEditor.addResizeListener(e -> updateActionContainerSize());
        condActionEditorContainer.removeAll();
        condActionEditorContainer.add(condActionEditor);
        condActionEditorContainer.setPreferredSize(condActionEditor.getSize());

        currentModified = true;
        updateControlsState();
    }

    /**
     * Called by both the condition editor and the action editor. The condition's type may have
     * changed, so its variables are passed to the action editor again. Errors are shown, but the
     * data is still marked as modified.
     */
    @Override public void onDataChanged() {
            if(condEditor == null || condActionEditor == null) return;
            try {
                condActionEditor.setCondVars(condEditor.getData().typedCond.getType().getCondVars());
            } catch (IncompleteEntityException e) {
                e.showErrors();
            }
            currentModified = true;
            updateControlsState();
    }

    private void onApplyClick() {
        // Checks run in order: connection, monitor-button clash, non-empty name, then
        // NOTIFY_DELAYS only with ON_SCHEDULE. Example: a NOTIFY_DELAYS action on any other
        // condition type shows an error, saves nothing and leaves currentModified true.
        if (Server.get().showErrorIfNotConnected()) return;
        if (!checkMonButtonSelection()) return;
        try {
            if(condEditor.getData().name == null || condEditor.getData().name.isEmpty()) {
                throw new IncompleteEntityException(Common.getStr("VisitPlace.EmptyName"));
            }
            if(actionTypeSelector.getSelectedItem() == CondActionType.NOTIFY_DELAYS &&
                    condEditor.getData().typedCond.getType() != CondType.ON_SCHEDULE){
                throw new IncompleteEntityException(Common.getStr("EvantTab.notifyDelaysCannotBeSaved"));
            }
            panelToDb();
        } catch (IncompleteEntityException e) {
            e.showErrors();
            return;
        }
        // Reached even when panelToDb returned early without saving, for example on a bad period
        // or a mismatched id. The modified flag is left as panelToDb set it.
        updateControlsState();
    }

    /**
     * Returns true only when the condition type is neither ON_SCHEDULE nor ON_MONBUTTON, the
     * action is EMAIL, and its attachment is non-null. An EMAIL without an attachment, or any
     * other action type, returns false.
     */
    private boolean isWUReportNotOnSchedule() throws IncompleteEntityException {
        if (condEditor.getData().typedCond.getType() != CondType.ON_SCHEDULE &&
                condEditor.getData().typedCond.getType() != CondType.ON_MONBUTTON) {
            if (condActionEditor.getData().getType() != CondActionType.EMAIL) {
                return false;
            }
            CondActionEmail actionImpl = (CondActionEmail)condActionEditor.getData();
            if (actionImpl.attachment != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only ON_SCHEDULE conditions with an EMAIL action that carries an attachment.
     * Parameters for its profile are loaded, and free mode skips all date checks.
     */
    private boolean isDatesIncorrect() throws IncompleteEntityException {
        if (condEditor.getData().typedCond.getType() != CondType.ON_SCHEDULE ||
                condActionEditor.getData().getType() != CondActionType.EMAIL) {
            return false;
        }
        CondActionEmail actionImpl = (CondActionEmail)condActionEditor.getData();
        if(actionImpl == null) return false;
        if (actionImpl.attachment == null) {
            return false;
        }

        ParamsHolder.get().loadParamsFromDb(actionImpl.uOProfileId);
        if(ParamsHolder.get().isFreeMode()) {
            return false;
        }

        if (PeriodEditor.PeriodType.FIXED_PERIOD.equals(actionImpl.periodType)) {
            //проверить интервал;
            PeriodEditor.PeriodDates xReportPeriodDates = actionImpl.periodDates;
            // A fixed period must start no later than it ends and fall within one month; each
            // failure shows its own message and returns true.
            if (xReportPeriodDates.fromDate.after(xReportPeriodDates.toDate)) {
                Common.info(MainWindow.get(), Common.getStr("ReportsTab.WrongPeriod"));
                return true;
            }
            if (!Common.checkDatesInMonth(xReportPeriodDates.fromDate, xReportPeriodDates.toDate)) {
                Common.error(MainWindow.get(), Common.getStr("ReportsTab.PeriodCoversMoreThanOneMonth"));
                return true;
            }
        } else if (PeriodEditor.PeriodType.LAST_DAYS.equals(actionImpl.periodType)) {
            PeriodEditor.LastDays xLastDays = actionImpl.lastDays;
            // Example: fromLastDays 40 and toLastDays 5 give 35, which is over 31, so this returns
            // true without showing any message.
            if (xLastDays != null && xLastDays.fromLastDays-xLastDays.toLastDays>31) {
                return true;
            }
        }
        return false;
    }

    /**
     * When nothing is selected, dbToPanel returns at once, so only the flag and the controls
     * change.
     */
    private void onDiscardClick(){
        dbToPanel();
        currentModified = false;
        updateControlsState();
    }

    private void panelToDb() throws IncompleteEntityException {

        // Each early return here leaves currentModified true and skips the reload, so the user's
        // edits stay in the editors.
        if (isWUReportNotOnSchedule()) {
            Common.info(MainWindow.get(), Common.getStr("EventTab.notSavedDueToEmailNotForSchedule"));
            return;
        }

        if (isDatesIncorrect()) return;

        if(currentCond == -1 || currentAction == -1 || !currentModified  || condEditor == null || condActionEditor == null) {
            Common.info(MainWindow.get(), Common.getStr("EventTab.notSavedDueToBadEnv"));
            return;
        }
        //validate data:
        ValidationResult validationResult = condActionEditor.getData().validate();
        // A failed validation is thrown as IncompleteEntityException carrying the result text;
        // onApplyClick shows it and returns.
        if (validationResult != null && !validationResult.isValid()) {
            throw new IncompleteEntityException(validationResult.toString());
        }

        SqlConnection sqlConnection = null;
        try {

            Cond cond = condEditor.getData();
            // Refuses to save when the editor holds a condition other than the one recorded in
            // currentCond.
            if(cond.id != currentCond) {
                Common.info(MainWindow.get(), Common.getStr("EventTab.notSavedDueToBadEnv"));
                return;
            }
            CondHolder.updateDb(cond);

            CondAction action = condActionEditor.getData();
            if(action.getId() != currentAction) {
                Common.info(MainWindow.get(), Common.getStr("EventTab.notSavedDueToBadEnv"));
                return;
            }
            action.updateDb();

            sqlConnection = SqlPool.alloc();
            // Removes every link that involves either id, then inserts a single row, which keeps
            // the condition and the action paired one-to-one.
            sqlConnection.update("DELETE FROM EVCONDACTION WHERE COND="+cond.id+" OR ACTION="+action.getId());
            sqlConnection.update("INSERT INTO EVCONDACTION (COND,ACTION) VALUES("+cond.id+","+action.getId()+")");

            UserLog.log(Common.getStr("UserLog.events.cha", cond.name));
        } catch(SQLException xE){
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(sqlConnection);
        }

        // After a save: clear the flag, tell the server, reload the holder and the list, then
        // reload the selection, which also recomputes licenceEventEdit.
        currentModified = false;
        notifyServer();
        Database.getCondHolder().updateFromDb();
        condListModel.fireGlobalUpdate();
        onCondSelectionChange();
    }

    /**
     * Sends the asynchronous condition-sync message only while connected. Any exception is logged
     * and not rethrown, so a failed notice does not disturb the caller.
     */
    private void notifyServer(){
        try {
            if (Server.get().isConnected()) {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SYNCCOND);
                Server.get().sendAsync(xMessage);
            }
        }catch(Exception xE){
            Common.logException(xE);
        }
    }

    /**
     * Target of the action editor's resize events. It copies the new size into the null-layout
     * container, then refreshes the controls.
     */
    private void updateActionContainerSize() {
        condActionEditorContainer.setPreferredSize(condActionEditor.getSize());
        updateControlsState();
    }

    /**
     * Conditions of any type other than ON_MONBUTTON pass. For a monitor button that other
     * conditions already use, the user's answer decides whether the save goes ahead.
     */
    private boolean checkMonButtonSelection() {
        try {
            if (condEditor.getData().typedCond.getType() != CondType.ON_MONBUTTON) {
                return true;
            }
            if (isSelectedMonButtonBoundToOtherEvents()) {
                return askToSaveSeveralEventsToOneButton();
            }
        } catch (IncompleteEntityException e) {
            // An incomplete condition at this point is reported and the save does not proceed.
            e.showErrors();
            return false;
        }
        return true;
    }

    /**
     * The cast holds because checkMonButtonSelection calls this only after it has confirmed the
     * ON_MONBUTTON type.
     */
    private boolean askToSaveSeveralEventsToOneButton() throws IncompleteEntityException {
        Cond.TypedCond.OnMonButton condType = (Cond.TypedCond.OnMonButton)condEditor.getData().typedCond;
        return  Common.askConfirm(
                MainWindow.get(),
                Common.getStr("EventTab.askToSaveSeveralEventsToOneButton.Text", condType.monButton),
                Common.getStr("EventTab.askToSaveModifications.Title")
        );
    }

    /**
     * A button id of 0 returns false without a query. Otherwise it counts the other conditions
     * whose PARAM1 equals the id; for example a count of 2 returns true. Errors show a dialog and
     * return false, so the save continues without the prompt.
     */
    private boolean isSelectedMonButtonBoundToOtherEvents() throws IncompleteEntityException {
        Cond.TypedCond.OnMonButton condType = (Cond.TypedCond.OnMonButton)condEditor.getData().typedCond;
        int selectedMonButtonId = condType.monButton.getButtonItemID();
        if (selectedMonButtonId == 0) {
            return false;
        }
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query(
                    "SELECT COUNT(PARAM1) AS CP FROM EVCOND WHERE PARAM1 = '"+selectedMonButtonId+"' AND ID <> "
                            + currentCond);
            if (!xSqlRes.next()) {
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                return false;
            }
            return xSqlRes.getInt("CP") > 0;
        }catch (Exception xE) {
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return false;
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

}//class
