/*
 * Builds a Swing panel that edits an id filter. It has an off/on radio pair, a button that opens a
 * chooser for the id set, and an optional checkbox for the id-0 flag. The nested editors each open
 * a chooser for one kind of id: personal records, hardware items, zones or alarms. The panel
 * mirrors the IdFilter given to setIdFilter, writes each click straight into it and then notifies
 * its listeners. With no filter set, every control is disabled.
 */
package com.zennenia.tc.reports.fw2;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.alarm.AlarmChooserFrame;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.personal.PersonalChooserFrame;
import com.zennenia.tc.personal.PersonalDataAndFilter;
import com.zennenia.tc.personal.PersonalDataFilter;
import com.zennenia.tc.personal.ReportRestrictionDepPrefilter;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.users.ActiveUser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class IdFilterParamPanel extends JPanel implements Notifier {

  public static class EmpFilterEditor implements IdFilterParamPanelSetEditor
  {
    private PersonalDataFilter empFilter;

    /**
     * A department restriction prefilter is used when the app type is not CLIENT_EMAIL and the
     * active user is restricted. A non-null user filter is then used alone or joined to that
     * prefilter by PersonalDataAndFilter. With neither, the field stays null.
     */
    public EmpFilterEditor(PersonalDataFilter userEmpFilter)
    {
      empFilter = null;
      if((AppTypeHolder.getAppType() != AppTypeHolder.AppType.CLIENT_EMAIL)
          && ActiveUser.getUser().isDepRestriction())
      {
        empFilter = new ReportRestrictionDepPrefilter();
      }
      if(userEmpFilter != null)
      {
        if(empFilter == null)
        {
          empFilter = userEmpFilter;
        }
        else
        {
          empFilter = new PersonalDataAndFilter(empFilter, userEmpFilter);
        }
      }
    }

    public void onEditIdSet(Set<Integer> xIdSet)
    {
      // Hands the caller's own set to the chooser, so any edits the chooser makes land directly in
      // that set.
      PersonalChooserFrame.execute(MainWindow.get(),
          Common.getStr("ReportParamPanel.EmpIdFilter.EditorTitle"), xIdSet,
          false);
    }

    public Set<Integer> onEditIdSetFunc(Set<Integer> xIdSet)
    {
      // Works on a copy, so this method leaves the caller's set alone, and returns the copy after
      // the chooser has run.
      HashSet<Integer> setImpl = new HashSet<Integer>(xIdSet);
      PersonalChooserFrame.execute(MainWindow.get(),
          Common.getStr("ReportParamPanel.EmpIdFilter.EditorTitle"), setImpl,
          false);
      return setImpl;
    }
  }

  public static class ApFilterEditor implements IdFilterParamPanelSetEditor
  {
    private IdFilter apFilter;

    public ApFilterEditor()
    {
      HashSet<Integer> idSet = new HashSet<Integer>();
      apFilter = new IdFilter();
      apFilter.setIdSet(idSet);
    }

    public void onEditIdSet(Set<Integer> xIdSet)
    {
      // Turns the current ids into hardware items so the chooser opens with them preselected.
      ApMask xLocMsk = new ApMask(
          xIdSet);
      Set<HwDataItem> hwSet = ObjectsChooser.execute(
          Common.getStr("ReportParamPanel.ApIdFilter.EditorTitle"),
          Database.getHwDataHolder().getTreeData(),
          xLocMsk.toHwDataSet());
      // Group nodes of the hardware tree are removed so only ids of non-group items remain.
      hwSet.removeIf(e -> e.isGroup());
      Set<Integer> newSet = hwSet.stream().map(e -> e.getId())
          .collect(Collectors.toSet());
      // The caller's set is refilled in place, and the editor's own filter takes the new set.
      if(newSet != xIdSet)
      {
        xIdSet.clear();
        xIdSet.addAll(newSet);
        apFilter.setIdSet(newSet);
      }
    }

    /**
     * Unlike onEditIdSet, this variant empties the caller's set and returns the chosen ids as a
     * separate set.
     */
    public Set<Integer> onEditIdSetFunc(Set<Integer> xIdSet)
    {
      ApMask xLocMsk = new ApMask(
          xIdSet);
      Set<HwDataItem> hwSet = ObjectsChooser.execute(
          Common.getStr("ReportParamPanel.ApIdFilter.EditorTitle"),
          Database.getHwDataHolder().getTreeData(),
          xLocMsk.toHwDataSet());
      hwSet.removeIf(e -> e.isGroup());
      Set<Integer> newSet = hwSet.stream().map(e -> e.getId())
          .collect(Collectors.toSet());
      if(newSet != xIdSet)
      {
        xIdSet.clear();
        apFilter.setIdSet(newSet);
      }
      return newSet;
    }
  }

  public static class ZoneFilterEditor implements IdFilterParamPanelSetEditor
  {
    private IdFilter zoneFilter = null;

    public ZoneFilterEditor()
    {
      zoneFilter = new IdFilter();
      zoneFilter.setIdSet(new HashSet<Integer>());
    }

    public void onEditIdSet(Set<Integer> xIdSet)
    {
      // Opens the chooser over all zones with the zones for the current ids preselected, then maps
      // the result back to zone ids.
      Set<Integer> newSet = ObjectsChooser
          .execute(ZonesProvider.getInstance().getAll(),
              ZonesProvider.getInstance().get(xIdSet))
          .stream().map(e -> e.id).collect(Collectors.toSet());
      if(newSet != xIdSet)
      {
        xIdSet.clear();
        xIdSet.addAll(newSet);
        zoneFilter.setIdSet(newSet);
      }
    }

    public Set<Integer> onEditIdSetFunc(Set<Integer> xIdSet)
    {
      Set<Integer> newSet = ObjectsChooser
          .execute(ZonesProvider.getInstance().getAll(),
              ZonesProvider.getInstance().get(xIdSet))
          .stream().map(e -> e.id).collect(Collectors.toSet());
      if(newSet != xIdSet)
      {
        xIdSet.clear();
        zoneFilter.setIdSet(newSet);
      }
      return newSet;
    }
  }

  public static class AlarmZoneFilterEditor
      implements IdFilterParamPanelSetEditor
  {
    private IdFilter alarmZoneFilter = null;

    public AlarmZoneFilterEditor()
    {
      alarmZoneFilter = new IdFilter();
      alarmZoneFilter.setIdSet(new HashSet<Integer>());
    }

    public void onEditIdSet(Set<Integer> xIdSet)
    {
      // The alarm chooser gets a copy, so the caller's set only changes through the copy-back
      // below.
      Set<Integer> newSet = new HashSet<Integer>(xIdSet);
      AlarmChooserFrame.execute(MainWindow.get(),
          Common.getStr("ReportsTab.EditAlarmSetTitle"), newSet);
      if(newSet != xIdSet)
      {
        xIdSet.clear();
        xIdSet.addAll(newSet);
        alarmZoneFilter.setIdSet(newSet);
      }
    }

    public Set<Integer> onEditIdSetFunc(Set<Integer> xIdSet)
    {
      Set<Integer> newSet = new HashSet<Integer>(xIdSet);
      AlarmChooserFrame.execute(MainWindow.get(),
          Common.getStr("ReportsTab.EditAlarmSetTitle"), newSet);
      if(newSet != xIdSet)
      {
        xIdSet.clear();
        alarmZoneFilter.setIdSet(newSet);
      }
      return newSet;
    }
  }

  private JLabel titleLabel;
  private JRadioButton offButton;
  private JRadioButton onButton;
  private JButton selectButton;
  private JCheckBox includeId0Selector;
  private IdFilter idFilter = null;
  /**
   * True only when an id-0 caption is given; includeId0Selector stays null otherwise, which is why
   * later code checks it for null.
   */
  boolean id0CanBeAllowed = false;
  IdFilterParamPanelSetEditor setEditor;

  public IdFilterParamPanel(String sTitle, String sOffText, String sOnText,
      String sAllowId0Text, IdFilterParamPanelSetEditor xSetEditor)
  {
    // Absolute layout: every control gets fixed bounds in 20-pixel rows within a width of 450.
    setLayout(null);
    id0CanBeAllowed = sAllowId0Text != null;
    setEditor = xSetEditor;
    titleLabel = new JLabel(sTitle);
    add(titleLabel);
    titleLabel.setBounds(0, 0, 450, 20);
    offButton = new JRadioButton(sOffText);
    add(offButton);
    offButton.setBounds(20, 20, 430, 20);
    onButton = new JRadioButton(sOnText);
    add(onButton);
    onButton.setBounds(20, 40, 310, 20);
    selectButton = new JButton(Common.getStr("IdFilterParamPanel.On.Select"));
    add(selectButton);
    selectButton.setBounds(330, 40, 100, 20);
    if(id0CanBeAllowed)
    {
      includeId0Selector = new JCheckBox(sAllowId0Text);
      add(includeId0Selector);
      includeId0Selector.setBounds(20, 60, 410, 20);
    }
    // Grouping makes the on and off buttons exclusive.
    ButtonGroup xButtonGroup = new ButtonGroup();
    xButtonGroup.add(onButton);
    xButtonGroup.add(offButton);
    // Height is 60 for three rows, or 80 when the id-0 checkbox adds a fourth row.
    setSize(450, id0CanBeAllowed ? 80 : 60);
    // idFilter is still null at this point, so the panel starts disabled with off selected until
    // setIdFilter is called.
    updateControls();
    ActionListener xRadioButtonListener = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent xEvent)
      {
        onRadioButtonClick();
      }
    };
    onButton.addActionListener(xRadioButtonListener);
    offButton.addActionListener(xRadioButtonListener);
    selectButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent xEvent)
      {
        onSelectButtonClick();
      }
    });
    if(id0CanBeAllowed)
    {
      includeId0Selector.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent xEvent)
        {
          onId0Click();
        }
      });
    }
  }

  public static IdFilterParamPanel createEmpFilterPanel(boolean allowEmpId0,
      PersonalDataFilter empFilter)
  {
    // Passing null as the id-0 caption when allowEmpId0 is false leaves the checkbox out.
    return new IdFilterParamPanel(
        Common.getStr("ReportParamPanel.EmpIdFilter.Title"),
        Common.getStr("ReportParamPanel.EmpIdFilter.Off"),
        Common.getStr("ReportParamPanel.EmpIdFilter.On"),
        allowEmpId0 ? Common.getStr("ReportParamPanel.EmpIdFilter.Id0") : null,
        new EmpFilterEditor(empFilter));
  }

  public static IdFilterParamPanel createEmpFilterPanel(boolean allowEmpId0)
  {
    return createEmpFilterPanel(allowEmpId0, null);
  }

  public IdFilter getIdFilter()
  {
    return idFilter;
  }

  /**
   * Replaces the filter reference and resyncs every control to it; null disables them all.
   */
  public void setIdFilter(IdFilter value)
  {
    idFilter = value;
    updateControls();
  }

  private void updateControls()
  {
    if(idFilter == null)
    {
      offButton.setEnabled(false);
      offButton.setSelected(true);
      onButton.setEnabled(false);
      selectButton.setEnabled(false);
      if(includeId0Selector != null)
      {
        includeId0Selector.setEnabled(false);
        includeId0Selector.setSelected(false);
      }
    }
    else
    {
      offButton.setEnabled(true);
      // On and off mirror isActive, and the select button can be used only while the filter is
      // active.
      offButton.setSelected(!idFilter.isActive());
      onButton.setEnabled(true);
      onButton.setSelected(idFilter.isActive());
      selectButton.setEnabled(idFilter.isActive());
      if(includeId0Selector != null)
      {
        includeId0Selector.setEnabled(true);
        includeId0Selector.setSelected(idFilter.getFilterId0());
      }
    }
  }

  private void onRadioButtonClick()
  {
    // The on button's state decides activity. The filter is updated if present, and listeners are
    // notified even when the filter is null.
    boolean active = onButton.isSelected();
    selectButton.setEnabled(active);
    if(idFilter != null)
    {
      idFilter.setActive(active);
    }
    notifyNotifierListeners();
  }

  private void onSelectButtonClick()
  {
    // Does nothing when there is no editor, no filter or no filter id set.
    if(setEditor == null)
    {
      return;
    }
    if(idFilter == null)
    {
      return;
    }
    if(idFilter.getIdSet() == null)
    {
      return;
    }
    // Edits a copy so that a change can be detected. For example, if the filter holds {1,2} and
    // the editor leaves {1,2}, nothing happens; if it leaves {1,3}, the contents are replaced and
    // listeners are notified.
    HashSet<Integer> set = new HashSet<Integer>();
    set.addAll(idFilter.getIdSet());
    setEditor.onEditIdSet(set);
    if(!set.equals(idFilter.getIdSet()))
    {
      // The filter's existing set object is refilled rather than replaced, so any holder of that
      // set sees the new ids.
      idFilter.getIdSet().clear();
      idFilter.getIdSet().addAll(set);
      notifyNotifierListeners();
    }
  }

  private void onId0Click()
  {
    if(includeId0Selector == null)
    {
      return;
    }
    // The checkbox state is copied into the filter's id-0 flag, then listeners are notified.
    boolean filterId0 = includeId0Selector.isSelected();
    if(idFilter != null)
    {
      idFilter.setFilterId0(filterId0);
    }
    notifyNotifierListeners();
  }

}
