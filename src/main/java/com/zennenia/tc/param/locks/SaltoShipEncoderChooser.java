/*
 * Shows a dialog listing every ID read from the SALTO_ENCODERS table and returns the one the user
 * picks. The constructor builds the buttons and a single-selection list, then fills aEncoders from
 * the database through a pooled connection. The list model reads aEncoders directly, so a list
 * index is also an index into aEncoders. execute shows the dialog and returns retId as it stands
 * when setVisible returns. OK or a double-click sets retId to the selected ID, and Cancel sets it
 * to null.
 */
package com.zennenia.tc.param.locks;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class SaltoShipEncoderChooser extends TCDialog
{
    private JList encoderList;
    private JButton cancelButton;
    private JButton okButton;
    /**
     * Holds the IDs in query order. The list shows them in the same order, so the selected index
     * maps straight to an ID.
     */
    private ArrayList<String> aEncoders = new ArrayList<>();
    /**
     * Stays null unless OK or a double-click picks a row, so null means no choice was made.
     */
    private String retId = null;
    
    private class EncoderListModel extends AbstractListModel
    {
        public EncoderListModel()
        {
            super();
        }
        public void updateContent()
        {
        }
        @Override
        public int getSize()
        {
            return aEncoders.size();
        }
        @Override
        public Object getElementAt(int index)
        {
            // Returns null for an index out of range instead of letting the list lookup throw.
            if (index < 0 || index >= getSize()) return null;
            return aEncoders.get(index);
        }
    }
    /**
     * The caller gets retId as left by whichever handler closed the dialog.
     */
    public String execute()
    {
        setVisible(true);
        return retId;
    }
    public SaltoShipEncoderChooser(JFrame xOwner)
    {
        super(xOwner,Common.getStr("SaltoShipEditTab.EncoderChooser.Title"));
        setSize(350,500);
        setResizable(false);
        center();
        setLayout(new BorderLayout());
        JPanel xButtonPanel = new JPanel();
        xButtonPanel = new JPanel();
        xButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        add(xButtonPanel,BorderLayout.PAGE_END);
        okButton = new JButton(Common.getStr("personal.Chooser.Ok"));
        okButton.setPreferredSize(new Dimension(120,30));
        xButtonPanel.add(okButton);
        okButton.addActionListener(new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                // The selection index doubles as the index into aEncoders because the model
                // exposes that list unchanged.
                retId = aEncoders.get(encoderList.getSelectedIndex());
                dispose();
            }
        });
        okButton.setEnabled(false);
        cancelButton = new JButton(Common.getStr("personal.Chooser.Cancel"));
        cancelButton.setPreferredSize(new Dimension(120,30));
        xButtonPanel.add(cancelButton);
        cancelButton.addActionListener(new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                retId = null;
                dispose();
            }
        });
        cancelButton.setEnabled(false);
        
        AbstractListModel xEncoderListModel = new EncoderListModel();
        encoderList = new JList(xEncoderListModel);
        encoderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(encoderList),BorderLayout.CENTER);
        encoderList.addMouseListener(new MouseAdapter() 
        {
            @Override
            public void mouseClicked(MouseEvent evt) 
            {
                // Any click count above one with a row selected acts like OK. A double or triple
                // click on a row returns that row's ID.
                if (evt.getClickCount() > 1 && encoderList.getSelectedIndex() >= 0)
                {
                    retId = aEncoders.get(encoderList.getSelectedIndex());
                    dispose();
                }
            }
        });
        xButtonPanel.add(okButton);
        xButtonPanel.add(cancelButton);
        okButton.setEnabled(true);
        cancelButton.setEnabled(true);
        
        SqlConnection xSqlConnection = null;
        try
        {
            // The connection is released in the finally block whether the query succeeds or
            // throws.
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes;
            xSqlRes = xSqlConnection.query("SELECT ID FROM SALTO_ENCODERS");
            while (xSqlRes.next())
                aEncoders.add(xSqlRes.getString("ID"));
        }
        catch (Exception xE)
        {
            Common.logException(xE);
            xE.printStackTrace();
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        // With no encoders, OK is disabled. Otherwise the first row is preselected, so OK returns
        // the first ID without the user clicking a row.
        if (aEncoders.size() == 0)
            okButton.setEnabled(false);
        else
            encoderList.setSelectedIndex(0);
    }
    
}
