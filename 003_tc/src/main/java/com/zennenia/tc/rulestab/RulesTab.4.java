package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.rules.DayListEditor;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayRuleEditor;
import com.zennenia.tc.rules.PolicyCache;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.rules.RuleOverview;
import com.zennenia.tc.rules.RuleOverviewHolder;
import com.zennenia.tc.rules.RuleTree;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.users.ActiveUser;
import com.toedter.calendar.JDateChooser;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/* -- tab Rules -- */
public class RulesTab extends MainWindowTab
{
  
  protected RuleOverviewHolder m_xOverviewDataHolder;
  protected RuleTree m_xRuleTree;
  
  protected JDateChooser m_xDate1, m_xDate2;
  protected DayListEditor m_xDaysEditor;
  protected DayListEditor m_xSpecDaysEditor;
  
  protected JPanel m_xDayPanel;
  protected DayRuleEditor m_xDayEditor;
  protected boolean  m_isBlockDayDateListener        = false;
  protected JDateChooser m_xDayDate;
  
  protected DayRule m_xCurrentDay = null;
  protected int     m_iCurrentDayIndex = -1;
  protected boolean m_bCurrentDayIsSpec = false;
  
  protected JComboBox<ParkingTariff> m_xParkingTariffCombo;
  protected RuleDataItem m_xCurrentItem = null;
  
  protected Set<Integer> m_xEmpSet = null;
  protected ApMask m_xApMask = null;
  protected boolean m_bSuppressSelectionChange = false;
  
  protected static class ParkingTariff  
  {
    int id;
    String name;
    
    protected ParkingTariff( int id, String name )
    { this.id = id; this.name = name; }
    
    @Override
    public String toString() { return name; }
  }
  
  /**
   * Id 0 stands for no tariff and is always the first combo entry.
   */
  protected static final ParkingTariff PARKING_TARIFF_NOT_SPECIFIED = 
          new ParkingTariff( 0, Common.getStr("RulesTab.Edit.specTab.ParkingTariff.NotSpecified") );
  
  protected void fillParkingTariffControl()
  {
    // The combo is cleared and the placeholder added first, so it keeps the placeholder even when
    // the query fails.
    m_xParkingTariffCombo.removeAllItems();
    m_xParkingTariffCombo.addItem( PARKING_TARIFF_NOT_SPECIFIED );
    
    SqlConnection connection = SqlPool.alloc();
    
    try
    {
      ResultSet r = connection.query("SELECT * FROM PARKING_TARIFFS");
      while( r.next() )
        m_xParkingTariffCombo.addItem(
                new ParkingTariff( r.getInt("ID"), Common.bytesToStr(r.getBytes("NAME"))) );
    }
    catch( SQLException ex )
    {
      Common.logException( ex );
      Common.error( MainWindow.get(), Common.getStr("Common.errorAccessingDb") );
    }
    finally
    {
      SqlPool.release( connection );
      connection = null;
    }
  }
  
  protected void onSelectionChange( ArrayList<RuleOverview> xSelections )
  {
    RuleOverview xSelection;
    if (xSelections.size() > 0) {
      xSelection = xSelections.get(0);
    } else {
      xSelection = null;
    }

    // If the user cancels the save prompt, the tree selection is put back on the current item; the
    // flag stops that programmatic change from re-entering this handler.
    if (!askToSaveModification( xSelection ))
    {
      m_bSuppressSelectionChange = true;
      m_xRuleTree.setSelection(m_xOverviewDataHolder.findRule(m_xCurrentItem.getId()));
      m_bSuppressSelectionChange = false;
      return;
    }
    
    // The cached mask and employee set belong to the previous rule and must be reloaded for the
    // new one.
    m_xApMask = null;
    m_xEmpSet = null;

    if( xSelection == null )
    {
      m_xCurrentItem = null;
    }
    else
    {
      // A null item means the rule could not be loaded, so the tree is refreshed with selection
      // events suppressed.
      m_xCurrentItem = xSelection.loadDataItem();
      if( m_xCurrentItem == null )
      {
        Common.info( this, Common.getStr("RulesTab.SuspectChanges") );
        m_bSuppressSelectionChange = true;
        refresh();
        m_bSuppressSelectionChange = false;
      }
    }

    enableCurrentItemEdition();
    setModified( false );
    updateControlsState();
  }
  
  protected boolean addRule( int iPower )
  {
    // The server connection is checked both before and after the name prompt, because it may drop
    // while the dialog is open.
    if( !Server.get().isConnected() )
    {
      Common.info( MainWindow.get(), Common.getStr("Common.noSphinxd") );
      return false;
    }

    if( !askToSaveModification() ) return false;

    String sPrompt = Common.getStr("RulesTab.newRuleName."+iPower);
    String sName = Common.askForString( MainWindow.get(), sPrompt );
    if( sName == null ) return false;
    
    if( !Server.get().isConnected() )
    {
      Common.info( MainWindow.get(), Common.getStr("Common.noSphinxd") );
      return false;
    }

    // Names must be 1 to 50 characters long; anything else is refused before touching the
    // database.
    if( (sName.length() < 1) || (sName.length() > 50) )
    {
      Common.info( MainWindow.get(), Common.getStr("RulesTab.badRuleName") );
      return false;
    }

    SqlConnection xSqlConnection = null;
    
    try {
      xSqlConnection = SqlPool.alloc();
      Date xNow = new Date();
      String sDatetime = Common.formatDatetime(xNow);
      String sDate     = Common.formatDate(xNow);

      String sQuery =
              "INSERT INTO ACCESSRULES (NAME,POWERIDX,STATUS,CREATEDTIME,NRULES,NSPECRULES,STARTDATE,ENDDATE) VALUES (?, "
                 + iPower + ", 'AVAILABLE', '" + sDatetime + "', 0, 0, '" + sDate + "', '" + sDate + "' )";
      // The name is bound as bytes through a parameter, while the power index and dates are built
      // into the SQL text.
      xSqlConnection.update(sQuery, new Object [] { Common.strToBytes(sName) });

      // The new id is read on the same connection right after the insert, so this must come before
      // any other insert on it.
      int id = xSqlConnection.queryLastAutoId("ACCESSRULES");

      RuleOverview rule = new RuleOverview();
      rule.setId(id);
      rule.setName(sName);
      rule.setPowerIdx(iPower);
      rule.setStartDate(xNow);
      rule.setEndDate(xNow);
      
      m_xRuleTree.expandFilter(rule);

      m_xRuleTree.filterRules();

      MainWindow.get().notifyDbModified();

      try
      {
        Set<Integer> devs = new HashSet<Integer>();
        ApMask xApMask = new ApMask();
        // When the active user is restricted to some access points, the new rule is bound only to
        // those; otherwise it is bound to every device.
        if(ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null)
        {
          xApMask = ActiveUser.getUser().getApMask();
        }
        else
        {
          xApMask.setAll();
        }
        ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM DEVICES WHERE TYPE = 'DEVICE'");
        while (xSqlRes.next())
        {
          int iAp = xSqlRes.getInt("ID");
          if (xApMask.get(iAp))
            devs.add( iAp );
        }
        for (Integer xAp : devs) {
          xSqlConnection.update("INSERT INTO DEVRULEBINDINGS (DEV_ID,RULE_ID) VALUES ("+xAp+","+id+")" );
        }

        // Failure to notify the server is ignored; the rule is already stored and bound.
        try {
          Message xMessage = new Message();
          xMessage.putAsyncHeader(63);
          xMessage.putInt(1);
          xMessage.putInt(id);
          Server.get().sendAsync(xMessage);
        }
        catch (Exception xE) {}

        m_xRuleTree.setSelection(m_xOverviewDataHolder.findRule(id));
      } catch (Exception xE) {
        Common.logException(xE);
        m_xCurrentItem = null;
        updateControlsState();
        return false;
      }
    } catch (SQLException xE) {
      Common.logException(xE);
      xE.printStackTrace();
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
      return false;
    } finally {
      SqlPool.release( xSqlConnection );
      xSqlConnection = null;
    }

    UserLog.log(Common.getStr("UserLog.rules.add", sName));
    return true;
  }
  
  protected void onDelClick()
  {
    if (m_xRuleTree.getSelection() == null) return;
    if (m_xRuleTree.getSelection().size() < 1) return;

    if( !Server.get().isConnected() )
    {
      Common.info( MainWindow.get(), Common.getStr("Common.noSphinxd") );
      return;
    }

    {
      if (!Common.askConfirm(this,
              Common.getStr("RulesTab.deleteAllSelected") + "?",
              Common.getStr("RulesTab.deleteTitle"))) return;
    }

    if( !Server.get().isConnected() )
    {
      Common.info( MainWindow.get(), Common.getStr("Common.noSphinxd") );
      return;
    }

    SqlConnection xSqlConnection = null;
    int id = 0;
    try {
      xSqlConnection = SqlPool.alloc();

      setModified( false );

      for (RuleOverview rule : m_xRuleTree.getSelection()) {
        RuleDataItem xItem = rule.loadDataItem();

        id = xItem.getId();
        // The default rule is never deleted, even when it is selected.
        if (Globals.get().getInt("ID_DEFAULT_RULE") == id)
          continue;
        // count bindings attached to the rule
        int count = 0;
        ResultSet xSqlRes = xSqlConnection.query("SELECT COUNT(*) AS R FROM RULEBINDINGS WHERE RULE_ID=" + id);
        if (xSqlRes.next())
          count = xSqlRes.getInt("R");
        if (count != 0) {
          // Declining here returns at once, so rules earlier in the selection stay deleted and the
          // tree is not refreshed for the rest.
          if (!Common.askConfirm(this,
                  Common.getStr("RulesTab.deleteNonEmpty"),
                  Common.getStr("RulesTab.deleteTitle"))) 
            return;
        }

        String sDatetime = Common.formatDatetime(new Date());
        // Rules are marked DELETED rather than removed, while their escort group rule and its
        // bindings are removed outright.
        String sQuery = "UPDATE ACCESSRULES SET STATUS='DELETED', SPEC_ESCORT_RULEID=0, DELETEDTIME='" + sDatetime + "' WHERE ID=" + id;
        xSqlConnection.update( sQuery );

        DbCommonRequests.deleteByIdFromDb("ZONERULEBINDINGS", "RULE_ID", id);

        int escortRuleId = xItem.getSpecEscortRuleId();
        if( escortRuleId  > 0 )
        {
          sQuery = "DELETE FROM ACCESSRULES WHERE RULETYPE='ESCORT_GROUP' AND ID=" + escortRuleId;
          xSqlConnection.update( sQuery );
          sQuery = "DELETE FROM RULEBINDINGS WHERE RULE_ID=" + escortRuleId;
          xSqlConnection.update( sQuery );
        }
        UserLog.log(Common.getStr("UserLog.rules.del", xItem.getName()));

        RuleOverview ro = m_xOverviewDataHolder.findRule(id);
        RuleOverview nro = m_xOverviewDataHolder.findNeighborRule(ro);
        // Refiltering would fire selection changes, so they are suppressed; a neighbour rule is
        // selected next, or the power folder when there is none.
        m_bSuppressSelectionChange = true;
        m_xRuleTree.filterRules();
        m_bSuppressSelectionChange = false;
        if (nro != null)
          m_xRuleTree.setSelection(m_xOverviewDataHolder.findRule(nro.getId()));
        else
        {
          int power;
          if (ro == null)
          {
            power = -1;
          }
          else
          {
            power = ro.getPowerIdx();
          }
          m_xRuleTree.setSelectionPowerDir(power);
        }
      }
      MainWindow.get().notifyDbModified();
      MainWindow.get().notifyNeedWriteDb();
    } catch (Exception e ) {
      Common.logException( e );	
      Common.error( MainWindow.get(), Common.getStr("Common.errorAccessingDb")  + ": " + e);
    } finally {
      SqlPool.release( xSqlConnection );
      xSqlConnection = null;
    }
  }
  
  protected void onApplyClick()
  {
    applyRule();
  }
  
  protected boolean applyRule()
  {
    RuleOverview rule = new RuleOverview();
    rule.setId(m_xCurrentItem.getId());
    rule.setName(m_xCurrentItem.getName());
    rule.setPowerIdx(m_xCurrentItem.getPowerIdx());
    rule.setStartDate(m_xCurrentItem.getDate1());
    rule.setEndDate(m_xCurrentItem.getDate2());
    boolean r = applyRule(rule);

    try 
    {
      Message xMessage = new Message();
      // Sent after every apply, even when the apply was refused.
      xMessage.putAsyncHeader(191);
      Server.get().sendAsync(xMessage);
    } 
    catch (Message.EndOfBufferException xEOBE) 
    {
      Common.logException("applyRule() exception: ", xEOBE);
    }    

    PolicyCache.get().checkRules();

    return r;
  }
  
  protected boolean applyRule( RuleOverview xRule )
  {
    // Collects the indexes of special days whose date repeats an earlier one, so that only the
    // first day for each date is kept before saving.
    HashSet<Integer> xDoubletsIndexes = new HashSet<Integer>();
    for( int i = 0; i < m_xCurrentItem.getSpecDays().size(); i++ )
    {
      if( m_xCurrentItem.getSpecDays().get(i).getDate() == null )
        break;
      if( xDoubletsIndexes.contains( i ) )
        continue;
      for( int j = i+1 ; j < m_xCurrentItem.getSpecDays().size(); j++ )
      {
        // A null date ends the scan, so entries after the first undated special day are never
        // checked for duplicates.
        if( m_xCurrentItem.getSpecDays().get(j).getDate() == null )
          break;
        // An index already marked as a duplicate also ends this inner scan, so later equal dates
        // are caught from that entry's own outer pass, not from this one.
        if( xDoubletsIndexes.contains( j ) )
          break;
        // Identity comparison keeps an entry from being matched against itself when the same
        // object appears twice; only distinct objects with equal dates are marked.
        if( m_xCurrentItem.getSpecDays().get(i) != m_xCurrentItem.getSpecDays().get(j) )
          if( m_xCurrentItem.getSpecDays().get(i).getDate().equals( m_xCurrentItem.getSpecDays().get(j).getDate() ) )
            xDoubletsIndexes.add( j );
      }
    }
    
    Vector<DayRule> xDoubletDays = new Vector<DayRule>();
    for( int iDoublet : xDoubletsIndexes )
    {
      xDoubletDays.add( m_xCurrentItem.getSpecDays().get( iDoublet ) );
    }
    
    // removeAll drops every element equal to a duplicate, so if DayRule equality covers the date,
    // the first occurrence is removed as well as its doublets.
    m_xCurrentItem.getSpecDays().removeAll( xDoubletDays );

    boolean bApply = applyImpl();
    
    if( !bApply )
      return false;
    
    RuleOverview rule = null;
    if (xRule != null) 
    {
      rule = new RuleOverview();
      rule.setId(xRule.getId());
      rule.setName(xRule.getName());
      rule.setPowerIdx(xRule.getPowerIdx());
      rule.setStartDate(xRule.getStartDate());
      rule.setEndDate(xRule.getEndDate());
    }
    
    // The selected rows are read before setRuleSelection reloads the rule, so the same day rules
    // can be selected again afterwards.
    DayListEditor xDayListEditor = !m_bCurrentDayIsSpec ? m_xDaysEditor : m_xSpecDaysEditor;
    int [] rows = xDayListEditor.getDaysTable().getSelectedRows();
    Vector<DayRule> xDays = !m_bCurrentDayIsSpec ? m_xCurrentItem.getDays() : m_xCurrentItem.getSpecDays();
    Vector<DayRule> xSelectedDayRules = new Vector<DayRule>();
    // Rows beyond the list size are skipped, because the table can hold more rows than the day
    // vector.
    for( int i = 0; i < rows.length; i++ )
    { if( rows[i] < xDays.size() )
        xSelectedDayRules.add( xDays.get( rows[i] ) ); }

    setRuleSelection( rule );
    
    // Special days are re-sorted by DayRule's natural order so the table lists them in that order
    // after apply; the saved selection is then restored by matching objects, not row positions.
    if( m_bCurrentDayIsSpec )
    {
      DayRule [] xDayRuleArr = new DayRule[ xDays.size() ];
      xDayRuleArr = xDays.toArray( xDayRuleArr );
      Arrays.sort( xDayRuleArr );
      xDays.clear();
      for( DayRule dr : xDayRuleArr ) xDays.add( dr );
    }
    
    for( int i = 0; i < xDays.size(); i++ )
    {
      if( xSelectedDayRules.contains( xDays.get( i ) ) )
      {
        // The guard keeps setRowSelectionInterval from throwing when the table has fewer rows than
        // the vector.
        if( xDayListEditor.getDaysTable().getRowCount() > i )
          xDayListEditor.getDaysTable().setRowSelectionInterval( i, i );
      }
    }
    
    return true;
  }
  
  protected boolean applyImpl()
  {
    // With no current item there is nothing to save, and this counts as success so callers carry
    // on.
    if (m_xCurrentItem == null) return true;

    // Power indexes below 15 carry a date range and an access point mask; the checks and writes
    // for those are skipped for index 15 and above.
    if( m_xCurrentItem.getPowerIdx() < 15 )
    {
      if( m_xDate2.getDate().before( m_xDate1.getDate() ) )
      {
        Common.info( MainWindow.get(), Common.getStr("RulesTab.ApplyWarning.EndDate") );
        return false;
      }
    }
    
    if( m_xCurrentItem.getPowerIdx() < 15 )
    {
      if( !canApplyApMask( m_xApMask ) )
      {
        Common.info( this, Common.getStr("RulesTab.ApplyWarning.EmptySet.Ap") );
        return false;
      }      
      apMaskToDb();
      updateAccessPointsFieldFromDb();
      m_xApMask = null;
    }
    
    // Employee sets are written for power indexes below 15, or for any index when
    // ForceWeakRulePersonalAccessPanel is nonzero.
    if( ( m_xCurrentItem.getPowerIdx() < 15 ) || ( Configuration.get().getValueInt("ForceWeakRulePersonalAccessPanel") != 0 ) )
    {
      empSetToDb();
      m_xEmpSet = null;
    }
    
    // The rule fields are written after the mask and employee set, and setModified(false) is
    // reached only when every validation passed.
    currentItemToDb();    
    escortSetToDb();

    setModified(false);

    return true;
  }
  
  protected void onDiscardClick()
  {
    if (m_xCurrentItem == null) return;
    setModified(false);
    int rows[];
    // The day list type and selected rows are saved before reloading, so the same rows can be
    // selected again in the reloaded table.
    boolean curDayIsSpec = m_bCurrentDayIsSpec;
    if (curDayIsSpec) {
      rows = m_xSpecDaysEditor.getDaysTable().getSelectedRows();
    } else {
      rows = m_xDaysEditor.getDaysTable().getSelectedRows();
    }
    int iRuleId = m_xCurrentItem.getId();
    m_xRuleTree.filterRules();
    m_xRuleTree.setSelection(m_xOverviewDataHolder.findRule(iRuleId));
    m_xEmpSet = null;
    m_xApMask = null;
    updateAccessPointsFieldFromDb();
    // Rows that no longer exist after reloading are skipped.
    if( rows == null ) return;
    if (curDayIsSpec) {
      for (Integer rowIndex : rows) {
        if (rowIndex < m_xSpecDaysEditor.getDaysTable().getRowCount()) {
          m_xSpecDaysEditor.getDaysTable().addRowSelectionInterval(rowIndex,rowIndex);
        }
      }
    } else {
      for (Integer rowIndex : rows) {
        if (rowIndex < m_xDaysEditor.getDaysTable().getRowCount()) {
          m_xDaysEditor.getDaysTable().addRowSelectionInterval(rowIndex,rowIndex);
        }
      }
    }
  }
  
  protected void onDaySelectionChanged( int iSelection, boolean isSpecDay )
  {
    if( m_xCurrentItem == null ) 
      return;
    
    m_iCurrentDayIndex = iSelection;
    m_bCurrentDayIsSpec = isSpecDay;
    
    if( iSelection == -1 )
    {
      m_xCurrentDay = null;
      m_xDayPanel.setVisible(false);
    }
    else
    {
      m_xCurrentDay = isSpecDay ? 
              m_xCurrentItem.getSpecDays().get(iSelection) 
              : m_xCurrentItem.getDays().get(iSelection);
      m_xDayEditor.setDay( m_xCurrentDay );
      m_xDayPanel.setVisible(true);
      m_xDayDate.setVisible( isSpecDay );
      if( isSpecDay )
      {
        Date xDate = null;
        if( ( xDate = m_xCurrentDay.getDate() ) != null )
        {
          // The flag stops the date listener from treating this programmatic change as a user
          // edit.
          m_isBlockDayDateListener = true;
          m_xDayDate.setDate( xDate );
          m_isBlockDayDateListener = false;
        }
      }      
    }
  }
  
  protected void onDayChanged()
  {
    if (m_xCurrentItem == null)
      return;
    if ((m_iCurrentDayIndex != -1) && (m_xCurrentDay != null)) {
      if (m_bCurrentDayIsSpec)
        m_xSpecDaysEditor.fireItemChanged(m_iCurrentDayIndex);
      else
        m_xDaysEditor.fireItemChanged(m_iCurrentDayIndex);
    }
  }
  
  protected void updateDayDateByChooserValue()
  {
    if (m_xCurrentItem == null)
      return;
    if( m_bCurrentDayIsSpec && (m_iCurrentDayIndex != -1) )
    {
      // A copy of the chooser's date is stored, so later changes to the chooser's Date object do
      // not alter the day.
      m_xCurrentItem.getSpecDays().get(m_iCurrentDayIndex).setDate(new Date(m_xDayDate.getDate().getTime()));
    }
  }
  
  protected class TextFieldListener implements DocumentListener  {

    @Override
    public void insertUpdate( DocumentEvent e ) 
    { setModified( true ); }

    @Override
    public void removeUpdate( DocumentEvent e ) 
    { setModified( true ); }

    @Override
    public void changedUpdate( DocumentEvent e ) 
    {}
  }
  
  
}
