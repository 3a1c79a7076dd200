/*
 * Swing list model that reads account types straight from the shared database holder on each call
 * and keeps no copy, so views see changes only after fireGlobalUpdate.
 */
package com.zennenia.tc.payacctypetab;

import com.zennenia.tc.db.Database;

import javax.swing.AbstractListModel;

public class AccTypeListModel extends AbstractListModel {
  @Override
  public int getSize() {
    return Database.get().getAccTypesDataHolder().getCount();
  }

  @Override
  public Object getElementAt(int index) {
    if(index < 0 || index >= getSize()) return null;
    return Database.get().getAccTypesDataHolder().getItem(index);
  }
  
  public void fireGlobalUpdate() {
    // With zero items the range is 0 to -1.
    fireContentsChanged(this, 0, getSize() - 1);
  }
  
  /**
   * Linear scan returning the first index whose id matches, or -1 if none does.
   */
  public int getElementPosById(int id) {
    int count = Database.get().getAccTypesDataHolder().getCount();
    for(int i = 0; i < count; ++i) {
      if(Database.get().getAccTypesDataHolder().getItem(i).getId() == id) return i;
    }
    return -1;
  }
}
