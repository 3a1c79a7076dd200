/*
 * Narrows the equipment set editor to single pieces of equipment. It only supplies the pane
 * titles, using the key texts for KEY and the cell texts for ITEM.
 */
package com.zennenia.tc.Integration.Ecos.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.Equipment;
import com.zennenia.tc.Integration.Ecos.EquipmentType;

public class EquipmentsSetEditor extends AbstractEquipmentSetEditor<Equipment> {

  public EquipmentsSetEditor(EquipmentType equipmentType) {
    super(equipmentType, getAllEquipmentsSelectorTitle(equipmentType), getChosenEquipmentsSelectorTitle(equipmentType));
  }

  /**
   * This title goes on the left pane, which lists all of the device's equipment. The method below
   * titles the right pane of chosen items.
   */
  private static String getAllEquipmentsSelectorTitle(EquipmentType equipmentType) {
    return switch(equipmentType) {
      case KEY -> Common.getStr("EcosUserSettingsPanel.KeysChooser.AllKeysTitle");
      case ITEM -> Common.getStr("EcosUserSettingsPanel.CellsChooser.AllCellsTitle");
    };
  }

  private static String getChosenEquipmentsSelectorTitle(EquipmentType equipmentType) {
    return switch (equipmentType) {
      case KEY -> Common.getStr("EcosUserSettingsPanel.KeysChooser.ChooseKeysTitle");
      case ITEM -> Common.getStr("EcosUserSettingsPanel.CellsChooser.ChooseCellsTitle");
    };

  }

}
