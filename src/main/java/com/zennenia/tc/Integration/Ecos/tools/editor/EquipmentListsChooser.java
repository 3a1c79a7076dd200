/*
 * Opens a dialog for picking equipment lists of one Ecos device. The device type is mapped to an
 * equipment type, which selects the title and the editor's pane titles. The left side is loaded
 * with every list the rights-aware holder finds for the device id, and the right side with the
 * previous selection. Both are sorted by natural order.
 */
package com.zennenia.tc.Integration.Ecos.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.Integration.Ecos.EquipmentList;
import com.zennenia.tc.Integration.Ecos.EquipmentType;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosEquipmentListDataHolderOperatorRightsAware;

import java.util.Comparator;
import java.util.List;

import org.bridj.util.Pair;

public class EquipmentListsChooser extends AbstractEquipmentChooser<EquipmentList> {

  private EquipmentListsChooser(EcosDeviceOverviewData ecosDevice, List<EquipmentList> selection) {
    super(getTitleByEquipmentType(EquipmentType.mapDeviceTypeToEquipmentType(ecosDevice.getDeviceType())),
            ecosDevice,
            new EquipmentListsSetEditor(EquipmentType.mapDeviceTypeToEquipmentType(ecosDevice.getDeviceType()))
    );
    // This must run after super(), which assigns setEditor. toList gives unmodifiable lists, but
    // setData copies each element into the tables' own lists.
    setEditor.setData(new Pair<>(
            EcosEquipmentListDataHolderOperatorRightsAware.getInstance().findByDeviceId(ecosDevice.getId()).stream().sorted(Comparator.naturalOrder()).toList(),
            selection.stream().sorted(Comparator.naturalOrder()).toList()
    ));
  }

  private static String getTitleByEquipmentType(EquipmentType equipmentType) {
    return switch (equipmentType) {
      case KEY -> Common.getStr("EcosUserSettingsPanel.KeyListsChooser.Title");
      case ITEM -> Common.getStr("EcosUserSettingsPanel.CellListsChooser.Title");
    };
  }

  /**
   * Returns the editor's chosen list on OK. It returns null when the dialog ended any other way,
   * so callers must tell null (no change) apart from an empty list (everything deselected).
   */
  public static List<EquipmentList> execute(EcosDeviceOverviewData ecosDevice, List<EquipmentList> oldSelection) {
    EquipmentListsChooser dialog = new EquipmentListsChooser(ecosDevice, oldSelection);
    dialog.setVisible(true);
    if (dialog.okResult) {
      return dialog.setEditor.getData().getSecond();
    } else {
      return null;
    }
  }

}
