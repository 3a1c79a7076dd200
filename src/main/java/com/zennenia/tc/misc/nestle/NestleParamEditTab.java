/*
 * Lets the user pick a set of access points, stored as the global MISC_NESTLE_PERIM_APS string,
 * through a chooser dialog, and shows the current selection in a bordered label. cfgToPanel parses
 * the stored string into perimApMask and clears perimChanged. The button handler replaces the mask
 * and sets perimChanged, and panelToCfg writes back only when that flag is set. cfgToPanel must
 * run before the button is used, because perimApMask is first created there.
 */
package com.zennenia.tc.misc.nestle;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.util.Collection;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;

public class NestleParamEditTab extends ParamEditTab
{
  public static String NAME = Common.getStr("Misc.Nestle.Param.Title");
  private JLabel perimLabel;
  private JLabel perimField;
  private JButton perimButton;
  /**
   * This is set only by a real change in the chooser, so saving an untouched tab leaves the stored
   * string as it was.
   */
  private boolean perimChanged = false;
  private ApMask perimApMask;
  
  public NestleParamEditTab()
  {
    setLayout(null);
    int y = 5;
    
//perim busyness
    perimLabel = new JLabel(Common.getStr("Misc.Nestle.Param.PerimAp"));
    perimLabel.setBounds(10, y, 390, 20);
    add(perimLabel);
    perimField = new JLabel();
    perimField.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
    perimField.setBounds(405, y, 105, 20);
    add(perimField);
    perimButton = new JButton("...");
    perimButton.setBounds(510, y, 90, 20);
    add(perimButton);
    perimButton.addActionListener(e -> onPerimButtonClicked());

    y += 30;    
  }
  
  @Override
  public boolean validateData()
  {
    return true;
  }

  @Override
  public void cfgToPanel()
  {
    perimApMask = new ApMask();
    perimApMask.parseString(Globals.get().getString("MISC_NESTLE_PERIM_APS"));
    perimChanged = false;
    perimField.setText(Common.getApList(perimApMask));
  }
  
  @Override
  public void panelToCfg()
  {
    if (perimChanged)
      Globals.get().setString("MISC_NESTLE_PERIM_APS", Common.getApList(perimApMask, false));
  }
  
  private void onPerimButtonClicked() {
    Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("Misc.Nestle.Param.PerimAp.SelApTitle"),
            Database.getHwDataHolder().getTreeData(), perimApMask.toHwDataSet());
    // Groups in the tree are dropped so the mask is built from individual items only. An unchanged
    // selection returns early, without marking the tab changed or notifying listeners.
    set.removeIf(HwDataItem::isGroup);
    ApMask newApMask = new ApMask((Collection) set);
    if (newApMask.equals(perimApMask)) return;
    perimChanged = true;
    perimApMask = newApMask;
    perimField.setText(Common.getApList(perimApMask));
    notifyChangeListeners();
  }
};
