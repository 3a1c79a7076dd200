/*
 * Keeps an in-memory list of all state machines from the SM table as id, name and UNIV flag, in id
 * order. updateFromDb refills the list, getItems hands out the list itself, and getItemById looks
 * one entry up.
 */
package com.zennenia.tc.sm;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.LocaleHacks;

import java.sql.ResultSet;
import java.util.Vector;

public class SmListHolder
{
    /**
     * One SM row; toString returns the name, so wherever the item is turned into text, its name is
     * shown.
     */
    public class Item
    {
        private int id;
        private String name;
        private boolean isUniv;

        public Item(int id, String name, boolean isUniv)
        {
            this.id = id;
            this.name = name;
            this.isUniv = isUniv;
        }

        public String toString()
        {
            return name;
        }

        public int getId()
        {
            return id;
        }

        public boolean isUniv()
        {
            return isUniv;
        }
    }

    /**
     * Returned directly by getItems, so callers see later refills and share any changes they make.
     */
    Vector<Item> items = new Vector<Item>();

    /* -------------------------------------------------------------------- */

    public void updateFromDb()
    {
        // Cleared before querying, so a failure at the start leaves the list empty.
        items.clear();

        SqlConnection xConnection = null;
        try {
            xConnection = SqlPool.alloc();

            // read all state machines
            ResultSet xSqlRes;
            xSqlRes = xConnection.query(
                "SELECT ID,NAME,UNIV FROM SM ORDER BY ID");
            while (xSqlRes.next()) 
            {
                items.add(
                      new Item(xSqlRes.getInt("ID"), 
                               LocaleHacks.hackDbString(
                                    Common.bytesToStr(xSqlRes.getBytes("NAME"))),
                               xSqlRes.getBoolean("UNIV")));
            }
        } catch (Exception e) {
            // on error keep the items read so far
        } finally {

            // The connection goes back to the pool whether the read finished or failed.
            SqlPool.release(xConnection);
            xConnection = null;
        }
    }

    /* -------------------------------------------------------------------- */

    public Item getItemById(int id)
    {
        // Returns the first item with the id, or null if the last refill did not load it.
        for (Item xItem: items)
            if (xItem.getId() == id)
                return xItem;
        return null;
    }

    /* -------------------------------------------------------------------- */

    public Vector<Item> getItems()
    {
        return items;
    }

    /* -------------------------------------------------------------------- */
}
