/*
 * Pairs a label with a "..." button for picking several IDs from a list of names. The DataLoader
 * fills an ID-to-name map, once at construction when buffered and again on each use otherwise. The
 * button opens OptionsChooserDialog with the map's entries and the current selection. On
 * confirmation setSelectedIDs stores the choice and shows the names in the label, then the
 * listeners are notified.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.dialogs.OptionsChooserDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * LABEL + BUTTON + DIALOG = UNION
 */
public class ItemsSelectLine extends JPanel
{
    private DataLoader m_xDataLoader;    
    private boolean m_isBuffered;
    /**
     * Shared by the dialog and the label text; in unbuffered mode it is reloaded before each use.
     */
    private Map<Integer, String> m_xIDsNamesMap = new HashMap<>();
    private JLabel m_xLabel;
    private JButton m_xButton;
    /**
     * Empty until a selection is set, and passed to the dialog as the initial selection.
     */
    private Integer[] m_selectedIDs = new Integer[0];
    private String m_sOptionsChooserDialogTitle;
    private ArrayList<ActionListener> m_xListeners = new ArrayList<>();
    
    private void notifyListeners()
    {
        for (ActionListener l : m_xListeners)
        {
            // Each listener gets a fresh event with this panel as source, id 0 and an empty
            // command.
            l.actionPerformed(new ActionEvent(this, 0, ""));
        }
    }
    
    public void addListener(ActionListener l)
    {
        m_xListeners.add(l);
    }
    
    public void removeListener(ActionListener l)
    {
        m_xListeners.remove(l);
    }
    
    public interface DataLoader
    {
        public int loadData(Map<Integer, String> idsNamesMap);
    }
    
    public ItemsSelectLine(String sOptionsChooserDialogTitle, DataLoader xDataLoader, boolean isBuffered)
    {
        this.m_sOptionsChooserDialogTitle = sOptionsChooserDialogTitle;
        this.m_xDataLoader = xDataLoader;
        this.m_isBuffered = isBuffered;
        // Buffered mode loads only here, so later changes in the source are not seen.
        if (m_isBuffered)
        {
            m_xDataLoader.loadData(m_xIDsNamesMap);
        }
        
        setLayout(new BorderLayout());
        setOpaque(false);
        
        m_xLabel = new JLabel();
        m_xLabel.setHorizontalAlignment(JLabel.LEFT);
        m_xLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        add(m_xLabel, BorderLayout.CENTER);
        
        m_xButton = new JButton("...");
        m_xButton.setPreferredSize(new Dimension(30, 20));
        m_xButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                // get all alive item
                if (!m_isBuffered)
                {
                    // Clearing first drops entries the loader no longer reports.
                    m_xIDsNamesMap.clear();
                    m_xDataLoader.loadData(m_xIDsNamesMap);
                }
                
                // Both arrays are filled in the same key iteration order of the HashMap, so
                // idArr[i] and sNamesArr[i] stay paired.
                int[] idArr = new int[m_xIDsNamesMap.size()];
                String[] sNamesArr = new String[m_xIDsNamesMap.size()];

                int index = 0;
                for(int iID : m_xIDsNamesMap.keySet())
                {
                    idArr[index] = iID;
                    sNamesArr[index] = m_xIDsNamesMap.get(iID);
                    index++;
                }
                
                OptionsChooserDialog xOCD = new OptionsChooserDialog(MainWindow.get(),
                                                                m_sOptionsChooserDialogTitle, idArr, sNamesArr);
                // Listeners fire only when execute returns true; otherwise the selection and label
                // stay as they were.
                if (xOCD.execute(m_selectedIDs))
                {
                    // set changes
                    int[] selectedIDs = xOCD.getSelectedIdArray();
                    setSelectedIDs(selectedIDs);
                    // notify
                    notifyListeners();
                }
            }                    
        });
        add(m_xButton, BorderLayout.EAST);
    }
    
    public Integer[] getSelectedIDs()
    {
        return m_selectedIDs;
    }
    
    public void setSelectedIDs(int[] selectedIDs)
    {
        // Unbuffered mode reloads without clearing, so new entries are merged into the map before
        // names are looked up.
        if (!m_isBuffered)
        {
            m_xDataLoader.loadData(m_xIDsNamesMap);
        }
        
        m_selectedIDs = new Integer[selectedIDs.length];
        StringBuilder xSB = new StringBuilder();
        for(int i = 0; i < selectedIDs.length; i++)
        {
            m_selectedIDs[i] = selectedIDs[i];
            // The separator goes before every name but the first. E.g. IDs 3 and 7 named A and B
            // give "A, B".
            if (!xSB.toString().isEmpty())
            {
                xSB.append(", ");
            }
            xSB.append(m_xIDsNamesMap.get(selectedIDs[i]));
        }
        m_xLabel.setText(xSB.toString());
        // An empty selection clears the tooltip rather than leaving an empty one.
        if (!xSB.toString().isEmpty())
        {
            m_xLabel.setToolTipText(xSB.toString());
        } 
        else
        {
            m_xLabel.setToolTipText(null);
        }
    }

    @Override
    public void setEnabled(boolean isEnable) 
    {
        m_xLabel.setEnabled(isEnable);
        m_xButton.setEnabled(isEnable);
    }
    
}
