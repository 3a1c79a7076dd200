/*
 * Adapts the shared TariffDataHolder store to a Swing list model, reading size and items from it
 * on every call without caching, so callers must fire the update methods after changing the store.
 */
package com.zennenia.tc.misc.tariff.tarifftab;

import com.zennenia.tc.misc.tariff.tariffdb.TariffDataHolder;

import javax.swing.AbstractListModel;

public class TariffListModel extends AbstractListModel
{
    public TariffListModel()
    {
        super();
    }

    public int getSize()
    {
        return TariffDataHolder.get().getCount();
    }

    public Object getElementAt(int index)
    {
        // An out-of-range index yields null instead of throwing.
        if (index >= 0 && index < getSize())
            return TariffDataHolder.get().getItem(index);
        else
            return null;
    }

    public void fireGlobalUpdate()
    {
        // With an empty store the range is 0 to -1.
        fireContentsChanged(this, 0, getSize() - 1);
    }

    public void fireUpdate(int idx)
    {
        fireContentsChanged(this, idx, idx);
    }

    public int getElementPosById(int id)
    {
        int iCount = TariffDataHolder.get().getCount();

        // A linear scan returns the first matching position, or -1 when no item has the id.
        for (int i = 0; i < iCount; i++)
            if (TariffDataHolder.get().getItem(i).getId() == id)
                return i;

        return -1;
    }
}
