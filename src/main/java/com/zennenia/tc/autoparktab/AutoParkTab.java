/*
 * Shows and edits waybills, each of which binds a vehicle record to a person record, in two modes:
 * official transport and personal transport. The left side holds a table backed by a
 * WayBillsHolder cache. That cache is built and loaded from the database when the tab gains focus
 * and dropped when it loses focus. The info panel on the right is filled by direct queries on the
 * WAYBILLS and PERSONAL tables for the selected waybill. Edits to the number and comment set
 * isModified through a document listener. Every action that changes the selection, filter or mode
 * first calls askToSaveModification, which commits or rolls those edits back. Database changes are
 * broadcast to other clients through Server messages and recorded in UserLog. Handlers synchronize
 * on the tab instance, and the suppress flags stop listener re-entry.
 */
package com.zennenia.tc.autoparktab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.personal.PersonalDataFilter;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.DefaultPhotoIcons;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.waybills.WayBill;
import com.zennenia.tc.waybills.WayBillsHolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.NumberFormatter;

/**
 * The tab is its own panel (getTabPanel returns this). The inner table model, renderer and
 * document listener lock the same instance monitor as the synchronized handlers, so they never
 * read wayBillsHolder while a handler is replacing or changing it.
 */
public class AutoParkTab extends MainWindowTab
{

    //============================================================================================
    // Constants
    //============================================================================================

    public static String ICON_NAME    = "icon-tab-autopark.png";
    /**
     * Both strings are resolved through Common.getStr when the class is loaded, so they reflect
     * the resource bundle active at that moment.
     */
    public static String ICON_TEXT    = Common.getStr( "AutoParkTab.IconText" );
    public static String TOOLTIP_TEXT = Common.getStr( "AutoParkTab.Title" );


    /**
     * Set in the constructor from the tab's own font. Used to style waybill status in the table
     * renderer and in the status field.
     */
    protected Font plainFont;
    /**
     * Bold variant of plainFont. Marks OPEN and ACTIVE waybills.
     */
    protected Font boldFont;




    //============================================================================================
    // The Table Models
    //============================================================================================

    // Table Model for `wayBillsTable` table
    //------------------------------------------------------------------------------------------------

    protected class WayBillsTableModel extends AbstractTableModel
    {
        /**
         * Returning 0 is harmless here because the JTable is built with an explicit
         * WayBillsColumnModel. JTable does not create columns from the model in that case, and the
         * TableColumns carry model indexes 1 to 5 themselves.
         */
        @Override
        public final int getColumnCount()
        {
            return 0;
        }

        /**
         * Locking the tab keeps the null check and the count consistent with disposeCachedData,
         * which replaces the holder under the same monitor.
         */
        @Override
        public final int getRowCount()
        {
            synchronized( AutoParkTab.this )
            {
                // No rows are shown before the first focus or after focus is lost, because the
                // holder is null then.
                if( wayBillsHolder == null )
                    return 0; // Data not cached yet
                return wayBillsHolder.getBillsCount();
            }
        }

        /**
         * Returns the cell for a model column index from 1 to 5, as assigned by
         * WayBillsColumnModel. Index 0 is never assigned to a column and falls through to null.
         */
        @Override
        public Object getValueAt( int iRow, int iColumn )
        {
            synchronized( AutoParkTab.this )
            {
                if( wayBillsHolder == null )
                    return null; // Data not cached yet

                // The row is used as the holder index directly. No RowSorter is installed on the
                // table, so view rows and holder positions match.
                WayBill bill = wayBillsHolder.getBill( iRow );
                if( bill == null )
                    return null;

                switch( iColumn )
                {
                    case 1: return bill.getNumber();
                    case 2: return Common.dateToStrNoSec( bill.getDateCre() );
                    // The person's name comes from the PersonalRepo repository. getOrDefaultSafe
                    // is given "" as the fallback value, so a failed lookup leaves the cell blank.
                    case 3:
                    {
                        return Common.getOrDefaultSafe(
                                () -> RepositoryProvider.getInstance().getRepository( PersonalRepo.class ).get( bill.getPersonId() ).name,
                                ""
                        );
                    }
                    // Returns the PersonalDataItem itself rather than a string.
                    // DefaultTableCellRenderer shows it through its toString.
                    case 4: return Database.getPersonalDataHolder().getById( bill.getAutoId() );
                    case 5: return bill.getStatus();
                }
            }
            return null;
        }

    }

    // Table Header for `wayBillsTable` table
    //------------------------------------------------------------------------------------------------

    protected class WayBillsColumnModel extends DefaultTableColumnModel
    {
        /**
         * Starts in the official column layout, which matches the initial OFFICIAL transportType.
         */
        public WayBillsColumnModel()
        {
            addColumnsOfficial();
        }

        /**
         * Rebuilds the five official columns. Column i uses width colWidth[i-1], header key
         * "col.i" and model index i. For example, column 3 (person) is 150 wide and reads model
         * column 3.
         */
        public void addColumnsOfficial()
        {
            int[] colWidth = new int[]{ 50, 100, 150, 80, 60 };
            // tableColumns is the protected column list of DefaultTableColumnModel. It is emptied
            // first so that switching modes replaces the columns instead of appending to them.
            tableColumns.clear();
            for( int i = 1; i <= 5; i++ )
            {
                TableColumn column = new TableColumn( i, colWidth[ i - 1 ], renderer, null );
                column.setPreferredWidth( colWidth[ i - 1 ] );
                column.setHeaderValue( Common.getStr( "AutoParkTab.WayBillsTable.col." + i ) );
                column.setModelIndex( i );
                addColumn( column );
            }
        }

        /**
         * Personal mode shows only two columns. Loop index 1 maps to model column 3 (person) at
         * width 280, and index 2 maps to model column 4 (vehicle) at width 150. The header keys
         * "col.3" and "col.4" are the same ones the official layout uses.
         */
        public void addColumnsPersonal()
        {
            int[] colWidth = new int[]{ 280, 150 };
            tableColumns.clear();
            for( int i = 1; i <= 2; i++ )
            {
                // The column index passed here (1 or 2) is overwritten by setModelIndex(i + 2) a
                // few lines below. That later call decides which model column is read.
                TableColumn column = new TableColumn( i, colWidth[ i - 1 ], renderer, null );
                column.setPreferredWidth( colWidth[ i - 1 ] );
                column.setHeaderValue( Common.getStr( "AutoParkTab.WayBillsTable.col." + ( i + 2 ) ) );
                column.setModelIndex( i + 2 );
                addColumn( column );
            }
        }

        /**
         * One renderer instance is shared by every column. This field initializer runs before the
         * constructor body calls addColumnsOfficial, so renderer is already set when the columns
         * are built.
         */
        protected TableCellRenderer renderer = new WayBillsCellRenderer();

    } // class WayBillsColumnModel

    // Table Cell Renderer for `wayBillsTable` table
    //------------------------------------------------------------------------------------------------

    protected class WayBillsCellRenderer extends DefaultTableCellRenderer implements javax.swing.table.TableCellRenderer
    {
        /**
         * Captured from the look-and-feel defaults when the renderer is created. Used for plain
         * rows and for CLOSED rows.
         */
        private final Color foreground = UIManager.getLookAndFeelDefaults().getColor("Table.foreground");
        private final Color selectionForeground = UIManager.getLookAndFeelDefaults().getColor("Table.selectionForeground");

        /**
         * Lets the default renderer produce the label, then restyles it. In official mode the
         * style depends on the waybill status: OPEN is bold in the theme blue, ACTIVE is bold in
         * the error color, and CLOSED is plain in the default color. Personal mode is always
         * plain.
         */
        @Override
        public Component getTableCellRendererComponent( JTable table, Object value,
                                                        boolean isSelected, boolean hasFocus,
                                                        int row, int column )
        {
            synchronized( AutoParkTab.this )
            {
                JLabel label = (JLabel)super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
                if( transportType == WayBillsHolder.TransportType.OFFICIAL )
                {
                    // Reads the bill at the view row without a null check. This relies on the row
                    // index matching a holder position, as it does in getValueAt.
                    switch (wayBillsHolder.getBill(row).getStatus())
                    {
                        case OPEN:
                            label.setFont(boldFont);
                            // The selection color replaces the status color only while the table
                            // has focus. A selected row in an unfocused table keeps its status
                            // color.
                            label.setForeground(isSelected && table.hasFocus() ? selectionForeground: ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                            break;
                        case ACTIVE:
                            label.setFont(boldFont);
                            label.setForeground(isSelected && table.hasFocus() ? selectionForeground: ColorHandler.ForegroundColor.ERROR.getColor());
                            break;
                        case CLOSED:
                            label.setFont(plainFont);
                            label.setForeground(isSelected && table.hasFocus() ? selectionForeground: foreground);
                            break;
                    }
                }
                else
                {
                    label.setFont(plainFont);
                    label.setForeground(isSelected && table.hasFocus() ? selectionForeground: foreground);
                }
                return label;
            }
        }
    } // class WayBillsCellRenderer








    //============================================================================================
    // WIDGETS
    //============================================================================================

    // --- Toolbar Area ---

    protected ToolButton addWaybillButton;
    /**
     * Enabled only while the selected waybill is ACTIVE and the user can edit. It is hidden in
     * personal mode.
     */
    protected ToolButton closeWaybillButton;
    protected ToolButton deleteWaybillButton;
    protected ToolButton refreshButton;

    // --- Table and Info Area ---

    protected JTable wayBillsTable;
    /**
     * Typed as AbstractTableModel so that fireTableDataChanged and fireTableStructureChanged can
     * be called on it directly.
     */
    protected AbstractTableModel wayBillsTableModel;
    /**
     * Kept as a field so onTransportTypeChanged can swap between the official and personal column
     * sets.
     */
    protected WayBillsColumnModel wayBillsColumnModel;

    /**
     * Hidden whenever no waybill is selected (updateInfoPanel).
     */
    protected JPanel infoPanel;

    /**
     * Holds the editable number and comment plus commit and rollback. Hidden in personal mode.
     */
    protected JPanel waybillPanel;
    /**
     * Holds an Integer value through the NumberFormatter built in the constructor.
     * commitWaybillChanges casts its value to Integer for that reason.
     */
    protected JFormattedTextField waybillNumber;
    protected JTextField          waybillStatus;
    protected JTextField          waybillDatecre;
    protected JTextField          waybillDateact;
    protected JTextField          waybillDatefin;
    /**
     * Editable comment. Its document listener marks the waybill as modified.
     */
    protected RestrictedArea      waybillComment;
    protected JButton             waybillCommitButton;
    protected JButton             waybillRollbackButton;

    protected JTextField autoNumber;
    protected JTextField autoModel;
    protected JTextArea  autoComment;

    protected JTextField  personNumber;
    protected JTextField  personName;
    protected JTextField  personPosition;
    protected JTextArea   personComment;
    protected JLabel      personPhoto;

    // --- Sort and Filter Panels ---

    protected JPanel sortPanel;
    protected JPanel filterPanel;

    protected FilterableComboBox sortMode;
    protected FilterableComboBox sortDirection;
    protected FilterableComboBox filteringMode;

    protected JLabel fromDateLabel;
    protected JLabel toDateLabel;
    protected SpnxDatePicker fromDate;
    protected SpnxDatePicker toDate;
    protected SpnxTimePicker fromTime;
    protected SpnxTimePicker toTime;
    protected JButton filterButton;

    protected JRadioButton officialTransportButton;
    protected JRadioButton personalTransportButton;

    // --- Data ---

    protected BufferedImage defaultPhoto;

    /**
     * Null while the tab is unfocused. It is created in updateCachedData and released in
     * disposeCachedData, and table callbacks check for null.
     */
    protected WayBillsHolder wayBillsHolder;

    /**
     * Lets onFocusLost act only once per focus period.
     */
    protected boolean hasFocus;

    /**
     * The waybill shown in the info panel and targeted by commit, rollback, close and delete.
     * selectWaybill sets it and clears it to null when the waybill is not in the current filtered
     * list.
     */
    protected WayBill waybill;

    /**
     * Set by the first edit to the number or comment after a load. Cleared by commit or rollback.
     */
    protected boolean isModified                   = false;
    /**
     * Raised while code fills fields or combo boxes itself, so the document listener and combo
     * listeners ignore those changes.
     */
    protected boolean suppressModificationEvents   = false;
    /**
     * Raised while code changes the table selection itself, so onTableSelectionChanged does not
     * re-enter.
     */
    protected boolean suppressSelectionChange      = false;

    /**
     * Official-mode filter, sort and direction choices. They are saved on the switch to personal
     * mode, where fixed values are forced, and restored on the switch back.
     */
    protected Object filteringModeSave;
    protected Object sortModeSave;
    protected Object sortDirectionSave;

    /**
     * Also handed to the holder and concatenated into SQL as a TYPE value in the insert and in
     * isItemSuitable.
     */
    protected WayBillsHolder.TransportType transportType = WayBillsHolder.TransportType.OFFICIAL;


    /**
     * Read once from the active user's flags. It controls the add button and the enabled state of
     * the info panel, close and delete.
     */
    private final boolean canEdit;


    //============================================================================================
    // Constructor
    //============================================================================================

    public AutoParkTab()
    {
        // BorderLayout regions: toolbar at NORTH, table side at WEST, info panel at CENTER.
        setLayout( new BorderLayout() );

        canEdit = ActiveUser.getFlag("USER_T_AUTOPARK_EDIT");

        // The font is taken before any child is added, so it is the tab's inherited default.
        plainFont = getFont();
        boldFont = plainFont.deriveFont(Font.BOLD);


        // === Toolbar Area ===
        //--------------------------------------------------------------------------------------------
        JPanel topPanel = new JPanel();
        topPanel.setPreferredSize( new Dimension( 1000, 50 ) );
        // The toolbar uses absolute positioning, so each button sets its own bounds (40x40, spaced
        // at x = 10, 60, 110, 250).
        topPanel.setLayout( null );
        topPanel.setBorder( BorderFactory.createMatteBorder( 1, 0, 1, 0, Consts.LINE_COLOR ) );
        add( topPanel, BorderLayout.NORTH );


        // --- [+] -----------------------
        addWaybillButton = new ToolButton( "add-item" );
        topPanel.add( addWaybillButton );
        addWaybillButton.setBounds( 10, 5, 40, 40 );
        addWaybillButton.setToolTipText( Common.getStr( "AutoParkTab.Buttons.addWaybill.Temp" ) );
        addWaybillButton.setFocusPainted( false );
        addWaybillButton.addActionListener( event -> onAddWaybillClick() );
        // Only the add button depends on canEdit here. Close and delete are set by updateInfoPanel
        // at the end of the constructor and whenever the selection changes.
        addWaybillButton.setEnabled(canEdit);



        // --- Close Waybill -----------------------
        closeWaybillButton = new ToolButton( "action3" );
        topPanel.add( closeWaybillButton );
        closeWaybillButton.setBounds( 60, 5, 40, 40 );
        closeWaybillButton.setToolTipText( Common.getStr( "AutoParkTab.Buttons.closeWaybill" ) );
        closeWaybillButton.setFocusPainted( false );
        closeWaybillButton.addActionListener( event -> onCloseWaybillClick() );


        // --- [-] -----------------------
        deleteWaybillButton = new ToolButton( "del-item" );
        topPanel.add( deleteWaybillButton );
        deleteWaybillButton.setBounds( 110, 5, 40, 40 );
        deleteWaybillButton.setToolTipText( Common.getStr( "AutoParkTab.Buttons.deleteWaybill.Temp" ) );
        deleteWaybillButton.setFocusPainted( false );
        deleteWaybillButton.addActionListener( event -> onDeleteWaybillClick() );


        // --- [Refresh] -----------------------
        refreshButton = new ToolButton( "refresh" );
        topPanel.add( refreshButton );
        refreshButton.setBounds( 250, 5, 40, 40 );
        refreshButton.setToolTipText( Common.getStr( "AutoParkTab.Buttons.refresh" ) );
        refreshButton.setFocusPainted( false );
        refreshButton.addActionListener( event -> onRefreshClick() );



        // === Left Panel ===
        //--------------------------------------------------------------------------------------------
        JPanel leftPanel = new JPanel();
        leftPanel.setPreferredSize( new Dimension( 450, 620 ) );
        leftPanel.setBorder(new EmptyBorder( 5, 5, 5, 5 ) );
        leftPanel.setLayout( new BorderLayout() );
        add( leftPanel, BorderLayout.WEST );


        // --- Table ---
        wayBillsTableModel = new WayBillsTableModel();
        wayBillsColumnModel = new WayBillsColumnModel();

        // Passing the column model explicitly turns off column creation from the table model. That
        // is why getColumnCount can return 0.
        wayBillsTable = new JTable( wayBillsTableModel, wayBillsColumnModel );
        // A single selection matches the single `waybill` field the info panel and actions work
        // on.
        wayBillsTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        wayBillsTable.getSelectionModel().addListSelectionListener( event -> {
            // Intermediate events are skipped while the user drags, so the handler and its save
            // prompt run once per finished change.
            if( !event.getValueIsAdjusting() )
                onTableSelectionChanged();
        } );

        JScrollPane tablePane = new JScrollPane( wayBillsTable );
        leftPanel.add( tablePane,BorderLayout.CENTER );


        // ---------- `type` Panel ----------
        JPanel typePanel = new JPanel();
        typePanel.setBorder( new CompoundBorder(new EmptyBorder(0, 0, 5, 0 ),
                                                   new TitledBorder( new EtchedBorder(), Common.getStr( "AutoParkTab.TypePanel.Title" ) ) ) );
        typePanel.setPreferredSize( new Dimension( 450, 50 ) );
        leftPanel.add( typePanel, BorderLayout.NORTH );

        typePanel.setLayout( null );
        // ----- `official transport` button -----
        officialTransportButton = new JRadioButton( Common.getStr( "AutoParkTab.TypePanel.Official" ) );
        officialTransportButton.setBounds( 25, 17, 180, 20 );
        officialTransportButton.setHorizontalAlignment( SwingConstants.CENTER );
        typePanel.add( officialTransportButton );
        officialTransportButton.addActionListener( event -> onOfficialTransportSelected() );
        // ----- `personal transport` button -----
        personalTransportButton = new JRadioButton( Common.getStr( "AutoParkTab.TypePanel.Personal" ) );
        personalTransportButton.setBounds( 215, 17, 180, 20 );
        personalTransportButton.setHorizontalAlignment( SwingConstants.CENTER );
        typePanel.add( personalTransportButton );
        personalTransportButton.addActionListener( event -> onPersonalTransportSelected() );

        // The group makes the two radio buttons mutually exclusive. setSelected does not fire
        // ActionListeners, so marking official as the initial choice does not call
        // onOfficialTransportSelected.
        ButtonGroup butGroup1 = new ButtonGroup();
        butGroup1.add( officialTransportButton );
        butGroup1.add( personalTransportButton );
        officialTransportButton.setSelected( true );


        // ---------- Bottom Panel ----------
        JPanel bottomPanel = new JPanel();
        leftPanel.add( bottomPanel, BorderLayout.SOUTH );
        bottomPanel.setLayout( new BoxLayout( bottomPanel, BoxLayout.X_AXIS ) );
        // ----- Sort Panel -----
        sortPanel = new JPanel();
        sortPanel.setBorder( new TitledBorder( new EtchedBorder(), Common.getStr( "AutoParkTab.SortPanel.Title" ) ) );
        Dimension size = new Dimension( 150, 115 );
        sortPanel.setPreferredSize( size );
        sortPanel.setMinimumSize( size );
        sortPanel.setMaximumSize( size );
        bottomPanel.add( sortPanel );
        sortPanel.setLayout( null );
        // ========== `Mode` Label ==========
        JLabel sortModeLabel = new JLabel( Common.getStr( "AutoParkTab.SortPanel.SortMode" ) );
        sortModeLabel.setBounds( 12, 15, 125, 20 );
        sortModeLabel.setHorizontalAlignment( SwingConstants.CENTER );
        sortPanel.add( sortModeLabel );
        // ========== `Mode` Combo Box ==========
        sortMode = new FilterableComboBox();
        sortMode.setBounds( 12, 35, 125, 20 );
        // Offered sort keys. BY_DATE is the default, and personal mode forces BY_NAME.
        sortMode.addItem( WayBillsHolder.SortMode.BY_STATUS );
        sortMode.addItem( WayBillsHolder.SortMode.BY_DATE );
        sortMode.addItem( WayBillsHolder.SortMode.BY_AUTO );
        sortMode.addItem( WayBillsHolder.SortMode.BY_NAME );
        sortMode.addItem( WayBillsHolder.SortMode.BY_NUMBER );
        sortMode.setSelectedItem( WayBillsHolder.SortMode.BY_DATE );
        sortPanel.add( sortMode );
        // Items and the default are added before this listener is attached, so filling the box
        // does not reach the handler. The flag covers the selections onTransportTypeChanged sets
        // later.
        sortMode.addActionListener( event -> {
            if( !suppressModificationEvents )
                onSortModeChanged();
        } );
        // ========== `Direction` Label ==========
        JLabel sortDirectionLabel = new JLabel( Common.getStr( "AutoParkTab.SortPanel.SortDirection" ) );
        sortDirectionLabel.setBounds( 12, 62, 125, 20 );
        sortDirectionLabel.setHorizontalAlignment( SwingConstants.CENTER );
        sortPanel.add( sortDirectionLabel );
        // ========== `Direction` Combo Box ==========
        sortDirection = new FilterableComboBox();
        sortDirection.setBounds( 12, 82, 125, 20 );
        sortDirection.addItem( WayBillsHolder.SortDirection.ASCENDING );
        sortDirection.addItem( WayBillsHolder.SortDirection.DESCENDING );
        // Descending by default, so with BY_DATE the newest waybills come first.
        sortDirection.setSelectedItem( WayBillsHolder.SortDirection.DESCENDING );
        sortPanel.add( sortDirection );
        sortDirection.addActionListener( event -> {
            if( !suppressModificationEvents )
                onSortDirectionChanged();
        } );
        // ----- Filter Panel -----
        filterPanel = new JPanel();
        filterPanel.setBorder( new TitledBorder( new EtchedBorder(), Common.getStr( "AutoParkTab.FilterPanel.Title" ) ) );
        size = new Dimension( 292, 115 );
        filterPanel.setPreferredSize( size );
        filterPanel.setMinimumSize( size );
        filterPanel.setMaximumSize( size );
        bottomPanel.add( filterPanel );
        filterPanel.setLayout( null );
        // ========== `Mode` Label ==========
        JLabel filteringModeLabel= new JLabel( Common.getStr( "AutoParkTab.FilterPanel.FilteringMode" ) );
        filteringModeLabel.setBounds( 2, 25, 50, 20 );
        filteringModeLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        filterPanel.add( filteringModeLabel );
        // ========== `Mode` Combo Box ==========
        filteringMode = new FilterableComboBox();
        filteringMode.setBounds( 57, 25, 120, 20 );
        // ALL_OPEN needs no dates. PERIOD shows the date and time pickers below
        // (onFilteringModeChanged).
        filteringMode.addItem( WayBillsHolder.FilteringMode.ALL_OPEN );
        filteringMode.addItem( WayBillsHolder.FilteringMode.PERIOD );
        filterPanel.add( filteringMode );
        // Changing the mode only toggles picker visibility. The filter is applied only when the
        // Filter button is pressed.
        filteringMode.addActionListener( event -> {
            if( !suppressModificationEvents )
                onFilteringModeChanged();
        } );
        // ========== `From-Date` Label ==========
        fromDateLabel = new JLabel( Common.getStr( "AutoParkTab.FilterPanel.FromDate" ) );
        fromDateLabel.setBounds( 2, 50, 50, 25 );
        fromDateLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        filterPanel.add( fromDateLabel );
        // ========== `From-Date` Date Picker ==========
        fromDate = new SpnxDatePicker( true, false );
        fromDate.setBounds( 57, 50, 120, 25 );
        filterPanel.add( fromDate );
        // === `From-Date` Time Picker ===
        fromTime = new SpnxTimePicker( true, false );
        fromTime.setBounds( 182, 50, 102, 25 );
        // The period starts at 00:00 and ends at 23:59 by default, so the same date in both
        // pickers covers that whole day.
        fromTime.setSelectedTime( 0, 0 );
        filterPanel.add( fromTime );
        // ========== `To-Date` Label ==========
        toDateLabel = new JLabel( Common.getStr( "AutoParkTab.FilterPanel.ToDate" ) );
        toDateLabel.setBounds( 2, 80, 50, 25 );
        toDateLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        filterPanel.add( toDateLabel );
        // ========== `To-Date` Date Picker ==========
        toDate = new SpnxDatePicker( true, false );
        toDate.setBounds( 57, 80, 120, 25 );
        filterPanel.add( toDate );
        // === `To-Date` Time Picker ===
        toTime = new SpnxTimePicker( true, false );
        toTime.setBounds( 182, 80, 102, 25 );
        toTime.setSelectedTime( 23, 59 );
        filterPanel.add( toTime );
        // ========== `Filter` Button ==========
        filterButton = new JButton( Common.getStr( "AutoParkTab.FilterPanel.FilterButton" ) );
        filterButton.setBounds( 182, 25, 102, 20 );
        filterPanel.add( filterButton );
        // Applies the filter in non-silent mode, so an invalid period shows an error instead of
        // being replaced.
        filterButton.addActionListener( event -> onFilterClick() );




        // === Info Area === (center)
        //--------------------------------------------------------------------------------------------
        infoPanel = new JPanel();
        // A vertical box that stacks the person, vehicle and waybill panels, each left-aligned
        // with a fixed size.
        infoPanel.setLayout( new BoxLayout( infoPanel, BoxLayout.Y_AXIS ) );
        infoPanel.setBorder( new EmptyBorder( 5, 5, 3, 5 ) );
        add( infoPanel, BorderLayout.CENTER);


        // ============ `person properties` panel ==============
        JPanel personPanel = new JPanel();
        personPanel.setLayout( null );
        personPanel.setBorder( new TitledBorder( new EtchedBorder(),
                                                    Common.getStr( "AutoParkTab.PersonPanel.Title" ) ) );
        size = new Dimension( 400, 190 );
        personPanel.setMaximumSize( size );
        personPanel.setPreferredSize( size );
        personPanel.setMinimumSize( size );
        personPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
        infoPanel.add( personPanel );
        // --- Person Table ID ---
        personNumber = new TextFieldWithContextMenu();
        personNumber.setBounds( 10, 25, 95, 20 );
        // Person fields are display-only and are filled from the PERSONAL table in
        // updateInfoPanel.
        personNumber.setEditable( false );
        personNumber.setHorizontalAlignment( SwingConstants.CENTER );
        personPanel.add( personNumber );
        // --- Person Name ---
        personName = new TextFieldWithContextMenu();
        personName.setBounds( 110, 25, 280, 20 );
        personName.setEditable( false );
        personName.setHorizontalAlignment( SwingConstants.CENTER );
        personPanel.add( personName );
        // --- Person Position ---
        personPosition = new TextFieldWithContextMenu();
        personPosition.setBounds( 10, 50, 245, 20 );
        personPosition.setEditable( false );
        personPosition.setHorizontalAlignment( SwingConstants.CENTER );
        personPanel.add( personPosition );
        // ===== Person Comment =====
        personComment = new TextAreaWithContextMenu();
        personComment.setEditable( false );
        personComment.setOpaque( false );
        // Person Comment Pane
        JScrollPane personCommentPane = new JScrollPane( personComment );
        personCommentPane.setBounds( 10, 75, 245, 105 );
        personPanel.add( personCommentPane );
        // ===== Person Photo (Image Area) =====
        personPhoto = new JLabel( new ImageIcon() );
        personPhoto.setBounds( 260, 50, 130, 130 );
        personPanel.add( personPhoto );


        // ============= `auto properties` panel ===============
        JPanel autoPanel = new JPanel();
        autoPanel.setLayout( null );
        autoPanel.setBorder( new TitledBorder( new EtchedBorder(),
                                                  Common.getStr( "AutoParkTab.AutoPanel.Title" ) ) );
        size = new Dimension( 400, 145 );
        autoPanel.setMaximumSize( size );
        autoPanel.setPreferredSize( size );
        autoPanel.setMinimumSize( size );
        autoPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
        infoPanel.add( autoPanel );
        // --- Auto Number ---
        JLabel autoNumberLabel = new JLabel( Common.getStr( "AutoParkTab.AutoPanel.Number" ) );
        autoNumberLabel.setBounds( 5, 25, 110, 20 );
        autoNumberLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        autoPanel.add( autoNumberLabel );
        autoNumber = new TextFieldWithContextMenu();
        autoNumber.setBounds( 120, 25, 270, 20 );
        // Vehicle fields are display-only. updateInfoPanel fills them from the PERSONAL row of the
        // waybill's vehicle id: NAME here, POS as the model and DESCRIPTION as the comment.
        autoNumber.setEditable( false );
        autoNumber.setHorizontalAlignment( SwingConstants.CENTER );
        autoPanel.add( autoNumber );
        // --- Auto Model ---
        JLabel autoModelLabel = new JLabel( Common.getStr( "AutoParkTab.AutoPanel.Model" ) );
        autoModelLabel.setBounds( 5, 50, 110, 20 );
        autoModelLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        autoPanel.add( autoModelLabel );
        autoModel = new TextFieldWithContextMenu();
        autoModel.setBounds( 120, 50, 270, 20 );
        autoModel.setEditable( false );
        autoModel.setHorizontalAlignment( SwingConstants.CENTER );
        autoPanel.add( autoModel );
        // --- Auto Comment ---
        JLabel xAutoCommentLabel = new JLabel( Common.getStr( "AutoParkTab.AutoPanel.Comment" ) );
        xAutoCommentLabel.setBounds( 5, 100, 110, 20 );
        xAutoCommentLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        autoPanel.add( xAutoCommentLabel );
        // Auto Comment
        autoComment = new TextAreaWithContextMenu();
        autoComment.setEditable( false );
        autoComment.setOpaque( false );
        // Auto Comment Pane
        JScrollPane autoCommentPane = new JScrollPane( autoComment );
        autoCommentPane.setBounds( 120, 75, 270, 60 );
        autoPanel.add(autoCommentPane);


        // Formatter for JFormattedTextField which can contain only integral digits
        DecimalFormat intFormat = new DecimalFormat( "#0" );
        intFormat.setMaximumIntegerDigits( 7 );
        NumberFormatter numberFormatter = new NumberFormatter( intFormat );
        numberFormatter.setValueClass( Integer.class );


        // ============ `waybill properties` panel ==============
        waybillPanel = new JPanel();
        waybillPanel.setLayout( null );
        waybillPanel.setBorder( new TitledBorder( new EtchedBorder(),
                                                     Common.getStr( "AutoParkTab.WaybillPanel.Title" ) ) );
        size = new Dimension( 400, 270 );
        waybillPanel.setMaximumSize( size );
        waybillPanel.setPreferredSize( size );
        waybillPanel.setMinimumSize( size );
        waybillPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
        infoPanel.add( waybillPanel );
        // --- Waybill Number ---
        JLabel waybillNumberLabel = new JLabel( Common.getStr( "AutoParkTab.WaybillPanel.Number" ) );
        waybillNumberLabel.setBounds( 5, 25, 110, 20 );
        waybillNumberLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        waybillPanel.add( waybillNumberLabel );
        waybillNumber = new JFormattedTextField( numberFormatter );
        // When the field loses focus, valid text is committed to the value and invalid text is
        // reverted to the last value.
        waybillNumber.setFocusLostBehavior( JFormattedTextField.COMMIT_OR_REVERT );
        waybillNumber.setBounds( 120, 25, 270, 20 );
        waybillNumber.setHorizontalAlignment( SwingConstants.LEFT );
        waybillPanel.add( waybillNumber );
        // Typing in the number marks the waybill as modified and enables commit and rollback.
        waybillNumber.getDocument().addDocumentListener( new TextFieldModificationListener() );
        // --- Waybill Status ---
        JLabel waybillStatusLabel = new JLabel( Common.getStr( "AutoParkTab.WaybillPanel.Status" ) );
        waybillStatusLabel.setBounds( 5, 50, 110, 20 );
        waybillStatusLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        waybillPanel.add( waybillStatusLabel );
        waybillStatus = new TextFieldWithContextMenu();
        waybillStatus.setBounds( 120, 50, 270, 20 );
        waybillStatus.setEditable( false );
        waybillStatus.setHorizontalAlignment( SwingConstants.LEFT );
        waybillPanel.add( waybillStatus );
        // --- Waybill Datecre ---
        JLabel waybillDatecreLabel = new JLabel( Common.getStr( "AutoParkTab.WaybillPanel.Datecre" ) );
        waybillDatecreLabel.setBounds( 5, 75, 110, 20 );
        waybillDatecreLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        waybillPanel.add( waybillDatecreLabel );
        waybillDatecre = new TextFieldWithContextMenu();
        waybillDatecre.setBounds( 120, 75, 270, 20 );
        waybillDatecre.setEditable( false );
        waybillDatecre.setHorizontalAlignment( SwingConstants.LEFT );
        waybillPanel.add(waybillDatecre );
        // --- Waybill Dateact ---
        JLabel waybillDateactLabel = new JLabel( Common.getStr( "AutoParkTab.WaybillPanel.Dateact" ) );
        waybillDateactLabel.setBounds( 5, 100, 110, 20 );
        waybillDateactLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        waybillPanel.add( waybillDateactLabel );
        waybillDateact = new TextFieldWithContextMenu();
        waybillDateact.setBounds( 120, 100, 270, 20 );
        waybillDateact.setEditable( false );
        waybillDateact.setHorizontalAlignment( SwingConstants.LEFT );
        waybillPanel.add( waybillDateact );
        // --- Waybill Datefin ---
        JLabel waybillDatefinLabel = new JLabel( Common.getStr( "AutoParkTab.WaybillPanel.Datefin" ) );
        waybillDatefinLabel.setBounds( 5, 125, 110, 20 );
        waybillDatefinLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        waybillPanel.add( waybillDatefinLabel );
        waybillDatefin = new TextFieldWithContextMenu();
        waybillDatefin.setBounds( 120, 125, 270, 20 );
        waybillDatefin.setEditable( false );
        waybillDatefin.setHorizontalAlignment( SwingConstants.LEFT );
        waybillPanel.add( waybillDatefin );
        // --- Waybill Comment ---
        JLabel waybillCommentLabel = new JLabel( Common.getStr( "AutoParkTab.WaybillPanel.Comment" ) );
        waybillCommentLabel.setBounds( 5, 150, 110, 20 );
        waybillCommentLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        waybillPanel.add( waybillCommentLabel );
        // Waybill Comment
        waybillComment = new RestrictedArea( 0, 0, 250 );
        // Waybill Comment Pane
        JScrollPane xWaybillCommentPane = new JScrollPane( waybillComment );
        xWaybillCommentPane.setBounds( 120, 150, 270, 65 );
        waybillPanel.add( xWaybillCommentPane );
        // Same modification tracking as the number field, on the comment document.
        waybillComment.getDocument().addDocumentListener( new TextFieldModificationListener() );
        // ----- Commit, Rollback buttons -----
        waybillCommitButton = new JButton( Common.getStr( "AutoParkTab.WaybillPanel.Commit" ) );
        waybillCommitButton.setBounds( 100, 230, 140, 30 );
        waybillPanel.add( waybillCommitButton );
        // Checks for duplicate numbers before writing (onWaybillCommitClick).
        waybillCommitButton.addActionListener( event -> onWaybillCommitClick() );
        waybillRollbackButton = new JButton( Common.getStr( "AutoParkTab.WaybillPanel.Rollback" ) );
        waybillRollbackButton.setBounds( 250, 230, 140, 30 );
        waybillPanel.add( waybillRollbackButton );
        // Reloads the number and comment from the database, dropping local edits.
        waybillRollbackButton.addActionListener( event -> onWaybillRollbackClick() );


        // ============ Data Initializing ============

        loadDefaultPhoto();
        updateInfoPanel();
        onFilteringModeChanged();
    }


    //============================================================================================
    // Overrides
    //============================================================================================


    @Override
    public final JPanel getTabPanel()
    {
        // The tab is the panel that MainWindow embeds.
        return this;
    }

    @Override
    public final synchronized void onFocusGet()
    {
        // Each focus reloads the personal data and waybills from the database, then redraws the
        // table and the info panel for the kept waybill.
        hasFocus = true;
        updateCachedData( true );
        refreshTable( true );
    }

    @Override
    public final synchronized void onFocusLost()
    {
        // The guard makes a second focus-lost call a no-op and ensures the cache is disposed only
        // once.
        if( hasFocus )
        {
            hasFocus = false;
            // forceRollback=true means a duplicate-number refusal rolls back instead of aborting,
            // so no pending edit survives the disposal of the cache.
            askToSaveModification( true );
            disposeCachedData(); // Free memory
        }
    }




    //============================================================================================
    // Data cache
    //============================================================================================

    protected void updateCachedData( boolean bUpdatePersonalData )
    {
        // Reloads the shared personal data holder only when asked. The table's person and vehicle
        // columns read from it.
        if( bUpdatePersonalData )
            Database.getPersonalDataHolder().updateFromDb();

        // A fresh holder gets the current sort, direction, filter and transport settings before
        // its first load. None of these refreshes, because updateFromDb follows. The filter is set
        // silently, so an invalid period falls back to ALL_OPEN without a dialog.
        if( wayBillsHolder == null )
        {
            wayBillsHolder = new WayBillsHolder( Database.getPersonalDataHolder() );
            setSortMode( false );
            setSortDirection( false );
            setFilteringMode( true, false );
            setTransportType( false );
        }
        // Runs on every call, reusing the holder when it already exists.
        wayBillsHolder.updateFromDb();
    }

    /**
     * Dropping the holder empties the table (the model returns 0 rows) until the next
     * updateCachedData.
     */
    protected void disposeCachedData()
    {
        wayBillsHolder = null;
    }




    //============================================================================================
    // Button callbacks
    //============================================================================================

    protected synchronized void onTableSelectionChanged()
    {
        // Protect against recursive listeners calls
        if( suppressSelectionChange ) return;
        // Raised before selectWaybill, whose setRowSelectionInterval would otherwise fire this
        // listener again.
        suppressSelectionChange = true;

        int row = wayBillsTable.getSelectedRow();
        WayBill waybill = null;
        // -1 means nothing is selected, for example after clearSelection on refresh. The local
        // waybill then stays null and the info panel is hidden.
        if( row != -1 )
            waybill = wayBillsHolder.getBill( row );

        // The local variable shadows the field, so the `waybill` field still holds the previous
        // waybill here. Pending edits are saved or rolled back against that one before the switch.
        askToSaveModification( true );
        // Stores the new waybill in the field, or null when the holder no longer lists it.
        selectWaybill( waybill );
        updateInfoPanel();

        suppressSelectionChange = false; // Enable recursive listeners calls
    }

    /**
     * Creates a waybill in a fixed order: resolve pending edits, check the server, pick a vehicle
     * and check it has no open waybill of this type, pick a person and check them, check the
     * server again, insert, then cache, broadcast and log. Each failing step returns before any
     * database write.
     */
    protected synchronized void onAddWaybillClick()
    {
        // --- Check current waybill saved if modified ---
        if( !askToSaveModification( false ) )
            return;

        // --- Check there is an active server connection ---
        if( Server.get().showErrorIfNotConnected() )
            return;

        PersonalSelectionFrame3 d;
        Set<Integer> autoSel;

        // --- Select auto ---
        d = new PersonalSelectionFrame3( MainWindow.get() );
        d.setTitle( Common.getStr( "AutoParkTab.addWaybill.Auto" ) );
        d.setSelectMult( false );
        d.setAllowDeps( false );
        d.setShowEmptyDeps( false );
        // For employee items, returns false when the item lacks the vehicle flag for the current
        // transport type (official or personal). Every other item returns true.
        d.setCustomFilter( new PersonalDataFilter() {
            @Override
            public boolean isFiltered( PersonalDataItem item ) {
                if( transportType == WayBillsHolder.TransportType.OFFICIAL )
                {
                    if( item.isEmp() && !item.isAutoOfficial() )
                        return false;
                }
                else // Personal
                {
                    if( item.isEmp() && !item.isAutoPersonal() )
                        return false;
                }
                return true;
            }
        } );
        if( !d.execute() )
            return; // user canceled dialog
        // setSelectMult(false) limits the result to one id, which the iterator's first next()
        // takes.
        autoSel = d.getResult();
        Iterator<Integer> iter = autoSel.iterator();
        int autoId                  = iter.next();
        PersonalDataItem autoItem   = Database.getPersonalDataHolder().getById( autoId );

        // A null means the chosen id is unknown to the personal data holder, so nothing is
        // created.
        if( autoItem == null )
            return; // Dialog returned wrong data

        // Fails when the item is not an employee or already has an open waybill of the current
        // type. The error text depends on the mode.
        if( !isItemSuitable( autoId, true ) )
        {
            if( transportType == WayBillsHolder.TransportType.OFFICIAL )
                Common.error(MainWindow.get(), Common.getStr("AutoParkTab.addWaybill.Error.AutoAlreadyUsed.Temp"));
            else
                Common.error(MainWindow.get(), Common.getStr("AutoParkTab.addWaybill.Error.AutoAlreadyUsed.Perm"));
            return;
        }

        // --- Select person ---
        d = new PersonalSelectionFrame3( MainWindow.get() );
        d.setTitle( Common.getStr( "AutoParkTab.addWaybill.Person" ) );
        d.setSelectMult( false );
        d.setAllowDeps( false );
        // The person picker excludes departments, vehicles, guests and QR items. This prevents
        // choosing a vehicle as the driver.
        d.setAllowAuto( false );
        d.setAllowGuest( false );
        d.setShowEmptyDeps( false );
        d.setAllowQr( false );
        if( !d.execute() )
            return; // user canceled dialog
        Set<Integer> personSel  = d.getResult();
        iter                    = personSel.iterator();
        int personId            = iter.next();

        // In personal mode any employee passes. In official mode the person must have no open
        // official waybill.
        if( !isItemSuitable( personId, false ) )
        {
            Common.error(MainWindow.get(), Common.getStr("AutoParkTab.addWaybill.Error.PersonAlreadyUsed"));
            return;
        }

        // --- Check there is an active server connection ---
        if( Server.get().showErrorIfNotConnected() )
            return;

        // --- Add to the DB ---
        SqlConnection sqlConnection = null;
        // Creation time comes from the client clock. Timestamp.toString gives the "yyyy-mm-dd
        // hh:mm:ss.f" text placed in quotes in the insert.
        Timestamp date  = new Timestamp( new Date().getTime() );
        int number      = 0;
        int id          = -1;

        try
        {
            sqlConnection = SqlPool.alloc();
            // Only official waybills are numbered. The new number is the NUM of the TEMP waybill
            // with the highest ID plus one. For example, if the newest has NUM 41, the new one
            // gets 42. With no rows or a non-positive result the number starts at 1. Personal
            // waybills keep number 0.
            if( transportType == WayBillsHolder.TransportType.OFFICIAL )
            {
                String query = "SELECT NUM FROM WAYBILLS WHERE TYPE = 'TEMP' AND ID = " +
                               "(SELECT MAX(ID) FROM WAYBILLS WHERE TYPE = 'TEMP')";

                ResultSet result = sqlConnection.query( query );
                try
                {
                    if( result.next() )
                        number = result.getInt( "num" ) + 1;
                    if( number < 1 )
                        number = 1;
                }
                catch( SQLException xE )
                {
                    fireDbAccessError( "onAddWaybillClick", xE );
                }
            }

            // transportType is concatenated through its toString as the TYPE value.
            String query = "INSERT INTO WAYBILLS (TYPE, NUM, AUTO_ID, PERSON_ID, DATECRE) VALUES (" +
                           transportType + ", " + number + ", " + autoId + ", " + personId + ", '" +
                           date + "')";

            try
            {
                sqlConnection.update( query );
                // Reads the generated ID so the cache, the broadcast and later queries use the
                // database key.
                id = sqlConnection.queryLastAutoId( "waybills" );
            }
            catch( SQLException xE )
            {
                fireDbAccessError( "onAddWaybillClick", xE );
            }
        }
        catch( SQLException xE )
        {
            fireDbAccessError( "onAddWaybillClick", xE );
        }
        finally
        {
            SqlPool.release( sqlConnection );
        }

        // --- Add to the cache ---
        waybill = new WayBill( id, number, autoId, personId, date );

        // --- Notify other clients ---
        Message message = new Message();
        message.waybillAddAsync( id );
        // Other clients are told the ID so they can load the new waybill.
        Server.get().sendAsync( message );

        // Added to the local cache directly instead of reloading the whole list from the database.
        wayBillsHolder.addWaybill( waybill );
        refreshTable( true );

        // --- log into user log ----
        UserLog.logEmp( personId, Common.getStr( "UserLog.waybills.addTemp", autoItem.name ) );
    }

    /**
     * Closes the selected waybill by setting DATEFIN. The button is enabled only for ACTIVE
     * waybills, and the database row is checked again before writing.
     */
    protected synchronized void onCloseWaybillClick()
    {
        // Confirmation text depends on the transport type
        String text;
        if( transportType == WayBillsHolder.TransportType.OFFICIAL )
            text = Common.getStr("AutoParkTab.closeWaybill.Text.Temp");
        else
            text = Common.getStr( "AutoParkTab.closeWaybill.Text.Perm" );

        // --- Check there is an active server connection ---
        if( Server.get().showErrorIfNotConnected() )
            return;

        // The user must confirm and pending edits must be resolved. If askToSaveModification
        // returns false (a refused duplicate number), nothing is closed.
        if( Common.askConfirm( MainWindow.get(), text,
                Common.getStr( "AutoParkTab.closeWaybill.Title" ) ) )
            if( askToSaveModification( false ) )
            {
                // --- Check there is an active server connection ---
                if( Server.get().showErrorIfNotConnected() )
                    return;

                // --- Check the waybill does really exist and is not closed ---
                SqlConnection sqlConnection = null;
                String sQuery = "SELECT DATEACT, DATEFIN FROM WAYBILLS WHERE ID = " + waybill.getId();
                try
                {
                    sqlConnection = SqlPool.alloc();

                    ResultSet result    = sqlConnection.query( sQuery );
                    // The row is read fresh because another client may have deleted, activated or
                    // closed it since the cache was loaded. The early returns still release the
                    // connection through the finally block.
                    boolean bFoundWb    = result.next();
                    if( !bFoundWb )
                    {
                        Common.error( MainWindow.get(), Common.getStr( "AutoParkTab.closeWaybill.waybillNotExists" ) );
                        return;
                    }
                    Timestamp dateAct = result.getTimestamp( "dateact" );
                    Timestamp dateFin = result.getTimestamp( "datefin" );
                    // A waybill without DATEACT has not been activated and cannot be closed. One
                    // with DATEFIN is already closed.
                    if( dateAct == null )
                    {
                        Common.error( MainWindow.get(), Common.getStr( "AutoParkTab.closeWaybill.waybillNotAct" ) );
                        return;
                    }
                    if( dateFin != null )
                    {
                        Common.error( MainWindow.get(), Common.getStr( "AutoParkTab.closeWaybill.waybillFin" ) );
                        return;
                    }
                    Timestamp date = new Timestamp( new Date().getTime() );

                    // DB operation
                    sQuery = "UPDATE WAYBILLS SET DATEFIN = '" + date +
                             "' WHERE ID = " + waybill.getId() + " AND DATEFIN IS NULL";
                    sqlConnection.update( sQuery );
                }
                catch( SQLException xE )
                {
                    fireDbAccessError( "onCloseWaybillClick", xE );
                }
                finally
                {
                    SqlPool.release( sqlConnection );
                }

                // cache data operation
                waybill.setStatus( WayBill.Status.CLOSED );

                // notify other clients
                Message message = new Message();
                message.waybillChaAsync( waybill.getId() );
                Server.get().sendAsync( message );

                // The holder is told which position changed so it can re-sort or re-filter before
                // the table redraws.
                wayBillsHolder.notifyWaybillChangedByIndex( wayBillsTable.getSelectedRow() );
                refreshTable( true );

                // log into the user log
                UserLog.log( Common.getStr( "UserLog.waybills.closedTemp", waybill.getNumber() ) );
            }
    }

    /**
     * Deletes the selected waybill after the user confirms and pending edits are resolved. The
     * database row goes first, then the log entry, the broadcast and the cache update.
     */
    protected synchronized void onDeleteWaybillClick()
    {
        // --- Check there is an active server connection ---
        if( Server.get().showErrorIfNotConnected() )
            return;

        if( Common.askConfirm( MainWindow.get(), Common.getStr( "AutoParkTab.deleteWaybill.Text" ),
                                                        Common.getStr( "AutoParkTab.deleteWaybill.Title" ) ) )
            if( askToSaveModification( false ) )
            {
                // --- Check there is an active server connection ---
                if( Server.get().showErrorIfNotConnected() )
                    return;

                // --- delete from the DB ---
                SqlConnection sqlConnection = null;
                try
                {
                    sqlConnection = SqlPool.alloc();

                    String query = "DELETE FROM WAYBILLS WHERE ID = " + waybill.getId();
                    sqlConnection.update( query );

                    /*Check it was personal transport*/
                    boolean wbTemp = true;
                    int autoId = waybill.getAutoId();

                    // The log wording depends on the vehicle. A known vehicle without the official
                    // flag is logged with its name as a personal waybill. An official or unknown
                    // vehicle is logged with the waybill number.
                    PersonalDataItem autoItem = Database.getPersonalDataHolder().getById( autoId );
                    if( autoItem != null )
                        wbTemp = autoItem.isAutoOfficial();

                    if( !wbTemp && autoItem != null )
                    {
                        UserLog.log( Common.getStr( "UserLog.waybills.delPerm", autoItem.name ) );
                    }
                    else
                    {
                        UserLog.log( Common.getStr( "UserLog.waybills.delTemp", waybill.getNumber() ) );
                    }


                    // --- Notify other clients ---
                    Message message = new Message();
                    message.waybillDelAsync( waybill.getId() );
                    Server.get().sendAsync( message );
                    // --- delete from the cache data ---
                    wayBillsHolder.removeWaybill( wayBillsTable.getSelectedRow() );
                    // The deleted waybill is no longer in the holder, so selectWaybill clears the
                    // field and the info panel is hidden here already.
                    refreshTable( true );
                    waybill = null;
                }
                catch( SQLException e )
                {
                    // A database error here is only logged. The cache, the broadcast and the log
                    // entry are skipped because they come after the failing statement.
                    Common.logException( e );
                }
                finally
                {
                    SqlPool.release( sqlConnection );
                }
            }
   }

    protected synchronized void onRefreshClick()
    {
        // Refresh is cancelled only when the user chose to save and then refused a duplicate
        // number. The edits stay in place.
        if( !askToSaveModification( false ) )
            return;

        // Reloads the personal data and waybills, and refreshTable reselects the current waybill.
        updateCachedData( true );
        refreshTable( true );


        // Clearing the selection afterwards fires the selection listener, which clears `waybill`
        // and hides the info panel.
        wayBillsTable.getSelectionModel().clearSelection();

    }

    protected synchronized void onWaybillCommitClick()
    {
        // --- If other waybill with this number exists ---
        if(checkDuplicateNumber())
            if(!Common.askConfirm(MainWindow.get(),
                    Common.getStr("AutoParkTab.duplicateNumber.Text"), Common.getStr("AutoParkTab.duplicateNumber.Title")))
                return;
        commitWaybillChanges();
    }

    protected synchronized void onWaybillRollbackClick()
    {
        rollbackWaybillChanges();
    }

    protected synchronized void onSortModeChanged()
    {
        // Edits are resolved first because the re-sort moves rows. forceRollback=true means a
        // refused duplicate rolls back instead of blocking the sort.
        askToSaveModification( true );
        // refreshTable(false) keeps the info panel as it is, because only the row order changed.
        setSortMode( true );
    }

    protected synchronized void onSortDirectionChanged()
    {
        askToSaveModification( true );
        setSortDirection( true );
    }

    protected synchronized void onFilteringModeChanged()
    {
        // Only toggles the period widgets. The holder's filter changes only through onFilterClick
        // or a mode switch.
        boolean bVisible = filteringMode.getSelectedItem() == WayBillsHolder.FilteringMode.PERIOD;
        fromDate.setVisible( bVisible );
        fromTime.setVisible( bVisible );
        fromDateLabel.setVisible( bVisible );
        toDate.setVisible( bVisible );
        toTime.setVisible( bVisible );
        toDateLabel.setVisible( bVisible );
    }

    protected synchronized void onFilterClick()
    {
        if( !askToSaveModification( false ) )
            return;

        // Non-silent, so an invalid period shows an error and leaves the holder's filter
        // unchanged. A valid one is applied and the table refreshed.
        setFilteringMode( false, true );
    }

    protected synchronized void onOfficialTransportSelected()
    {
        // The radio button fires on every click, even on the already selected option. The guard
        // makes a repeated click a no-op.
        if( transportType != WayBillsHolder.TransportType.OFFICIAL )
        {
            askToSaveModification( true );
            transportType = WayBillsHolder.TransportType.OFFICIAL;
            onTransportTypeChanged( true );
        }
    }

    protected synchronized void onPersonalTransportSelected()
    {
        if( transportType != WayBillsHolder.TransportType.PERSONAL )
        {
            askToSaveModification( true );
            transportType = WayBillsHolder.TransportType.PERSONAL;
            onTransportTypeChanged( false );
        }
    }

    /**
     * Reconfigures the whole tab for the new mode. It hides the official-only panels and the close
     * button, swaps tooltips and columns, and saves or restores the combo choices. It then pushes
     * the settings into the holder and clears the selection and info panel.
     */
    protected void onTransportTypeChanged( boolean isOfficial )
    {
        waybillPanel.setVisible( isOfficial );
        sortPanel.setVisible( isOfficial );
        filterPanel.setVisible( isOfficial );
        closeWaybillButton.setVisible( isOfficial );

        if( isOfficial )
        {
            addWaybillButton.setToolTipText( Common.getStr( "AutoParkTab.Buttons.addWaybill.Temp" ) );
            deleteWaybillButton.setToolTipText( Common.getStr( "AutoParkTab.Buttons.deleteWaybill.Temp" ) );

            wayBillsColumnModel.addColumnsOfficial();
            // The combo boxes are set from code here, so the flag keeps their listeners from
            // running the sort handlers one at a time. The settings are applied together below.
            suppressModificationEvents = true;
            // Restoring relies on the values saved when personal mode was entered. Official mode
            // can only be re-entered from personal mode, so they are always set by then.
            filteringMode.setSelectedItem( filteringModeSave );
            sortMode.setSelectedItem( sortModeSave );
            sortDirection.setSelectedItem( sortDirectionSave );
            suppressModificationEvents = false;
        }
        else
        {
            addWaybillButton.setToolTipText( Common.getStr( "AutoParkTab.Buttons.addWaybill.Perm" ) );
            deleteWaybillButton.setToolTipText( Common.getStr( "AutoParkTab.Buttons.deleteWaybill.Perm" ) );

            wayBillsColumnModel.addColumnsPersonal();
            filteringModeSave = filteringMode.getSelectedItem();
            sortModeSave = sortMode.getSelectedItem();
            sortDirectionSave = sortDirection.getSelectedItem();

            suppressModificationEvents = true;
            // Personal mode always shows all open waybills sorted by name, ascending. The sort and
            // filter panels are hidden, so the user cannot change this.
            filteringMode.setSelectedItem( WayBillsHolder.FilteringMode.ALL_OPEN );
            sortMode.setSelectedItem( WayBillsHolder.SortMode.BY_NAME );
            sortDirection.setSelectedItem( WayBillsHolder.SortDirection.ASCENDING );
            suppressModificationEvents = false;
        }

        // Silent filtering, so an invalid saved period falls back to ALL_OPEN without a dialog.
        // Only setTransportType asks the holder to refresh.
        setFilteringMode( true, false );
        setSortMode( false );
        setSortDirection( false );
        setTransportType( true );

        // A structure change makes JTable clear its selection. The flag stops that from reaching
        // onTableSelectionChanged, which would prompt and reload for a waybill that is being
        // dropped.
        suppressSelectionChange = true;
        wayBillsTableModel.fireTableStructureChanged();
        suppressSelectionChange = false;

        // No waybill stays selected across a mode switch, so the info panel is hidden.
        waybill = null;
        updateInfoPanel();
    }




    //============================================================================================
    // Compound actions
    //============================================================================================

    protected void setFilteringMode( boolean isSilent, boolean doRefresh )
    {
        // Turns the combo choice and pickers into a holder filter. ALL_OPEN passes null dates.
        // PERIOD needs a valid start and end, and the end must be strictly later than the start.
        // For example, 10:00 to 10:00 on the same day fails.
        Date dateBeg, dateEnd;
        dateBeg = dateEnd = null;
        boolean isOk = true;
        WayBillsHolder.FilteringMode mode = (WayBillsHolder.FilteringMode)filteringMode.getSelectedItem();

        if( mode != WayBillsHolder.FilteringMode.ALL_OPEN )
        {
            // --- Obtain From-Date ---
            dateBeg = Common.createDate( fromDate.getSelectedDate(), fromTime.getSelectedTimeAsString(), false );
            if( dateBeg == null )
            {
                if( !isSilent )
                    Common.error( MainWindow.get(), Common.getStr( "AutoParkTab.WrongFromTime" ) );
                isOk = false;
            }
            // --- Obtain To-Date ---
            if( isOk )
            {
                dateEnd = Common.createDate( toDate.getSelectedDate(), toTime.getSelectedTimeAsString(), true );
                if( dateEnd == null )
                {
                    if( !isSilent )
                        Common.error( MainWindow.get(), Common.getStr( "AutoParkTab.WrongToTime" ) );
                    isOk = false;
                }
            }
            // --- Periods Comparison ---
            if( isOk )
            {
                // Both dates are non-null here, because isOk is true only after both were built.
                if( !dateEnd.after( dateBeg ) )
                {
                    if( !isSilent )
                        Common.error( MainWindow.get(), Common.getStr( "AutoParkTab.WrongPeriod" ) );
                    isOk = false;
                }
            }
            // --- Validation ---
            if( !isOk )
            {
                if( !isSilent )
                    return;
                else
                    mode = WayBillsHolder.FilteringMode.ALL_OPEN;
            }
        }
        wayBillsHolder.applyFilter( mode, dateBeg, dateEnd, doRefresh );
        if( doRefresh )
            refreshTable( true );
    }

    /**
     * The holder re-sorts, and refreshTable(false) redraws rows and reselects the current waybill
     * without querying the info panel again.
     */
    protected final void setSortMode( boolean doRefresh )
    {
        wayBillsHolder.setSortMode( (WayBillsHolder.SortMode)sortMode.getSelectedItem(), doRefresh );
        if( doRefresh )
            refreshTable( false );
    }

    protected final void setSortDirection( boolean doRefresh )
    {
        wayBillsHolder.setSortDirection( (WayBillsHolder.SortDirection)sortDirection.getSelectedItem(), doRefresh );
        if( doRefresh )
            refreshTable( false );
    }

    /**
     * Unlike the other setters, this one never refreshes the table. Callers redraw afterwards
     * themselves.
     */
    protected final void setTransportType( boolean doRefresh )
    {
        wayBillsHolder.setTransportType( transportType, doRefresh );
    }

    /**
     * With no waybill, hides the panel and disables close and delete. Otherwise it sets button
     * states and runs three separate queries, each on its own pooled connection: the waybill's
     * dates and comment, the vehicle row and the person row from PERSONAL. It then fills the
     * fields and loads the person photo.
     */
    protected void updateInfoPanel()
    {
        if( waybill == null )
        {
            infoPanel.setVisible( false );
            closeWaybillButton.setEnabled( false );
            deleteWaybillButton.setEnabled( false );
            return;
        }
        else
        {
            infoPanel.setVisible( true );
            boolean isActive = waybill.getStatus() == WayBill.Status.ACTIVE;
            // Enables or disables every component inside the panel by canEdit first. The commit
            // and rollback lines below then override those two buttons by isModified, so this
            // order matters.
            Common.enableComponents(infoPanel, canEdit);
            // Closing requires an ACTIVE waybill (activated, not finished) and edit rights.
            closeWaybillButton.setEnabled( isActive && canEdit);
            deleteWaybillButton.setEnabled( canEdit );
            waybillCommitButton.setEnabled( isModified );
            waybillRollbackButton.setEnabled( isModified );
        }

        SqlConnection sqlConnection = null;
        String number, id, query;

        // --- Waybill dates and comment ---
        number = Integer.toString( waybill.getId() );
        // Dates and the comment are not kept in the WayBill cache, so they are read from the
        // database each time the panel is shown.
        query = "SELECT DATEACT, DATEFIN, COMMENT FROM WAYBILLS WHERE ID = " + number;

        Date dateAct, dateFin;
        dateAct = dateFin = null;
        String comment = null;

        try
        {
            sqlConnection = SqlPool.alloc();
            ResultSet result = sqlConnection.query( query );
            if( result.next() )
            {
                dateAct     = result.getTimestamp( "dateact" );
                dateFin     = result.getTimestamp( "datefin" );
                // The comment column is read as bytes and decoded by Common.bytesToStr. The
                // PERSONAL text columns below are read the same way.
                comment     = Common.bytesToStr( result.getBytes( "comment" ) );
            }
            else
                fireDbAccessError( "updateInfoPanel", "Failed to find waybill with ID = " + number );
        }
        catch( SQLException xE )
        {
            fireDbAccessError( "updateInfoPanel", xE );
        }
        finally
        {
            SqlPool.release( sqlConnection );
            sqlConnection = null;
        }

        // Setting the number and comment would fire the document listener. The flag keeps these
        // loads from marking the waybill as modified.
        suppressModificationEvents = true;

        waybillNumber.setValue( waybill.getNumber() );
        waybillStatus.setText( waybill.getStatus().toString() );
        waybillDatecre.setText( Common.dateToStrNoSec( waybill.getDateCre() ) );
        waybillDateact.setText( Common.dateToStrNoSec( dateAct ) );
        waybillDatefin.setText( Common.dateToStrNoSec( dateFin ) );
        waybillComment.setText( comment == null ? "" : comment );

        suppressModificationEvents = false;

        // Closed waybills show their number and comment read-only. OPEN and ACTIVE ones stay
        // editable.
        boolean isEditable = waybill.getStatus() != WayBill.Status.CLOSED;
        waybillNumber.setEditable( isEditable );
        waybillComment.setEditable( isEditable );

        // --- Font color and style for waybill status ---
        switch (waybill.getStatus())
        {
            case OPEN:
                waybillStatus.setFont(boldFont);
                waybillStatus.setForeground(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                break;
            case ACTIVE:
                waybillStatus.setFont(boldFont);
                waybillStatus.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                break;
            case CLOSED:
                waybillStatus.setFont(plainFont);
                waybillStatus.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                break;
        }


        // --- Auto number ---
        number = id = null;
        String position;
        String model = null;

        // The vehicle is a PERSONAL row: NAME is shown as the vehicle number, POS as the model and
        // DESCRIPTION as the comment.
        id = Integer.toString( waybill.getAutoId() );
        query = "SELECT NAME, POS, DESCRIPTION FROM PERSONAL WHERE ID = " + id;
        try
        {
            sqlConnection = SqlPool.alloc();
            ResultSet result = sqlConnection.query( query );
            if( result.next() )
            {
                number      = Common.bytesToStr( result.getBytes( "name" ) );
                model       = Common.bytesToStr( result.getBytes( "pos" ) );
                comment     = Common.bytesToStr( result.getBytes( "description" ) );
            }
            else
                fireDbAccessError( "updateInfoPanel", "Failed to find auto with ID = " + id );
        }
        catch( SQLException xE )
        {
            fireDbAccessError( "updateInfoPanel", xE );
        }
        finally
        {
            SqlPool.release( sqlConnection );
            sqlConnection = null;
        }

        autoNumber.setText( number == null ? "" : number );
        autoModel.setText( model == null ? "" : model );
        autoComment.setText( comment == null ? "" : comment );



        // --- Person name and id ---
        String name = number = position = null;
        // The person's NAME, TABID, POS and DESCRIPTION are read from the same table. TABID fills
        // the number field.
        id = Integer.toString( waybill.getPersonId() );
        query = "SELECT NAME, TABID, POS, DESCRIPTION FROM PERSONAL WHERE ID = " + id;
        try
        {
            sqlConnection = SqlPool.alloc();
            ResultSet result = sqlConnection.query( query );
            if( result.next() )
            {
                name        = Common.bytesToStr( result.getBytes( "name" ) );
                number      = Common.bytesToStr( result.getBytes( "tabid" ) );
                position    = Common.bytesToStr( result.getBytes( "pos" ) );
                comment     = Common.bytesToStr( result.getBytes( "description" ) );
            }
            else
                fireDbAccessError( "updateInfoPanel", "Failed to find person with ID = " + id );
        }
        catch( SQLException xE )
        {
            fireDbAccessError( "updateInfoPanel", xE );
        }
        finally
        {
            SqlPool.release( sqlConnection );
        }

        // --- Person ---
        personName.setText( name == null ? "" : name );
        personNumber.setText( number == null ? "" : number );
        personPosition.setText( position == null ? "" : position );
        personComment.setText( comment == null ? "" : comment );

        // --- Person Photos Icon ---
        SQLImage dstImg;
        // Builds a preview of the person's photo sized to the label. defaultPhoto is passed as the
        // fallback image.
        dstImg = SQLImage.getPreviewPhoto( waybill.getPersonId(),
                personPhoto.getSize(),
                defaultPhoto );
        ImageIcon imageIcon = new ImageIcon( dstImg.getImage() );
        personPhoto.setIcon( imageIcon );
    }

    /**
     * JTable clears its selection when data changes, so after firing, the current waybill is
     * selected again. If the flag is already raised, the caller owns the selection handling, so
     * only the data event is fired.
     */
    protected void refreshTable( boolean updateInfoPanel )
    {
        if( suppressSelectionChange )
        {
            wayBillsTableModel.fireTableDataChanged();
        }
        else
        {
            suppressSelectionChange = true;
            wayBillsTableModel.fireTableDataChanged();
            // The selection change triggered here is ignored by onTableSelectionChanged because
            // the flag is raised.
            selectWaybill(waybill);
            if( updateInfoPanel)
                updateInfoPanel();
            suppressSelectionChange = false;
        }
    }

    /**
     * Looks the waybill up in the holder's current filtered and sorted list. The parameter shadows
     * the field, and the field ends up as the parameter or null.
     */
    protected void selectWaybill( WayBill waybill )
    {
        int index = wayBillsHolder.indexOf( waybill );
        // -1 covers a null argument, a waybill removed from the cache, or one excluded by the
        // current filter. The info panel then has nothing to show.
        if( index == -1 )
            waybill = null;
        else
            wayBillsTable.setRowSelectionInterval( index, index );
        this.waybill = waybill;
    }

    protected void commitWaybillChanges()
    {
        if( Server.get().showErrorIfNotConnected() )
            return;

        SqlConnection sqlConnection = null;
        // Confirms that the row still exists before updating it. The selected dates are not used.
        String query = "SELECT DATEACT, DATEFIN FROM WAYBILLS WHERE ID = " + waybill.getId();
        boolean isOk = false;

        try
        {
            sqlConnection = SqlPool.alloc();
            ResultSet result = sqlConnection.query( query );
            if( result.next() )
                isOk = true;
        }
        catch( SQLException e )
        {
            fireDbAccessError( "onWaybillCommitClick", e );
        }
        finally
        {
            SqlPool.release( sqlConnection );
            sqlConnection = null;
        }

        if( isOk )
        {
            try
            {
                sqlConnection = SqlPool.alloc();
                // Personal waybills store an empty comment. Official ones store the comment text
                // as a bound parameter, and the number is concatenated from the field's Integer
                // value.
                if( transportType == WayBillsHolder.TransportType.PERSONAL )
                {
                    query = "UPDATE WAYBILLS SET COMMENT = '', NUM = " + waybillNumber.getValue() + " WHERE ID = " + waybill.getId();
                    sqlConnection.update(query);
                }
                else
                {
                    query = "UPDATE WAYBILLS SET COMMENT = ?, NUM = " + waybillNumber.getValue() + " WHERE ID = " + waybill.getId();
                    sqlConnection.update(query, waybillComment.getText());
                }
            }
            catch( SQLException xE )
            {
                // An update failure is only logged. The broadcast and log entry after this block
                // still run.
                Common.logException( xE );
            }
            finally
            {
                SqlPool.release( sqlConnection );
            }

            // --- Notify other clients ---
            Message message = new Message();
            message.waybillChaAsync( waybill.getId() );
            Server.get().sendAsync( message );

            UserLog.log( Common.getStr( "UserLog.waybills.cha", waybillNumber.getValue() ) );
        }
        // Runs even when the row was not found. Local edit state is cleared, and the cached number
        // takes the field value so the table shows it.
        isModified = false;
        waybillCommitButton.setEnabled( false );
        waybillRollbackButton.setEnabled( false );
        // The cast relies on the Integer value class set on the formatter.
        waybill.setNumber( (Integer)waybillNumber.getValue() );
        // Lets the holder re-sort by the possibly changed number before the refresh reselects the
        // row.
        wayBillsHolder.notifyWaybillChangedByIndex( wayBillsTable.getSelectedRow() );
        refreshTable( true );
    }

    /**
     * Restores the number and comment from the database. isModified is still true while the fields
     * are set, so setModified returns early. The flag is then cleared below.
     */
    protected void rollbackWaybillChanges()
    {
        SqlConnection sqlConnection = null;
        String query = "SELECT NUM, COMMENT FROM WAYBILLS WHERE ID = " + waybill.getId();
        try
        {
            sqlConnection = SqlPool.alloc();
            ResultSet result = sqlConnection.query( query );
            if( result.next() )
            {
                waybillComment.setText( Common.bytesToStr( result.getBytes( "comment" ) ) );
                waybillNumber.setValue( result.getInt( "num" ) );
            }
            else
                fireDbAccessError( "rollbackWaybillChanges",
                        "Failed to query comment from waybill with ID = " + waybill.getId() );
        }
        catch( SQLException xE )
        {
            fireDbAccessError( "rollbackWaybillChanges", xE );
        }
        finally
        {
            SqlPool.release( sqlConnection );
        }

        isModified = false;
        waybillCommitButton.setEnabled( false );
        waybillRollbackButton.setEnabled( false );
    }

    /**
     * Counts other official ('TEMP') waybills whose NUM equals the entered number, excluding this
     * waybill's ID. For example, editing waybill 7 to number 42 while waybill 9 has 42 gives a
     * count of 1, so the method returns true.
     */
    protected boolean checkDuplicateNumber()
    {
        if(transportType == WayBillsHolder.TransportType.PERSONAL)
            return true;

        SqlConnection sqlConnection = null;
        String query = "SELECT COUNT(*) AS CNT FROM WAYBILLS WHERE NUM = " + waybillNumber.getValue() + " AND ID != " +
                waybill.getId() + " AND TYPE = 'TEMP'";
        int count = 0;
        try
        {
            sqlConnection = SqlPool.alloc();
            ResultSet result = sqlConnection.query( query );
            if( result.next() )
                count = result.getInt( "CNT" );
            else
                fireDbAccessError( "checkDuplicateNumber",
                        "Failed to query count(*) from waybills table" );
        }
        catch( SQLException e )
        {
            fireDbAccessError( "checkDuplicateNumber", e );
        }
        finally
        {
            SqlPool.release( sqlConnection );
        }

        return count != 0;
    }

    /**
     * Returns true when the item may be used in a new waybill. It must be an employee and have no
     * open waybill (DATEFIN NULL) of the current type in the column being checked: auto_id for
     * vehicles, person_id for people.
     */
    public boolean isItemSuitable( int id, boolean isAuto)
    {
        PersonalDataItem item = Database.getPersonalDataHolder().getById( id );

        // Only employee items are allowed
        if( !item .isEmp() )
            return false;

        String column;
        if( isAuto )
            column = "auto_id";
        else
        {
            // In personal mode a person is not limited to one open waybill, so any employee passes
            // without a query.
            if( transportType == WayBillsHolder.TransportType.PERSONAL )
                return true;
            else
                column = "person_id";
        }

        SqlConnection sqlConnection = null;
        String query = "SELECT COUNT(*) AS CNT FROM WAYBILLS WHERE " + column + " = " + item.id +
                " AND DATEFIN IS NULL AND TYPE = " + transportType;

        boolean result = false;

        try
        {
            sqlConnection = SqlPool.alloc();
            ResultSet resultSet = sqlConnection.query( query );
            if( resultSet.next() )
            {
                int count = resultSet.getInt("CNT");
                // Suitable only when the count is zero. A missing result row or a database error
                // leaves the result false.
                result = (count == 0);
            }
            else
                fireDbAccessError( "AutoParkTab()",
                        "Failed to query count(*) from waybills table" );
        }
        catch( SQLException e )
        {
            fireDbAccessError( "AutoParkTab()", e );
            return result;
        }
        finally
        {
            SqlPool.release( sqlConnection );
        }
        return result;
    }

    /**
     * Copies the default employee icon into an opaque 3-byte BGR image. Transparent pixels are
     * painted black by the drawImage background color. ImageIcon loads the image fully, so the
     * width and height read here are real sizes.
     */
    protected void loadDefaultPhoto()
    {
        ImageIcon icon          = DefaultPhotoIcons.getDefaultEmpPhotoIcon();
        Image image             = icon.getImage();
        defaultPhoto            = new BufferedImage( image.getWidth( null ), image.getHeight( null ),
                                                     BufferedImage.TYPE_3BYTE_BGR );
        java.awt.Graphics graphics  = defaultPhoto.getGraphics();
        graphics.drawImage( image, 0, 0, image.getWidth( null ), image.getHeight( null ),
                            Color.BLACK, null );
    }

    /**
     * Writes the location and exception to the log, then shows the fatal database-access dialog
     * over the main window.
     */
    protected final void fireDbAccessError( String location, SQLException e )
    {
        Common.log( "[" + location + "] DB access error: " + e );
        Common.fatalError( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
    }

    /**
     * Same as the exception overload, for cases where no exception exists, such as an expected row
     * that is missing.
     */
    protected final void fireDbAccessError( String location, String message )
    {
        Common.log( "[" + location + "] DB access error: " + message );
        Common.fatalError( MainWindow.get(), Common.getStr( "Common.errorAccessingDb" ) );
    }

    //============================================================================================
    // Text Fields Modification Listener
    //============================================================================================

    class TextFieldModificationListener implements DocumentListener
    {
        /**
         * Any typed or deleted text counts as a modification.
         */
        @Override
        public void insertUpdate( DocumentEvent e ) { setModified(); }
        @Override
        public void removeUpdate( DocumentEvent e ) { setModified(); }
        /**
         * Attribute changes do not alter the text, so they are ignored.
         */
        @Override
        public void changedUpdate( DocumentEvent e ) {}

        /**
         * Only the first edit after a load does work. Later edits return early while isModified is
         * already true, and loads done from code return early through suppressModificationEvents.
         * It locks the tab monitor like the other handlers.
         */
        protected void setModified()
        {
            synchronized( AutoParkTab.this )
            {
                if( suppressModificationEvents || isModified )
                    return;

                isModified = true;
                waybillCommitButton.setEnabled( true );
                waybillRollbackButton.setEnabled( true );
            }
        }
    }





    //============================================================================================
    // Methods
    //============================================================================================

    protected boolean askToSaveModification( boolean forceRollback  )
    {
        // If there is nothing modified, the method returns true at once. If the user agrees to
        // save, the edits are committed unless the number duplicates another official waybill and
        // the user refuses that too. A refusal rolls back when forceRollback is set, or returns
        // false so the caller aborts with the edits kept. Declining to save, or having no waybill,
        // rolls back.
        if( isModified )
        {
            if( waybill != null && Common.askConfirm( MainWindow.get(),
                          Common.getStr( "AutoParkTab.saveChanges.Text" ),
                                  Common.getStr( "AutoParkTab.saveChanges.Title" ) ) )
            {
                if(checkDuplicateNumber())
                {
                    if(Common.askConfirm(MainWindow.get(),
                            Common.getStr("AutoParkTab.duplicateNumber.Text"),
                            Common.getStr("AutoParkTab.duplicateNumber.Title")))
                    {
                        commitWaybillChanges();
                    }
                    else
                    {
                        if(!forceRollback)
                            return false;
                        rollbackWaybillChanges();
                    }
                }
                else
                    commitWaybillChanges();
            }
            else
                rollbackWaybillChanges();
        }
        // True means the caller may go on: the edits were committed, rolled back, or never
        // existed.
        return true;
    }


    @Override
    public boolean isTabDataModified()
    {
        // Lets the main window ask whether this tab holds uncommitted waybill edits.
        return isModified;
    }

    @Override
    public void discardChanges()
    {
        // Discarding reloads the number and comment from the database through the rollback path,
        // and clears isModified.
        onWaybillRollbackClick();
    }
}
