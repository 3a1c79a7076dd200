/*
 * Holds the rows of one payment: item id, unit cost and quantity. The rows sit in a Vector in the
 * order they were added. Rows can be added one at a time or in bulk, read or dropped by index, and
 * summed into a total. getData hands out the internal Vector itself, so changes made through it
 * change this object.
 */
package com.zennenia.tc.pay;

import java.util.Vector;

public class PayLogDetails
{
   public static class Row
   {
      public int itemId;
      public double costValue;
      public double countValue;

      public Row(int itemId, double costValue, double countValue)
      {
         this.itemId = itemId;
         this.costValue = costValue;
         this.countValue = countValue;
      } // Row

      @Override
      public String toString()
      {
         return "Row[itemId=" + itemId + ",costValue=" + costValue + ",countValue=" + countValue + "]"; // NOI18N
      } // toString
   } // static class Row

   /**
    * Duplicates and null rows are not checked; a null row would fail in getTotal and toString.
    */
   private Vector<Row> data = new Vector<Row>();

   public void add(Row row)
   {
      data.add(row);
   } // add

   public int getCount()
   {
      return data.size();
   }

   public Row getRow(int idx)
   {
      return data.get(idx);
   } // getRow

   public void dropRow(int idx)
   {
      // Later rows shift down by one index.
      data.removeElementAt(idx);
   }

   public double getTotal()
   {
      // Example: rows costing 10.0 × 2 and 5.5 × 1 give 25.5; no rows give 0.
      double r = 0;
      for (Row row : data)
         r = r + row.costValue * row.countValue;
      return r;
   } // getTotal


   public void appendData(Vector<Row> xData)
   {
      this.data.addAll(xData);
   } // appendData

   public Vector<Row> getData()
   {
      return this.data;
   } // getData
   

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();

      sb.append("PayLogDetails["); // NOI18N
      boolean isFirst = true;
      for (Row row : data)
      {
         if (isFirst)
            isFirst = false;
         else
            sb.append(",");

         sb.append(row.toString());
      } // for
      sb.append("]"); // NOI18N

      return sb.toString();
   } // toString
} // class PayLogDetails
