/*
 * Holds one priced item of a payment menu, either built empty or read from a PAYMENUITEMS row, and
 * writes it back with insertNew, commit and delete. Each of those calls takes its own pooled
 * SqlConnection and releases it. Besides its cost settings, an item carries sale restrictions: a
 * minute-of-day window, seven weekday flags and an optional list of allowed dates, which
 * isPayMenuItemAvailableNow checks against the current clock. Linked account types and allowed
 * dates are kept in separate tables that commit rewrites in full. A new item needs insertNew
 * first, because commit and delete key on the id it obtains.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

public class PayMenuItem implements Comparable<PayMenuItem>{

    private int id = -1;
    private int menuId = -1;
    private String name = "";
    private String shortName = "";
    private String number = "";
    private String unitName = "";
    /**
     * Chooses how costParam1 is read; resolveSideParamAndEmpIdToCost parses such a text as a
     * side-parameter index and looks it up per employee.
     */
    private CostType costType = CostType.FIXED;
    private String costParam1 = "0.0";
    private int incAccTypeId = -1;
    private double incAccValue = 0.0;
    /**
     * Account type ids written to PAYMENUITEMACCTYPES under this item's id by commit and
     * insertNew; the ResultSet constructor does not fill it, so a loaded item starts with an empty
     * set.
     */
    private HashSet<Integer> accTypes = new HashSet<Integer>();
    /**
     * Minutes since midnight, used as inclusive lower and upper bounds by
     * isPayMenuItemAvailableNow; insertNew sets them to 0 and 1439 (24*60-1, i.e. 23:59).
     */
    private int restrictTime1;
    private int restrictTime2;
    private RestrictCountType restrictCountType = RestrictCountType.NONE;
    private String restrictCountParam1 = "";
    /**
     * Weekday flags, Monday through Sunday, following the 1..7 numbering built in
     * isPayMenuItemAvailableNow.
     */
    private boolean day1IsOn = true;
    private boolean day2IsOn = true;
    private boolean day3IsOn = true;
    private boolean day4IsOn = true;
    private boolean day5IsOn = true;
    private boolean day6IsOn = true;
    private boolean day7IsOn = true;
    /**
     * Allowed sale dates: an empty vector means no date restriction, and a null vector makes
     * commit leave the stored dates alone.
     */
    Vector<Date> restrItemDates = new Vector<Date>();
    Color color = Color.LIGHT_GRAY;
  
    public enum RestrictCountType {
        NONE, FIXED, SIDEPARAM
    }
    
    public enum CostType {
        FIXED, SIDEPARAM
    }

    public PayMenuItem() {
    }

    /**
     * Reads columns by name, with text columns decoded through Common.bytesToStr. Enum.valueOf
     * throws if COST_TYPE or RESTR_COUNT_TYPE holds text that is not a constant name, and getInt
     * yields 0 for SQL NULL.
     */
    public PayMenuItem(ResultSet aSqlRes) throws SQLException {
        id = aSqlRes.getInt("ID");
        menuId = aSqlRes.getInt("MENUID");
        name = Common.bytesToStr(aSqlRes.getBytes("NAME"));
        shortName = Common.bytesToStr(aSqlRes.getBytes("SHORTNAME"));
        number = Common.bytesToStr(aSqlRes.getBytes("NUMBER"));
        unitName = Common.bytesToStr(aSqlRes.getBytes("UNITNAME"));
        costType = CostType.valueOf(aSqlRes.getString("COST_TYPE"));
        costParam1 = Common.bytesToStr(aSqlRes.getBytes("COST_PARAM1"));
        incAccTypeId = aSqlRes.getInt("INCACC_TYPEID");
        String incAccValueStr = aSqlRes.getString("INCACC_VALUE");
        // A NULL INCACC_VALUE becomes 0.0 instead of failing in Double.valueOf.
        incAccValue = ((incAccValueStr == null) ? 0.0 : Double.valueOf(incAccValueStr));
        restrictTime1 = aSqlRes.getInt("RESTR_TIME1");
        restrictTime2 = aSqlRes.getInt("RESTR_TIME2");
        restrictCountType = RestrictCountType.valueOf(aSqlRes.getString("RESTR_COUNT_TYPE"));
        restrictCountParam1 = Common.bytesToStr(aSqlRes.getBytes("RESTR_COUNT_PARAM1"));
        day1IsOn = aSqlRes.getBoolean("RESTR_DAY1");
        day2IsOn = aSqlRes.getBoolean("RESTR_DAY2");
        day3IsOn = aSqlRes.getBoolean("RESTR_DAY3");
        day4IsOn = aSqlRes.getBoolean("RESTR_DAY4");
        day5IsOn = aSqlRes.getBoolean("RESTR_DAY5");
        day6IsOn = aSqlRes.getBoolean("RESTR_DAY6");
        day7IsOn = aSqlRes.getBoolean("RESTR_DAY7");
        // new Color(int) takes the low 24 bits as RGB and makes the color opaque.
        color = new Color(aSqlRes.getInt("COLOR"));
    }

    /**
     * The account type set and the dates vector are shared, not copied, so adding to either
     * through one object shows in the other. The remaining fields are primitives or immutable
     * values.
     */
    public PayMenuItem(PayMenuItem aMenuItem) {
        id = aMenuItem.id;
        menuId = aMenuItem.menuId;
        name = aMenuItem.name;
        shortName = aMenuItem.shortName;
        number = aMenuItem.number;
        unitName = aMenuItem.unitName;
        costType = aMenuItem.costType;
        costParam1 = aMenuItem.costParam1;
        incAccTypeId = aMenuItem.incAccTypeId;
        incAccValue = aMenuItem.incAccValue;
        accTypes = aMenuItem.accTypes;
        restrictTime1 = aMenuItem.restrictTime1;
        restrictTime2 = aMenuItem.restrictTime2;
        restrictCountType = aMenuItem.restrictCountType;
        restrictCountParam1 = aMenuItem.restrictCountParam1;
        day1IsOn        = aMenuItem.day1IsOn;  
        day2IsOn        = aMenuItem.day2IsOn;  
        day3IsOn        = aMenuItem.day3IsOn;  
        day4IsOn        = aMenuItem.day4IsOn;  
        day5IsOn        = aMenuItem.day5IsOn;  
        day6IsOn        = aMenuItem.day6IsOn;  
        day7IsOn        = aMenuItem.day7IsOn;  
        restrItemDates = aMenuItem.restrItemDates;
        color = aMenuItem.color;
    }

    /**
     * Уникальный идентификатор элемента меню
     */
    public int getId() {
        return id;
    }

    /**
     * Уникальный идентификатор меню
     */
    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int aValue) {
        menuId = aValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String aValue) {
        name = aValue;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String aValue) {
        shortName = aValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String aValue) {
        number = aValue;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String aValue) {
        unitName = aValue;
    }

    public CostType getCostType() {
        return costType;
    }

    public void setCostType(CostType costType) {
        this.costType = costType;
    }

    public String getCostParam1() {
        return costParam1;
    }

    public void setCostParam1(String param1) {
        this.costParam1 = param1;
    }

    public int getIncAccTypeId() {
        return incAccTypeId;
    }

    public void setIncAccTypeId(int aValue) {
        incAccTypeId = aValue;
    }

    public double getIncAccValue() {
        return incAccValue;
    }

    public void setIncAccValue(double aValue) {
        incAccValue = aValue;
    }

    public HashSet<Integer> getAccTypes() {
        return accTypes;
    }

    public void setAccTypes(HashSet<Integer> aValue) {
        accTypes = aValue;
    }

    public int getRestrictTime1() {
        return restrictTime1;
    }

    public void setRestrictTime1(int restrictTime1) {
        this.restrictTime1 = restrictTime1;
    }

    public int getRestrictTime2() {
        return restrictTime2;
    }

    public void setRestrictTime2(int restrictTime2) {
        this.restrictTime2 = restrictTime2;
    }

    public RestrictCountType getRestrictCountType() {
        return restrictCountType;
    }

    public void setRestrictCountType(RestrictCountType restrictCountType) {
        this.restrictCountType = restrictCountType;
    }

    public String getRestrictCountParam1() {
        return restrictCountParam1;
    }

    public void setRestrictCountParam1(String restrictCountParam1) {
        this.restrictCountParam1 = restrictCountParam1;
    }
    
    public boolean getDay1IsOn(){
      return day1IsOn;
    }
  
    public void setDay1IsOn(boolean bDay1IsOn){
      day1IsOn = bDay1IsOn;
    }
    
    public boolean getDay2IsOn(){
      return day2IsOn;
    }
  
    public void setDay2IsOn(boolean bDay2IsOn){
      day2IsOn = bDay2IsOn;
    }
    
    public boolean getDay3IsOn(){
      return day3IsOn;
    }
  
    public void setDay3IsOn(boolean bDay3IsOn){
      day3IsOn = bDay3IsOn;
    }
    
    public boolean getDay4IsOn(){
      return day4IsOn;
    }
  
    public void setDay4IsOn(boolean bDay4IsOn){
      day4IsOn = bDay4IsOn;
    }
    
    public boolean getDay5IsOn(){
      return day5IsOn;
    }
  
    public void setDay5IsOn(boolean bDay5IsOn){
      day5IsOn = bDay5IsOn;
    }
    
    public boolean getDay6IsOn(){
      return day6IsOn;
    }
  
    public void setDay6IsOn(boolean bDay6IsOn){
      day6IsOn = bDay6IsOn;
    }
    
    public boolean getDay7IsOn(){
      return day7IsOn;
    }
  
    public void setDay7IsOn(boolean bDay7IsOn){
      day7IsOn = bDay7IsOn;
    }
    
    public Vector<Date> getAllowedDates(){
      return restrItemDates;
    }
    
    public void setAllowedDates(Vector<Date> xRestrItemDates){
      restrItemDates = xRestrItemDates;
    }
    
    public Color getColor(){
      return color;
    }
    
    public void setColor(Color xColor){
      color = xColor;
    }
    
    
    public void commit() throws SQLException {
        // Returns silently for an item never inserted or already deleted, since delete resets id
        // to -1.
        if (id == -1 || menuId == -1) {
            return;
        }
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            // A null Locale means no localization, so numbers keep a dot decimal and no grouping.
            // With %f, 2.5 is written as 2.500000.
            String query = String.format((Locale) null, "DELETE FROM PAYMENUITEMACCTYPES WHERE ITEMID=%d", id);
            xSqlConnection.update(query);
            // Deleting before reinserting makes the table match the set exactly; an empty set
            // leaves no rows.
            for (Integer accType : accTypes) {
                query = String.format((Locale) null, "INSERT INTO PAYMENUITEMACCTYPES (ITEMID,TYPEID) VALUES (%d,%d)",
                        id, accType);
                xSqlConnection.update(query);
            }
            // Numbers and enum names are formatted inline, and the day flags become 1 or 0. The
            // six ? markers are bound in order below.
            query = String.format((Locale) null,
                    "UPDATE PAYMENUITEMS SET MENUID=%d,NAME=?,SHORTNAME=?,NUMBER=?,UNITNAME=?,COST_TYPE='%s',COST_PARAM1=?,INCACC_TYPEID=%d,INCACC_VALUE=%f,RESTR_TIME1=%d,RESTR_TIME2=%d,RESTR_COUNT_TYPE='%s',RESTR_COUNT_PARAM1=? ,RESTR_DAY1="+(day1IsOn?"1":"0")+", RESTR_DAY2="+(day2IsOn?"1":"0")+", RESTR_DAY3="+(day3IsOn?"1":"0")+", RESTR_DAY4="+(day4IsOn?"1":"0")+", RESTR_DAY5="+(day5IsOn?"1":"0")+", RESTR_DAY6="+(day6IsOn?"1":"0")+", RESTR_DAY7="+(day7IsOn?"1":"0")+", COLOR=%d WHERE ID=%d",
                    menuId, costType.name(), incAccTypeId, incAccValue, restrictTime1, restrictTime2, restrictCountType.name(), color.getRGB(), id);
            // Argument order must follow the ? positions: name, shortName, number, unitName,
            // costParam1, restrictCountParam1.
            xSqlConnection.update(query, name, shortName, number, unitName, costParam1, restrictCountParam1);

            // A non-null vector replaces every stored date for this item, so an empty vector
            // clears them.
            if(restrItemDates != null){
              xSqlConnection.update("DELETE FROM PAYMENUITEMSDATES WHERE PAYMENUITEM_ID="+id);
              for(Date restrDate : restrItemDates){
                xSqlConnection.update("INSERT INTO PAYMENUITEMSDATES (PAYMENUITEM_ID, ALLOWED_DATE) VALUES ("+id+",'"+ Common.formatDate(restrDate) +"')");
              }
            }


        } finally {
            // Runs in finally so the pooled connection goes back even when a statement throws.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    /**
     * Does nothing without a menu. Day flags and allowed dates are not part of this insert; a
     * later commit writes them.
     */
    public void insertNew() throws SQLException {
        if (menuId == -1) {
            return;
        }
        // Overwrites any window set beforehand with the full day, 0 to 1439.
        restrictTime1 = 0;
        restrictTime2 = 24*60-1;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String query = String.format((Locale) null,
                    "INSERT INTO PAYMENUITEMS (MENUID,NAME,SHORTNAME,NUMBER,UNITNAME,COST_TYPE,COST_PARAM1,INCACC_TYPEID,INCACC_VALUE,RESTR_TIME1,RESTR_TIME2,RESTR_COUNT_TYPE,RESTR_COUNT_PARAM1,COLOR) VALUES (%d,?,?,?,?,'%s',?,%d,%f,%d,%d,'%s',?,%d)",
                    menuId, costType.name(), incAccTypeId, incAccValue, restrictTime1, restrictTime2, restrictCountType.name(), color.getRGB());
            xSqlConnection.update(query, name, shortName, number, unitName, costParam1, restrictCountParam1);
            // The id returned here replaces -1 and is needed by the account type rows below, so
            // this step must come before them.
            id = xSqlConnection.queryLastAutoId("PAYMENUITEMS");
            for (Integer accType : accTypes) {
                query = String.format((Locale) null, "INSERT INTO PAYMENUITEMACCTYPES (ITEMID,TYPEID) VALUES (%d,%d)",
                        id, accType);
                xSqlConnection.update(query);
            }
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    /**
     * Removes the item's account types, its row and its dates, then clears references to it in
     * access rules. Afterwards id is -1, so a later commit does nothing.
     */
    public void delete() throws SQLException {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String query = String.format((Locale) null, "DELETE FROM PAYMENUITEMACCTYPES WHERE ITEMID=%d", id);
            xSqlConnection.update(query);
            query = String.format((Locale) null, "DELETE FROM PAYMENUITEMS WHERE ID=%d", id);
            xSqlConnection.update(query);
            query = String.format((Locale) null, "DELETE FROM PAYMENUITEMSDATES WHERE PAYMENUITEM_ID=%d", id);
            xSqlConnection.update(query);
            
            // Rules pointing at this item through either SPEC_PAYITEMA or SPEC_PAYITEMB get 0 in
            // that column.
            query = String.format((Locale) null, "UPDATE ACCESSRULES SET SPEC_PAYITEMA=0 WHERE SPEC_PAYITEMA=%d", id);
            xSqlConnection.update(query);
            query = String.format((Locale) null, "UPDATE ACCESSRULES SET SPEC_PAYITEMB=0 WHERE SPEC_PAYITEMB=%d", id);
            xSqlConnection.update(query);
            id = -1;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public static double resolveSideParamAndEmpIdToCost(String aCostParam, int iEmpId) {
        SqlConnection xSqlConnection = null;
        double dItemCost = 0;
        try {
            xSqlConnection = SqlPool.alloc();
            // A text that is not an integer throws here and ends in the catch below, giving a cost
            // of 0.
            int sideparamIndex = Integer.parseInt(aCostParam);
            String value = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL,
                iEmpId, sideparamIndex);
            if (value != null) {
                // put a dot instead of a comma in cost parameter
                value=value.replace(",",".");
                // For example "12,50" becomes 12.5, and "-3" is clamped to 0. A null
                // side-parameter value leaves the cost at 0.
                dItemCost = Double.parseDouble(value);
                if(dItemCost < 0){
                  dItemCost = 0;
                }
            }
        } catch  (Exception xE) {
            // Any failure is logged and shown as a database error over the main window, and the
            // method still returns 0.
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            SqlPool.release(xSqlConnection);
        }
        return dItemCost;
    }

  public boolean isPayMenuItemAvailableNow(){
    Calendar xCalNow = Common.createCalendar();
    xCalNow.setTime(new Date());
    int iRestrTime1 = restrictTime1;
    int iRestrTime2 = restrictTime2;
    // The current time becomes minutes since midnight: 14:30 gives 14*60+30 = 870. Both bounds are
    // inclusive, so 870 passes a 0..1439 window.
    if(xCalNow.get(Calendar.HOUR_OF_DAY)*60 + xCalNow.get(Calendar.MINUTE)  < iRestrTime1 ||
        xCalNow.get(Calendar.HOUR_OF_DAY)*60 + xCalNow.get(Calendar.MINUTE) > iRestrTime2)
    {
      return false;
    } else {
      int iDayOfWeek = 0;
      Calendar xCalendar  = Common.createCalendar();
      // Monday = 1 ... Sunday = 7
      iDayOfWeek = (xCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : xCalendar.get(Calendar.DAY_OF_WEEK)-1);
      // For example Calendar.MONDAY (2) maps to 1, SATURDAY (7) to 6 and SUNDAY (1) to 7. Only the
      // flag for today's number can reject the sale.
      if(iDayOfWeek == 1 && !day1IsOn){
        return false;
      } else if(iDayOfWeek == 2 && !day2IsOn){
        return false;
      } else if(iDayOfWeek == 3 && !day3IsOn){
        return false;
      } else if(iDayOfWeek == 4 && !day4IsOn){
        return false;
      } else if(iDayOfWeek == 5 && !day5IsOn){
        return false;
      } else if(iDayOfWeek == 6 && !day6IsOn){
        return false;
      } else if(iDayOfWeek == 7 && !day7IsOn){
        return false;
      } else if(restrItemDates.size() > 0){
        boolean isCanBeSold = false;
        for(Date d : restrItemDates){
          Calendar xCalCurrentDay = Common.createCalendar();
          Calendar xCalAllowedDay = Common.createCalendar();
          xCalAllowedDay.setTime(d);
          if(xCalCurrentDay.get(Calendar.YEAR) == xCalAllowedDay.get(Calendar.YEAR)
            && xCalCurrentDay.get(Calendar.MONTH) == xCalAllowedDay.get(Calendar.MONTH)
            && xCalCurrentDay.get(Calendar.DAY_OF_MONTH) == xCalAllowedDay.get(Calendar.DAY_OF_MONTH))
            
          {
            isCanBeSold = true;
            break;
          }
        }
        // If no listed date matched, the item is unavailable even though the time and weekday
        // checks passed.
        if(!isCanBeSold)
          return false;
          else return true;
      } else return true;
    }
   }

    @Override
    public int compareTo(PayMenuItem o) {
        int r = number.compareTo(o.number);
        if(r != 0)
            return r;
        r = name.compareTo(o.name);
        return r;
    }
    
}
