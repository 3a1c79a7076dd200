/*
 * Exposes the database's condition holder as a Swing list model, reading the count and the items
 * live on every call. fireGlobalUpdate reports every index from 0 to count minus one as changed.
 */
package com.zennenia.tc.eventtab;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.Cond;

import javax.swing.AbstractListModel;

public class CondListModel extends AbstractListModel<Cond> {

  @Override
  public int getSize() {
    return Database.getCondHolder().getCount();
  }

  @Override
  public Cond getElementAt(int index) {
    if ((index >= 0) && (index < getSize())) return Database.getCondHolder().getItem(index);
    return null;
  }

  public void fireGlobalUpdate() {
    fireContentsChanged(this, 0, getSize() - 1);
  }
  
}
