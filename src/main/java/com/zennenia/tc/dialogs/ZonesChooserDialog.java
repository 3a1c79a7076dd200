/*
 * Lets the user tick any number of zones from the ZONES table and returns the ticked IDs, or null
 * when the dialog is not confirmed with OK. Both constructors share init, which lays out a
 * scrolling column of checkboxes, one per row of the name-ordered query. init also records each
 * box under its zone ID. The execute overloads differ only in owner type. executeImpl applies the
 * initial set, shows the dialog and, once setVisible returns, uses okResult to choose between the
 * current ticks and null.
 */
package com.zennenia.tc.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ZonesChooserDialog extends TCDialog
{
  /**
   * Maps each zone ID to its checkbox and is the only link from a box back to an ID. getSelection,
   * setSelection and both select buttons iterate it, so its unordered iteration does not matter to
   * them.
   */
  private HashMap<Integer, JCheckBox> m_xZoneToCheck = new HashMap<Integer, JCheckBox>();
  
  /**
   * Only OK sets this; Cancel or closing the window leaves it false, which executeImpl turns into
   * a null result.
   */
  private boolean okResult = false;
  
  private void onOkClick()
  {
    okResult = true;  
    dispose();
  }

  private void onCancelClick()
  {
    dispose();
  }

  private ZonesChooserDialog(JFrame xOwner)
  {
    super(xOwner, Common.getStr("ZonesChooserDialog.Title"));
    init();
  }

  private ZonesChooserDialog(JDialog xOwner)
  {
    super(xOwner, Common.getStr("ZonesChooserDialog.Title"));
    init();
  }

  private void init()
  {
    setSize(520, 405);
    center();

    // Absolute positioning, so each component gets fixed bounds inside the 520 by 405 window.
    setLayout(null);

    JPanel xListPanel = new JPanel();
    xListPanel.setBackground(Color.WHITE);
    // Y_AXIS stacks the checkboxes one per line, in the order the query returns them.
    xListPanel.setLayout(new BoxLayout(xListPanel, BoxLayout.Y_AXIS));
    
    JScrollPane xListScroll = new JScrollPane(xListPanel);
    xListScroll.setBounds(8, 15, 495, 300);
    add(xListScroll);
    
    {
      SqlConnection xConnection = null;
      try
      {
        xConnection = SqlPool.alloc();
        ResultSet xSqlRes = xConnection.query("SELECT ID,NAME FROM ZONES ORDER BY NAME");
        while (xSqlRes.next())
        {
           int id = xSqlRes.getInt("ID"); 
          String name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
          JCheckBox checkBox = new JCheckBox(name);
          // Transparent so the panel's white background shows behind each box.
          checkBox.setOpaque(false);
          xListPanel.add(checkBox);
          m_xZoneToCheck.put(id, checkBox);
        }
        xSqlRes.close();
      }
      catch (Exception xE)
      {
        // A failed query is only logged. Rows read before the failure keep their boxes, and the
        // dialog still opens, possibly with none.
        Common.logException(xE);
      }
      finally
      {
        // Releases the pooled connection on both the success and the failure path.
        SqlPool.release(xConnection);
        xConnection = null;
      }
    }
    

    JButton xSelectNoneButton = new JButton(Common.getStr("ZonesChooserDialog.SelectNone"));
    xSelectNoneButton.setBounds(10, 330, 120, 30);
    add(xSelectNoneButton);
    xSelectNoneButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent xEvent)
      {
        onSelectNoneClick();
      }
    });

    JButton xSelectAllButton = new JButton(Common.getStr("ZonesChooserDialog.SelectAll"));
    xSelectAllButton.setBounds(140, 330, 120, 30);
    add(xSelectAllButton);
    xSelectAllButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent xEvent)
      {
        onSelectAllClick();
      }
    });
    
    JButton xOkButton = new JButton(Common.getStr("Common.ok"));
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

    // Pressing Enter acts as OK.
    getRootPane().setDefaultButton(xOkButton);
  }

  public void setSelection(Set<Integer> selection)
  {
    // Ticks exactly the boxes whose IDs are in the set and unticks all the others, and IDs without
    // a checkbox are ignored. Example: the set {3, 9} with zones 3 and 5 ticks 3 and unticks 5.
    for (Integer zoneId : m_xZoneToCheck.keySet())
    {
      m_xZoneToCheck.get(zoneId).setSelected(selection.contains(zoneId));
    }
  }

  public HashSet<Integer> getSelection()
  {
    // A fresh HashSet with no name order. An empty set means OK was pressed with nothing ticked,
    // unlike null, which means not confirmed.
    HashSet<Integer> r = new HashSet<Integer>();
    for (Integer zoneId : m_xZoneToCheck.keySet())
    {
      if (m_xZoneToCheck.get(zoneId).isSelected())
        r.add(zoneId);
    }
    return r;
  }

  public static HashSet<Integer> execute(JFrame owner, Set<Integer> initialValue)
  {
    ZonesChooserDialog instance = new ZonesChooserDialog(owner);
    return executeImpl(instance, initialValue);
  }

  public static HashSet<Integer> execute(JDialog owner, Set<Integer> initialValue)
  {
    ZonesChooserDialog instance = new ZonesChooserDialog(owner);
    return executeImpl(instance, initialValue);
  }

  private static HashSet<Integer> executeImpl(ZonesChooserDialog dlg, Set<Integer> initialValue)
  {
    // With null, every box keeps its initial unticked state.
    if (initialValue != null)
      dlg.setSelection(initialValue);
    dlg.setVisible(true);
    if (dlg.okResult)
      return dlg.getSelection();
    return null; // был отказ от изменения значения
  }

  protected void onSelectNoneClick()
  {
    // This only changes the boxes; the result is still read at OK time through getSelection.
    for (Integer zoneId : m_xZoneToCheck.keySet())
    {
      m_xZoneToCheck.get(zoneId).setSelected(false);
    }
  }
  
  protected void onSelectAllClick()
  {
    for (Integer zoneId : m_xZoneToCheck.keySet())
    {
      m_xZoneToCheck.get(zoneId).setSelected(true);
    }
  }
}
