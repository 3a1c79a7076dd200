/*
 * Shows, for a scanned card, the employee's name and department, their photo and whether the date
 * in their first side parameter has passed. onTabCardRead accepts only keys whose first byte is
 * 0x18. It reads the employee and department from the database and parses the date as yyyy-mm-dd,
 * treating a missing or unparseable date as expired. It then colours the bottom label and sets a
 * countdown of 15. A shared timer calls onTimer every second, and when the countdown, guarded by
 * lock, reaches zero, displayNoEmp restores the waiting state. The split divider position is saved
 * to the session on every move and restored when the tab is built.
 */
package com.zennenia.tc.misc.exptimevalidation1;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

//------------------------------------------------------------------------------

public class ExpTimeValidationTab extends MainWindowTab
{
    //------------------------------------------------------------------------------

    public static String ICON_NAME = "icon-people.png";
    public static String ICON_TEXT = "";
    public static String TOOLTIP_TEXT = Common.getStr( "Misc.ExpTimeValidationTab.Title" );

    /**
     * Guards countdownValue, which is written by setTimer on the card-read path and by onTimer on
     * the timer's thread.
     */
    private final Object lock = new Object();
    /**
     * Seconds left before the display resets; 0 means nothing is pending.
     */
    Integer countdownValue = 0;

    //------------------------------------------------------------------------------

    public ExpTimeValidationTab()
    {
        initComponents();
    }

    //------------------------------------------------------------------------------

    private void initComponents()
    {
        setLayout( new BorderLayout() );

        // A 48-point font derived from the panel's font, shared by the text area and the bottom
        // label.
        fontPlain = getFont().deriveFont( 48f );

        // left-right splitPane
        leftRightSplitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, false );
        add( leftRightSplitPane, BorderLayout.CENTER );
        // Every divider change is passed to onLeftRightSplitMove, which stores the position in the
        // session.
        leftRightSplitPane.addPropertyChangeListener( new PropertyChangeListener()
        {
            public void propertyChange( PropertyChangeEvent evt )
            {
                if ( evt.getPropertyName().equals( "dividerLocation" ) )
                    onLeftRightSplitMove();
            }
        } );

        // Text area (left)
        textArea = new TextAreaWithContextMenu();
        textArea.setFont( fontPlain );
        textArea.setEditable( false );
        leftRightSplitPane.setLeftComponent( textArea );

        // Photo panel (right)
        photoPanel = new PhotoPanel();
        leftRightSplitPane.setRightComponent( photoPanel );

        // Bottom label
        bottomLabel = new JLabel();
        bottomLabel.setBorder( new LineBorder( ColorHandler.BorderColor.THEME_DEFAULT.getColor() ) );
        bottomLabel.setFont( fontPlain );
        bottomLabel.setOpaque( true );
        add( bottomLabel, BorderLayout.SOUTH );

        // A negative stored value is not applied, and the split pane keeps its default divider.
        int iValue = Session.getParamI( "ExpTimeValidationTab.dividerLocation" );
        if ( iValue >= 0 )
        {
            leftRightSplitPane.setDividerLocation( iValue );
        }

        // The tab starts in the waiting-for-card state.
        displayNoEmp();

         /// set timer
        TimerTask timerTask = new TimerTask() {
            public void run() { onTimer(); }
        };
        // The first run is after one second and then one runs every second; onTimer runs on the
        // thread of the timer returned by Common.getTimer.
        Common.getTimer().scheduleAtFixedRate( timerTask, 1000, 1000 );
    }

    //------------------------------------------------------------------------------

    @Override
    public JPanel getTabPanel()
    {
        return this;
    }

    //------------------------------------------------------------------------------

    @Override
    public void onFocusGet()
    {
    }

    //------------------------------------------------------------------------------

    @Override
    public void onFocusLost()
    {
    }

    //------------------------------------------------------------------------------

    @Override
    public boolean isTabDataModified()
    {
        return false;
    }

    //------------------------------------------------------------------------------

    @Override
    public void discardChanges()
    {
    }

    //------------------------------------------------------------------------------

    private void onLeftRightSplitMove()
    {
        int iValue = leftRightSplitPane.getDividerLocation();
        Session.setParam( "ExpTimeValidationTab.dividerLocation", iValue );
    }

    //------------------------------------------------------------------------------

    private void displayNoEmp()
    {
        textArea.setText( "" );
        // Passes -1 as the employee id, the value this class uses when no employee is shown.
        photoPanel.setEmp( -1, null );
        bottomLabel.setText( Common.getStr( "Misc.ExpTimeValidationTab.WaitingCard" ) );
        bottomLabel.setBackground( ColorHandler.BackgroundColor.THEME_DESKTOP.getColor() );
        bottomLabel.setForeground( ColorHandler.ForegroundColor.THEME_FONT.getColor() );
    }

    //------------------------------------------------------------------------------

    @Override
    public void onTabCardRead( String sKey, String sUid )
    {
        /// Only keys of type 0x18 are handled, others are ignored
        byte[] key = Common.strToKey( sKey );
        // Keys whose first byte is not 0x18 leave the current display untouched.
        if ( key[0] != 0x18 )
        {
            return;
        }

        /// Read emp data
        SqlConnection sqlConnection = null;
        int id;
        String name;
        String expDateStr;
        String depName;
        try
        {
            sqlConnection = SqlPool.alloc();

            // The card key is bound as a parameter; any exception from these queries or column
            // reads, including a card with no matching employee, goes to the catch below, which
            // returns to the waiting display.
            try (ResultSet personalResultSet =  sqlConnection.query(
                    "SELECT ID, PARENT_ID, NAME, " +
                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=0) AS SIDEPARAM0 " +
                            "FROM PERSONAL WHERE STATUS='AVAILABLE' AND " +
                            "TYPE='EMP' AND CODEKEY=?", new Object[] { key }) )
            {
                personalResultSet.next();
                id = personalResultSet.getInt( "ID" );
                int parentId = personalResultSet.getInt( "PARENT_ID" );
                name = Common.bytesToStr( personalResultSet.getBytes( "NAME" ) );
                expDateStr = Common.bytesToStr( personalResultSet.getBytes( "SIDEPARAM0" ) );

                // A PARENT_ID of 0 means no department, so the second query is skipped.
                if ( parentId == 0 )
                {
                    depName = "";
                }
                else
                {
                    try ( ResultSet departmentResultSet = sqlConnection.query(
                            "SELECT NAME FROM PERSONAL WHERE STATUS='AVAILABLE' AND " +
                                    "TYPE='DEP' AND ID=" + parentId ) )
                    {
                        departmentResultSet.next();
                        depName = Common.bytesToStr( departmentResultSet.getBytes( "NAME" ) );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            displayNoEmp();
            return;
        }
        finally
        {
            // Runs on both success and failure, so the connection goes back to the pool before any
            // UI work.
            SqlPool.release( sqlConnection );
            sqlConnection = null;
        }

        /// Parse date
        if ( expDateStr == null )
        {
            // A missing side parameter becomes an empty string, which fails to parse below and so
            // counts as expired.
            expDateStr = "";
        }
        expDateStr = expDateStr.trim();

        java.sql.Date expDate = null;
        try
        {
            // valueOf accepts only the yyyy-[m]m-[d]d form after trimming; any other text throws,
            // leaving expDate null.
            expDate = java.sql.Date.valueOf( expDateStr );
        }
        catch ( Exception e )
        {
        }

        /// Display info
        boolean expired;
        if ( expDate == null )
        {
            expired = true;
        }
        else
        {
            java.util.Date now = new java.util.Date();
            // valueOf gives midnight at the start of that day, so on the expiry day itself any
            // time after midnight already counts as expired.
            expired = expDate.before(now);
        }

        String text = String.format( "%s\n%s", name, depName );
        textArea.setText( text );

        photoPanel.setEmp( id, null );

        // Result.0 is shown for an expired or unreadable date and Result.1 otherwise, with
        // matching error or success colours.
        bottomLabel.setText( Common.getStr( expired ? "Misc.ExpTimeValidationTab.Result.0" : "Misc.ExpTimeValidationTab.Result.1" ) );
        bottomLabel.setBackground( expired ? ColorHandler.BackgroundColor.ERROR.getColor() : ColorHandler.BackgroundColor.SUCCESS.getColor() );
        bottomLabel.setForeground( expired ? ColorHandler.ForegroundColor.ERROR.getColor() : ColorHandler.ForegroundColor.SUCCESS.getColor() );
        bottomLabel.setVisible( true );

        /// Set timer
        setTimer();
    }

    //------------------------------------------------------------------------------

    private void onTimer()
    {
        synchronized ( lock )
        {
            // Decrements only while positive, so displayNoEmp runs once per countdown; a new card
            // read in the meantime sets the countdown back to 15.
            if ( countdownValue > 0 )
            {
                --countdownValue;
                if ( countdownValue == 0 )
                {
                    displayNoEmp();
                }
            }
        }
    }

    //------------------------------------------------------------------------------

    private void setTimer()
    {
        synchronized ( lock )
        {
            // At one tick per second, 15 keeps the result on screen for about 15 seconds.
            countdownValue = 15;
        }
    }

    //------------------------------------------------------------------------------
    /// UI Components:

    JSplitPane leftRightSplitPane;

    JTextArea textArea;
    PhotoPanel photoPanel;
    JLabel bottomLabel;

    Font fontPlain;

    //------------------------------------------------------------------------------

}
