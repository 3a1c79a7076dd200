/*
 * Fills an info panel for one object id from the PERSONAL table and, for guests, from the guest
 * binding valid at a given time. The record and its parent's name are read first on a pooled
 * connection, which is released before the object is classified as employee, car or guest by
 * comparing the parent id with configured ids. Values, labels and tooltips are then written into
 * whichever widgets were passed; null widgets are skipped. A false result means nothing was
 * written.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTextArea;

public class EmpPanelHelpers
{
  /**
   * Returns false, touching no widget, when iObject is negative or the PERSONAL lookup fails;
   * otherwise true, even when the guest lookup fails.
   */
  public static boolean showObjectInfo(
   int                iObject,
   Date               xLogTime,
   JLabel             xEmpDepLabel,
   JLabel             xEmpNameLabel,
   JLabel             xEmpNumberLabel,
   JLabel             xEmpPositionLabel,
   JLabel             xEmpDescLabel,
   JLabel             xEmpPhotoLabel,
   JLabel             xEmpDepField,
   JLabel             xEmpNameField,
   JLabel             xEmpNumberField,
   JLabel             xEmpPositionField,
   JTextArea          xEmpDescField,
   PhotoPanel         xEmpPhotoField)
  {
    SqlConnection xSqlConnection = null;
  
    if (iObject < 0)
      return false;
    
    int     iParentId  = -1;
    // Text columns that come back null keep these empty defaults, so widgets show blank text.
    String sDepName    = "";
    String sName       = "";
    String sTabId      = "";
    String sPosition   = "";
    String sDesc       = "";
    byte[] bytes       = null;
    ResultSet xSqlRes  = null;
      
    try
    {
      xSqlConnection = SqlPool.alloc();
      xSqlRes = xSqlConnection.query("SELECT PARENT_ID,NAME,DESCRIPTION,POS,TABID FROM PERSONAL WHERE ID=" + iObject);
        
      // The result of next() is not checked: when no row has this id, getInt throws and the catch
      // returns false.
      xSqlRes.next();
      
      iParentId = xSqlRes.getInt("PARENT_ID");
      bytes = xSqlRes.getBytes("NAME");
      if (bytes != null)
        sName = Common.bytesToStr(bytes);
      bytes = xSqlRes.getBytes("TABID");
      if (bytes != null)
        sTabId = Common.bytesToStr(bytes);
      bytes = xSqlRes.getBytes("POS");
      if (bytes != null)
        sPosition = Common.bytesToStr(bytes);
      bytes = xSqlRes.getBytes("DESCRIPTION");
      if (bytes != null)
        sDesc = Common.bytesToStr(bytes);
        
      // A parent id of zero or less leaves the department empty; a parent id with no matching row
      // makes getBytes throw, so the whole call returns false.
      if (iParentId > 0)
      {
        xSqlRes = xSqlConnection.query("SELECT NAME FROM PERSONAL WHERE ID=" + iParentId);
        xSqlRes.next();
        bytes = xSqlRes.getBytes("NAME");
        if (bytes != null)
          sDepName = Common.bytesToStr(bytes);
      }
    }
    catch (Exception xE)
    {
      return false;
    }
    finally
    {
      // Runs on success and failure alike, so the connection goes back to the pool before the
      // guest query allocates another.
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
    }
  
    boolean bEmp = false, bCar = false, bGuest = false;
  
    if (Globals.get().getInt("ID_OFFICIAL_TRANSPORT") == iParentId ||
          Globals.get().getInt("ID_PERSONAL_TRANSPORT") == iParentId)
      bCar = true;
    else if (Globals.get().getInt("ID_GUESTS") == iParentId)
      bGuest = true;
    else
      bEmp = true;
  
    // Guest details depend on time, so without xLogTime the PERSONAL values are shown unchanged.
    if (bGuest && xLogTime != null)
    {
      // Errors here are swallowed, so a failed guest lookup keeps the PERSONAL values and the call
      // still returns true.
      try
      {
        xSqlConnection = SqlPool.alloc();
      
        String sLogTime = Common.formatDatetime(xLogTime);
        // Matches a binding active at the log time, with both bounds inclusive and a null DATEFIN
        // meaning still open; only the first matching row is read. For example, a card logged at
        // 10:00 and bound from 09:00 with no end takes that binding's name, number and comment,
        // while position and department stay from PERSONAL.
        xSqlRes = xSqlConnection.query("SELECT * FROM GUESTBINDINGS WHERE CARD_ID=" + iObject +
                                       " AND DATECRE<='"+sLogTime+"'"+
                                       " AND (DATEFIN IS NULL OR '"+sLogTime+"'<=DATEFIN)");
        if (xSqlRes.next())
        {
          bytes=xSqlRes.getBytes("NAME");
          if (bytes != null)
            sName=Common.bytesToStr(bytes);
          bytes=xSqlRes.getBytes("NUMBER");
          if (bytes != null)
            sTabId=Common.bytesToStr(bytes);
          bytes=xSqlRes.getBytes("COMMENT");
          if (bytes != null)
            sDesc=Common.bytesToStr(bytes);
        }
      }
      catch (Exception xE) { }
      finally
      {
        SqlPool.release(xSqlConnection);
        xSqlConnection = null;
      }
    }
  
    if (xEmpDepField != null)
      xEmpDepField.setText(sDepName);
    if (xEmpNumberField != null)
      xEmpNumberField.setText(sTabId);
    if (xEmpNameField != null)
      xEmpNameField.setText(sName);
    if (xEmpPositionField != null)
      xEmpPositionField.setText(sPosition);
    if (xEmpDescField != null)
      xEmpDescField.setText(sDesc);
    if (xEmpPhotoField != null)
      xEmpPhotoField.setEmp(iObject, xLogTime);

    // Exactly one flag is true, so the key segment is Emp, Car or Guest; a car, for example, gives
    // Monitoring.EmpPanelHelpers.Car.Dep.Label for the department label.
    String sObjClass = "";
  
    if (bEmp)
      sObjClass = "Emp";
    if (bCar)
      sObjClass = "Car";
    if (bGuest)
      sObjClass = "Guest";

    if (xEmpDepLabel != null)
      xEmpDepLabel.setText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                      sObjClass + ".Dep.Label"));
    if (xEmpNumberLabel != null)
      xEmpNumberLabel.setText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                          sObjClass + ".Number.Label"));
    if (xEmpNameLabel != null)
      xEmpNameLabel.setText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                        sObjClass + ".Name.Label"));
    if (xEmpPositionLabel != null)
      xEmpPositionLabel.setText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                            sObjClass + ".Position.Label"));
    if (xEmpDescLabel != null)
      xEmpDescLabel.setText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                        sObjClass + ".Desc.Label"));
    if (xEmpPhotoLabel != null)
      xEmpPhotoLabel.setText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                         sObjClass + ".Photo.Label"));
    // Tooltips use the same class-specific keys with a Tooltip suffix, set on the value widgets
    // rather than the labels.
    if (xEmpDepField != null)
      xEmpDepField.setToolTipText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                             sObjClass + ".Dep.Tooltip"));
    if (xEmpNumberField != null)
      xEmpNumberField.setToolTipText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                                sObjClass + ".Number.Tooltip"));
    if (xEmpNameField != null)
      xEmpNameField.setToolTipText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                              sObjClass + ".Name.Tooltip"));
    if (xEmpPositionField != null)
      xEmpPositionField.setToolTipText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                                   sObjClass + ".Position.Tooltip"));
    if (xEmpDescField != null)
      xEmpDescField.setToolTipText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                               sObjClass + ".Desc.Tooltip"));
    if (xEmpPhotoField != null)
      xEmpPhotoField.setToolTipText(Common.getStr("Monitoring.EmpPanelHelpers." +
                                                sObjClass + ".Photo.Tooltip"));
  
    return true;
  }
}
