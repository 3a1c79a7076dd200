/*
 * Opens a dialog for picking single pieces of equipment of one Ecos device, with the title and
 * pane texts following the device's mapped equipment type. The left side is loaded with all
 * equipment the rights-aware holder finds for the device id, and the right side with the previous
 * selection. Both are sorted by natural order.
 */
package com.zennenia.tc.Integration.Ecos.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.Integration.Ecos.Equipment;
import com.zennenia.tc.Integration.Ecos.EquipmentType;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosEquipmentDataHolderOperatorRightsAware;

import java.util.Comparator;
import java.util.List;

import org.bridj.util.Pair;

public class EquipmentsChooser extends AbstractEquipmentChooser<Equipment> {

  private EquipmentsChooser(EcosDeviceOverviewData ecosDevice, List<Equipment> selection) {
    super(getTitleByEquipmentType(EquipmentType.mapDeviceTypeToEquipmentType(ecosDevice.getDeviceType())),
            ecosDevice,
            new EquipmentsSetEditor(EquipmentType.mapDeviceTypeToEquipmentType(ecosDevice.getDeviceType()))
    );
    // The source lists are unmodifiable, but setData copies each element into the tables' own
    // lists, so moving items does not touch them.
    setEditor.setData(new Pair<>(
            EcosEquipmentDataHolderOperatorRightsAware.getInstance().findAllByDeviceId(ecosDevice.getId()).stream().sorted(Comparator.naturalOrder()).toList(),
            selection.stream().sorted(Comparator.naturalOrder()).toList()
    ));
  }

  private static String getTitleByEquipmentType(EquipmentType equipmentType) {
    return switch (equipmentType) {
      case KEY -> Common.getStr("EcosUserSettingsPanel.KeysChooser.Title");
      case ITEM -> Common.getStr("EcosUserSettingsPanel.CellsChooser.Title");
    };
  }

  /**
   * Returns the editor's chosen list on OK. It returns null when the dialog ended any other way,
   * which callers should treat as "keep the old selection".
   */
  public static List<Equipment> execute(EcosDeviceOverviewData ecosDevice, List<Equipment> oldSelection) {
    EquipmentsChooser dialog = new EquipmentsChooser(ecosDevice, oldSelection);
    dialog.setVisible(true);
    if (dialog.okResult) {
      return dialog.setEditor.getData().getSecond();
    } else {
      return null;
    }
  }

}
