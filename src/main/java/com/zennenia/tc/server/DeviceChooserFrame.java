/*
 * Modal dialog that lets the user tick devices from the DEVICES table and edits an ApMask with the
 * result. initialize selects rows by the perimeter flags, creates a checkbox per row indexed by
 * id, and adds to the panel only ids visible under the active user's AP mask. OK copies checkbox
 * states into the mask. execute returns that mask, or a 256-entry boolean array, only when
 * something changed or no selection was passed in.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@Deprecated
public class DeviceChooserFrame extends TCDialog
{
    /**
     * The caller's mask when one is passed, so onOkClick changes it in place; otherwise a new
     * empty mask.
     */
    ApMask selection;
    boolean selectionWasNull;
    /**
     * Indexed directly by device id and sized AP_MAX_COUNT; entries are null for ids with no row.
     */
    JCheckBox[] devChecks;
    boolean modified = false;

    
    protected void onOkClick() {
        // Starts at 1, so id 0 is never read back from the checkboxes.
        for (int i=1; i < ApMask.AP_MAX_COUNT; i++) {
            boolean bNew = selection.get(i);
            // Hidden checkboxes, those not added because of the user's mask, still exist here and
            // their state is copied back too.
            if (devChecks[i] != null)
                bNew = devChecks[i].isSelected();
            if (bNew != selection.get(i)) {
                selection.set(i,bNew);
                // Bits for ids without a checkbox keep their value, and do not count as
                // a modification.
                if (devChecks[i] != null)
                    modified = true;
            }
        }
        
        // With no initial selection, OK always counts as a change, so execute returns the new mask
        // even if nothing was ticked.
        if (selectionWasNull)
            modified = true;
        
        dispose();
    }
    
    
    protected void onCancelClick() {
        dispose();
    }
    

    protected DeviceChooserFrame(JFrame xOwner, String sTitle, ApMask xSelection, boolean bPerimeterDevices, boolean bNotPerimeterDevices) {
        super(xOwner,sTitle);
        initialize(xSelection,bPerimeterDevices,bNotPerimeterDevices);
    }
    

    protected DeviceChooserFrame(JDialog xOwner, String sTitle, ApMask xSelection, boolean bPerimeterDevices, boolean bNotPerimeterDevices) {
        super(xOwner,sTitle);
        initialize(xSelection,bPerimeterDevices,bNotPerimeterDevices);
    }
    
    
    private void initialize(ApMask xSelection, boolean bPerimeterDevices, boolean bNotPerimeterDevices) {
        setSize(520, 405);
        center();
        // Null layout: every child below is positioned with absolute setBounds calls.
        setLayout(null);
        
        selection = xSelection;
        if (selection == null) {
            selection = new ApMask();
            selectionWasNull = true;
        }
        else
            selectionWasNull = false;
        
        
        JPanel xDevPanel = new JPanel();
        xDevPanel.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
        xDevPanel.setLayout(new BoxLayout(xDevPanel,BoxLayout.Y_AXIS));
        JScrollPane xDevScroll = new JScrollPane(xDevPanel);
        xDevScroll.setBounds(8,15,495,300);
        add(xDevScroll);

        devChecks = new JCheckBox[ApMask.AP_MAX_COUNT];
        
        // With neither flag set no query runs and the list stays empty; with both set every device
        // is listed.
        if (bPerimeterDevices || bNotPerimeterDevices) {
            String sQuery;
            
            if (bPerimeterDevices && (!bNotPerimeterDevices)) {
                sQuery = "SELECT ID,NAME FROM DEVICES WHERE CONTROLSPERIMETER=1 ORDER BY ID";
            }
            else if ((!bPerimeterDevices) && bNotPerimeterDevices) {
                sQuery = "SELECT ID,NAME FROM DEVICES WHERE CONTROLSPERIMETER=0 ORDER BY ID";
            }
            else
                sQuery = "SELECT ID,NAME FROM DEVICES ORDER BY ID";
            
            SqlConnection xConnection = null;
            try {
                ApMask xShowApMask = new ApMask();
                
                if (ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null) {
                    // A restricted user sees only the ids in their own mask; every other user sees
                    // all ids.
                    xShowApMask = ActiveUser.getUser().getApMask();
                }
                else {
                	xShowApMask.setAll();
                }
                xConnection = SqlPool.alloc();
                ResultSet xSqlRes = xConnection.query(sQuery);
                while (xSqlRes.next()) {
                    int id = xSqlRes.getInt("ID");
                    String sName = "";
                    byte[] bName = xSqlRes.getBytes("NAME");
                    if (bName != null)
                    	sName = Common.bytesToStr(bName); 
                    // The id is used directly as the array index, so it must lie in 0..65535.
                    devChecks[id] = new JCheckBox(sName+" ("+Integer.toString(id)+")");
                    devChecks[id].setOpaque(false);
                    if (selection.get(id))
                        devChecks[id].setSelected(true);
                    // The checkbox is created and preset for every row, but only ids the user may
                    // see are placed on the panel.
                    if (xShowApMask.get(id))
                        xDevPanel.add(devChecks[id]);
                }
                xSqlRes.close();
            }
            catch (Exception xE) {
            	// A failed query is printed and the dialog shows whatever rows were read before
            	// the failure.
            	xE.printStackTrace();
            }
            finally  {
                SqlPool.release(xConnection);
                xConnection = null;
            }
        }
        
        
        JButton xSelectNoneButton = new JButton(Common.getStr("DevChooser.SelectNone"));
        xSelectNoneButton.setBounds(10,330,120,30);
        add(xSelectNoneButton);
        xSelectNoneButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onSelectNoneClick();
            }
        });
        
        JButton xSelectAllButton = new JButton(Common.getStr("DevChooser.SelectAll"));
        xSelectAllButton.setBounds(140,330,120,30);
        add(xSelectAllButton);
        xSelectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onSelectAllClick();
            }
        });

        JButton xOkButton = new JButton(Common.getStr("DevChooser.Ok"));
        xOkButton.setBounds(290,330,100,30);
        add(xOkButton);
        xOkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onOkClick();
            }
        });
        
        JButton xCancelButton = new JButton(Common.getStr("DevChooser.Cancel"));
        xCancelButton.setBounds(400,330,100,30);
        add(xCancelButton);
        xCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onCancelClick();
            }
        });
        getRootPane().setDefaultButton(xOkButton);
    }
    
    
    public static ApMask execute(Window xOwner, String sTitle, ApMask xSelection, boolean bPerimeterDevices, boolean bNotPerimeterDevices) {
        // Owners other than JDialog or JFrame get null without showing a dialog.
        if ( (!(xOwner instanceof JDialog)) && (!(xOwner instanceof JFrame)) )
            return null;
        
        DeviceChooserFrame xInstance;
        if (xOwner instanceof JDialog)
            xInstance = new DeviceChooserFrame((JDialog) xOwner, sTitle, xSelection, bPerimeterDevices, bNotPerimeterDevices);
        else    
            xInstance = new DeviceChooserFrame((JFrame) xOwner, sTitle, xSelection, bPerimeterDevices, bNotPerimeterDevices);
        xInstance.setVisible(true); // modal
        
        // Read after setVisible returns; null means the user cancelled or changed nothing.
        return xInstance.modified ? xInstance.selection : null;
    }


    public static boolean[] execute(Window xOwner, String sTitle, boolean[] bSelection, boolean bPerimeterDevices, boolean bNotPerimeterDevices) {
        if ( (!(xOwner instanceof JDialog)) && (!(xOwner instanceof JFrame)) )
            return null;
    
        ApMask xApMask = null;
        
        if (bSelection != null) {
            xApMask = new ApMask();
            
            // Only entries 1..255 are read, so bSelection needs at least 256 entries; index 0 is
            // ignored.
            for (int i=1; i<=255; i++)
                if (bSelection[i])
                    xApMask.set(i);
        }
        
        
        DeviceChooserFrame xInstance;
        
        if (xOwner instanceof JDialog)
            xInstance = new DeviceChooserFrame((JDialog) xOwner, sTitle, xApMask, bPerimeterDevices, bNotPerimeterDevices);
        else    
            xInstance = new DeviceChooserFrame((JFrame) xOwner, sTitle, xApMask, bPerimeterDevices, bNotPerimeterDevices);
        // A null bSelection gives a null mask, so OK always yields an array.
        xInstance.setVisible(true); // modal
        
        
        if (xInstance.modified) {
            // Always 256 entries, with index 0 false and ids above 255 dropped.
            boolean[] bResult = new boolean[256];
            
            for (int i=1; i<=255; i++)
                if (xInstance.selection.get(i))
                    bResult[i] = true;
            return bResult;    
        }
        else
            return null;
    }
    

    protected void onSelectNoneClick() {
        for (JCheckBox xCheckBox:devChecks)
            if ((xCheckBox != null) && xCheckBox.isShowing())
                xCheckBox.setSelected(false);
    }
    

    protected void onSelectAllClick() {
        for (JCheckBox xCheckBox:devChecks)
            if ((xCheckBox != null) && xCheckBox.isShowing())
                xCheckBox.setSelected(true);
    }
}
