/*
 * Lets the user move alarms between two trees to edit a caller-supplied collection of alarm ids in
 * place. Both trees read holders derived from the database alarm holder, the right one derived
 * from the left. A SelectionFilter on the right holder tests each alarm against the live
 * collection. With requireFullAccess, both sides are also limited to groups the active user may
 * edit. The move buttons add or remove ids through the holders and then refresh the right tree,
 * and OK or closing the window detaches the trees' listeners.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

/*
    Provide interface for choose some alarms from full list
*/

public class AlarmChooserFrame extends TCDialog
{

    /**
     * holder1 and tree1 back the left panel; holder2 and tree2 back the right one.
     */
    AlarmHolder holder1;
    AlarmHolder holder2;
    AlarmTree tree1;
    AlarmTree tree2;
    protected ToolButton selectButton;
    protected ToolButton deselectButton;

    /**
     * Owned by the caller and changed directly, so the caller sees the result once the dialog
     * closes.
     */
    Collection<Integer> selection;
    boolean requireFullAccess;

    /**
     * The right tree is refreshed after initFrame so that it shows the ids already in the
     * selection when the dialog opens; this constructor always builds the dialog without a Cancel
     * button.
     */
    protected AlarmChooserFrame( JFrame owner, String title, Collection<Integer> selection, boolean requireFullAccess )
    {
        super( owner, title );
        this.selection = selection;
        this.requireFullAccess = requireFullAccess;
        initFrame( false );
        tree2.fireGlobalUpdate();
    }

    protected void initFrame( boolean isAllowCancel )
    {
        setSize( 770, 625 );
        center();
        setLayout( null );

        holder1 = Database.getAlarmDataHolder().derive();
        holder2 = holder1.derive();
        // With full access required, the left side uses the edit-rights filter alone and the right
        // side combines it with the selection filter.
        if( requireFullAccess )
        {
            AlarmFilter fullAccessFilter = getFullAccessFilter();
            AlarmFilter selectionFilter = new SelectionFilter();
            AlarmFilter comboFilter = new AlarmFilterCombo( fullAccessFilter, selectionFilter );
            holder1.setFilter( fullAccessFilter );
            holder2.setFilter( comboFilter );
        } else
        {
            AlarmFilter selectionFilter = new SelectionFilter();
            holder2.setFilter( selectionFilter );
        }

        JPanel panel1 = new JPanel();
        panel1.setBorder( new TitledBorder( new EtchedBorder(), Common.getStr( "Alarm.Chooser.All" ) ) );
        panel1.setBounds( 10, 10, 335, 530 );
        panel1.setLayout( null );
        add( panel1 );

        tree1 = new AlarmTree( holder1, true );
        tree1.setBounds( 10, 20, 315, 500 );
        tree1.setMultiplySelectionAllowed( true );
        panel1.add( tree1 );

        JPanel panel2 = new JPanel();
        panel2.setBorder( new TitledBorder( new EtchedBorder(), Common.getStr( "Alarm.Chooser.Selected" ) ) );
        panel2.setBounds( 415, 10, 335, 530 );
        panel2.setLayout( null );
        add( panel2 );

        tree2 = new AlarmTree( holder2, true );

        tree2.setBounds( 10, 20, 315, 500 );
        tree2.setMultiplySelectionAllowed( true );

        panel2.add( tree2 );

        // Positions are absolute: the left panel spans x 10 to 345 and the right panel starts at
        // 415, so the 50-pixel-wide buttons at x 355 sit in the gap.
        selectButton = new ToolButton( "move-right-double" );
        selectButton.setBounds( 355, 200, 50, 30 );
        add( selectButton );
        selectButton.addActionListener( xEvent -> onSelectClick() );

        deselectButton = new ToolButton( "move-left-double" );
        deselectButton.setBounds( 355, 240, 50, 30 );
        add( deselectButton );
        deselectButton.addActionListener( xEvent -> onDeselectClick() );


        JButton okButton = new JButton( Common.getStr( "personal.Chooser.Ok" ) );
        // When a Cancel button is shown, OK moves left to 490 so that Cancel can take the 620
        // slot.
        okButton.setBounds( isAllowCancel ? 490 : 620, 550, 120, 30 );
        add( okButton );
        okButton.addActionListener( xEvent -> onOkClick() );

        if( isAllowCancel )
        {
            JButton cancelButton = new JButton( Common.getStr( "personal.Chooser.Cancel" ) );
            cancelButton.setBounds( 620, 550, 120, 30 );
            add( cancelButton );
        }

        addWindowListener( new WindowAdapter()
        {
            @Override
            public void windowClosing( WindowEvent e )
            {
                removeListeners();
            }
        } );

    }

    private void removeListeners()
    {
        tree1.getEntityListeners().forEach( tree1::removeEntityListener );
        tree1.removeChangeListenerDataHolder();
        tree2.getEntityListeners().forEach( tree2::removeEntityListener );
        tree2.removeChangeListenerDataHolder();
    }

    public static void execute( JFrame owner, String title, Collection<Integer> selection )
    {
        AlarmChooserFrame instance = new AlarmChooserFrame( owner, title, selection, false );
        instance.setVisible( true );
    }

    public static void execute( JFrame owner, String title, Collection<Integer> selection, boolean requireFullAccess )
    {
        AlarmChooserFrame instance = new AlarmChooserFrame( owner, title, selection, requireFullAccess );
        instance.setVisible( true );
    }

    protected void selectItem( Alarm item )
    {
        if( item == null )
            return;
        class SelectAction implements AlarmAction
        {
            @Override
            public void doAction( Alarm target )
            {
                selection.add( target.getId() );
            }
        }
        holder1.doActionForItem( item, new SelectAction() );

        Alarm[] leftPath = holder1.getPathToItem( holder1.getIdxById( item.getId() ) );
        for( int i = 0; i < leftPath.length - 1; i++ )
            selection.add( leftPath[ i ].getId() );
        // The right tree is refreshed before the item's right-hand path is built; that path is
        // then selected, scrolled into view and expanded.
        tree2.fireGlobalUpdate();

        Alarm[] rightPath = holder2.getPathToItem( holder2.getIdxById( item.getId() ) );
        TreePath treePath = new TreePath( rightPath );
        tree2.getTree().setSelectionPath( treePath );
        int row = tree2.getTree().getRowForPath( treePath );
        tree2.getTree().scrollRowToVisible( row );
        tree2.getTree().expandRow( row );
    }

    protected void onSelectClick()
    {
        Alarm[] items = tree1.getSelectionMultiply();
        for( Alarm item : items )
        {
            selectItem( item );
        }
    }

    protected void deselectItem( Alarm item )
    {
        if( item == null )
            return;
        class DeselectAction implements AlarmAction
        {
            @Override
            public void doAction( Alarm target )
            {
                selection.remove( target.getId() );
            }
        }

        holder2.doActionForItem( item, new DeselectAction() );

        tree2.fireGlobalUpdate();
    }

    protected void onDeselectClick()
    {
        Alarm[] items = tree2.getSelectionMultiply();
        if( items != null )
        {
            for( Alarm item : items )
            {
                deselectItem( item );
            }
        }
    }

    /**
     * Tests membership in the live selection on each call, so changes take effect on the next tree
     * refresh without rebuilding the filter.
     */
    class SelectionFilter implements AlarmFilter
    {

        @Override
        public boolean isFiltered( Alarm item )
        {
            return selection.contains( item.getId() );
        }
    }

    protected void onOkClick()
    {
        removeListeners();
        dispose();
    }

    private static AlarmFilter getFullAccessFilter()
    {
        Function<Alarm,Integer> getAlarmGroupId = alarm -> alarm.isLine() ? alarm.getParentId() : alarm.getId();
        Predicate<Alarm> canEditAlarm = alarm -> ActiveUser.getUser().canEditAlmGroup( getAlarmGroupId.apply( alarm ) );
        return new AlarmSavePathFilter( canEditAlarm );
    }

}
