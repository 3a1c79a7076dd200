/*
 * Shows a single-choice list of zones loaded from the ZONES table and returns the ID the user
 * confirms. The constructor fills an ordered ID-to-name map from the database, and the list model
 * reads its names from that map. onOkClick turns the selected row index back into an ID through
 * the same map's key order, so both sides depend on the map's insertion order. execute builds the
 * dialog, preselects the initial ID and shows it. The result stays -1 unless OK or a double-click
 * runs while a row is selected.
 */
package com.zennenia.tc.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.ResultSet;
import java.util.LinkedHashMap;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ZoneChooserDialog extends TCDialog
{
  /**
   * Insertion order follows the query's ORDER BY NAME, so row i of the list is the i-th entry here
   * for both keys and values.
   */
  private LinkedHashMap<Integer, String> m_xZoneIdZoneNameMap = new LinkedHashMap<Integer, String>();
  JButton xOkButton;
  private JList<String> m_xZonesList;
  private ListModel<String> m_xListModel;
  /**
   * execute returns this -1 when the dialog closes without a confirmed selection, for example on
   * Cancel.
   */
  private int m_iSelectedZoneId = -1;
  
  private void onOkClick()
  {
    if (!m_xZonesList.isSelectionEmpty())
      m_iSelectedZoneId = (int)m_xZoneIdZoneNameMap.keySet().toArray()[m_xZonesList.getSelectedIndex()];   
    dispose();
  }

  private void onCancelClick()
  {
    dispose();
  }
  
  private ZoneChooserDialog(JFrame xOwner)
  {
    super(xOwner, Common.getStr("ZonesChooserDialog.Title"));
    setSize(520, 405);
    center();
    
    // Absolute positioning, so every child is placed with setBounds.
    setLayout(null);

    { // Fill ZONES list
      SqlConnection xConnection = null;
      try
      {
        xConnection = SqlPool.alloc();
        ResultSet xSqlRes = xConnection.query("SELECT ID,NAME FROM ZONES ORDER BY NAME");
        while (xSqlRes.next())
        {
          m_xZoneIdZoneNameMap.put(xSqlRes.getInt("ID"), Common.bytesToStr(xSqlRes.getBytes("NAME")));
        }
        xSqlRes.close();
      }
      catch (Exception xE)
      {
        // A query failure is only logged; the map keeps whatever rows were read, so the list may
        // be partial or empty.
        Common.logException(xE);
      }
      finally
      {
        // Runs on both success and failure so the pooled connection is handed back.
        SqlPool.release(xConnection);
        xConnection = null;
      }
    }
    
    JPanel xListPanel = new JPanel();
    xListPanel.setLayout(new BorderLayout());
    m_xListModel = new AbstractListModel<String>() {
      @Override
      public int getSize()
      {
        return m_xZoneIdZoneNameMap.size();
      }
      
      @Override
      public String getElementAt(int index)
      {
        // The index maps into the values in insertion order, which is the same order onOkClick
        // uses for the keys.
        return m_xZoneIdZoneNameMap.values().toArray()[index].toString();
      }
    };
    m_xZonesList = new JList<String>(m_xListModel);
    m_xZonesList.addMouseListener(new MouseListener()
    {
      @Override public void mouseClicked(MouseEvent e)
      {
        // A double-click confirms the clicked row directly, the same as pressing OK.
        if (e.getClickCount() > 1)
          onOkClick();
      }

      @Override public void mousePressed(MouseEvent e) { }

      @Override public void mouseReleased(MouseEvent e) { }

      @Override public void mouseEntered(MouseEvent e) { }

      @Override public void mouseExited(MouseEvent e) { }
    });
    m_xZonesList.addListSelectionListener(new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
        // Any selection change enables OK, including one made by setSelection; nothing here
        // disables it again.
        xOkButton.setEnabled(true);
      }
    });
    m_xZonesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JScrollPane xListScroll = new JScrollPane(m_xZonesList);
    xListScroll.setBounds(8, 15, 495, 300);
    add(xListScroll);
    
    xOkButton = new JButton(Common.getStr("Common.ok"));
    xOkButton.setBounds(290, 330, 100, 30);
    add(xOkButton);
    xOkButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent xEvent)
      {
        onOkClick();
      }
    });
    // Starts disabled so OK cannot be pressed before a row has been selected.
    xOkButton.setEnabled(false);

    JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
    xCancelButton.setBounds(400, 330, 100, 30);
    add(xCancelButton);
    xCancelButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent xEvent)
      {
        onCancelClick();
      }
    });

    getRootPane().setDefaultButton(xOkButton);
  }

  private void setSelection(int iSelectedZoneId)
  {
    // Scans the keys in order for the ID, and a match selects that row. Selecting a row fires the
    // selection listener, which enables OK. An ID that is not in the map, such as -1, leaves the
    // list unselected and OK disabled.
    for (int i = 0; i < m_xZoneIdZoneNameMap.size(); i++)
    {
      if ((int)m_xZoneIdZoneNameMap.keySet().toArray()[i] == iSelectedZoneId)
         m_xZonesList.setSelectedIndex(i);
    }
  }

  private int getSelectedZoneId()
  {
    return m_iSelectedZoneId;
  }
  
  public static int execute(JFrame owner, int initialZoneId)
  {
    // setSelection has to come after construction, because it needs the filled map, the list and
    // the OK button that the listener enables.
    ZoneChooserDialog instance = new ZoneChooserDialog (owner);
    instance.setSelection(initialZoneId);
    instance.setVisible(true);
    // This is read after setVisible returns, and stays -1 unless a confirmed selection was made.
    return instance.getSelectedZoneId();
  }
}
