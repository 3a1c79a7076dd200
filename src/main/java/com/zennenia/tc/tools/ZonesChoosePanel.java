/*
 * A Swing panel that shows a set of zone IDs as a bordered label, with a button beside it.
 * Pressing the button opens a chooser dialog seeded with the current set. If the dialog returns a
 * set, that set replaces the stored one and the label is rebuilt with names looked up in the zone
 * database. Registered change listeners are then notified. setSet and getSet let callers load and
 * read the selection directly.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.dialogs.ZonesChooserDialog;
import com.zennenia.tc.server.ZoneDataHolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeListener;

public class ZonesChoosePanel extends JPanel
{
  private final JLabel m_xZonesLabel;
  /**
   * The selection is replaced as a whole rather than changed in place; setSet can make it null.
   */
  private Set<Integer>      m_xSelectedZones = new HashSet<Integer>();

  public ZonesChoosePanel(String sButtonName, int prefButtonWidth)
  {
    setLayout(new BorderLayout());
    m_xZonesLabel=new JLabel();
    m_xZonesLabel.setPreferredSize(new Dimension(380,20));
    add(m_xZonesLabel, BorderLayout.CENTER);
    m_xZonesLabel.setBorder(new LineBorder(Color.BLACK));

    JButton xZonesButton=new JButton(sButtonName);
    xZonesButton.setPreferredSize(new Dimension(30,20));
    xZonesButton.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent ae)
      {
        onZonesSelect();
        // This runs after every button press, even when the dialog returned null and nothing
        // changed.
        notifyListeners();
      }
    });
    add(xZonesButton, BorderLayout.EAST);
  }

  private final Vector<ChangeListener> m_xListeners =new Vector<ChangeListener>();
  public void addChangeListener(ChangeListener l)
  {
    m_xListeners.add(l);
  }
  public void removeChangeListener(ChangeListener l)
  {
    m_xListeners.remove(l);
  }
  private void notifyListeners()
  {
    for(ChangeListener l : m_xListeners)
      l.stateChanged(null);
  }

  private void onZonesSelect()
  {
    // If the panel is not inside a JDialog, the ancestor lookup yields null as the owner.
    Set<Integer> newSet = ZonesChooserDialog.execute((JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this), m_xSelectedZones);
    if(newSet == null)
      return;
    m_xSelectedZones = newSet;
    showSelectedZones();
  }

  private void showSelectedZones()
  {
    if(m_xSelectedZones == null)
      return;

    ZoneDataHolder xData= Database.getZoneDataHolder();
    xData.updateFromDb();

    ArrayList<Zone> zones = new ArrayList<Zone>();
    for(Integer iZoneID : m_xSelectedZones)
    {
      Zone zone = xData.getById(iZoneID);
      // IDs with no matching zone are skipped, so for {3, 99} where only zone 3 exists, only zone
      // 3's name is shown.
      if(zone == null)
        continue;
      zones.add(zone);
    }
    // Sorting by Zone's natural order makes the label independent of HashSet iteration order.
    Collections.sort(zones);
    StringBuilder xSB=new StringBuilder();
    for(Zone zone : zones)
    {
      if(xSB.length()>0)
        xSB.append(", ");
      xSB.append(zone.name);
    }
    // The text is empty when the set is empty or none of its IDs resolve, and then the red
    // not-selected text is shown.
    if(!xSB.toString().isEmpty())
    {
      m_xZonesLabel.setForeground(Color.BLACK);
      m_xZonesLabel.setText(xSB.toString());
    }
    else
    {
      m_xZonesLabel.setForeground(Color.RED);
      m_xZonesLabel.setText(Common.getStr("ChooserCommon.NotSelected"));
    }
  }

  public void setSet(Set<Integer> xSelectedZones)
  {
    // The caller's set is kept by reference, and getSet returns that same object.
    m_xSelectedZones = xSelectedZones;
    showSelectedZones();
  }

  public Set<Integer> getSet()
  {
    return m_xSelectedZones;
  }
}
