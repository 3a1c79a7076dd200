/*
 * Fills a filterable combo box with every monitor button found by joining the frame, item and view
 * tables, headed by a placeholder entry whose IDs are 0. setSelectedItem reloads that list from
 * the database on every call, then selects the entry whose frame and button IDs match the
 * argument. getMonButtonItemByIDs builds a single entry for one button ID using the same joins.
 */
package com.zennenia.tc.event.condhelpers;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.FilterableComboBox;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;

public class MonButtonCombo extends FilterableComboBox
{
  public MonButtonCombo()
  {
    super(new DefaultComboBoxModel(getAllItems().toArray()));
  }

  public static ArrayList<MonButtonItem> getAllItems()
  {
    ArrayList<MonButtonItem> result=new ArrayList<>();
    // The placeholder goes first, so the list is never empty, and index 0 displays as not
    // specified.
    result.add(new MonButtonItem(0,"",0,""));

    SqlConnection xSqlConnection=null;
    try
    {
      xSqlConnection=SqlPool.alloc();
      StringBuilder xSB=new StringBuilder();

      xSB.append("SELECT MONFRAMES.ID AS MONFRAME_ID,MONVIEWS.NAME AS MONVIEW_NAME,MONITEMS.ID AS BUTTON_ID,MONITEMS.TP_FORMAT AS BUTTON_NAME FROM ");
      xSB.append("MONFRAMES INNER JOIN ");
      xSB.append("MONITEMS ON MONFRAMES.ID=MONITEMS.MONFRAMEID INNER JOIN MONVIEWS ON MONFRAMES.MONVIEWID=MONVIEWS.ID WHERE MONITEMS.TYPE='BUTTON' ORDER BY MONFRAME_ID;");

      ResultSet xSqlRes=xSqlConnection.query(xSB.toString());
      while(xSqlRes.next()==true)
      {
        result.add(new MonButtonItem(xSqlRes.getInt("MONFRAME_ID"),
            Common.bytesToStr(xSqlRes.getBytes("MONVIEW_NAME")),
            xSqlRes.getInt("BUTTON_ID"),
            Common.bytesToStr(xSqlRes.getBytes("BUTTON_NAME"))));
      }
    }
    catch(SQLException xE)
    {
      // A failed query is only logged; the caller still gets the placeholder plus any rows read
      // before the failure.
      Common.logException(xE);
    }
    finally
    {
      SqlPool.release(xSqlConnection);
    }
    return result;
  }

  @Override
  public void setSelectedItem(Object anObject)
  {
    // A fresh DefaultComboBoxModel starts with its first entry selected, so a null argument, a
    // non-MonButtonItem or an item with no matching IDs leaves the placeholder selected.
    setModel(new DefaultComboBoxModel(getAllItems().toArray()));

    if(anObject==null)
      return;
    if((anObject instanceof MonButtonItem)==false)
      return;
    MonButtonItem xSelectedItem=(MonButtonItem)anObject;
    for(int i=0;i<getItemCount();i++)
    {
      MonButtonItem xItem=(MonButtonItem)getItemAt(i);
      if(xItem!=null)
      {
        if(xItem.monFrameID==xSelectedItem.monFrameID)
        {
          if(xItem.buttonItemID==xSelectedItem.buttonItemID)
          {
            super.setSelectedItem(xItem);
            break;
          }
        }
      }
    }
  }

  public static MonButtonItem getMonButtonItemByIDs(int iButtonItemID)
  {
    MonButtonItem xMonButtonItem=null;
    SqlConnection xSqlConnection=null;
    try
    {
      xSqlConnection=SqlPool.alloc();
      StringBuilder xSB=new StringBuilder();
      xSB.append("SELECT MONFRAMES.ID AS MONFRAME_ID,MONVIEWS.NAME AS MONVIEW_NAME,MONITEMS.TP_FORMAT AS BUTTON_NAME FROM MONVIEWS INNER JOIN ");
      xSB.append("MONFRAMES ON MONFRAMES.MONVIEWID=MONVIEWS.ID INNER JOIN MONITEMS ON MONFRAMES.ID=MONITEMS.MONFRAMEID ");
      // The ID is an int, so appending it keeps the query numeric; the method returns null when no
      // button has that ID or when the query fails.
      xSB.append("WHERE MONITEMS.TYPE='BUTTON' AND MONITEMS.ID=").append(iButtonItemID);
      ResultSet xSqlRes=xSqlConnection.query(xSB.toString());
      if(xSqlRes.next()==true)
        xMonButtonItem=new MonButtonItem(xSqlRes.getInt("MONFRAME_ID"),Common.bytesToStr(xSqlRes.getBytes("MONVIEW_NAME")),
                iButtonItemID,Common.bytesToStr(xSqlRes.getBytes("BUTTON_NAME")));
    }
    catch(SQLException xE)
    {
      Common.logException(xE);
    }
    finally
    {
      SqlPool.release(xSqlConnection);
    }
    return xMonButtonItem;
  }
}
