/*
 * Lets the user pick one alarm from the database alarm holder into a caller-supplied set.
 * Selecting a node in the tree replaces the set's content with that alarm's id and enables OK,
 * while Cancel or closing the window empties the set instead. A search panel selects the first
 * alarm whose name contains the typed text. Repeating the same request moves on to the next match,
 * using lastRequest and lastPos, which the searches and the tree listener share.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.tools.SearchPanel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

/*
    Provide interface for choose one zone from full list
*/

public class AlarmChooserFrame2 extends TCDialog
{
    AlarmTree tree;
    JButton okButton;
    JButton cancelButton;
    SearchPanel searchPanel;
    HashSet<Integer> selection;

    /**
     * The last matched request and its holder index; a tree click also moves lastPos, so the next
     * repeated search starts after the clicked alarm.
     */
    String lastRequest = "";
    int lastPos = 0;

    /**
     * initFrame runs before the selection field is set, which works because the listeners read
     * that field only when they fire.
     */
    protected AlarmChooserFrame2( JFrame owner, String title, HashSet<Integer> selection )
    {
        super( owner, title );
        initFrame(true);
        this.selection = selection;
    }

    protected void initFrame( boolean isAllowCancel )
    {
        setSize( 380, 625 );
        center();
        setLayout( null );

        JPanel panel = new JPanel();
        panel.setBorder( new TitledBorder( new EtchedBorder(), Common.getStr( "Alarm.Chooser.All" ) ) );
        panel.setBounds( 10, 10, 350, 490 );
        panel.setLayout( null );
        add( panel );

        tree = new AlarmTree( Database.getAlarmDataHolder(), false );
        tree.setBounds( 10, 20, 330, 460 );
        tree.setMultiplySelectionAllowed( false );
        panel.add( tree );

        // The lambda parameter shadows the field, so this.selection names the caller's set and
        // selection names the chosen alarm.
        tree.addEntityListener( selection -> {

            if( selection == null )
                return;
            this.selection.clear();
            this.selection.add( selection.getId() );
            okButton.setEnabled( true );
            lastPos = Database.getAlarmDataHolder().getIdxById( selection.getId() );
        } );

        searchPanel = new SearchPanel(SearchPanel.Mode.INTERACTIVE);
        searchPanel.setBounds( 10, 500, 350, 30 );
        add( searchPanel );

        searchPanel.addActionListener( e -> search( searchPanel.getSearchRequest() ) );
        searchPanel.addActionListenerInteractive( e -> searchInteractive( searchPanel.getSearchRequest() ) );

        okButton = new JButton( Common.getStr( "personal.Chooser.Ok" ) );
        okButton.setBounds( isAllowCancel ? 105 : 235, 550, 120, 30 );
        add( okButton );
        okButton.addActionListener( xEvent -> onOkClick() );
        okButton.setEnabled( false );

        if( isAllowCancel )
        {
            cancelButton = new JButton( Common.getStr( "personal.Chooser.Cancel" ) );
            cancelButton.setBounds( 235, 550, 120, 30 );
            add( cancelButton );
            cancelButton.addActionListener( xEvent -> onCancelClick() );
        }

        addWindowListener( new WindowAdapter()
        {
            @Override
            public void windowClosing( WindowEvent e )
            {
                selection.clear();
                removeListeners();
            }
        } );

        tree.getAlarmBlink().repaintAlarm();
    }

    public static void execute( JFrame owner, String title, HashSet<Integer> selection )
    {
        AlarmChooserFrame2 instance = new AlarmChooserFrame2( owner, title, selection );
        instance.setVisible( true );
    }

    protected void onOkClick()
    {
        removeListeners();
        dispose();
    }

    protected void onCancelClick()
    {
        selection.clear();
        removeListeners();
        dispose();
    }

    private void removeListeners()
    {
        tree.getEntityListeners().forEach( tree::removeEntityListener );
        tree.removeChangeListenerDataHolder();
    }

    /**
     * Repeating the previous request starts one past lastPos and wraps around to the start.
     * Example: with 10 alarms and the only match at index 4, the second search scans 5 to 9, then
     * 0 to 4, and selects index 4 again.
     */
    private void search(String request)
    {
        if( request.equals( "" ) )
            return;

        int pos = 0;
        if( lastRequest.equals( request ) )
        {
            pos = ++lastPos;
        }

        for( int i = pos; i < Database.getAlarmDataHolder().getData().size(); i++ )
        {
            if( searchRoutine( request, i ) )
                return;
        }

        if( pos != 0 )
        {
            for( int i = 0; i < pos; i++ )
            {
                if( searchRoutine( request, i ) )
                    return;
            }
        }
    }

    /**
     * Always starts at index 0, so each change of the text selects the first match; it still
     * updates lastRequest and lastPos through searchRoutine.
     */
    private void searchInteractive( String request )
    {
        if( request.equals( "" ) )
            return;

        for( int i = 0; i < Database.getAlarmDataHolder().getData().size(); i++ )
        {
            if( searchRoutine( request, i ) )
                return;
        }
    }

    /**
     * Matching is a case-sensitive substring test on the name. lastRequest and lastPos are updated
     * on a match even when no tree path is found, but true is returned only once the path is
     * selected and scrolled into view.
     */
    private boolean searchRoutine(String request, int index)
    {
        Alarm a = Database.getAlarmDataHolder().getData().get( index );
        if( a.getName().contains( request ) )
        {
            lastRequest = request;
            lastPos = index;

            final Alarm[] pathNodes = Database.getAlarmDataHolder()
                    .getPathToItem( Database.getAlarmDataHolder().getIdxById( a.getId() ) );
            if( pathNodes != null && pathNodes.length > 0 )
            {
                TreePath treePath = new TreePath( pathNodes );
                tree.getTree().setSelectionPath( treePath );
                tree.getTree().scrollPathToVisible( treePath );
                return true;
            }

        }
        return false;
    }

}
