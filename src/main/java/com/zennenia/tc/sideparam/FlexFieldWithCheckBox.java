/*
 * Panel that pairs a tristate check box with a SpnxTimePicker. The picker is shown only while the
 * box is selected, and getText maps the box state to null, "00:00" or the picker's text. Edits in
 * either control are forwarded to registered ChangeListeners unless suppressChanges is set, which
 * setText and setMult do around their own programmatic updates. In the grid, an empty third cell
 * takes the spare width so the two controls stay at the left.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.tools.SpnxTimePicker;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import raven.datetime.event.TimeSelectionListener;

public class FlexFieldWithCheckBox extends JPanel {
    
    private SpnxTimePicker flexField;

    private final JTristateCheckBox checkBox;

    /**
     * Checked synchronously by both listeners, so it silences only the events fired while setText
     * or setMult are running.
     */
    private boolean suppressChanges = false;

    private Vector<ChangeListener> changeListeners = new Vector<>();
    
    /**
     * Kept in a field so that removeListeners can detach this exact listener from the time picker.
     */
    private final TimeSelectionListener entityListener = e -> {
        if (!suppressChanges)
        notifyChangeListeners();
    };
    
    public FlexFieldWithCheckBox() {
        super(new GridBagLayout());
        
        flexField = new SpnxTimePicker(true,false);
        flexField.setPreferredSize(new Dimension(70,20));
        flexField.setMinimumSize(new Dimension(70,20));
        flexField.getTimePicker().addTimeSelectionListener(entityListener);
        // Starts hidden because the check box starts unselected.
        flexField.setVisible(false);
        
        checkBox = new JTristateCheckBox();
        checkBox.setSelected(false);
        checkBox.setThirdStateEnabled(false);

        checkBox.addEntityListener(state -> {
            // Showing the picker and relaying out are queued on the event thread, while the
            // notification below runs at once, so a listener sees the new state before the picker
            // appears.
            SwingUtilities.invokeLater(() -> {
                flexField.setVisible(state==JTristateCheckBox.State.SELECTED);
                revalidate();
            });
            if (!suppressChanges)
                notifyChangeListeners();
        });
        
        add(checkBox,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        add(flexField,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The empty panel is the only cell with weightx 1.0, so it absorbs extra width.
        add(new JPanel(),
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    public void setText(String str) {
        suppressChanges = true;
    	
        // set default value        
        checkBox.setSelected(true);
        // After setText the box is selected but hidden, so the user sees only the picker and
        // getText returns the picker's text.
        checkBox.setVisible(false);
        // Falls back to "00:00" for null, empty, or any string for which strToTime returns -1.
        flexField.setText(str!=null && !str.isEmpty() && Common.strToTime(str, false, false)!=-1 ? str : "00:00");
        flexField.setVisible(checkBox.getState()==JTristateCheckBox.State.SELECTED);        
        suppressChanges = false;
    }
    
    public void setMult() {
    	suppressChanges = true;
    	// Mixed mode: the third state is allowed, the box shows DONT_CARE and is visible, and the
    	// picker is hidden, so getText returns null until the user picks a state.
    	checkBox.setThirdStateEnabled(true);
    	checkBox.setState(JTristateCheckBox.State.DONT_CARE);
        flexField.setText("00:00");
        flexField.setVisible(false);
        checkBox.setVisible(true);
        suppressChanges = false;
    }
    
    public boolean validateValue() {
        return flexField.isValid();
    }
    
    public String getText() {
        
    	// The three states map to null (DONT_CARE), "00:00" (NOT_SELECTED) or the picker's text
    	// (SELECTED); any other state throws IllegalStateException.
    	JTristateCheckBox.State s = checkBox.getState();
        
    	if ( s==JTristateCheckBox.State.DONT_CARE )
            return null;
    		
    	if ( s==JTristateCheckBox.State.NOT_SELECTED )
            return "00:00";
    	
    	if ( s==JTristateCheckBox.State.SELECTED )
            return flexField.getText();
        
        throw new IllegalStateException();
    }
    
    public void setEditable(boolean bEditable) {
        flexField.setEditable(bEditable);
        checkBox.setEnabled(bEditable);
    }
    
    public void addChangeListener(ChangeListener l) {
        changeListeners.add(l);
    }
    
    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(l);
    }
    
    public void removeListeners() {
        changeListeners.clear();
        flexField.getTimePicker().removeTimeSelectionListener(entityListener);
    }
    
    /**
     * One ChangeEvent with this panel as source is shared by all listeners, called in the order
     * they were added.
     */
    void notifyChangeListeners() {
        ChangeEvent e = new ChangeEvent(this);
        for ( ChangeListener l : changeListeners ) {
            l.stateChanged(e);
        }
    }        
    
}
