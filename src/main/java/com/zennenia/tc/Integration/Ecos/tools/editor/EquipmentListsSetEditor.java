/*
 * Narrows the equipment set editor to equipment lists. It only supplies the titles of the two
 * panes, using the key-list texts for KEY and the cell-list texts for ITEM.
 */
package com.zennenia.tc.Integration.Ecos.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.EquipmentList;
import com.zennenia.tc.Integration.Ecos.EquipmentType;

public class EquipmentListsSetEditor extends AbstractEquipmentSetEditor<EquipmentList> {

  public EquipmentListsSetEditor(EquipmentType equipmentType) {
    super(equipmentType, getAllEquipmentListsSelectorTitle(equipmentType), getChosenEquipmentListsSelectorTitle(equipmentType));
  }

  /**
   * This title goes on the left pane, which holds every available list. The method below titles
   * the right pane of chosen lists.
   */
  private static String getAllEquipmentListsSelectorTitle(EquipmentType equipmentType) {
    return switch(equipmentType) {
      case KEY -> Common.getStr("EcosUserSettingsPanel.KeyListsChooser.AllKeysTitle");
      case ITEM -> Common.getStr("EcosUserSettingsPanel.CellListsChooser.AllCellsTitle");
    };
  }

  private static String getChosenEquipmentListsSelectorTitle(EquipmentType equipmentType) {
    return switch (equipmentType) {
      case KEY -> Common.getStr("EcosUserSettingsPanel.KeyListsChooser.ChooseKeysTitle");
      case ITEM -> Common.getStr("EcosUserSettingsPanel.CellListsChooser.ChooseCellsTitle");
    };
  }

}
