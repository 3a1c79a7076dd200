/*
 * Supplies the chooser's access states for tree entries: the current state comes from an injected
 * function, a toggle flips between FULL and NO, and every state counts as available for every
 * entry.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.db.orm.entities.EcosDeviceEquipmentOverviewEntity;
import com.zennenia.tc.param.operatorrights.chooser.StateModel;

import java.util.function.Function;

public class EcosObjectStateModel implements StateModel<EcosDeviceEquipmentOverviewEntity, EcosCatalogAccess>
{

  private final Function<? super EcosDeviceEquipmentOverviewEntity, ? extends EcosCatalogAccess> stateProvider;

  public EcosObjectStateModel( Function<? super EcosDeviceEquipmentOverviewEntity, ? extends EcosCatalogAccess> stateProvider )
  {
    this.stateProvider = stateProvider;
  }

  @Override
  public EcosCatalogAccess getCurrent( EcosDeviceEquipmentOverviewEntity item )
  {
    return stateProvider.apply(item);
  }

  @Override
  public EcosCatalogAccess getNext( EcosCatalogAccess state )
  {
    // FULL and NO swap with each other; a null state makes the switch throw NullPointerException,
    // and any other constant throws IncompatibleClassChangeError.
    return switch (state)
    {
      case FULL -> EcosCatalogAccess.NO;
      case NO -> EcosCatalogAccess.FULL;
      default -> throw new IncompatibleClassChangeError();
    };
  }

  @Override
  public boolean isStateAvailable( EcosDeviceEquipmentOverviewEntity item, EcosCatalogAccess state )
  {
    return true;
  }
}
