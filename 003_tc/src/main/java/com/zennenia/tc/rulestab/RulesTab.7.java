package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.StoredEmpSet;
import com.zennenia.tc.rules.DayListEditor;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.rules.RuleOverview;
import com.zennenia.tc.rules.RuleOverviewHolder;
import com.zennenia.tc.rules.RuleTree;
import com.zennenia.tc.rules.clipboard.TransferableDayRule;
import com.zennenia.tc.rules.clipboard.TransferableRuleDataItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DbCommonRequests;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public class RulesTab extends MainWindowTab
{
  protected RuleOverviewHolder m_xOverviewDataHolder;
  protected RuleTree m_xRuleTree;
  protected DayListEditor m_xDaysEditor,m_xSpecDaysEditor;

  protected RuleDataItem m_xCurrentItem = null;
  protected Set<Integer> m_xEmpSet = null; //Set of this employees IDs
  protected ApMask m_xApMask = null; //Employees AP Mask for Item
  protected Set<Integer> m_xWorkTimeZonesSet = null; //Use this Time zone Rule Bindings

  /**
   * Pastes the clipboard rule into the current item. When bCreateNewRule is true, a new rule is
   * created first and becomes the target; if onAddClick fails, nothing is pasted.
   */
  protected void insertRuleImpl(boolean bCreateNewRule)
  {
    if(!canInsertRule()) return;
    RuleDataItem xPrevItem = m_xCurrentItem;
    try
    {
      boolean bContains = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).
        isDataFlavorSupported(TransferableRuleDataItem.FLAVOR_RULEDATAITEM);
      if(!bContains) return;

      if(bCreateNewRule)
      {
        if(!onAddClick()) return;
        // Re-read after onAddClick because that call replaces m_xCurrentItem.
        xPrevItem = m_xCurrentItem; // This must be new !
      }

      RuleDataItem xItem = (RuleDataItem)Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).
        getTransferData(TransferableRuleDataItem.FLAVOR_RULEDATAITEM);

      m_xCurrentItem = xItem.makeCopy();
      if(m_xCurrentItem == null) return;
      // Without a target item there is no id or name to keep, so the copy is left in place without
      // being saved.
      if(xPrevItem == null) return;

      int iUsualRuleId = m_xCurrentItem.getPowerIdx();
      int iSpecRuleId = xPrevItem.getPowerIdx();
      int iUsualEscortRuleId = m_xCurrentItem.getSpecEscortRuleId();
      int iSpecEscortRuleId = xPrevItem.getSpecEscortRuleId();

      m_xCurrentItem.setId(xPrevItem.getId());
      m_xCurrentItem.setName(xPrevItem.getName());
      m_xCurrentItem.setPowerIdx(xPrevItem.getPowerIdx());

      // The pasted item keeps the target's id, name and power index, so the clipboard supplies
      // only the rule body. Power index 15 marks the special kind of rule; the dates carry over
      // from the target only when exactly one side is 15.
      if((iUsualRuleId == 15 && iSpecRuleId < 15)
       || (iUsualRuleId < 15 && iSpecRuleId == 15))
      {
        m_xCurrentItem.setDate1(xPrevItem.getDate1());
        m_xCurrentItem.setDate2(xPrevItem.getDate2());
      }
      // The clipboard employee set is taken when the pasted rule is usual (below 15) or when a
      // special rule (15) is pasted onto a usual one. A usual rule pasted onto a special one
      // leaves the current employee set untouched.
      if((iUsualRuleId < 15 && iSpecRuleId < 15)
       || iUsualRuleId == 15 && iSpecRuleId < 15)
      {
        m_xEmpSet = TransferableRuleDataItem.get().getTransferEmpSet();
      }
      // Device access is copied only between two usual rules. A null device set from the clipboard
      // yields an empty mask rather than leaving the previous mask in place.
      if((iUsualRuleId < 15) &&
         (iSpecRuleId < 15))
      {
        Set<Integer> xApSet = TransferableRuleDataItem.get().getTransferDevSet();
        if(xApSet == null) xApSet = new HashSet<Integer>();
        ApMask x = new ApMask();
        for(Integer i : xApSet)
          x.set(i.intValue());
        m_xApMask = x;
      }
      //Set Zone Accesses
      try
      {
        // Zone bindings are written under the target id set above, not under the clipboard item's
        // id.
        if(m_xWorkTimeZonesSet != null)
        {
          DbCommonRequests.writeSetToDb("ZONERULEBINDINGS","RULE_ID",m_xCurrentItem.getId(),"ZONE_ID",(HashSet<Integer>)m_xWorkTimeZonesSet);
        }
      }
      catch(SQLException xSQLE)
      {
        Common.logException(xSQLE);
        Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb") + ": " + xSQLE);
        return;
      }

      // Escort Rules data

      if(iUsualEscortRuleId != 0)
      {
        if(iSpecEscortRuleId == 0) // Create new Spec. Escort rule
        {
          SqlConnection xSqlConnection = null;
          try
          {
            xSqlConnection = SqlPool.alloc();
            // A new escort group starts with power index 0. Its generated id is read back on the
            // same pooled connection, before that connection is released.
            String sQuery = "INSERT INTO ACCESSRULES (RULETYPE,POWERIDX) VALUES ('ESCORT_GROUP',0)";
            xSqlConnection.update(sQuery);
            m_xCurrentItem.setSpecEscortRuleId(xSqlConnection.queryLastAutoId("ACCESSRULES"));
          }
          catch(Exception xE) { xE.printStackTrace();
            Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb") + ": " + xE);
            return; }
          finally { SqlPool.release(xSqlConnection); xSqlConnection = null; }
        }
        else
        {
          m_xCurrentItem.setSpecEscortRuleId(iSpecEscortRuleId);
        }

        // Copy all the employees from usual Escort to Spec. Escort

        StoredEmpSet xStoredEmpSet1 = new StoredEmpSet();
        xStoredEmpSet1.setBindTable("RULEBINDINGS","PERSONAL_ID","RULE_ID",Integer.toString(iUsualEscortRuleId));
        Set<Integer> xEscortSet = xStoredEmpSet1.load();
        StoredEmpSet xStoredEmpSet2 = new StoredEmpSet();
        xStoredEmpSet2.setBindTable("RULEBINDINGS","PERSONAL_ID","RULE_ID",Integer.toString(m_xCurrentItem.getSpecEscortRuleId()));
        xStoredEmpSet2.save(xEscortSet);
      }
      else
      if(iSpecEscortRuleId != 0) // Delete all Spec. Escort data
      {
        SqlConnection xSqlConnection = null;
        try
        {
          xSqlConnection = SqlPool.alloc();
          String sQuery = "DELETE FROM RULEBINDINGS WHERE RULE_ID="+iSpecEscortRuleId;
          xSqlConnection.update(sQuery);
          sQuery = "DELETE FROM ACCESSRULES WHERE ID="+iSpecEscortRuleId;
          xSqlConnection.update(sQuery);
        }
        catch(Exception xE) { xE.printStackTrace();
          Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb") + ": " + xE);
          return; }
        finally { SqlPool.release(xSqlConnection); xSqlConnection = null; }
      }
    }
    catch(UnsupportedFlavorException xFE) {  Common.logException(xFE); return; }
    catch(Exception xE) { Common.logException(xE); xE.printStackTrace(); return; }

    // This is reached only when no step above returned early, so a failed database write leaves
    // the item without being applied.
    enableCurrentItemEditionImpl(true);
    applyRule();

  }

  /**
   * A paste needs a rule item on the clipboard and either a current item or a selected power
   * directory.
   */
  protected boolean canInsertRule()
  {
    boolean bContains = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).
        isDataFlavorSupported(TransferableRuleDataItem.FLAVOR_RULEDATAITEM);
    return (m_xCurrentItem != null || m_xRuleTree.getSelectedPowerDir() >= 0) && bContains;
  }

  /**
   * Returns true as soon as one employee in the set is available and of type EMP. A null set means
   * the employees already bound to the current item in the database. An empty set gives false, and
   * so does a database error.
   */
  protected boolean canApplyEmpSet(Set<Integer> xEmpSet)
  {
    Set<Integer> xSet =null;
    if(xEmpSet == null)
    {
      StoredEmpSet xStoredEmpSet = new StoredEmpSet();
      xStoredEmpSet.setBindTable("RULEBINDINGS","PERSONAL_ID","RULE_ID",Integer.toString(m_xCurrentItem.getId()));
      xSet = xStoredEmpSet.load();
    }
    else xSet = xEmpSet;

    Iterator iter = xSet.iterator();
    SqlConnection xSqlConnection = null;
    try
    {
      xSqlConnection = SqlPool.alloc();
      while (iter.hasNext())
      {
        String sQuery = "SELECT COUNT(*) AS R FROM PERSONAL WHERE ID=" + (Integer)iter.next()
        + " AND STATUS='AVAILABLE' AND TYPE='EMP'";
        ResultSet xRes = xSqlConnection.query(sQuery);
        if (xRes != null)
          if (xRes.next())
            if (xRes.getInt("R") > 0)
              return true;
      }
      return false;
    }
    catch(Exception xE) { Common.logException(xE);xE.printStackTrace(); return false; }
    finally { SqlPool.release(xSqlConnection);xSqlConnection = null; }
  }


  /**
   * A null mask means all available devices limited to this tab's access-point mask. A failure
   * while building that mask is logged, and the count is taken from whatever was set.
   */
  protected boolean canApplyApMask(ApMask xMask)
  {
    if(xMask == null)
    {
      ApMask x = new ApMask();
      try
      {
        x.setAllAvailable(true);
        x.andWith(getAccessPointMask());
        // Now the mask contains the list of only available devices
      }
      catch(Exception xE) { Common.logException(xE); xE.printStackTrace(); }
      return x.getCount()> 0;
    }
    else return xMask.getCount()>0;
  }

  /** Changes selection of the rule tree, so that the specified rule becomes visible */
  public void setRuleSelection(RuleOverview rule)
  {
    // The filter is expanded and reapplied first so that the rule's node exists in the tree before
    // it is selected.
    if(rule == null)return;
    m_xRuleTree.expandFilter(rule);
    m_xRuleTree.filterRules();
    m_xRuleTree.setSelection(m_xOverviewDataHolder.findRule(rule.getId()));
  }

//***********************************************************************************************

  protected class RuleTreePopupMenu extends JPopupMenu
  {
    protected RuleTreePopupMenu()
    {
      JMenuItem menuItem = new JMenuItem(Common.getStr("Edit.Copy"));
      menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
      menuItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent xEvent)
        {
          onRuleCopyClick();
        }
      });
      add(menuItem);

      menuItem = new JMenuItem(Common.getStr("Edit.Paste"));
      menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
      menuItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent xEvent)
        {
          onRuleInsertClick();
        }
      });
      menuItem.setArmed(true);
      add(menuItem);
    }
  }

//***********************************************************************************************

  protected void copyDays(boolean isSpec)
  {
    if(m_xCurrentItem == null) return;
    
    Vector<DayRule> temp = new Vector<DayRule>();
    JTable table = isSpec ? m_xSpecDaysEditor.getDaysTable() : m_xDaysEditor.getDaysTable();
    int[] rowsSelected = table.getSelectedRows();
    for (int i=0; i<rowsSelected.length;i++)
       temp.add( isSpec ? 
               ((DayRule)m_xCurrentItem.getSpecDays().get(rowsSelected[i]))
               : ((DayRule)m_xCurrentItem.getDays().get(rowsSelected[i])));
    TransferableDayRule x = new TransferableDayRule(temp);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(x,x);
  }
  
  protected void pasteDays(boolean isSpec)
  {
    if(m_xCurrentItem == null) return;
    
    if (isSpec)
      pasteSpecDaysImpl();
    else
      pasteDaysImpl();
  }

  /**
   * Pastes clipboard days over the selected rows by tiling. For example, 2 copied rows onto 5
   * selected rows fill rows 0-1 and 2-3 with the pair, then row 4 with the first copied row. When
   * more rows are copied than selected, only the first ones are used. Each pasted row is a fresh
   * copy.
   */
  protected void pasteDaysImpl()
  {
    Clipboard xClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    int numRowsForPaste = m_xDaysEditor.getDaysTable().getSelectedRowCount();

    int[] rowsSelected = m_xDaysEditor.getDaysTable().getSelectedRows();
    try
    {
       if (xClipboard.getContents(this) == null)
        return;
       Vector<DayRule> temp = (Vector<DayRule>)xClipboard.getContents(this).getTransferData(TransferableDayRule.vectorDayRule);
       if(temp == null)
        return;

       int numRowsInVector = temp.size();
       if(numRowsInVector == 0 || numRowsForPaste == 0)
        return;

       if(numRowsInVector <= numRowsForPaste)
       {
        if(numRowsForPaste%numRowsInVector == 0)
        {
         for(int j = 0; j < numRowsForPaste; j+=numRowsInVector)
         {
          for(int i = 0; i < numRowsInVector; i++)
           m_xCurrentItem.getDays().set(rowsSelected[i+j],temp.get(i).makeCopy());
         }
        }
        else
        {
         // Largest multiple of the copied row count that fits, e.g. 5 - 5%2 = 4.
         int numRowsWithoutModulo = numRowsForPaste - (numRowsForPaste%numRowsInVector); //round the number

         for(int j=0; j < numRowsWithoutModulo; j+=numRowsInVector)
         {
          for(int i =0; i < numRowsInVector; i++)
           m_xCurrentItem.getDays().set(rowsSelected[i+j],temp.get(i).makeCopy());
         }
         int j =numRowsWithoutModulo;
         int i=0;
         while(j<numRowsForPaste)
         {
          m_xCurrentItem.getDays().set(rowsSelected[j],temp.get(i).makeCopy());
          j++;
          i++;
         }
        }
       }
       else
       {
        for(int i = 0; i < numRowsForPaste; i++)
         m_xCurrentItem.getDays().set(rowsSelected[i],temp.get(i).makeCopy());
       }

     }
     catch(UnsupportedFlavorException e){ Common.logException(e); return; }
     catch(Exception xE) { Common.logException(xE); xE.printStackTrace(); }
    fireDayListEditorUpdated(false);
  }
  /**
   * Same tiling as pasteDaysImpl. A pasted special day with no date keeps the date of the row it
   * replaces.
   */
  protected void pasteSpecDaysImpl()
  {
    Clipboard xClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    int numRowsForPaste = m_xSpecDaysEditor.getDaysTable().getSelectedRowCount();
    
    int[] rowsSelected = m_xSpecDaysEditor.getDaysTable().getSelectedRows();
    try
    {
       if (xClipboard.getContents(this) == null)
        return;

       Vector<DayRule> temp = (Vector<DayRule>)xClipboard.getContents(this).getTransferData(TransferableDayRule.vectorDayRule);
       if(temp == null)
        return;
       
       int numRowsInVector = temp.size();
       if(numRowsInVector == 0 || numRowsForPaste == 0)
        return;
       
       if(numRowsInVector <= numRowsForPaste)
       {
        if(numRowsForPaste%numRowsInVector == 0)
        {
         for(int j = 0; j < numRowsForPaste; j+=numRowsInVector)
         {
          for(int i = 0; i < numRowsInVector; i++)
          {
           Date dateInVector = ((Date)temp.get(i).getDate());
           // The old date is read before the row is replaced, because the replacement loses it.
           Date tempDate = ((DayRule)m_xCurrentItem.getSpecDays().get(rowsSelected[i+j])).getDate();
           m_xCurrentItem.getSpecDays().set(rowsSelected[i+j],temp.get(i).makeCopy());
           if(dateInVector == null)
            ((DayRule)m_xCurrentItem.getSpecDays().get(rowsSelected[i+j])).setDate(tempDate);
          }
         }
        }
        else
        {
         int numRowsWithoutModulo = numRowsForPaste - (numRowsForPaste%numRowsInVector); //round the number

         for(int j=0; j < numRowsWithoutModulo; j+=numRowsInVector)
         {
          for(int i =0; i < numRowsInVector; i++)
          {
           Date dateInVector = ((Date)temp.get(i).getDate());
           Date tempDate = ((DayRule)m_xCurrentItem.getSpecDays().get(rowsSelected[i+j])).getDate();
           m_xCurrentItem.getSpecDays().set(rowsSelected[i+j],temp.get(i).makeCopy());
           if(dateInVector == null)
            ((DayRule)m_xCurrentItem.getSpecDays().get(rowsSelected[i+j])).setDate(tempDate);
          }
         }

         int j =numRowsWithoutModulo;
         int i=0;
         while(j<numRowsForPaste)
         {
          Date dateInVector = ((Date)temp.get(i).getDate());
          Date tempDate = ((DayRule)m_xCurrentItem.getSpecDays().get(rowsSelected[j])).getDate();
          m_xCurrentItem.getSpecDays().set(rowsSelected[j],temp.get(i).makeCopy());
          if(dateInVector == null)
           ((DayRule)m_xCurrentItem.getSpecDays().get(rowsSelected[j])).setDate(tempDate);
          j++;
          i++;
         }
        }
       }
       else
       {
        for(int i = 0; i < numRowsForPaste; i++)
        {
         Date dateInVector = ((Date)temp.get(i).getDate());
         Date tempDate = ((DayRule)m_xCurrentItem.getSpecDays().get(rowsSelected[i])).getDate();

         m_xCurrentItem.getSpecDays().set(rowsSelected[i],temp.get(i).makeCopy());
         if(dateInVector == null)
         {
          ((DayRule)m_xCurrentItem.getSpecDays().get(rowsSelected[i])).setDate(tempDate);
         }
        }
       }

    }
    catch(UnsupportedFlavorException e){ Common.logException(e); return; }
    catch(Exception xE) { Common.logException(xE); xE.printStackTrace(); }
    fireDayListEditorUpdated(true);
  }

  protected static class ParkingTariff
  {
    int id;
    String name;

    protected ParkingTariff(int id, String name)
    {
      this.id = id;
      this.name = name;
    }

    public String toString() { return name; }
  };

  /**
   * Id 0 stands for "no tariff chosen"; its display text comes from the resource strings.
   */
  protected final static ParkingTariff PARKING_TARIFF_NOT_SPECIFIED =
    new ParkingTariff(0, Common.getStr("RulesTab.Edit.specTab.ParkingTariff.NotSpecified"));


}
