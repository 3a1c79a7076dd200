/*
 * Lazily created singleton over the Database equipment holder that hides equipment the active user
 * may not see. When the user's restriction is on, each read keeps only items whose id is in the
 * user's restriction set; otherwise reads pass through. update is skipped silently without the
 * edit flag.
 */
package com.zennenia.tc.Integration.Ecos.tools.database;

import com.zennenia.tc.Integration.Ecos.Equipment;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.users.ActiveUser;

import java.util.Collection;
import java.util.List;

public class EcosEquipmentDataHolderOperatorRightsAware {
  private static EcosEquipmentDataHolderOperatorRightsAware instance = null;
  private final EcosEquipmentDataHolder delegate;

  private EcosEquipmentDataHolderOperatorRightsAware() {
    delegate = Database.getEcosEquipmentDataHolder();
  }

  public static EcosEquipmentDataHolderOperatorRightsAware getInstance() {
    if (instance == null) instance = new EcosEquipmentDataHolderOperatorRightsAware();
    return instance;
  }

  public Collection<Equipment> findAll() {
    if (ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
      // Asks the delegate by id set, so a restricted user sees only cached items whose ids are in
      // that set.
      return delegate.findAllByIds(ActiveUser.getUser().getRestrictAccessToEcosObjectsSet());
    }
    return delegate.findAll();
  }

  public static boolean isEquipmentAvailable(Equipment equipment) {
    // With the restriction off, every item counts as available; otherwise only ids in the set do.
    if (!ActiveUser.getUser().isRestrictAccessToEcosObjects()) return true;
    return ActiveUser.getUser().getRestrictAccessToEcosObjectsSet().contains(equipment.getId());
  }

  public List<Equipment> findAllByDeviceId(int deviceId) {
    List<Equipment> candidates = delegate.findAllByDeviceId(deviceId);
    if (ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
      // Filtering runs only under restriction, and isEquipmentAvailable checks the active user's
      // settings again for each item.
      return candidates.stream().filter(EcosEquipmentDataHolderOperatorRightsAware::isEquipmentAvailable).toList();
    }
    return candidates;
  }

  public List<Equipment> findAllByByEquipmentListId(int equipmentListId) {
    List<Equipment> candidates = delegate.findAllByEquipmentListId(equipmentListId);
    if (ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
      // Uses the same filter on the list members that the binding holder resolves.
      return candidates.stream().filter(EcosEquipmentDataHolderOperatorRightsAware::isEquipmentAvailable).toList();
    }
    return candidates;
  }

  public void update(Collection<Equipment> equipments) {
    // Without the edit flag, neither the repository nor the cache is touched.
    if (!ActiveUser.getFlag("USER_T_ECOS_EDIT_ELEMENT")) return;
    delegate.update(equipments);
  }
}
