/*
 * Shows a label above a chooser for personal side parameter types, and passes the chooser's change
 * notifications on to this panel's own listeners. The chooser's limit is set to 50. The getter and
 * setter hand an ordered set of side parameter indexes straight to and from the chooser.
 */
package com.zennenia.tc.reports.fw2;

import com.zennenia.tc.Common;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesChooser;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashSet;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SideParamTypesPanel extends JPanel implements Notifier {
    
    private final SideParamTypesChooser personalSideParamsChooser;
    
    public SideParamTypesPanel() {
        setLayout(new GridBagLayout());
        setAlignmentX(Component.LEFT_ALIGNMENT);
        
        final JLabel personalSideParamsLabel = new JLabel(Common.getStr("GuestReportParamPanel.Columns.Sp"));
        personalSideParamsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(personalSideParamsLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 150), 0, 0));
        
        personalSideParamsChooser = new SideParamTypesChooser(SideParamType.TableId.PERSONAL);
        personalSideParamsChooser.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(personalSideParamsChooser, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 0, 5), 0, 0));
        personalSideParamsChooser.setLimit(50);
        
        // The chooser's notifications are re-fired as this panel's own, so listeners only need to
        // register with the panel.
        personalSideParamsChooser.addNotifierListener(this::notifyNotifierListeners);
    }
    
    /**
     * The LinkedHashSet keeps the indexes in insertion order.
     */
    public LinkedHashSet<Integer> getSideParamIdx() {
        return personalSideParamsChooser.getSideParamsIdx();
    }
    
    public void setSideParamIdx(LinkedHashSet<Integer> sideParamIdx) {
        personalSideParamsChooser.setParamsIdxSet(sideParamIdx);
    }
}
