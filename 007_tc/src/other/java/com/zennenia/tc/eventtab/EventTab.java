/*
 * Provides a Swing tab for listing, creating, deleting and editing event conditions, where each
 * condition is stored in EVCOND and paired with one EVACTION row through the EVCONDACTION link
 * table. Selecting an item in the left list reads the pair from the database and rebuilds
 * type-specific condition and action editors on the right, stacking them vertically by hand in
 * null-layout panels. Edits from the name field and both editors set m_bCurrentModified, which
 * enables Apply and Discard and makes selection changes, refresh, add and tab refocus ask whether
 * to save first. Apply writes both models back, rewrites the link row, notifies the server and
 * reloads the shared condition holder and the list. m_iCurrentCond, m_iCurrentAction and the two
 * editor fields are shared by every handler and must match the loaded pair before anything is
 * saved.
 */
package com.zennenia.tc.eventtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.action.CondAction;
import com.zennenia.tc.event.action.CondActionEditor;
import com.zennenia.tc.event.action.CondActionEmail;
import com.zennenia.tc.event.action.CondActionFactory;
import com.zennenia.tc.event.action.CondActionType;
import com.zennenia.tc.event.cond.Cond;
import com.zennenia.tc.event.cond.CondEditor;
import com.zennenia.tc.event.cond.CondFactory;
import com.zennenia.tc.event.cond.CondType;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Registers itself as the EditorListener of every condition and action editor it builds, so edits
 * inside those editors reach onDataChanged and mark the tab as modified.
 */
public class EventTab
    extends MainWindowTab
    implements EditorListener
{
    //
    // icon on the tab, tooltip and tab title
    //
    public static String        ICON_NAME         = "icon-tab-event.png";
    /**
     * Resolved once through Common.getStr when the class is loaded.
     */
    public static String        ICON_TEXT         = Common.getStr("EventTab.IconText");
    public static String        TOOLTIP_TEXT      = Common.getStr("EventTab.Title");
    //
    // top panel: action buttons
    //
    JPanel                      m_xTopPanel;

    /**
     * The delete button is enabled only while a condition is selected, which updateControlsState
     * enforces after every selection change.
     */
    ToolButton                  m_xAddCondButton;
    ToolButton                  m_xDelCondButton;
    ToolButton                  m_xRefreshButton;
    //
    // left panel: list of existing conditions
    //
    JPanel                      m_xLeftPanel;

    /**
     * Backs the left list; after each Database.getCondHolder().updateFromDb() call,
     * fireGlobalUpdate is called so the list shows the reloaded conditions.
     */
    CondListModel               m_xCondListModel;
    JList<Cond>                 m_xCondList;
    //
    // right panel: cond/action edit panels
    //
    JPanel                      m_xRightPanel;

    JPanel                      m_xCondEditPanel;
    JLabel                      m_xCondNameLabel;
    RestrictedField             m_xCondNameField;
    JLabel                      m_xCondTypeLabel;
    JComboBox<CondType>         m_xCondTypeSelector;
    JPanel                      m_xCondEditorContainer;
    /**
     * Null until the first dbToPanel call, and set to null again at the start of each load;
     * onCondTypeSelectionChange and onDataChanged treat null as "not ready" and do nothing.
     */
    CondEditor                  m_xCondEditor;

    JPanel                      m_xActionEditPanel;
    JLabel                      m_xActionTypeLabel;
    JComboBox<CondActionType>   m_xActionTypeSelector;
    JPanel                      m_xCondActionEditorContainer;
    /**
     * Same lifecycle as m_xCondEditor; it is also cleared during a load so the action type combo's
     * events are ignored while it is set programmatically.
     */
    CondActionEditor<?>           m_xCondActionEditor;

    JButton                     m_xApplyButton;
    JButton                     m_xDiscardButton;

    /**
     * Database ids of the loaded condition and its action, or -1 when nothing is selected;
     * panelToDb refuses to save while either is -1.
     */
    int                         m_iCurrentCond    = -1;
    int                         m_iCurrentAction  = -1;
    boolean                     m_bCurrentModified= false; // at least one of m_xCondEditor or m_xCondActionEditor has been
                                                           // modified during their activity

    public EventTab()
    {
        // North holds the toolbar, west the condition list, center the scrollable editor area.
        setLayout( new BorderLayout() );

        //
        // top panel: action buttons
        //
        m_xTopPanel = new JPanel();
        // The toolbar uses absolute positioning, so every button is placed with setBounds.
        m_xTopPanel.setPreferredSize( new Dimension( 1000, 50 ) );
        m_xTopPanel.setLayout( null );
        m_xTopPanel.setBorder( BorderFactory.createMatteBorder(1, 0, 1, 0, Consts.LINE_COLOR));
        add( m_xTopPanel, BorderLayout.NORTH );

        m_xAddCondButton = new ToolButton("add-item");
        m_xTopPanel.add( m_xAddCondButton );
        // Buttons are 40x40 at y=5 in the 50-pixel-high toolbar, at x=10, 60 and 160.
        m_xAddCondButton.setBounds(10,5,40,40);
        m_xAddCondButton.setToolTipText( Common.getStr( "EventTab.addCond" ) );
        m_xAddCondButton.setFocusPainted( false );
        m_xAddCondButton.addActionListener( new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent xEvent)
            {
                onAddCondClick();
            }
        } );

        m_xDelCondButton = new ToolButton("del-item");
        m_xTopPanel.add( m_xDelCondButton );
        m_xDelCondButton.setBounds(60,5,40,40);
        m_xDelCondButton.setToolTipText( Common.getStr( "EventTab.delCond" ) );
        m_xDelCondButton.setFocusPainted( false );
        m_xDelCondButton.addActionListener( new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent xEvent)
            {
                onDelCondClick();
            }
        } );

        // The refresh button is kept in a local variable; it is never enabled or disabled later.
        JButton xRefreshButton = new ToolButton("refresh");
        m_xTopPanel.add( xRefreshButton );
        xRefreshButton.setBounds(160,5,40,40);
        xRefreshButton.setToolTipText( Common.getStr( "EventTab.refresh" ) );
        xRefreshButton.setFocusPainted( false );

        xRefreshButton.addActionListener( new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent xEvent)
            {
                onRefreshClick();
            }
        } );

        //
        // left panel: list of existing conditions
        //
        m_xLeftPanel = new JPanel();
        m_xLeftPanel.setLayout( new BorderLayout() );
        // Fixed preferred width of 310 pixels; the height stretches under BorderLayout.
        m_xLeftPanel.setPreferredSize( new Dimension( 310, 1000 ) );
        add( m_xLeftPanel, BorderLayout.WEST );

        m_xCondListModel = new CondListModel();
        m_xCondList = new JList<>( m_xCondListModel );
        // Single selection guarantees getSelectedValue identifies the one condition being edited.
        m_xCondList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        m_xLeftPanel.add( new JScrollPane( m_xCondList ), BorderLayout.CENTER );

        m_xCondList.addListSelectionListener( new ListSelectionListener()
        {
            @Override public void valueChanged(ListSelectionEvent e)
            {
                // isAdjusting is a misnomer since it's "on unselect" then "on select" if record is selected (onUnselect
                // calls isAdjusting->false)
                // isAdjusting switches 2 times (true then false) each time user selects an item -> we only keep when
                // false
                if( !e.getValueIsAdjusting() )
                {
                    onCondSelectionChange();
                }
            }
        } );

        //
        // right panel: cond/action edit panels
        //
        m_xRightPanel = new JPanel();
        // With a null layout, the scroll pane cannot compute a size, so the preferred size is set
        // by hand here and recomputed after each editor change.
        m_xRightPanel.setLayout( null );
        JScrollPane xPanel2Pane = new JScrollPane( m_xRightPanel );
        // Scrolls 16 pixels per arrow or wheel step instead of the default single pixel.
        xPanel2Pane.getVerticalScrollBar().setUnitIncrement( 16 );

        m_xCondEditPanel = new JPanel();
        m_xCondEditPanel.setBorder( new TitledBorder( Common.getStr( "EventTab.CondEdit.Title" ) ) );
        m_xCondEditPanel.setLayout( null );
        // Height 100 is only a placeholder; dbToPanel resizes this panel to fit the loaded editor.
        m_xCondEditPanel.setBounds( 5, 0, 600, 100 );
        m_xRightPanel.add( m_xCondEditPanel );

        m_xCondNameLabel = new JLabel( Common.getStr( "EventTab.CondEdit.Name" ) );
        m_xCondEditPanel.add( m_xCondNameLabel );
        m_xCondNameLabel.setBounds( 10, 30, 100, 20 );
        m_xCondNameField = new RestrictedField( 100 );
        m_xCondEditPanel.add( m_xCondNameField );
        m_xCondNameField.setBounds( 110, 30, 300, 20 );
        // Insert and remove both mark the tab modified. changedUpdate only reports attribute
        // changes, not text edits, so it is ignored. setText during a load also fires these, but
        // dbToPanel nulls the editor beforehand so onDataChanged returns early.
        m_xCondNameField.getDocument().addDocumentListener( new DocumentListener()
        {
            @Override public void changedUpdate(DocumentEvent yE)
            {
            }

            @Override public void insertUpdate(DocumentEvent e)
            {
                onDataChanged();
            }

            @Override public void removeUpdate(DocumentEvent e)
            {
                onDataChanged();
            }
        } );

        m_xCondTypeLabel = new JLabel( Common.getStr( "EventTab.CondEdit.Type" ) );
        m_xCondEditPanel.add( m_xCondTypeLabel );
        m_xCondTypeLabel.setBounds( 10, 55, 100, 20 );
        m_xCondTypeSelector = new JComboBox<>();
        m_xCondEditPanel.add( m_xCondTypeSelector );
        m_xCondTypeSelector.setBounds( 110, 55, 300, 20 );
        // Offers every CondType value.
        for( CondType eCondType :
                CondType.values() )
        {
            m_xCondTypeSelector.addItem( eCondType );
        }
        // JComboBox also fires this when dbToPanel calls setSelectedItem, which is why the editor
        // is nulled before that call.
        m_xCondTypeSelector.addActionListener( new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent xEvent)
            {
                onCondTypeSelectionChange();
            }
        } );

        m_xCondEditorContainer = new JPanel();
        m_xCondEditPanel.add( m_xCondEditorContainer );
        // Initial 300x1000 bounds; dbToPanel and the type handlers shrink the container to the
        // actual editor size.
        m_xCondEditorContainer.setBounds( 10, 80, 300, 1000 );
        m_xCondEditorContainer.setLayout( null );

        m_xActionEditPanel = new JPanel();
        m_xActionEditPanel.setBorder( new TitledBorder( Common.getStr( "EventTab.ActionEdit.Title" ) ) );
        m_xActionEditPanel.setLayout( null );
        m_xActionEditPanel.setBounds( 5, 110, 600, 100 );
        m_xRightPanel.add( m_xActionEditPanel );

        m_xActionTypeLabel = new JLabel( Common.getStr( "EventTab.ActionEdit.Type" ) );
        m_xActionEditPanel.add( m_xActionTypeLabel );
        m_xActionTypeLabel.setBounds( 10, 30, 100, 20 );
        m_xActionTypeSelector = new JComboBox<>();
        m_xActionEditPanel.add( m_xActionTypeSelector );
        m_xActionTypeSelector.setBounds( 110, 30, 300, 20 );
        for( CondActionType eCondActionType :
                CondActionType.values() )
        {
            // NOTIFY_EXTSYS is left out of the action type list when Common.getVendorId() returns
            // "c"; every other type is always listed.
            if (eCondActionType == CondActionType.NOTIFY_EXTSYS &&
                "c".equals(Common.getVendorId()))
                continue;

            m_xActionTypeSelector.addItem( eCondActionType );
        }
        m_xActionTypeSelector.addActionListener( new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent xEvent)
            {
                onActionTypeSelectionChange();
            }
        } );

        m_xCondActionEditorContainer = new JPanel();
        m_xActionEditPanel.add( m_xCondActionEditorContainer );
        m_xCondActionEditorContainer.setBounds( 10, 55, 300, 1000 );
        m_xCondActionEditorContainer.setLayout( null );

        m_xApplyButton = new JButton( Common.getStr( "EventTab.apply" ) );
        m_xRightPanel.add( m_xApplyButton );
        // y=220 is the starting position below the default panels; the buttons are moved under the
        // action panel once editors are loaded.
        m_xApplyButton.setBounds( 10, 220, 140, 30 );
        m_xApplyButton.addActionListener( new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent xEvent)
            {
                onApplyClick();
            }
        } );
        m_xDiscardButton = new JButton( Common.getStr( "EventTab.discard" ) );
        m_xRightPanel.add( m_xDiscardButton );
        m_xDiscardButton.setBounds( 160, 220, 140, 30 );
        m_xDiscardButton.addActionListener( new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent xEvent)
            {
                onDiscardClick();
            }
        } );

        // 255 equals the button top 220 plus its height 30 plus a 5-pixel margin, the same Y +
        // height + 5 rule used after each relayout.
        m_xRightPanel.setPreferredSize( new Dimension( 10, 255 ) );

        add( xPanel2Pane, BorderLayout.CENTER );

        // No condition is selected yet, so the edit panels and Apply/Discard start hidden.
        updateControlsState();
    }

    @Override
    public JPanel getTabPanel()
    {
        // The tab supplies itself as its own content panel.
        return this;
    }

    @Override
    public void onFocusGet()
    {
        // Each time the tab gains focus, the holder and list are reloaded and the selection is
        // re-read; onCondSelectionChange also asks about unsaved edits first.
        Database.getCondHolder().updateFromDb();
        m_xCondListModel.fireGlobalUpdate();
        onCondSelectionChange();
    }

    @Override
    public void onFocusLost()
    {
        // nothing (do not ask to save modifs here since child window can get focus when closing)
    }

    @Override
    public boolean isTabDataModified()
    {
        // Reports the same flag that enables Apply and Discard.
        return m_bCurrentModified;
    }

    @Override
    public void discardChanges()
    {
        // Discarding reloads the current pair from the database rather than restoring an in-memory
        // copy.
        onDiscardClick();
    }

    private Cond getSelectedCond()
    {
        // Returns the selected condition, or null when the list has no selection; both branches
        // return the same value.
        Cond xCond = m_xCondList.getSelectedValue();
        if( xCond == null )
            return( null );

        return( xCond );
    }

    //
    // user actions
    //
    private void askToSaveModifications()
    {
        // Nothing happens when the flag is clear. On Yes the edits are saved unless
        // isWUReportNotOnSchedule blocks it. On No they are dropped, because the caller reloads
        // the editors afterward.
        if( m_bCurrentModified )
        {
            boolean bReplyYes = Common.askConfirm( MainWindow.get(), Common.getStr( "EventTab.askToSaveModifications.Text" ),
                                                   Common.getStr( "EventTab.askToSaveModifications.Title" ) );
            if (bReplyYes)
            {
                // The same rule as onApplyClick, reported with a different message since the edits
                // are lost here.
                if (isWUReportNotOnSchedule())
                {
                    Common.info(MainWindow.get(), Common.getStr("EventTab.notSavedDueToEmailNotForScheduleNotSave"));
                } else
                {
                    panelToDb();
                }

            }

            // panelToDb already cleared the flag on success, so its own trailing
            // onCondSelectionChange does not prompt again.
            m_bCurrentModified = false; // forget about these changes whatever the user answered (Yes or No)
        }
    }

    private void onAddCondClick()
    {
        // Pending edits are handled first, because the new row will be selected and loaded over
        // the current editors.
        askToSaveModifications();

        if( !Server.get().isConnected() )
        {
            Common.info( MainWindow.get(), Common.getStr( "Common.noSphinxd" ) );
            return;
        }

        // A new condition gets the localized default name, and its action gets an empty name.
        String sEventName = Common.getStr( "EventTab.NewCondName" );
        //
        // create the cond and its action in db
        //
        SqlConnection xSqlConnection = null;
        int iCondId = -1;
        int iActionId = -1;
        try
        {
            xSqlConnection = SqlPool.alloc();
            xSqlConnection.update( "INSERT INTO EVCOND (NAME) VALUES(?)", new Object[] { Common.strToBytes( sEventName ) } );
            // queryLastAutoId runs on the same connection immediately after its insert so it
            // returns that row's id; the action insert must come after this read.
            iCondId = xSqlConnection.queryLastAutoId( "EVCOND" );
            xSqlConnection.update( "INSERT INTO EVACTION (NAME) VALUES(?)", new Object[] { Common.strToBytes( "" ) } );
            iActionId = xSqlConnection.queryLastAutoId( "EVACTION" );
            // The link row pairs the two new ids, which onCondSelectionChange later looks up by
            // COND.
            xSqlConnection.update( "INSERT INTO EVCONDACTION (COND,ACTION) VALUES(" + iCondId + "," + iActionId + ")" );
        }
        catch( SQLException xE )
        {
            Common.logException( xE );
            Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
            return;
        }
        finally
        {
            // Runs on every path, including the early return in the catch block, so the pooled
            // connection is always returned.
            SqlPool.release( xSqlConnection );
            xSqlConnection = null;
        }

        UserLog.log( Common.getStr( "UserLog.events.add" ) );
        //
        // update db and list
        //
        Database.getCondHolder().updateFromDb();
        m_xCondListModel.fireGlobalUpdate();
        int idx = m_xCondListModel.getElementPosById( iCondId );
        // -1 means the new id is not in the reloaded list, which is reported as a database error.
        if( idx == -1 )
            Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
        else
            m_xCondList.setSelectedIndex( idx );

        // Also reloads the editors when idx is -1 and setSelectedIndex was never called.
        onCondSelectionChange();
    }

    private void onDelCondClick()
    {
        // Null only when nothing is selected; the delete button is disabled in that state by
        // updateControlsState.
        Cond xCond = getSelectedCond();
        if( xCond == null )
        {
            // can't happen, button is supposed to be disabled
            return;
        }
        //
        // if not connected -> stop
        //
        if( !Server.get().isConnected() )
        {
            Common.info( MainWindow.get(), Common.getStr( "Common.noSphinxd" ) );
            return;
        }
        //
        // confirm
        //
        boolean bReplyYes = Common.askConfirm( MainWindow.get(), Common.getStr( "EventTab.confirmDelete.Text" ),
                                               Common.getStr("EventTab.confirmDelete.Title"));
        if( !bReplyYes )
            return;

        // The connection is checked again after the modal confirmation, since it can change while
        // the dialog is open.
        if( !Server.get().isConnected() )
        {
            Common.info( MainWindow.get(), Common.getStr( "Common.noSphinxd" ) );
            return;
        }

        SqlConnection xSqlConnection = null;
        try
        {
            xSqlConnection = SqlPool.alloc();
            // Action rows are deleted first because this subquery reads EVCONDACTION; once the
            // link rows are gone, it would find no actions to delete.
            xSqlConnection.update( "DELETE FROM EVACTION WHERE ID IN (SELECT ACTION FROM EVCONDACTION WHERE COND="
                                       + xCond.getId() + ")" );
            xSqlConnection.update( "DELETE FROM EVCONDACTION WHERE COND=" + xCond.getId() );
            xSqlConnection.update( "DELETE FROM EVCOND WHERE ID=" + xCond.getId() );
            // Schedule rows for the condition are removed last.
            xSqlConnection.update("DELETE FROM EVCONDSCH WHERE CONDID=" + xCond.getId());
        }
        catch( Exception xE )
        {
            Common.logException( xE );
            Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
            return;
        }
        finally
        {
            SqlPool.release( xSqlConnection );
            xSqlConnection = null;
        }

        // The name is logged from the in-memory Cond, since the row no longer exists.
        UserLog.log( Common.getStr( "UserLog.events.del", xCond.getName() ) );

        // Notifies the server, or flags the main window when offline, so that others see the
        // deletion.
        notifyServer();

        Database.getCondHolder().updateFromDb();
        m_xCondListModel.fireGlobalUpdate();
        // The deleted item is gone from the list, so this loads whatever is selected now or clears
        // the ids when nothing is.
        onCondSelectionChange();
    }

    private void onRefreshClick()
    {
        askToSaveModifications();
        Database.getCondHolder().updateFromDb();
        m_xCondListModel.fireGlobalUpdate();
        // Reuses the normal selection path, so stale ids are replaced or reset to -1.
        onCondSelectionChange(); // some cond/action associated to currently selected cond may have been deleted
    }

    private void onCondSelectionChange()
    {
        //
        // check if previous cond/action has changed (discard changes that are lost if warned)
        //
        askToSaveModifications();
        //
        // retrieve db info about the new cond/action
        //
        Cond xCond = getSelectedCond();
        if( xCond != null )
        {
            m_iCurrentCond = xCond.getId();
            // load the action
            SqlConnection xSqlConnection = null;
            try
            {
                xSqlConnection = SqlPool.alloc();
                // Only the first link row for the condition is used as its action.
                ResultSet xSqlRes = xSqlConnection.query( "SELECT ACTION FROM EVCONDACTION WHERE COND=" + m_iCurrentCond );
                if( xSqlRes.next() )
                {
                    m_iCurrentAction = xSqlRes.getInt( "ACTION" );
                }
                else
                {
                    // A condition with no link row is reported and the method returns without
                    // loading editors or updating the controls.
                    Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
                    return;
                }
            }
            catch( Exception xE )
            {
                Common.logException( xE );
                Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
                return;
            }
            finally
            {
                SqlPool.release( xSqlConnection );
                xSqlConnection = null;
            }

            // Reads both rows again by id and rebuilds the editors, so the editors reflect the
            // database rather than the holder.
            dbToPanel(); // update db -> panel (with fresh infos)
        }
        else
        {
            // No selection: both ids fall back to -1, and updateControlsState hides the edit area.
            m_iCurrentCond = -1;
            m_iCurrentAction = -1;
        }

        updateControlsState();
    }

    private void updateControlsState()
    {
        // Visibility follows selection and enablement follows the modified flag; for example, a
        // selected, unmodified condition shows Apply and Discard but disabled.
        boolean bCondSelected = ( getSelectedCond() != null );

        m_xDelCondButton.setEnabled( bCondSelected );

        m_xCondEditPanel.setVisible(bCondSelected);
        m_xActionEditPanel.setVisible( bCondSelected );

        m_xApplyButton.setVisible(bCondSelected);
        m_xDiscardButton.setVisible( bCondSelected );

        m_xApplyButton.setEnabled( m_bCurrentModified );
        m_xDiscardButton.setEnabled( m_bCurrentModified );
        
        // Editors are swapped inside null-layout containers, so they are revalidated and repainted
        // explicitly.
        m_xCondEditorContainer.revalidate();
        m_xCondEditorContainer.repaint();
        
        m_xCondActionEditorContainer.revalidate();
        m_xCondActionEditorContainer.repaint();
    }
    
    private void dbToPanel()
    {
        // Both ids must be set; onCondSelectionChange fills them before calling this.
        if( m_iCurrentCond < 0 || m_iCurrentAction < 0 )
        {
            // should not happen ?
            return;
        }

        Cond xCond = null;
        CondAction xAction = null;
        SqlConnection xSqlConnection = null;
        try
        {
            xSqlConnection = SqlPool.alloc();
            // load the cond
            ResultSet xSqlRes = xSqlConnection.query( "SELECT * FROM EVCOND WHERE ID=" + m_iCurrentCond );
            if( xSqlRes.next() )
            {
                CondType eCondType = CondType.valueOf( xSqlRes.getString( "TYPE" ) );
                xCond = CondFactory.createCond( eCondType );
                xCond.updateFromDb( xSqlRes );
            }
            else
            {
                Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
                return;
            }
            // load the action
            xSqlRes = xSqlConnection.query( "SELECT * FROM EVACTION WHERE ID=" + m_iCurrentAction );
            if( xSqlRes.next() )
            {
                // The action type is resolved the same way, through CondActionType and
                // CondActionFactory.
                CondActionType eCondActionType = CondActionType.valueOf( xSqlRes.getString( "TYPE" ) );
                xAction = CondActionFactory.createCondAction( eCondActionType );
                xAction.updateFromDb(xSqlRes);
            }
            else
            {
                Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
                return;
            }
        }
        catch( Exception xE )
        {
            Common.logException( xE );
            Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
            return;
        }
        finally
        {
            SqlPool.release( xSqlConnection );
            xSqlConnection = null;
        }

        // Nulled before setText and setSelectedItem, because both fire listeners; with a null
        // editor, onDataChanged and onCondTypeSelectionChange return early, so loading neither
        // marks the tab modified nor replaces the new editor.
        m_xCondEditor = null;
        m_xCondNameField.setText( xCond.getName() );
        m_xCondTypeSelector.setSelectedItem( xCond.getType() );
        m_xCondEditor = CondFactory.createCondEditor( xCond.getType() );
        // The tab listener is added only after setData, so populating the editor does not count as
        // a user edit.
        m_xCondEditor.removeAllListeners(); // prevent selected insns updates by mistake
        m_xCondEditor.setData( xCond );
        m_xCondEditor.addAllListeners();
        m_xCondEditor.addListener(this);
        m_xCondEditorContainer.removeAll();
        m_xCondEditorContainer.add( m_xCondEditor );
        m_xCondEditor.setLocation( 0, 0 );
        // The panel height is the container top (80) plus the editor height plus 10; for example,
        // a 120-pixel editor gives a panel 210 pixels high.
        m_xCondEditorContainer.setSize( m_xCondEditor.getWidth(), m_xCondEditor.getHeight() );
        m_xCondEditPanel.setSize(m_xCondEditPanel.getWidth(), m_xCondEditorContainer.getY() + m_xCondEditorContainer.getHeight() + 10 );

        // Nulled for the same reason as m_xCondEditor, so setSelectedItem below does not trigger
        // onActionTypeSelectionChange.
        m_xCondActionEditor = null;
        m_xActionTypeSelector.setSelectedItem( xAction.getType() );
        m_xCondActionEditor = CondActionFactory.createCondActionEditor(xAction.getType());
        m_xCondActionEditor.addListener(this);
        // The action editor receives the condition's variables, so it can offer values that come
        // from the condition.
        m_xCondActionEditor.setCondVars(xCond.getCondVars());
        // When the action editor changes size, updateActionContainerSize moves the panel bottom
        // and the buttons to match.
        m_xCondActionEditor.addResizeListener(new javax.swing.event.ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) { updateActionContainerSize(); }
        });
        m_xCondActionEditor.removeAllListeners(); // prevent selected insns updates by mistake
        m_xCondActionEditor.setData( xAction );
        m_xCondActionEditor.addAllListeners();
        m_xCondActionEditorContainer.removeAll();
        m_xCondActionEditorContainer.add( m_xCondActionEditor );
        m_xCondActionEditor.setLocation( 0, 0 );
        m_xCondActionEditorContainer.setSize( m_xCondActionEditor.getWidth(), m_xCondActionEditor.getHeight() );
        // Same rule with the container at y=55: a 100-pixel editor gives 55 + 100 + 10 = 165.
        m_xActionEditPanel.setSize(m_xActionEditPanel.getWidth(), m_xCondActionEditorContainer.getY() + m_xCondActionEditorContainer.getHeight() + 10);

        // The stack is condition panel, 10-pixel gap, action panel, 10-pixel gap, buttons. With a
        // condition panel at y=0 that is 210 high, the action panel starts at 220; a height of 165
        // gives Y=395 and a preferred height of 395 + 30 + 5 = 430.
        m_xActionEditPanel.setLocation(m_xActionEditPanel.getX(), m_xCondEditPanel.getY() + m_xCondEditPanel.getHeight() + 10);
        int Y = m_xActionEditPanel.getY() + m_xActionEditPanel.getHeight() + 10;
        m_xApplyButton.setLocation(m_xApplyButton.getX(), Y);
        m_xDiscardButton.setLocation(m_xDiscardButton.getX(), Y);
        m_xRightPanel.setPreferredSize(new Dimension(10, Y + m_xApplyButton.getHeight() + 5 ));
    }

    private void onCondTypeSelectionChange()
    {
        // Null during construction and while dbToPanel sets the combo, so only user choices
        // rebuild the editor.
        if( m_xCondEditor == null )
        {
            // can happen at init
            return;
        }

        CondType eCondType = (CondType) m_xCondTypeSelector.getSelectedItem();
        // A fresh, empty condition of the chosen type replaces the old editor contents; the name
        // field is left as is.
        Cond xCond = CondFactory.createCond( eCondType );
        // Keeping the loaded id is required, because panelToDb rejects a condition whose id
        // differs from m_iCurrentCond.
        xCond.setId(m_iCurrentCond);

        m_xCondEditor = CondFactory.createCondEditor( eCondType );
        m_xCondEditor.removeAllListeners(); // prevent selected insns updates by mistake
        m_xCondEditor.setData(xCond);
        m_xCondEditor.addAllListeners();
        m_xCondEditor.addListener(this);
        m_xCondEditorContainer.removeAll();
        m_xCondEditorContainer.add( m_xCondEditor );
        m_xCondEditor.setLocation( 0, 0 );
        m_xCondEditorContainer.setSize( m_xCondEditor.getWidth(), m_xCondEditor.getHeight() );
        m_xCondEditPanel.setSize( m_xCondEditPanel.getWidth(), m_xCondEditorContainer.getY() + m_xCondEditorContainer.getHeight() + 10 );

        // The existing action editor is kept, but it receives the new condition type's variables.
        m_xCondActionEditor.setCondVars( xCond.getCondVars() );

        // The condition panel height changed, so the action panel and buttons are moved down by
        // the same layout rule as dbToPanel.
        m_xActionEditPanel.setLocation( m_xActionEditPanel.getX(), m_xCondEditPanel.getY() + m_xCondEditPanel.getHeight() + 10 );
        int Y = m_xActionEditPanel.getY() + m_xActionEditPanel.getHeight() + 10;
        m_xApplyButton.setLocation( m_xApplyButton.getX(), Y );
        m_xDiscardButton.setLocation( m_xDiscardButton.getX(), Y );

        // Changing the type counts as an edit even before any field is touched.
        m_bCurrentModified = true;
        updateControlsState();
        
        m_xCondEditorContainer.revalidate();
        m_xCondEditorContainer.repaint();
        m_xRightPanel.setPreferredSize(new Dimension(10, Y + m_xApplyButton.getHeight() + 5 ));
    }

    private void onActionTypeSelectionChange()
    {
        // Null during construction and while dbToPanel sets the combo.
        if( m_xCondActionEditor == null )
        {
            // can happen at init
            return;
        }

        CondActionType eCondActionType = (CondActionType) m_xActionTypeSelector.getSelectedItem();
        CondAction xAction = CondActionFactory.createCondAction( eCondActionType );
        // Keeps the loaded action id, which panelToDb checks against m_iCurrentAction.
        xAction.setId( m_iCurrentAction );

        m_xCondActionEditor = CondActionFactory.createCondActionEditor( eCondActionType );
        m_xCondActionEditor.addListener(this);
        // Variables come from the condition editor's current data, so an unsaved condition type
        // change is reflected.
        m_xCondActionEditor.setCondVars(m_xCondEditor.getData().getCondVars());
        m_xCondActionEditor.addResizeListener(new javax.swing.event.ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) { updateActionContainerSize(); }
        });
        m_xCondActionEditor.removeAllListeners();
        m_xCondActionEditor.setData( xAction );
        m_xCondActionEditor.addAllListeners();
        m_xCondActionEditorContainer.removeAll();
        m_xCondActionEditorContainer.add(m_xCondActionEditor);
        m_xCondActionEditor.setLocation( 0, 0 );
        m_xCondActionEditorContainer.setSize(m_xCondActionEditor.getWidth(), m_xCondActionEditor.getHeight());
        m_xActionEditPanel.setSize(m_xActionEditPanel.getWidth(), m_xCondActionEditorContainer.getY() + m_xCondActionEditorContainer.getHeight() + 10);

        // Only the action panel's height changes here, so its position stays and only the buttons
        // move.
        int Y = m_xActionEditPanel.getY() + m_xActionEditPanel.getHeight() + 10;
        m_xApplyButton.setLocation(m_xApplyButton.getX(), Y);
        m_xDiscardButton.setLocation(m_xDiscardButton.getX(), Y);

        m_bCurrentModified = true;
        updateControlsState();

        m_xCondActionEditorContainer.revalidate();
        m_xCondActionEditorContainer.repaint();
        m_xRightPanel.setPreferredSize(new Dimension(10, Y + m_xApplyButton.getHeight() + 5 ));
    }

    // resize the action editor container to its editor and move the buttons below it
    private void updateActionContainerSize()
    {
        // Called by the resize listener attached to each new action editor; it applies the same
        // container, panel and button rule without moving the condition panel.
        m_xCondActionEditorContainer.setSize(m_xCondActionEditor.getWidth(), m_xCondActionEditor.getHeight());
        m_xActionEditPanel.setSize(m_xActionEditPanel.getWidth(), m_xCondActionEditorContainer.getY() + m_xCondActionEditorContainer.getHeight() + 10);
        int Y = m_xActionEditPanel.getY() + m_xActionEditPanel.getHeight() + 10;
        m_xApplyButton.setLocation(m_xApplyButton.getX(), Y);
        m_xDiscardButton.setLocation(m_xDiscardButton.getX(), Y);
        m_xRightPanel.setPreferredSize(new Dimension(10, Y + m_xApplyButton.getHeight() + 5 ));
    }

    @Override public void onDataChanged()
    {
        // Either editor being null means construction or a load is in progress, and events from
        // that are not user edits.
        if( m_xCondEditor == null || m_xCondActionEditor ==  null )
        {
            // at init
            return;
        }
        m_bCurrentModified = true;
        updateControlsState();
    }

    private void onApplyClick()
    {
        // Saving requires a server connection, and is refused with an information message
        // otherwise.
        if( !Server.get().isConnected() )
        {
            Common.info( MainWindow.get(), Common.getStr( "Common.noSphinxd" ) );
            return;
        }

        // Condition and action are left unsaved and the modified flag stays set, so the user can
        // change them and apply again.
        if (isWUReportNotOnSchedule())
        {
            Common.info(MainWindow.get(), Common.getStr("EventTab.notSavedDueToEmailNotForSchedule"));
        } else
        {
            panelToDb();
            updateControlsState();
        }
    }

    private boolean isWUReportNotOnSchedule()
    {
        // Returns true only when the condition is not ON_SCHEDULE, the action is EMAIL, and its
        // attachment option is enabled; an ON_SCHEDULE condition is always allowed.
        if (m_xCondEditor.getData().getType() == CondType.ON_SCHEDULE) { return false; }
        //Email check.
        if (m_xCondActionEditor.getData().getType() != CondActionType.EMAIL) { return false; }
        else
        {
            // The cast relies on EMAIL-typed action data being a CondActionEmail instance.
            CondActionEmail actionImpl = (CondActionEmail)m_xCondActionEditor.getData();
            return actionImpl.getIsAttachmentEnabled();
        }
    }

    private void onDiscardClick()
    {
        // The flag is cleared after reloading; dbToPanel itself leaves it unchanged.
        dbToPanel();
        m_bCurrentModified = false;
        updateControlsState();
    }

    private void panelToDb()
    {
        // avoid saving if the editing state is inconsistent
        if( m_iCurrentCond == -1 || m_iCurrentAction == -1 || !m_bCurrentModified || m_xCondEditor ==  null || m_xCondActionEditor == null )
        {
            Common.info(MainWindow.get(),Common.getStr("EventTab.notSavedDueToBadEnv"));
            return;
        }

        SqlConnection xSqlConnection = null;
        // flush combos
        m_xCondEditor.stopEditing();

        Cond xCond = m_xCondEditor.getData();
        try
        {
            // doublecheck id
            if( xCond.getId() != m_iCurrentCond )
            {
                Common.info(MainWindow.get(),Common.getStr("EventTab.notSavedDueToBadEnv"));
                return;
            }
            // The name is taken from the name field, which is not part of the condition editor.
            xCond.setName(m_xCondNameField.getText());
            // The condition and the action each write their own row through updateDb; the link
            // table is handled below.
            xCond.updateDb();
            CondAction xAction = m_xCondActionEditor.getData();
            if( xAction.getId() != m_iCurrentAction )
            {
                Common.info(MainWindow.get(),Common.getStr("EventTab.notSavedDueToBadEnv"));
                return;
            }
            xAction.updateDb();

            xSqlConnection = SqlPool.alloc();
            // Removing every link row that touches either id, then inserting one pair, keeps each
            // condition linked to exactly this action.
            xSqlConnection.update( "DELETE FROM EVCONDACTION WHERE COND=" + xCond.getId() + " OR ACTION=" + xAction.getId() );
            xSqlConnection.update( "INSERT INTO EVCONDACTION (COND,ACTION) VALUES(" + xCond.getId() + "," + xAction.getId() + ")" );
        }
        catch( Exception xE )
        {
            Common.logException( xE );
            Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
        }
        finally
        {
            SqlPool.release( xSqlConnection );
            xSqlConnection = null;
        }

        // Cleared before onCondSelectionChange below so its askToSaveModifications does not prompt
        // again.
        m_bCurrentModified = false;
        UserLog.log( Common.getStr( "UserLog.events.cha", xCond.getName() ) );

        notifyServer();
        Database.getCondHolder().updateFromDb();        // refresh and notify
        m_xCondListModel.fireGlobalUpdate();
        // Re-reads the pair from the database so the editors show what was stored.
        onCondSelectionChange();                             // refresh gui editors after the refresh
    }

    private void notifyServer()
    {
        try
        {
            // When connected, an async message with header 104 is sent; otherwise the main window
            // is told the database changed. Exceptions are logged and swallowed so the calling
            // save or delete still finishes its reload.
            if( Server.get().isConnected() )
            {
                Message xMessage = new Message();
                xMessage.putAsyncHeader( 104 );
                Server.get().sendAsync( xMessage );
            }
            else
            {
                MainWindow.get().notifyDbModified();
            }
        }
        catch( Exception e )
        {
            Common.logException( e );
            return;
        }
    }
}
