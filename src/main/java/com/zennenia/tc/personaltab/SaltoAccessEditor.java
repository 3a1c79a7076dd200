/*
 * Edits one person's or several people's settings in the SALTO_* database tables: tristate flags,
 * a PIN, an activation date and time, a hexadecimal ROM code, and door, zone and access-group
 * assignments. dbToPanelImpl picks the loader. dbToPanel(int) shows one record with two-state
 * flags and per-user fields. dbToPanel() serves a multi-selection and starts every flag at
 * DONT_CARE. Every widget and table listener ends in notifyChangeListeners, which sets isModified,
 * and apply writes only while that flag is set. The doors list and the doors table's access-state
 * list share positions, so the device methods depend on a prior load.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.JTristateCheckBox.State;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.entities.SaltoUser;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.SaltoUserRepo;
import com.zennenia.tc.personaltab.processing.DbLoadingJobBuilder;
import com.zennenia.tc.rules.DayTime;
import com.zennenia.tc.tools.FlexDateChooser;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MaskFormatter;
import javax.swing.text.PlainDocument;

//---------------------------------------------------------------------------------------

//Employee SALTO data entry editor

public class SaltoAccessEditor extends AbstractLazyEditor
{
    /**
     * Fixed hex-digit prefix that saltoUserSync puts before the lowercase hex form of a person ID
     * to build EXT_USER_ID; for ID 255 the stored value is this prefix followed by "ff".
     */
    public static final String SALTO_DB_SPHINX_USER_ID_PREFIX = "7368696E78"; 
    /**
     * The constructor adds two tabs: the scrolled parameters panel and the access panel that holds
     * the door, zone and group tables.
     */
    protected JTabbedPane userParamsTabbedPane;
    protected JPanel userAccessPanel;
    protected JPanel userParamsPanel;
    protected JTristateCheckBox isBannedCheckBox;
    protected JTristateCheckBox auditOpeningsCheckBox;
    protected JTristateCheckBox keyExpirationDifferentFromUserExpirationCheckBox;
    protected JTristateCheckBox keyIsCancellableThroughBlackListCheckBox;
    protected JTristateCheckBox keyRevalidationUnitOfUpdatePeriodCheckBox;
    protected JTristateCheckBox lockDownEnabledCheckBox;
    protected JTristateCheckBox officeCheckBox;
    protected JTristateCheckBox overrideLockdownCheckBox;
    protected JTristateCheckBox useAdaCheckBox;
    protected JTristateCheckBox useAntiPassbackCheckBox;
    protected JTristateCheckBox autoKeyEditROMCodeCheckBox;
    protected RestrictedField autoKeyEditROMCodeField;
    protected JLabel userActivationLabel;
    protected JTristateCheckBox doNotChangeActivationDateCheckBox;
    protected FlexDateChooser userActivationDateEditor; 
    protected FlexibleTextField userActivationTimeEditor; 
    protected JPanel autoKeyEditROMCodePanel;
    protected JTristateCheckBox pinEnabledCheckBox;
    protected RestrictedField pinCodeField;
    protected JLabel currentKeyStatusLabel;
    /**
     * Read-only text field used as a status display; updateKeyStatusLabel and the load callback in
     * dbToPanel(int) set its text and its "JComponent.outline" client property from the
     * CURRENT_KEY_STATUS code.
     */
    protected JTextField currentKeyStatusStateLabel;
    /**
     * Hidden at construction; setSyncInProgress and setSyncEnded show and hide it below the tabs.
     */
    protected JLabel syncStatusLabel;

    /**
     * When false, setEditable has disabled the inputs and notifyChangeListeners drops every
     * change, so isModified cannot become true through the UI.
     */
    protected boolean isEditable;
    /**
     * Dirty flag checked by apply before it writes; notifyChangeListeners sets it and each load
     * resets it to false at the end.
     */
    protected boolean isModified;
    
    
    /**
     * True while the load callback in dbToPanel(int) copies stored values into widgets, so the
     * listeners fired by those setters do not mark the editor modified; the callback resets it as
     * its last step.
     */
    private boolean suppressMode = false;

    /**
     * Builds every widget once and wires its listener to notifyChangeListeners; no data is read
     * here, so the fields keep their defaults until a dbToPanel variant runs.
     */
    public SaltoAccessEditor()
    {
        isEditable = true;
        // Starts clean; only later edits, passing through notifyChangeListeners, set the flag.
        setIsModified(false);
        setLayout(new BorderLayout());

        userParamsTabbedPane= new JTabbedPane();
        userAccessPanel= new JPanel();
        userParamsPanel= new JPanel();
        // Only the parameters panel scrolls; a unit increment of 10 moves the view 10 pixels per
        // wheel or arrow step.
        JScrollPane scrollPane = new JScrollPane(userParamsPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // A fixed preferred size makes the scroll pane show scroll bars when the tab is smaller
        // than 550 by 370.
        userParamsPanel.setPreferredSize(new Dimension(550,370));

        add(userParamsTabbedPane, BorderLayout.CENTER );
        userParamsTabbedPane.add(Common.getStr("SaltoShipAccessEditor.Params.Title"),scrollPane);
        userParamsTabbedPane.add(Common.getStr("SaltoShipAccessEditor.Access.Title"),userAccessPanel);       

        //----------------------------------------
        //| add label for synchro status         |
        //----------------------------------------
        syncStatusLabel = new JLabel("    " + Common.getStr("SaltoShip.SyncInProgress"));
        syncStatusLabel.setVisible(false);
        syncStatusLabel.setPreferredSize(new Dimension(200,25));
        syncStatusLabel.setMaximumSize(syncStatusLabel.getPreferredSize());
        add(syncStatusLabel,BorderLayout.PAGE_END);


        //----------------------------------------
        //| Block with status parameters         |
        //----------------------------------------
        userParamsPanel.setLayout(new BoxLayout(userParamsPanel,BoxLayout.PAGE_AXIS));
        
        // Each flag below follows one pattern: a tristate checkbox whose change listener calls
        // notifyChangeListeners, placed alone in a left-aligned FlowLayout row.
        isBannedCheckBox = new JTristateCheckBox(Common.getStr("SaltoShipAccessEditor.Params.IsBanned")); 
        isBannedCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent xEvent)
            {
                notifyChangeListeners();
            }            
        });
        
        JPanel isBanedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
        isBanedPanel.setPreferredSize(new Dimension(500,25));
        // Capping the row at its preferred size stops the vertical BoxLayout from stretching it
        // over the spare height, and LEFT_ALIGNMENT keeps all rows flush left.
        isBanedPanel.setMaximumSize(isBanedPanel.getPreferredSize());
        isBanedPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        isBanedPanel.add(isBannedCheckBox);
        userParamsPanel.add(isBanedPanel);

        useAdaCheckBox = new JTristateCheckBox(Common.getStr("SaltoShipAccessEditor.Params.UseAda"));
        useAdaCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent xEvent)
            {
                notifyChangeListeners();
            }            
        });
        
        JPanel useAdaPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
        useAdaPanel.setPreferredSize(new Dimension(500,25));
        useAdaPanel.setMaximumSize(useAdaPanel.getPreferredSize());
        useAdaPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        useAdaPanel.add(useAdaCheckBox);
        userParamsPanel.add(useAdaPanel);
        
        
        lockDownEnabledCheckBox = new JTristateCheckBox(Common.getStr("SaltoShipAccessEditor.Params.LockDownEnabled"));         
        lockDownEnabledCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent xEvent)
            {
                notifyChangeListeners();
            }            
        });
        
        JPanel lockDownEnabledPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
        lockDownEnabledPanel.setPreferredSize(new Dimension(500,25));
        lockDownEnabledPanel.setMaximumSize(useAdaPanel.getPreferredSize());
        lockDownEnabledPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        lockDownEnabledPanel.add(lockDownEnabledCheckBox);
        userParamsPanel.add(lockDownEnabledPanel);

        useAntiPassbackCheckBox = new JTristateCheckBox(Common.getStr("SaltoShipAccessEditor.Params.UseAntiPassback"));    
        useAntiPassbackCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent xEvent)
            {
                notifyChangeListeners();
            }            
        });
        
        JPanel useAntiPassback = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
        useAntiPassback.setPreferredSize(new Dimension(500,25));
        useAntiPassback.setMaximumSize(useAdaPanel.getPreferredSize());
        useAntiPassback.setAlignmentX(Component.LEFT_ALIGNMENT);
        useAntiPassback.add(useAntiPassbackCheckBox);
        userParamsPanel.add(useAntiPassback);

        auditOpeningsCheckBox = new JTristateCheckBox(Common.getStr("SaltoShipAccessEditor.Params.AuditOpenings"));        
        auditOpeningsCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent xEvent)
            {
                notifyChangeListeners();
            }            
        });
        
        JPanel auditOpeningsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
        auditOpeningsPanel.setPreferredSize(new Dimension(500,25));
        auditOpeningsPanel.setMaximumSize(auditOpeningsPanel.getPreferredSize());
        auditOpeningsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        auditOpeningsPanel.add(auditOpeningsCheckBox);
        userParamsPanel.add(auditOpeningsPanel);

        officeCheckBox = new JTristateCheckBox(Common.getStr("SaltoShipAccessEditor.Params.Office"));        
        officeCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent xEvent)
            {
                notifyChangeListeners();
            }            
        });
        
        JPanel officePanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
        officePanel.setPreferredSize(new Dimension(500,25));
        officePanel.setMaximumSize(auditOpeningsPanel.getPreferredSize());
        officePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        officePanel.add(officeCheckBox);
        userParamsPanel.add(officePanel);

        overrideLockdownCheckBox = new JTristateCheckBox(Common.getStr("SaltoShipAccessEditor.Params.OverrideLockdown"));        
        overrideLockdownCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent xEvent)
            {
                notifyChangeListeners();
            }            
        });
        
        JPanel overrideLockdownPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
        overrideLockdownPanel.setPreferredSize(new Dimension(500,25));
        overrideLockdownPanel.setMaximumSize(auditOpeningsPanel.getPreferredSize());
        overrideLockdownPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        overrideLockdownPanel.add(overrideLockdownCheckBox);
        userParamsPanel.add(overrideLockdownPanel);
        
        // Row for the activation moment, laid out left to right: a label, the "do not change"
        // checkbox used in multi-selection, a date chooser and an HH:MM field.
        JPanel userActivationPanel = new JPanel();
        userActivationPanel.setLayout(new BoxLayout(userActivationPanel,BoxLayout.LINE_AXIS));
        userActivationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        userActivationLabel = new JLabel(Common.getStr("SaltoShipAccessEditor.Params.UserActivationDate")); 
        userActivationLabel.setPreferredSize(new Dimension(190,25));
        userActivationLabel.setMaximumSize(userActivationLabel.getPreferredSize());
        userActivationDateEditor = new FlexDateChooser();
        
        //user activation time
        userActivationDateEditor.setPreferredSize(new Dimension(210,25));
        userActivationDateEditor.setMaximumSize(userActivationDateEditor.getPreferredSize());
        // Picking a date counts as an edit through notifyChangeListeners.
        userActivationDateEditor.addNotifierListener( () -> this.notifyChangeListeners() );
        
        MaskFormatter xTimeFormatter = null;
        try
        {
            // The mask "##:##" takes four digits around a fixed colon, and the placeholder '0'
            // fills slots that have not been typed.
            xTimeFormatter = new MaskFormatter("##:##");
            xTimeFormatter.setPlaceholderCharacter('0');
        }
        catch(Exception xE)
        {
            // MaskFormatter's constructor can throw ParseException for a malformed mask; that case
            // is reported through Common.fatalError.
            Common.fatalError(MainWindow.get(),"Exception during MaskFormatter creation: "+xE);
        }
        userActivationTimeEditor = new FlexibleTextField(xTimeFormatter);
        // "00:00" is the default time, and it is restored whenever "do not change" is checked.
        userActivationTimeEditor.setValue("00:00");
        userActivationTimeEditor.setPreferredSize(new Dimension(40,25));
        userActivationTimeEditor.setMaximumSize(new Dimension(40,25));
        userActivationTimeEditor.setCycleSelectionMode(true);
        userActivationTimeEditor.setGainedFocusSelectionMode(true);
        
        DayTimeFieldValidator timeValidator = new DayTimeFieldValidator();
        // The validator checks what is typed into the field; apply separately falls back to
        // "00:00" when DayTime reads hours or minutes out of range.
        timeValidator.bindTo(userActivationTimeEditor);
        userActivationTimeEditor.addEntityListener( (x) -> this.notifyChangeListeners() );

        // Two-state checkbox used only in multi-selection; while it is selected, apply leaves
        // USER_ACTIVATION out of the UPDATE.
        doNotChangeActivationDateCheckBox = new JTristateCheckBox(Common.getStr("SaltoShipAccessEditor.Access.DoNotChange"));
        doNotChangeActivationDateCheckBox.setThirdStateEnabled(false);
        doNotChangeActivationDateCheckBox.addChangeListener( new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // The visibility test makes this listener do nothing in single-record mode, where
                // dbToPanel(int) hides the checkbox, so only multi-selection changes reach the
                // editors.
                if( doNotChangeActivationDateCheckBox.isVisible() )
                {
                    if( doNotChangeActivationDateCheckBox.getState() == State.SELECTED )
                    {
                        userActivationTimeEditor.setVisible(false);
                        userActivationDateEditor.setVisible(false);
                        // Checking the box resets the hidden editors to the current date and
                        // "00:00", so unchecking it later starts from those values and not from an
                        // older record's.
                        userActivationDateEditor.setDate(new Date());
                        userActivationTimeEditor.setValue("00:00");
                    }
                    else
                    {
                        userActivationTimeEditor.setVisible(true);
                        userActivationDateEditor.setVisible(true);
                    }
                    // Runs for both states, so toggling either way marks the editor modified,
                    // subject to notifyChangeListeners' own guards.
                    notifyChangeListeners();
                }                   
            }                      
        });
        userActivationPanel.add(Box.createRigidArea( new Dimension(10,0) ));
        userActivationPanel.add(userActivationLabel);
        userActivationPanel.add(doNotChangeActivationDateCheckBox);
        userActivationPanel.add(Box.createRigidArea( new Dimension(12,0) ));
        userActivationPanel.add(userActivationDateEditor);
        userActivationPanel.add(Box.createRigidArea( new Dimension(7,0) ));
        userActivationPanel.add(userActivationTimeEditor);
        // addVerticalGap inserts fixed-height spacer rows between the blocks of the parameters
        // panel.
        addVerticalGap(userParamsPanel,8);
        userParamsPanel.add(userActivationPanel);

        addVerticalGap(userParamsPanel,5);
        JPanel pinCodePanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
        pinCodePanel.setPreferredSize(new Dimension(500,30));
        pinCodePanel.setMaximumSize(auditOpeningsPanel.getPreferredSize());
        pinCodePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // Tristate PIN checkbox; the PIN field next to it is shown only while the box is SELECTED.
        pinEnabledCheckBox = new JTristateCheckBox(Common.getStr("SaltoShipAccessEditor.Params.PinEnabled"));        
        pinEnabledCheckBox.setPreferredSize(new Dimension(80,20));        
        pinEnabledCheckBox.setMaximumSize(pinEnabledCheckBox.getPreferredSize());
        pinEnabledCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent xEvent)
            {
                notifyChangeListeners();
                // Selecting the box empties the PIN field, so a loader that restores a stored PIN
                // must set this state first and the text second, as dbToPanel(int) does.
                if( pinEnabledCheckBox.getState() == State.SELECTED )
                {
                    pinCodeField.setVisible(true);
                    pinCodeField.setText("");
                }
                else
                {
                    pinCodeField.setVisible(false);
                }
            }            
        });
        pinCodePanel.add(pinEnabledCheckBox);
        
        
        // The IntFilter installed below also limits the text to 8 characters and to values that
        // Integer.parseInt accepts.
        pinCodeField = new RestrictedField(8);
        // Typing in or deleting from the PIN field marks the editor modified through
        // DocumentModificationListener.
        pinCodeField.getDocument().addDocumentListener(new DocumentModificationListener());
        ((PlainDocument)pinCodeField.getDocument()).setDocumentFilter(new IntFilter());
        pinCodeField.setPreferredSize(new Dimension(80,20));
        pinCodePanel.add(pinCodeField);
        userParamsPanel.add(pinCodePanel);
         
        addVerticalGap(userParamsPanel,6);
        JPanel autoKeyEditROMCodePanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
        autoKeyEditROMCodePanel.setPreferredSize(new Dimension(500,30));
        autoKeyEditROMCodePanel.setMaximumSize(auditOpeningsPanel.getPreferredSize());
        autoKeyEditROMCodePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        autoKeyEditROMCodeCheckBox = new JTristateCheckBox(Common.getStr("SaltoShipAccessEditor.Params.AutoKeyEditROMCode"));
        // Two-state only: apply either stores a ROM code or writes NULL, and never skips the
        // column as DONT_CARE.
        autoKeyEditROMCodeCheckBox.setThirdStateEnabled(false);
        autoKeyEditROMCodeCheckBox.setPreferredSize(new Dimension(210,20));
        autoKeyEditROMCodeCheckBox.setMaximumSize(pinEnabledCheckBox.getPreferredSize());
        autoKeyEditROMCodeCheckBox.addChangeListener( new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // The field's visibility follows the checkbox: it is shown only while the box is
                // SELECTED.
                autoKeyEditROMCodeField.setVisible(autoKeyEditROMCodeCheckBox.getState() == State.SELECTED);
                notifyChangeListeners();
            }                      
        });
        autoKeyEditROMCodePanel.add(autoKeyEditROMCodeCheckBox);
        
        // IntHexFilter keeps this text to at most 14 characters that parse as a base-16 long.
        autoKeyEditROMCodeField = new RestrictedField(14);
        autoKeyEditROMCodeField.getDocument().addDocumentListener(new DocumentModificationListener());
        ((PlainDocument)autoKeyEditROMCodeField.getDocument()).setDocumentFilter(new IntHexFilter());
        autoKeyEditROMCodeField.setPreferredSize(new Dimension(140,20));
        autoKeyEditROMCodePanel.add(autoKeyEditROMCodeField);
        
        userParamsPanel.add(autoKeyEditROMCodePanel);
        
        //---------------------------------------------------------------------------------------
      
        addVerticalGap(userParamsPanel,8);

        //---------------------------------------------------------------------------------------
        JPanel keyStatusPanel = new JPanel();
        keyStatusPanel.setLayout(new BoxLayout(keyStatusPanel,BoxLayout.LINE_AXIS));
        keyStatusPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The status label and its read-only field are hidden in multi-selection and shown for a
        // single record.
        currentKeyStatusLabel = new JLabel(Common.getStr("SaltoShipAccessEditor.Params.СurrentKeyStatus"));
        
        currentKeyStatusStateLabel = new JTextField();
        currentKeyStatusStateLabel.setEditable(false);
        currentKeyStatusStateLabel.setPreferredSize(new Dimension(160,20));
        currentKeyStatusStateLabel.setMaximumSize(currentKeyStatusStateLabel.getPreferredSize());
        
        keyStatusPanel.add(Box.createRigidArea( new Dimension(10,0) ));
        keyStatusPanel.add(currentKeyStatusLabel);
        keyStatusPanel.add(Box.createRigidArea( new Dimension(7,0) ));
        keyStatusPanel.add(currentKeyStatusStateLabel);
        userParamsPanel.add(keyStatusPanel);

        //---------------------------------------------------------------------------------------
        //| Block with access parameters  |
        //---------------------------------------------------------------------------------------
        doorsAccessTable = new SaltoAccessTable(Common.getStr("SaltoShipAccessEditor.Access.Doors"),Common.getStr("SaltoShipAccessEditor.Access.Door"));
        // The door and zone tables each pair a catalog list with a map from external ID to
        // time-zone table ID; the group table pairs access levels with a membership set.
        zonesAccessTable = new SaltoAccessTable(Common.getStr("SaltoShipAccessEditor.Access.Zones"),Common.getStr("SaltoShipAccessEditor.Access.Zone"));
        groupTable = new SaltoGroupsTable(Common.getStr("SaltoShipAccessEditor.Access.AccesLevels"));

        // One callback is shared by all three tables, so an edit in any of them marks the editor
        // modified through notifyChangeListeners.
        Notifier.Callback xModifyChangeListener = () -> notifyChangeListeners();
        
        doorsAccessTable.addNotifierListener(xModifyChangeListener);        
        zonesAccessTable.addNotifierListener(xModifyChangeListener);
        groupTable.addNotifierListener(xModifyChangeListener);
        
        userAccessPanel.setLayout(new BoxLayout(userAccessPanel,BoxLayout.PAGE_AXIS));
        userAccessPanel.add(doorsAccessTable);
        userAccessPanel.add(zonesAccessTable);
        userAccessPanel.add(groupTable);
        //---------------------------------------------------------------------------------------
        
    }

    /**
     * True only when the global SALTO_SHIP_ENABLED value equals 1, whereas the other methods here
     * return early only when it equals 0.
     */
    public static boolean isFunctionEnabled()
    {
        return Globals.get().getInt("SALTO_SHIP_ENABLED")  == 1;
    }
    
    /**
     * Switches every input and table on or off together and records the state, which
     * notifyChangeListeners also checks. Text fields use setEditable, so their content stays
     * readable and selectable while locked.
     */
    public void setEditable(boolean state)
    {
        isEditable = state;
        
        isBannedCheckBox.setEnabled(isEditable);
        auditOpeningsCheckBox.setEnabled(isEditable);
        lockDownEnabledCheckBox.setEnabled(isEditable);
        officeCheckBox.setEnabled(isEditable);
        overrideLockdownCheckBox.setEnabled(isEditable);
        useAdaCheckBox.setEnabled(isEditable);
        useAntiPassbackCheckBox.setEnabled(isEditable);
        doNotChangeActivationDateCheckBox.setEnabled(isEditable);
        userActivationDateEditor.setEditable(isEditable);
        userActivationTimeEditor.setEnabled(isEditable);
        pinEnabledCheckBox.setEnabled(isEditable);
        pinCodeField.setEditable(isEditable);
        doorsAccessTable.setEditable(isEditable);
        zonesAccessTable.setEditable(isEditable);
        groupTable.setEditable(isEditable);
        autoKeyEditROMCodeCheckBox.setEnabled(isEditable);
        autoKeyEditROMCodeField.setEditable(isEditable);

    }
    
    /**
     * Makes sure a SALTO_USERS row exists before the person is read or updated, and does nothing
     * when SALTO_SHIP_ENABLED is 0. The SELECT returns the ID only for a person of type EMP with
     * status AVAILABLE who has no SALTO_USERS row yet. For anyone else, or on a second call,
     * nothing is inserted.
     */
    public static void saltoUserSync(int empID, SqlConnection sqlConnection) throws SQLException
    {
        if(Globals.get().getInt("SALTO_SHIP_ENABLED") == 0 )
            return;
        
        // The list holds at most one ID, because the query filters on ID equal to empID.
        ArrayList<Integer> userIds = new ArrayList<Integer>();
        ResultSet xSqlRes = sqlConnection.query("SELECT PERSONAL.ID AS ID FROM PERSONAL" +  
                                                " WHERE TYPE='EMP' AND ID="+ empID +
                                                " AND ID NOT IN (SELECT ID FROM SALTO_USERS WHERE ID IS NOT NULL) AND STATUS='AVAILABLE'" );
        if( xSqlRes != null )
        {
            while( xSqlRes.next() )
            {
                userIds.add(xSqlRes.getInt("ID"));
            }
        }
        
        if( userIds.size() == 0 )
            return;
        
        // Builds the current local time as "yyyy-MM-ddTHH:mm:00", zero-padding each part to two
        // digits: getMonth index 2 becomes "03" and 7 minutes become "07".
        Date date = new Date();
        StringBuffer month = new StringBuffer(Integer.toString(date.getMonth()+1));
        StringBuffer day = new StringBuffer(Integer.toString(date.getDate()));
        StringBuffer hours = new StringBuffer(Integer.toString(date.getHours()));
        StringBuffer minutes = new StringBuffer(Integer.toString(date.getMinutes()));

        if( month.length()==1 ) month.insert(0,"0");
        if( day.length() == 1) day.insert(0,"0");
        if( hours.length() == 1) hours.insert(0,"0");
        if( minutes.length() == 1) minutes.insert(0,"0");   

        // getYear counts years since 1900. Because the int sum is evaluated before the first
        // string operand, the result is the four-digit year, not the two numbers joined.
        String dateStr = date.getYear()+1900 + "-" + month + "-" + day + "T" + hours + ":" + minutes + ":00";

        for( Integer id : userIds)
        {
            // Example: ID 4096 gives the prefix followed by "1000".
            String extUserID = SALTO_DB_SPHINX_USER_ID_PREFIX + Integer.toHexString(id);
            // The new row gets the same current timestamp as both activation and expiration; other
            // columns are left to the database.
            String query = "INSERT INTO SALTO_USERS (ID,EXT_USER_ID,USER_ACTIVATION,USER_EXPIRATION) VALUES("+id+",'" + extUserID + "','" + dateStr + "','"+dateStr+"')";
            sqlConnection.update(query);
        }
        
    }
    
    /**
     * Adds an empty panel of height gapSize, with width capped at 100, as a spacer in a vertical
     * BoxLayout; maximum and preferred size match, so the layout cannot stretch it.
     */
    protected void addVerticalGap(JPanel panel, int gapSize)
    {
        JPanel gap = new JPanel();
        gap.setLayout(new BoxLayout(gap,BoxLayout.LINE_AXIS));
        gap.setMaximumSize(new Dimension(100,gapSize));
        gap.setPreferredSize(gap.getMaximumSize());
        panel.add(gap);                
    }
    
    
    
    
    
    //---------------------------------------------------------------------------------------
    
    
    class IntFilter extends DocumentFilter
    {
      /**
       * Accepts an insertion only when the full resulting text, built by splicing the string into
       * a copy of the current content, parses as an int and has at most 8 characters; any other
       * edit is dropped without notice. Example: "1234" plus "x" is rejected, and "1234" plus "5"
       * gives "12345" and is accepted.
       */
      public void insertString(FilterBypass fb, int offset, String  string, AttributeSet attr) throws BadLocationException
      {
          Document  doc = fb.getDocument();
          StringBuilder sb = new StringBuilder();
          sb.append(doc.getText(0, doc.getLength()));
          sb.insert(offset, string);

          if (test(sb.toString()) && sb.toString().length()<=8 ) 
          {
              super.insertString(fb, offset, string, attr);
          }
          else if( sb.toString().length()==0 )
          {
              // A result of length 0 arises only when an empty string is inserted into an empty
              // document; it is let through because an empty string does not parse.
              super.insertString(fb, offset, string, attr);
          }
      }

      /**
       * Integer.parseInt also accepts a leading sign, so "-12" passes. With at most eight
       * characters, the value stays inside the int range.
       */
      private boolean test(String text) 
      {
          try
          {
              Integer.parseInt(text);
              return true;
          }
          catch(NumberFormatException e)
          {
              return false;
          }
      }

      /**
       * Applies the same rule to replace, which covers typing or pasting over a selection: the
       * range from offset to offset+length is swapped for the new text in a copy before testing.
       * The empty-result branch lets a replace that clears the field through, such as replacing
       * all of "123" with "".
       */
      public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
      {
          Document  doc = fb.getDocument();
          StringBuilder sb = new StringBuilder();
          sb.append(doc.getText(0, doc.getLength()));
          sb.replace(offset, offset + length, text);
          if (test(sb.toString()) && sb.toString().length()<=8)  
          {
              super.replace(fb, offset, length, text, attrs);
          }
          else if( sb.toString().length()==0 && sb.toString().length()<=8 )
          {
              super.replace(fb, offset, length, text, attrs);
          }

      }

      /**
       * Deletions are never restricted, so backspace can empty the field even though an empty
       * string would fail test.
       */
      public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
      {
          Document  doc = fb.getDocument();
          StringBuilder sb = new StringBuilder();
          sb.append(doc.getText(0, doc.getLength()));
          sb.delete(offset, offset + length);
          super.remove(fb, offset, length);
      }
    }
    
    /**
     * Applies the IntFilter rules, but the full text must parse as a base-16 long and have at most
     * 14 characters; 14 hex digits are 56 bits, so every accepted value fits in a long.
     */
    class IntHexFilter extends DocumentFilter
    {

        public void insertString(FilterBypass fb, int offset, String  string, AttributeSet attr) throws BadLocationException
        {
            Document  doc = fb.getDocument();
            StringBuilder sb = new StringBuilder();
            sb.append(doc.getText(0, doc.getLength()));
            sb.insert(offset, string);

            if (test(sb.toString()) && sb.toString().length()<=14 ) 
            {
                super.insertString(fb, offset, string, attr);
            }
            else if( sb.toString().length()==0 )
            {
                super.insertString(fb, offset, string, attr);
            }

        }

        private boolean test(String text) 
        {
            try 
            {
                // Radix 16 accepts the digits 0 to 9 and the letters a to f in either case, so
                // "00AbCd" passes and "0G" does not.
                Long.parseLong(text,16);
                return true;
            }
            catch(NumberFormatException e) 
            {
                return false;
            }
        }

        /**
         * Uses the replace rule of IntFilter with the 14-character limit; clearing the whole field
         * passes through the empty-result branch.
         */
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
        {
            Document  doc = fb.getDocument();
            StringBuilder sb = new StringBuilder();
            sb.append(doc.getText(0, doc.getLength()));
            sb.replace(offset, offset + length, text);
            if (test(sb.toString()) && sb.toString().length()<=14)  
            {
                super.replace(fb, offset, length, text, attrs);
            }
            else if( sb.toString().length()==0 && sb.toString().length()<=14)
            {
                super.replace(fb, offset, length, text, attrs);
            }

        }

        /**
         * Removal passes through unconditionally, as in IntFilter.
         */
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
        {
            Document  doc = fb.getDocument();
            StringBuilder sb = new StringBuilder();
            sb.append(doc.getText(0, doc.getLength()));
            sb.delete(offset, offset + length);
            super.remove(fb, offset, length);
        }
    }
    
    /**
     * Marks the editor modified whenever characters are inserted into or removed from the PIN or
     * ROM-code field; changedUpdate reports attribute-only changes and is ignored.
     */
    class DocumentModificationListener implements DocumentListener
    {
        
         public void insertUpdate(DocumentEvent e)
         {
             notifyChangeListeners();
         }

        
         public void removeUpdate(DocumentEvent e)
         {
             notifyChangeListeners();
         }

        
         public void changedUpdate(DocumentEvent e)
         {
         }
    }
    
    //---------------------------------------------------------------------------------------


    static public class SaltoAccessEntity
    {
        /**
         * Zones use this two-argument form, so their devID stays at Java's default of 0; doors use
         * the three-argument form with the SALTO_DOORS row ID.
         */
        SaltoAccessEntity(String id, String name)
        {
            extId = id;
            this.name = name;
        }
        SaltoAccessEntity(String id, String name, int devID)
        {
            extId = id;
            this.name = name;
            this.devID = devID;
        }
        /**
         * extId is the external door or zone ID, used as the key in the access maps and in
         * SALTO_USERS_ACCESS rows.
         */
        public String extId;
        public String name;
        /**
         * For doors this is SALTO_DOORS.ID, the number that the device methods match against their
         * device sets.
         */
        public int devID;
    }
    
    //---------------------------------------------------------------------------------------
    
    static public class SaltoAccessLevel
    {
        /**
         * One SALTO_GROUPS row; extId is EXT_GROUP_ID, the value kept in accessLevelsMembership
         * and in SALTO_GROUPS_MEMBERSHIP.
         */
        SaltoAccessLevel(String id, String name)
        {
            extId = id;
            this.name = name;
        }
        public String extId;
        public String name;
    }

    //---------------------------------------------------------------------------------------
    
    static public class SaltoTimeZone
    {
        /**
         * One SALTO_TIME_ZONES row; id is its TIME_ZONE_TABLE_ID, the number stored as map values
         * in accessibleDoors and accessibleZones.
         */
        SaltoTimeZone(int id, String name)
        {
            this.id = id;
            this.name = name;
        }
        public int id;
        public String name;
    }
    
    //----------TABLE DATA---------
    ArrayList<SaltoTimeZone> timeZones = new ArrayList<SaltoTimeZone>();
    
    /**
     * All doors sorted by name. The device methods read this list and
     * doorsAccessTable.getAccessStates() with the same index, so the two must keep the same order
     * and length.
     */
    ArrayList<SaltoAccessEntity> doors = new ArrayList<SaltoAccessEntity>();
    ArrayList<SaltoAccessEntity> zones = new ArrayList<SaltoAccessEntity>();
    
    ArrayList<SaltoAccessLevel> accessLevels = new ArrayList<SaltoAccessLevel>();

    /**
     * Maps an external door ID to a TIME_ZONE_TABLE_ID for each door of the loaded person, as read
     * from SALTO_USERS_ACCESS. It is empty in multi-selection, and apply compares the table's
     * edited copy against it.
     */
    HashMap<String,Integer> accessibleDoors = new HashMap<String,Integer>();
    HashMap<String,Integer> accessibleZones = new HashMap<String,Integer>();
    
    /**
     * EXT_GROUP_ID values of the groups the loaded person belongs to.
     */
    HashSet<String> accessLevelsMembership = new HashSet<String>();
    //-----------------------------
    
    SaltoAccessTable doorsAccessTable;
    SaltoAccessTable zonesAccessTable;
    SaltoGroupsTable groupTable;
        
    
    //---------------------------------------------------------------------------------------
    
    public String getKeyStatusString(int empID)
    {
        // Maps the person's key state to localized text. CURRENT_KEY_STATUS codes 1 to 5 give the
        // five status strings, and a false CURRENT_KEY_EXISTS gives the "not exists" string. No
        // row, any other code or a database error gives the empty string; errors are also logged
        // and shown in a dialog.
        String str = "";
        SqlConnection xSqlConnection = null;
        try
        {
           xSqlConnection = SqlPool.alloc();
           ResultSet xSqlRes = xSqlConnection.query("SELECT CURRENT_KEY_EXISTS,CURRENT_KEY_STATUS FROM SALTO_USERS WHERE ID=" + empID);
           if( xSqlRes != null )
           {
               if( xSqlRes.next() )
               {
                   if( xSqlRes.getBoolean("CURRENT_KEY_EXISTS") )
                   {
                       int keyStatusCode = xSqlRes.getInt("CURRENT_KEY_STATUS");
                       if( keyStatusCode == 1 ) str =  Common.getStr("SaltoShipAccessEditor.KeyStatus.NoUpdateRequired"); 
                       else if( keyStatusCode == 2) str = Common.getStr("SaltoShipAccessEditor.KeyStatus.UpdateReccomendent");
                       else if( keyStatusCode == 3) str = Common.getStr("SaltoShipAccessEditor.KeyStatus.UpdateRequired");
                       else if( keyStatusCode == 4) str = Common.getStr("SaltoShipAccessEditor.KeyStatus.ReeditionRequired");
                       else if( keyStatusCode == 5) str = Common.getStr("SaltoShipAccessEditor.KeyStatus.KeyExpired");
                   }
                   else
                   {
                       str = Common.getStr("SaltoShipAccessEditor.KeyStatus.NotExists");
                   }
               }
           }
        }
        catch(Exception xE)
        {
            Common.logException(xE);
            xE.printStackTrace();
            Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
            // Releasing in finally returns the pooled connection on every path, including
            // exceptions and early returns from inside the try.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        return str;
    }
    
    public Color getKeyStatusColor(int empID)
    {
        // Uses the same lookup as getKeyStatusString but returns a color: ERROR for codes 2 to 5,
        // and the theme font color for code 1, for no key, for no row, for any other code and
        // after a database error. The early returns inside the try still pass through finally.
        Color color = ColorHandler.ForegroundColor.THEME_FONT.getColor();
        SqlConnection xSqlConnection = null;
        try
        {
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query("SELECT CURRENT_KEY_EXISTS,CURRENT_KEY_STATUS FROM SALTO_USERS WHERE ID=" + empID);
            if( xSqlRes != null )
            {
                if( xSqlRes.next() )
                {
                    if( xSqlRes.getBoolean("CURRENT_KEY_EXISTS") )
                    {
                        int keyStatusCode = xSqlRes.getInt("CURRENT_KEY_STATUS");
                        if( keyStatusCode == 1 ) return ColorHandler.ForegroundColor.THEME_FONT.getColor();
                        else if( keyStatusCode == 2) color = ColorHandler.ForegroundColor.ERROR.getColor();
                        else if( keyStatusCode == 3) color = ColorHandler.ForegroundColor.ERROR.getColor();
                        else if( keyStatusCode == 4) color = ColorHandler.ForegroundColor.ERROR.getColor();
                        else if( keyStatusCode == 5) color = ColorHandler.ForegroundColor.ERROR.getColor();
                    }
                    else return ColorHandler.ForegroundColor.THEME_FONT.getColor();
                }
            }
        }
        catch(Exception xE)
        {
            Common.logException(xE);
            xE.printStackTrace();
            Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        return color;
    }
    public void updateKeyStatusLabel(int empID) throws SQLException
    {
        // Writes the same status mapping directly onto the read-only field, setting
        // "JComponent.outline" to "error" for codes 2 to 5 and clearing it to null for code 1 or
        // no key. When there is no row or the code is unknown, the field keeps its previous text.
        if(Globals.get().getInt("SALTO_SHIP_ENABLED") == 0 )
            return;

        SqlConnection xSqlConnection = null;
        try
        {
           xSqlConnection = SqlPool.alloc();
           ResultSet xSqlRes = xSqlConnection.query("SELECT CURRENT_KEY_EXISTS,CURRENT_KEY_STATUS FROM SALTO_USERS WHERE ID=" + empID);
           if( xSqlRes != null )
           {
               if( xSqlRes.next() )
               {
                   if( xSqlRes.getBoolean("CURRENT_KEY_EXISTS") )
                   {
                       int keyStatusCode = xSqlRes.getInt("CURRENT_KEY_STATUS");
                       if( keyStatusCode == 1 ) 
                       {
                           currentKeyStatusStateLabel.putClientProperty("JComponent.outline",null);
                           currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.NoUpdateRequired"));
                       }
                       else if( keyStatusCode == 2) 
                       {
                           currentKeyStatusStateLabel.putClientProperty("JComponent.outline","error");
                           currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.UpdateReccomendent"));
                       }
                       else if( keyStatusCode == 3) 
                       {
                           currentKeyStatusStateLabel.putClientProperty("JComponent.outline","error");
                           currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.UpdateRequired"));
                       }
                       else if( keyStatusCode == 4) 
                       {
                           currentKeyStatusStateLabel.putClientProperty("JComponent.outline","error");
                           currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.ReeditionRequired"));
                           
                       }
                       else if( keyStatusCode == 5) 
                       {
                           currentKeyStatusStateLabel.putClientProperty("JComponent.outline","error");
                           currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.KeyExpired"));
                       }
                   }
                   else
                   {
                       currentKeyStatusStateLabel.putClientProperty("JComponent.outline",null);
                       currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.NotExists"));
                   }
               }
           }
        }
        catch(Exception xE)
        {
            Common.logException(xE);
            xE.printStackTrace();
            Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }
    
    @Override
    protected void dbToPanelImpl(PersonalDataItem[] externalCurrentItems, MainPersonalTree.SelectionKind externalSelectionKind)
    {
        // When the flag is not 1, nothing happens, not even the reset of isModified.
        if( Globals.get().getInt("SALTO_SHIP_ENABLED") == 1 )
        {
            try
            {
                // A single Emp, Auto or Guest selection loads the first item's ID as one record;
                // every other selection kind takes the multi-selection path.
                if( externalSelectionKind.isSingleEmpObj() || externalSelectionKind.isSingleAutoObj() || externalSelectionKind.isSingleGuestObj() )
                    dbToPanel( externalCurrentItems[0].id );
                else                    
                    dbToPanel();
            }
            catch( Exception xE )
            {
                Common.logException( xE );
                Common.error( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
            }
            // The flag is cleared even when the load threw, so a failed load never leaves the
            // editor marked as modified.
            setIsModified( false );
        }
    }        
        
    public void dbToPanel()
    {
        // In multi-selection, per-user widgets are hidden, every flag becomes tristate starting at
        // DONT_CARE, and the tables get empty assignments in don't-care mode. apply then writes
        // only flags the user moved off DONT_CARE, and writes the activation only after "do not
        // change" is unchecked.
        if(Globals.get().getInt("SALTO_SHIP_ENABLED") == 0 )
            return;
        // The checkbox is made visible before its state is set below, because its listener acts
        // only when the checkbox is visible; selecting it hides the date and time editors and
        // resets them.
        doNotChangeActivationDateCheckBox.setVisible(true);
        userActivationDateEditor.setVisible(false);
        userActivationTimeEditor.setVisible(false);
        currentKeyStatusStateLabel.setVisible(false);
        currentKeyStatusLabel.setVisible(false);
        autoKeyEditROMCodeCheckBox.setVisible(false);
        autoKeyEditROMCodeField.setVisible(false);   
        pinEnabledCheckBox.setThirdStateEnabled(true);
        overrideLockdownCheckBox.setThirdStateEnabled(true);
        isBannedCheckBox.setThirdStateEnabled(true);
        useAdaCheckBox.setThirdStateEnabled(true);
        officeCheckBox.setThirdStateEnabled(true);
        auditOpeningsCheckBox.setThirdStateEnabled(true);
        useAntiPassbackCheckBox.setThirdStateEnabled(true);
        lockDownEnabledCheckBox.setThirdStateEnabled(true);
        pinEnabledCheckBox.setState(State.DONT_CARE);
        overrideLockdownCheckBox.setState(State.DONT_CARE);
        isBannedCheckBox.setState(State.DONT_CARE);
        useAdaCheckBox.setState(State.DONT_CARE);
        officeCheckBox.setState(State.DONT_CARE);
        auditOpeningsCheckBox.setState(State.DONT_CARE);
        useAntiPassbackCheckBox.setState(State.DONT_CARE);
        lockDownEnabledCheckBox.setState(State.DONT_CARE);
        // This state change fires the checkbox listener, which can call notifyChangeListeners; the
        // setIsModified(false) at the end of the method clears that again.
        doNotChangeActivationDateCheckBox.setState(State.SELECTED);
        SqlConnection xSqlConnection = null;
        try
        {
            xSqlConnection = SqlPool.alloc();
            // Only the catalog lists are refreshed here; no person's assignments are read.
            updateAccessEntitiesData(xSqlConnection);            
        }
        catch(Exception xE)
        {
            Common.logException(xE);
            Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        
        // Empty maps go to the tables together with don't-care mode, since no single person's
        // assignments apply.
        accessibleDoors.clear();
        accessibleZones.clear();
        accessLevelsMembership.clear();
      
        doorsAccessTable.setDontCareMod(true);
        zonesAccessTable.setDontCareMod(true);
        doorsAccessTable.setTimeZoneColumn(timeZones);
        zonesAccessTable.setTimeZoneColumn(timeZones);
        
        doorsAccessTable.setData(doors,accessibleDoors);
        zonesAccessTable.setData(zones,accessibleZones);
        groupTable.setDontCareMod(true);
        groupTable.setData(accessLevels,accessLevelsMembership);
        setIsModified(false);
    }
    
    private JTristateCheckBox.State fromBoolean(Boolean state)
    {
        // A null column value becomes DONT_CARE, true becomes SELECTED and false becomes
        // NOT_SELECTED.
        if( state == null )
            return JTristateCheckBox.State.DONT_CARE;
        if(state)
            return JTristateCheckBox.State.SELECTED;
        
        return JTristateCheckBox.State.NOT_SELECTED;
    }
    
    public void dbToPanel(int empID)
    {
        // In single-record mode, the flags become two-state and the per-user widgets are shown.
        // saltoUserSync creates the SALTO_USERS row if needed, and a job built with
        // DbLoadingJobBuilder reads the record, with a callback that fills the widgets. The access
        // tables are filled right after, through updateAccessData on the same connection.
        if(Globals.get().getInt("SALTO_SHIP_ENABLED") == 0 )
            return;
        
        pinEnabledCheckBox.setThirdStateEnabled(false);
        overrideLockdownCheckBox.setThirdStateEnabled(false);
        isBannedCheckBox.setThirdStateEnabled(false);
        useAdaCheckBox.setThirdStateEnabled(false);
        officeCheckBox.setThirdStateEnabled(false);
        auditOpeningsCheckBox.setThirdStateEnabled(false);
        useAntiPassbackCheckBox.setThirdStateEnabled(false);
        lockDownEnabledCheckBox.setThirdStateEnabled(false);
        
        doNotChangeActivationDateCheckBox.setVisible(false);
        userActivationTimeEditor.setVisible(true);
        userActivationDateEditor.setVisible(true);
        currentKeyStatusStateLabel.setVisible(true);
        currentKeyStatusLabel.setVisible(true);
        autoKeyEditROMCodeCheckBox.setVisible(true);
        autoKeyEditROMCodeField.setVisible(true);
        
        SqlConnection xSqlConnection = null;
        try
        {
            xSqlConnection = SqlPool.alloc();
            
            // Runs first so that the repository read and updateAccessData find the row of a
            // qualifying employee.
            saltoUserSync(empID,xSqlConnection);
            SaltoUserRepo saltoUserRepo = RepositoryProvider.getInstance().getRepository(SaltoUserRepo.class);
            new DbLoadingJobBuilder<Optional<SaltoUser>>()
                .setBackgroundTask(() -> saltoUserRepo.getSaltoUser(empID))
                .setCallback(saltoUserOpt ->
                    saltoUserOpt.ifPresent(saltoUser -> {
                        // Blocks notifyChangeListeners while the setState and setText calls below
                        // run, because those calls fire listeners that would mark the freshly
                        // loaded record as modified.
                        suppressMode = true;
                        isBannedCheckBox.setState(fromBoolean(saltoUser.getBanned()));
                        useAdaCheckBox.setState(fromBoolean(saltoUser.getUseAda()));
                        useAntiPassbackCheckBox.setState(fromBoolean(saltoUser.getUseAntiPassback()));
                        officeCheckBox.setState(fromBoolean(saltoUser.getOffice()));
                        overrideLockdownCheckBox.setState(fromBoolean(saltoUser.getOverrideLockdown()));
                        // Set before the PIN text, because the checkbox listener empties the PIN
                        // field when the box becomes SELECTED.
                        pinEnabledCheckBox.setState( fromBoolean(saltoUser.getPinEnabled()));

                        // The stored PIN is copied into the field only when getPinEnabled is true.
                        if( saltoUser.getPinEnabled() )
                            pinCodeField.setText(saltoUser.getPinCode());

                        auditOpeningsCheckBox.setState(fromBoolean(saltoUser.getAudioOpenings()));
                        lockDownEnabledCheckBox.setState(fromBoolean(saltoUser.getLockdownEnabled()));
                        //--------------updating current key status                        
                        if(saltoUser.getCurrentKeyExists()){                        
                            int keyStatusCode = saltoUser.getCurrentKeyStatus();
                            // Codes outside 1 to 5 match no case, so the field keeps its previous
                            // text and outline.
                            switch (keyStatusCode) {
                                case 1 :
                                    currentKeyStatusStateLabel.putClientProperty("JComponent.outline",null);
                                    currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.NoUpdateRequired"));
                                    break;
                                case 2 : 
                                    currentKeyStatusStateLabel.putClientProperty("JComponent.outline","error");
                                    currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.UpdateReccomendent"));
                                    break;
                                case 3 : 
                                    currentKeyStatusStateLabel.putClientProperty("JComponent.outline","error");
                                    currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.UpdateRequired"));
                                    break;
                                case 4 : 
                                    currentKeyStatusStateLabel.putClientProperty("JComponent.outline","error");
                                    currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.ReeditionRequired"));
                                    break;
                                case 5 : 
                                    currentKeyStatusStateLabel.putClientProperty("JComponent.outline","error");
                                    currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.KeyExpired"));
                                    break;
                            }
                        }else{
                            currentKeyStatusStateLabel.putClientProperty("JComponent.outline",null);
                            currentKeyStatusStateLabel.setText(Common.getStr("SaltoShipAccessEditor.KeyStatus.NotExists"));
                        }
                        // USER_ACTIVATION holds text such as "yyyy-MM-ddTHH:mm:ss"; the part
                        // before 'T' gives the date and the part after it gives the time.
                        String activationDateTime = saltoUser.getUserActivation();
                        String aActivationDateTime[] = activationDateTime.split("T");
                        String aActivationDate[] = aActivationDateTime[0].split("-");
                        String aActivationTime[] = aActivationDateTime[1].split(":");
                        Date userActivationDate = new Date();
                        // Setting day 1 before the year and month keeps java.util.Date from
                        // rolling over: on the 31st, setting a month with 30 days would otherwise
                        // move into the next month. The stored day is set last.
                        if( aActivationDate.length > 2 ) userActivationDate.setDate(1);
                        if( aActivationDate.length > 0 ) userActivationDate.setYear(Integer.parseInt(aActivationDate[0])-1900);
                        // java.util.Date takes the year minus 1900 and a 0-based month, so a
                        // stored "03" becomes month index 2.
                        if( aActivationDate.length > 1 ) userActivationDate.setMonth(Integer.parseInt(aActivationDate[1])-1);
                        if( aActivationDate.length > 2 ) userActivationDate.setDate(Integer.parseInt(aActivationDate[2]));

                        // The time of day on the Date is zeroed, and hours and minutes go to the
                        // separate field instead; "…T08:05:00" splits into "08", "05" and "00",
                        // and the field shows "08:05".
                        userActivationDate.setHours(0);
                        userActivationDate.setMinutes(0);
                        userActivationDate.setSeconds(0);
                        userActivationDateEditor.setDate(userActivationDate);

                        if( aActivationTime.length > 1 ) userActivationTimeEditor.setText(aActivationTime[0]+":"+aActivationTime[1]);
                        String autoKeyEditRomCode = saltoUser.getAutoKeyEditRomcode(); 
                        // A stored ROM code selects the checkbox and is shown with its
                        // two-character groups reversed by ReverceRom, which undoes the reversal
                        // that apply performs before saving.
                        if( autoKeyEditRomCode != null && autoKeyEditRomCode.length()>0 )
                        {
                            autoKeyEditROMCodeCheckBox.setState(State.SELECTED);
                            autoKeyEditROMCodeField.setText(ReverceRom(autoKeyEditRomCode));                        
                        }
                        else
                        {
                            autoKeyEditROMCodeCheckBox.setState(State.NOT_SELECTED);
                            autoKeyEditROMCodeField.setText("");
                            // Hidden directly here as well as through the checkbox state.
                            autoKeyEditROMCodeField.setVisible(false);
                        }
                        // Cleared as the callback's last step, so later user edits notify again.
                        suppressMode = false;  
                    })
                )
            .createDbLoadingJob().execute();

            // Reloads the catalogs and the person's current door, zone and group assignments into
            // the shared lists and maps before they are passed to the tables.
            updateAccessData(xSqlConnection,empID);

            // Don't-care mode is off because these tables now show one person's real assignments.
            doorsAccessTable.setDontCareMod(false);
            zonesAccessTable.setDontCareMod(false);
            doorsAccessTable.setTimeZoneColumn(timeZones);
            zonesAccessTable.setTimeZoneColumn(timeZones);
            
            doorsAccessTable.setData(doors,accessibleDoors);
            zonesAccessTable.setData(zones,accessibleZones);
            
            groupTable.setDontCareMod(false);
            groupTable.setData(accessLevels,accessLevelsMembership);
        }
        catch(Exception xE)
        {
                Common.logException(xE);
                Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
        }
        // Clears the flag after loading, so changes made by this method do not count as user
        // edits.
        setIsModified(false);
    }

    /**
     * Reverses the order of the two-character groups in a hex string by swapping each group with
     * its mirror from the end. "AABBCC" becomes "CCBBAA" and "11223344" becomes "44332211"; for
     * even lengths, applying it twice returns the input.
     */
    String ReverceRom(String rom)
    {
        StringBuffer autoKeyEditRomCodeReverced = new  StringBuffer(rom);
        // The bound is half the length while i steps by 2, so for 14 characters i takes 0, 2, 4
        // and 6; at 6 the middle group swaps with itself.
        for(int i=0;i<autoKeyEditRomCodeReverced.length()/2;i+=2)
        {
            char[] tempByteStart = new char[2];
            char[] tempByteEnd = new char[2];
            // Both groups are copied out before any character is written, so neither side is
            // overwritten before it is read.
            autoKeyEditRomCodeReverced.getChars(i, i+2, tempByteStart, 0);
            autoKeyEditRomCodeReverced.getChars(autoKeyEditRomCodeReverced.length()-2-i, autoKeyEditRomCodeReverced.length()-i, tempByteEnd, 0);
            autoKeyEditRomCodeReverced.setCharAt(i, tempByteEnd[0]);
            autoKeyEditRomCodeReverced.setCharAt(i+1, tempByteEnd[1]);
            autoKeyEditRomCodeReverced.setCharAt(autoKeyEditRomCodeReverced.length()-2-i, tempByteStart[0]);
            autoKeyEditRomCodeReverced.setCharAt(autoKeyEditRomCodeReverced.length()-1-i, tempByteStart[1]);
        }
        return autoKeyEditRomCodeReverced.toString();

    }
    
    /**
     * Saves the editor for one person ID when the feature is on and isModified is set. It makes
     * sure the SALTO_USERS row exists and builds one UPDATE from the controls that are not
     * DONT_CARE. It then compares the edited access data with the stored rows and issues DELETE,
     * UPDATE and INSERT statements for doors, zones and groups. Errors after the connection is
     * taken are logged and shown, not rethrown.
     */
    public void apply(Integer empID) throws SQLException
    {
        if(Globals.get().getInt("SALTO_SHIP_ENABLED") == 0 )
            return;
        if(!isModified())
            return;

            // Taken outside the try, so a failure to get a connection leaves the method directly;
            // from here on, finally releases the connection on every path, including the early
            // return below.
            SqlConnection xSqlConnection = SqlPool.alloc();
        try
        {
            saltoUserSync(empID,xSqlConnection);
            // Returning here still runs finally and releases the connection.
            if(!isModified)
                return;

            // Both NOT_SELECTED and DONT_CARE give 0, but DONT_CARE columns are skipped below, so
            // 0 is written only for NOT_SELECTED.
            int isBanned = (isBannedCheckBox.getState() == State.SELECTED) ? 1 : 0;
            int aiditOpenings = (auditOpeningsCheckBox.getState() == State.SELECTED) ? 1 : 0;
            int useAda = (useAdaCheckBox.getState() == State.SELECTED) ? 1 : 0;
            int useAntiPassback = (useAntiPassbackCheckBox.getState() == State.SELECTED) ? 1 : 0;
            int office = (officeCheckBox.getState() == State.SELECTED) ? 1 : 0;
            int overrideLockdown = (overrideLockdownCheckBox.getState() == State.SELECTED) ? 1 : 0;
            int lockdownEnabled = (lockDownEnabledCheckBox.getState() == State.SELECTED) ? 1 : 0;
            int pinCodeEnabled = (pinEnabledCheckBox.getState() == State.SELECTED) ? 1 : 0;
            // An empty PIN field forces PIN_ENABLED to 0 even when the checkbox is selected, and
            // PIN_CODE is then written as ''.
            if( pinCodeField.getText().length()==0) pinCodeEnabled = 0;
            String PinCode = pinCodeField.getText();
            
            //user activation time
            Date date = userActivationDateEditor.getDate();
            // The date part comes from the chooser and is zero-padded as in saltoUserSync; month
            // index 8 and day 4 give "09" and "04".
            StringBuffer month = new StringBuffer(Integer.toString(date.getMonth()+1));
            StringBuffer day = new StringBuffer(Integer.toString(date.getDate()));
    
            if( month.length()==1 ) month.insert(0,"0");
            if( day.length() == 1) day.insert(0,"0");
    
            // The typed time is used only when DayTime reads hours in 0..23 and minutes in 0..59;
            // "25:10" fails toTime and becomes "00:00". Seconds are fixed at ":00", giving for
            // example "…T07:30:00".
            boolean fromTime = DayTime.getHours(userActivationTimeEditor.getText())>=0 && DayTime.getMinutes(userActivationTimeEditor.getText())>=0;
            boolean toTime = DayTime.getHours(userActivationTimeEditor.getText())<=23 && DayTime.getMinutes(userActivationTimeEditor.getText())<=59;
            
            String minSecStr;
            if( fromTime && toTime )
                minSecStr = userActivationTimeEditor.getText();
            else 
                minSecStr = "00:00";
            
            String userActivation = date.getYear()+1900 + "-" + month + "-" + day + "T" + minSecStr + ":00";        
            
            //----------
            StringBuffer query = new StringBuffer();
            query.append("UPDATE SALTO_USERS SET ");
            // Columns are appended only for controls that are not DONT_CARE, and addComma puts ",
            // " before every column after the first. In multi-selection, with every flag at
            // DONT_CARE and "do not change" checked, isUpdateNeeded stays false and no UPDATE
            // runs.
            boolean addComma = false;
            
            boolean isUpdateNeeded = false;
            
            if( isBannedCheckBox.getState() != State.DONT_CARE )
            { 
                isUpdateNeeded = true;
                addComma = true;
                query.append("IS_BANNED=" + isBanned);
            }
            
            if( auditOpeningsCheckBox.getState() != State.DONT_CARE )
            { 
                isUpdateNeeded = true;
                if(addComma) query.append(", ");
                addComma = true;
                query.append("AUDIT_OPENINGS=" + aiditOpenings);
            }
            
            if( useAdaCheckBox.getState() != State.DONT_CARE )
            { 
                isUpdateNeeded = true;
                if(addComma) query.append(", ");
                addComma = true;
                query.append("USE_ADA=" + useAda);
            }
            
            if( useAntiPassbackCheckBox.getState() != State.DONT_CARE )
            { 
                isUpdateNeeded = true;
                if(addComma) query.append(", ");
                addComma = true;
                query.append("USE_ANTI_PASSBACK=" + useAntiPassback);
            }

            if( officeCheckBox.getState() != State.DONT_CARE )
            { 
                isUpdateNeeded = true;
                if(addComma) query.append(", ");
                addComma = true;
                query.append("OFFICE=" + office);
            }

            if( overrideLockdownCheckBox.getState() != State.DONT_CARE )
            { 
                isUpdateNeeded = true;
                if(addComma) query.append(", ");
                addComma = true;
                query.append("OVERRIDE_LOCKDOWN=" + overrideLockdown);
            }

            if( lockDownEnabledCheckBox.getState() != State.DONT_CARE )
            { 
                isUpdateNeeded = true;
                if(addComma) query.append(", ");
                addComma = true;
                query.append("LOCKDOWN_ENABLED=" + lockdownEnabled);
            }
            
            if( pinEnabledCheckBox.getState() != State.DONT_CARE )
            { 
                isUpdateNeeded = true;
                if(addComma) query.append(", ");
                addComma = true;
                query.append("PIN_ENABLED=" + pinCodeEnabled);
                // PIN_CODE is always written with PIN_ENABLED: the quoted field text when enabled,
                // an empty string otherwise.
                if( pinCodeEnabled == 1 )
                    query.append(", PIN_CODE='" + PinCode +  "'");
                else
                    query.append(", PIN_CODE=''" );
            }
            
            // The activation is written when "do not change" is unchecked, or whenever the
            // checkbox is hidden, as in single-record mode.
            if( doNotChangeActivationDateCheckBox.getState() == State.NOT_SELECTED || !doNotChangeActivationDateCheckBox.isVisible() )
            {
                isUpdateNeeded = true;
                if(addComma) query.append(", ");
                addComma = true;
                query.append("USER_ACTIVATION='" + userActivation + "'");
            }
            
            // The ROM code is handled only when its checkbox is visible, which is after
            // dbToPanel(int), so multi-selection never changes it. With the box selected and text
            // present, the groups are reversed and right-padded with zeros to 14 characters, so
            // "AABBCC" is stored as "CCBBAA00000000"; otherwise the column becomes NULL.
            if( autoKeyEditROMCodeCheckBox.isVisible() )
            {
                
                 isUpdateNeeded = true;
                 if(addComma) query.append(", ");
                 addComma = true;
                 if( (autoKeyEditROMCodeCheckBox.getState() == State.SELECTED ) && autoKeyEditROMCodeField.getText().length()!= 0)
                 {
                     StringBuffer romCode = new StringBuffer(ReverceRom(autoKeyEditROMCodeField.getText()));
                     if(romCode.length()<14)
                     {
                         int len = romCode.length();
                         for( int i = 0;i<14-len;i++ ) romCode.append("0");
                     }
                     query.append("AUTO_KEY_EDIT_ROMCODE='" + romCode.toString() + "'");
                 }
                 else
                 {
                     query.append("AUTO_KEY_EDIT_ROMCODE=NULL");
                 }
            }
            // The WHERE clause on the person's ID limits the update to that one SALTO_USERS row.
            query.append(" WHERE ID="+ empID );
           
            //--------------------------
            if( isUpdateNeeded  ) xSqlConnection.update(query.toString());
           
            
            //-----------access update--------
            updateAccessData(xSqlConnection,empID);
            
            // updateAccessData has just refreshed the maps from the database, so the comparisons
            // below set the table edits against the stored assignments; getUpdatedData takes that
            // baseline and returns the wanted state.
            HashMap<String,Integer> aAccessibleDoors = doorsAccessTable.getUpdatedData(accessibleDoors);
            HashMap<String,Integer> aAccessibleZones = zonesAccessTable.getUpdatedData(accessibleZones);
            HashSet<String> aAccessLevelsMembership = groupTable.getUpdatedData(accessLevelsMembership);
            //--------------------------
            String extUserId = "00";            
            // Falls back to "00", as updateAccessData does, when the person has no SALTO_USERS
            // row.
            ResultSet xSqlRes = xSqlConnection.query("SELECT EXT_USER_ID FROM SALTO_USERS WHERE ID=" + empID);
            if( xSqlRes != null )
               if( xSqlRes.next() ) extUserId = xSqlRes.getString("EXT_USER_ID");
            //-------access updating/insertion------------
            //---------------------------------------
            //---------remove doors---------------
            Iterator<HashMap.Entry<String, Integer>> doorIter = accessibleDoors.entrySet().iterator();
            // First door pass: each stored door missing from the wanted map has its
            // SALTO_USERS_ACCESS row deleted and is removed from accessibleDoors through the
            // iterator, which avoids a ConcurrentModificationException.
            while (doorIter.hasNext()) 
            {
                HashMap.Entry<String, Integer> entry = doorIter.next();
                String key = entry.getKey();
                if(!aAccessibleDoors.containsKey(key))
                {
                    int devID=-1;
                    xSqlRes = xSqlConnection.query("SELECT ID FROM SALTO_DOORS WHERE EXT_DOOR_ID='" + key+"'");
                    if( xSqlRes != null )
                        if( xSqlRes.next() ) devID = xSqlRes.getInt("ID");
                    
                    String queryStr =  "DELETE FROM SALTO_USERS_ACCESS WHERE TYPE='DOOR' AND EXT_DOOR_ID='" + key + "' AND EXT_USER_ID='" + extUserId+"'";
                    xSqlConnection.update(queryStr);
                    doorIter.remove();
                }
            }
            
            //-------update existing doors, insert new--------
            doorIter = aAccessibleDoors.entrySet().iterator();
            // Second door pass: a door in both maps is rewritten with the wanted
            // TIME_ZONE_TABLE_ID when the comparison finds the values different, and a door only
            // in the wanted map gets a new row.
            while (doorIter.hasNext()) 
            {
                HashMap.Entry<String, Integer> entry = doorIter.next();
                String key = entry.getKey();
                Integer value = entry.getValue();
                if(accessibleDoors.containsKey(key))
                {
                    if(value != accessibleDoors.get(key))
                    {
                        String queryStr = "UPDATE SALTO_USERS_ACCESS SET TIME_ZONE_TABLE_ID="+ value +" WHERE TYPE='DOOR' AND EXT_DOOR_ID='" + key + "' AND EXT_USER_ID='" + extUserId + "'";
                        xSqlConnection.update(queryStr);
                    }                    
                }
                else
                {                 
                    String queryStr = "INSERT INTO SALTO_USERS_ACCESS (TIME_ZONE_TABLE_ID,TYPE,EXT_USER_ID,EXT_DOOR_ID) VALUES("
                                                + value +",'" + "DOOR" + "'," + "'"+extUserId+"'" + "," +"'"+ key + "')";
                    xSqlConnection.update(queryStr);                     
                }
            }
            
            Iterator<HashMap.Entry<String, Integer>> zoneIter = accessibleZones.entrySet().iterator();
            // Zones follow the same delete-then-update-or-insert order as doors, keyed by
            // EXT_ZONE_ID.
            while (zoneIter.hasNext()) 
            {
                HashMap.Entry<String, Integer> entry = zoneIter.next();
                String key = entry.getKey();
                if(!aAccessibleZones.containsKey(key))
                {
                    String queryStr =  "DELETE FROM SALTO_USERS_ACCESS WHERE TYPE='ZONE' AND EXT_ZONE_ID='" + key +"' AND EXT_USER_ID='" + extUserId + "'";
                    xSqlConnection.update(queryStr);
                    zoneIter.remove();
                }
            }

            //------update existing zones, insert new-------------
            zoneIter = aAccessibleZones.entrySet().iterator();
            while (zoneIter.hasNext()) 
            {
                HashMap.Entry<String, Integer> entry = zoneIter.next();
                String key = entry.getKey();
                Integer value = entry.getValue();
                if(accessibleZones.containsKey(key))
                {
                    if(value != accessibleZones.get(key))
                    {
                        String queryStr = "UPDATE SALTO_USERS_ACCESS SET TIME_ZONE_TABLE_ID="+ value + " WHERE TYPE='ZONE' AND EXT_ZONE_ID='" + key  +"' AND EXT_USER_ID='" + extUserId + "'";
                        xSqlConnection.update(queryStr);
                    }                    
                }
                else
                {                
                    String queryStr = "INSERT INTO SALTO_USERS_ACCESS (TIME_ZONE_TABLE_ID,TYPE,EXT_USER_ID,EXT_ZONE_ID) VALUES("
                                                +value + ","+ "'ZONE'" + ","+"'"+extUserId+"'"+","+"'"+key+"'"+")";
                    
                   xSqlConnection.update(queryStr);                   
                }
            }

            //------remove access levels-------------
            Iterator<String> i = accessLevelsMembership.iterator();
            // Group membership has no time zone, so only deletions for dropped groups and
            // insertions for new ones are needed. Stored {A, B} and wanted {B, C} delete A, insert
            // C and leave B untouched.
            while (i.hasNext()) 
            {
                String extID = i.next();
                if(!aAccessLevelsMembership.contains(extID))
                {
                   String queryStr =  "DELETE FROM SALTO_GROUPS_MEMBERSHIP WHERE EXT_GROUP_ID='" + extID + "' AND EXT_USER_ID='" + extUserId + "'" ;
                    xSqlConnection.update(queryStr);
                    i.remove();
                }
            }
            
            //------update access levels
            Iterator<String> i1 = aAccessLevelsMembership.iterator();
            while (i1.hasNext()) 
            {
                String extID = i1.next();
                if(!accessLevelsMembership.contains(extID))
                {                    
                    String queryStr = "INSERT INTO SALTO_GROUPS_MEMBERSHIP (EXT_USER_ID,EXT_GROUP_ID) VALUES('" +extUserId + "','" + extID + "')";
                    xSqlConnection.update(queryStr);                    
                }
            }
        }
        catch(Exception xE)
        {
            Common.logException(xE);
            xE.printStackTrace();
            Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }           
    }    

    public boolean isModified()
    {
        return isModified;
    }
    
    
    public void setIsModified(boolean state)
    {
        isModified = state;
    }
    
    protected void notifyChangeListeners()
    {
        // Drops the change when the editor is read-only or while a load is copying values in;
        // otherwise it notifies the editor's own listeners and then sets isModified.
        if( !isEditable || suppressMode )
            return;
        
            notifyNotifierListeners();
            
            this.setIsModified(true);            
    }
    
    protected void updateAccessEntitiesData(SqlConnection xSqlConnection) throws SQLException
    {
        // Reloads the four catalog lists from SALTO_TIME_ZONES, SALTO_DOORS, SALTO_ZONES and
        // SALTO_GROUPS, clearing them first so repeated loads do not duplicate entries. The ORDER
        // BY clauses fix the row order that the tables display and that the door access-state
        // positions refer to.
        if(Globals.get().getInt("SALTO_SHIP_ENABLED") == 0 )
            return;
        
        timeZones.clear();
        doors.clear();        
        zones.clear();
        accessLevels.clear();
        
        
        ResultSet xSqlRes = xSqlConnection.query("SELECT NAME,TIME_ZONE_TABLE_ID FROM SALTO_TIME_ZONES ORDER BY TIME_ZONE_TABLE_ID");
        // The null test also covers a query that returned no result set; the loop then adds
        // nothing.
        while(xSqlRes != null && xSqlRes.next())
        {
            SaltoTimeZone timeZone = new SaltoTimeZone(xSqlRes.getInt("TIME_ZONE_TABLE_ID"), xSqlRes.getString("NAME"));
            timeZones.add(timeZone);
        }
       
        
        //-----REQUEST FOR DOORS----
        xSqlRes = xSqlConnection.query("SELECT NAME,EXT_DOOR_ID,ID FROM SALTO_DOORS ORDER BY NAME");
        while(xSqlRes != null && xSqlRes.next())
        {
            SaltoAccessEntity door = new SaltoAccessEntity(xSqlRes.getString("EXT_DOOR_ID"), xSqlRes.getString("NAME"),xSqlRes.getInt("ID"));
            doors.add(door);
        }
        //-------REQUEST FOR ZONES ----
        xSqlRes = xSqlConnection.query("SELECT NAME,EXT_ZONE_ID FROM SALTO_ZONES ORDER BY NAME");
        while(xSqlRes != null && xSqlRes.next())
        {
            SaltoAccessEntity zone = new SaltoAccessEntity(xSqlRes.getString("EXT_ZONE_ID"), xSqlRes.getString("NAME"));
            zones.add(zone);
        }
        //-------REQUEST FOR groups----
        xSqlRes = null;
        xSqlRes = xSqlConnection.query("SELECT NAME,EXT_GROUP_ID FROM SALTO_GROUPS ORDER BY NAME");
        while(xSqlRes != null && xSqlRes.next())
        {
            SaltoAccessLevel group = new SaltoAccessLevel(xSqlRes.getString("EXT_GROUP_ID"), xSqlRes.getString("NAME"));
            accessLevels.add(group);
        }
    }
    
    protected void updateAccessData(SqlConnection xSqlConnection,int empID) throws SQLException
    {
        // Loads the catalogs, then the person's EXT_USER_ID, falling back to "00" when there is no
        // SALTO_USERS row, and through it the door and zone maps and the group set. The maps are
        // cleared first, so a person without rows ends with empty assignments.
        updateAccessEntitiesData(xSqlConnection);
        
        accessibleDoors.clear();
        accessibleZones.clear();
        accessLevelsMembership.clear();
        
        String extUserId = "00";
        ResultSet xSqlRes;
        xSqlRes = xSqlConnection.query("SELECT EXT_USER_ID FROM SALTO_USERS WHERE ID=" + empID);
        if( xSqlRes != null )
           if( xSqlRes.next() ) extUserId = xSqlRes.getString("EXT_USER_ID");
        
        xSqlRes = xSqlConnection.query("SELECT EXT_DOOR_ID,TIME_ZONE_TABLE_ID FROM SALTO_USERS_ACCESS WHERE EXT_USER_ID='" + extUserId +"'" + " AND TYPE='DOOR'");
        while( xSqlRes != null && xSqlRes.next() ) 
        {
            accessibleDoors.put(xSqlRes.getString("EXT_DOOR_ID"), xSqlRes.getInt("TIME_ZONE_TABLE_ID"));
        }
        xSqlRes = xSqlConnection.query("SELECT EXT_ZONE_ID,TIME_ZONE_TABLE_ID FROM SALTO_USERS_ACCESS WHERE EXT_USER_ID='" + extUserId +"'" + " AND TYPE='ZONE'");
        while( xSqlRes != null && xSqlRes.next() )
        {
            accessibleZones.put(xSqlRes.getString("EXT_ZONE_ID"), xSqlRes.getInt("TIME_ZONE_TABLE_ID"));
        }

        xSqlRes = xSqlConnection.query("SELECT EXT_GROUP_ID FROM SALTO_GROUPS_MEMBERSHIP WHERE EXT_USER_ID='" + extUserId + "'");
        while( xSqlRes != null && xSqlRes.next() )
        {
            accessLevelsMembership.add(xSqlRes.getString("EXT_GROUP_ID"));
        }
    }
    
    public void filterSaltoDevices(Set<Integer> devices)
    {
        // Adjusts a device-ID set to this editor's door choices. A device whose door is currently
        // denied, with a state below 0, is removed; then the device of every door with state 0 or
        // above is added. Devices without a SALTO_DOORS row stay as they were, and each device
        // uses its own pooled connection.
        for (Iterator<Integer> i = devices.iterator(); i.hasNext();) 
        {
            Integer devID = i.next();
            String extDoorID = null;
            SqlConnection xSqlConnection = null;
            try
            {
                xSqlConnection = SqlPool.alloc();
                ResultSet xSqlRes = xSqlConnection.query("SELECT EXT_DOOR_ID FROM SALTO_DOORS WHERE ID=" + devID );
                if( xSqlRes != null )
                {
                    if( xSqlRes.next() )
                    {
                        extDoorID = xSqlRes.getString("EXT_DOOR_ID");
                    }
                }
                if( extDoorID != null )
                {
                    for( int d=0; d<doors.size(); ++d )
                    {
                        // The doors list and the table's access-state list are read with the same
                        // index d.
                        if( doors.get(d).extId.equals(extDoorID) && doorsAccessTable.getAccessStates().get(d) < 0 )
                        {
                            // Removing through the iterator keeps the for loop valid, and break
                            // stops after the first matching door.
                            i.remove();
                            break;
                        }
                    }
                }
            }
            catch(Exception xE)
            {
                Common.logException(xE);
                xE.printStackTrace();
                Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
            }
            finally
            {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }
        // The add pass runs after the filter loop so it cannot disturb its iterator. With door
        // states [0, -1, 2] for devices 10, 11 and 12, devices 10 and 12 are added and 11 is not.
        for( int i=0; i<doors.size(); ++i )
        {
            if( doorsAccessTable.getAccessStates().get(i) >= 0  )
                devices.add(doors.get(i).devID);
        }
    }

    public Set<Integer> getAccessibleDevices()
    {
        // Collects the devices of doors whose access state is 0 or above.
        Set<Integer> devices = new HashSet<>();
        for( int i=0; i<doors.size(); ++i )
        {
            if( doorsAccessTable.getAccessStates().get(i) >= 0  )
                devices.add(doors.get(i).devID);
        }       
        return devices;
    }

    public Set<Integer> getNotAccessibleDevices()
    {
        Set<Integer> devices = new HashSet<>();
        for( int i=0; i<doors.size(); ++i )
        {
            // Only a state of exactly -1 counts here, so any other negative state puts a door's
            // device in neither this set nor getAccessibleDevices.
            if( doorsAccessTable.getAccessStates().get(i) == -1)
                devices.add(doors.get(i).devID);
        }       
        return devices;        
    }

    public Set<Integer> getAllDoorDevices(){
        // Collects every door's devID regardless of state; doors that share a device ID give fewer
        // entries than there are doors.
        Set<Integer> devices = new HashSet<>(); 
        for( int i=0; i<doors.size(); ++i )
        {
                devices.add(doors.get(i).devID);
        }       
        return devices;        
    }

    
    public void updateDoorsStateByDevices(Set<Integer> devices)
    {
        // Makes the door access states mirror a device set. First, each listed device's door that
        // is at -1 becomes 0; then each door whose device is not listed becomes -1. Listed doors
        // already at 0 or above keep their time-zone value, so for devices {10} the states [-1, 3]
        // of devices 10 and 11 become [0, -1].
        if(Globals.get().getInt("SALTO_SHIP_ENABLED") == 0 )
            return;

        for (Integer devID : devices) 
        {
            String extDoorID = null;
            SqlConnection xSqlConnection = null;
            // A connection is taken and released for each device, so a failed lookup is reported
            // on its own and the remaining devices are still processed.
            try
            {
                xSqlConnection = SqlPool.alloc();
                ResultSet xSqlRes = xSqlConnection.query("SELECT EXT_DOOR_ID FROM SALTO_DOORS WHERE ID=" + devID );
                if( xSqlRes != null )
                {
                    if( xSqlRes.next() )
                    {
                        extDoorID = xSqlRes.getString("EXT_DOOR_ID");
                        for( int i=0; i<doors.size(); ++i )
                        {
                            if( doors.get(i).extId.equals(extDoorID) && doorsAccessTable.getAccessStates().get(i) == -1 )
                            {
                                doorsAccessTable.getAccessStates().set(i,0);
                                break;
                            }
                        }
                    }
                }
            }
            catch(Exception xE)
            {
                Common.logException(xE);
                xE.printStackTrace();
                Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
            }
            finally
            {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }
        for( int i=0; i<doors.size(); ++i )
        {
            if( !devices.contains( doors.get(i).devID ) )
                doorsAccessTable.getAccessStates().set(i, -1);
        }
    }
    
    public void denyAccessByDevices(Set<Integer> devices)
    {
        // Sets -1 for each door whose device is in the set; other doors keep their state.
        for( int i=0; i<doors.size(); ++i )
        {
            if( devices.contains( doors.get(i).devID ) )
                doorsAccessTable.getAccessStates().set(i, -1);
        }
    }
   
    public void grantAccessByDevices(Set<Integer> devices)
    {
        // Doors in the set that are currently negative become 0, while doors that already have
        // access keep their time-zone value.
        for( int i=0; i<doors.size(); ++i )
        {
            if( devices.contains( doors.get(i).devID ) && doorsAccessTable.getAccessStates().get(i) < 0 )
                doorsAccessTable.getAccessStates().set(i, 0);
        }
    }
    
    /**
     * Shows the in-progress label under the tabs; setSyncEnded hides it again.
     */
    public void setSyncInProgress() { syncStatusLabel.setVisible(true); }
    public void setSyncEnded() { syncStatusLabel.setVisible(false); }
    
    /**
     * Combines the chooser's date with the HH:MM text by setting hours and minutes on the Date
     * object that the chooser returns; "07:45" gives hours 7 and minutes 45, and seconds stay as
     * the chooser had them.
     */
    public Date getUserActivationDate(){
        Date activationDate;
        activationDate = userActivationDateEditor.getDate();
        final String activationTime = userActivationTimeEditor.getText();
        String[] aActivationTime = activationTime.split(":");
        activationDate.setHours(Integer.parseInt(aActivationTime[0]));
        activationDate.setMinutes(Integer.parseInt(aActivationTime[1]));
        
        return activationDate;
    }    
}
