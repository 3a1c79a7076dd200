/*
 * Keeps the settings of the universal work report in one shared instance. It caches per-profile
 * integer and string parameters read from two database tables and writes changes back to them, and
 * it holds the options of the current report in instance fields. Each cache is filled lazily, one
 * whole profile at a time, on the first read for that profile, and access is guarded by
 * synchronizing on that cache's own map. loadParamsFromDb copies the stored values into the option
 * fields, pushes some of them to WorkUniversalFactory and then notifies the deviation listeners.
 * The option getters return only what that load or the setters last stored.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Scanner;
import java.util.Vector;

public class ParamsHolder{
  /**
   * Created eagerly; get() always returns this same object, and the private constructor keeps
   * other code from making another.
   */
  private static ParamsHolder instance = new ParamsHolder();
  /**
   * Cache of integer parameters, mapping profile ID to a map from parameter name to value. It is
   * static, so all callers share it, and it is read and written only inside
   * synchronized(paramIHashMap).
   */
  private static final HashMap<Integer, HashMap<String, Integer>> paramIHashMap = new HashMap<Integer, HashMap<String, Integer>>();
  /**
   * Same layout for the string parameters from WORKUNIVERSAL_PARAMB, guarded by its own map rather
   * than by the integer cache's lock.
   */
  private static final HashMap<Integer, HashMap<String, String>> paramBHashMap = new HashMap<Integer, HashMap<String, String>>();

  private ParamsHolder(){

  }

  public static ParamsHolder get(){
    return instance;
  }


  //region ================= PROFILES PART ==========================
  public int getProfileParamI(int profileId, String paramName){
    // Returns the stored integer, or 0 when the profile has no row with that name, so a missing
    // parameter reads the same as one stored as 0. The lock covers both the load and the lookup,
    // so two threads cannot load the same profile at once.
    synchronized( paramIHashMap ){
      HashMap<String, Integer> profileHash = paramIHashMap.get(profileId);
      // The first access for a profile loads all of its rows in one query, and later reads are
      // answered from memory.
      if(profileHash == null){
        profileHash = new HashMap<String, Integer>();
        SqlConnection xSqlConnection = null;
        try {
          xSqlConnection = SqlPool.alloc();
          ResultSet rs = xSqlConnection.query("SELECT PARAMNAME,VALUE FROM WORKUNIVERSAL_PARAMI WHERE PROFILEID = " + profileId);
          while(rs.next()){
            profileHash.put(rs.getString("PARAMNAME"), rs.getInt("VALUE"));
          }

        } catch (SQLException xE) {
          // On a database error the user gets an error dialog, and execution continues to the
          // caching step below with whatever rows were read.
          Common.logException(xE);
          xE.printStackTrace();
          Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
          if( xSqlConnection != null )
            SqlPool.release(xSqlConnection);
        }

        // The map is cached even after a failed or empty query. Later reads then return 0 for the
        // absent names without querying again, until deleteProfile drops the entry.
        paramIHashMap.put(profileId, profileHash);
      }

      Integer result = profileHash.get(paramName);
      return result == null ? 0 : result.intValue();
    }
  }

  /**
   * Writes one integer parameter by deleting any existing rows for this profile and name and then
   * inserting the new one, so afterwards the pair has exactly one row.
   */
  public void setProfileParamI(final int profileId, final String paramName, final int paramValue) {
    // For every name except workuniversal.representationtypeidx, a value equal to the cached one
    // returns without touching the database, and this check also loads the profile's cache. The
    // representation index is written every time.
    if(!"workuniversal.representationtypeidx".equals(paramName)) // велосипед
      if(getProfileParamI(profileId, paramName) == paramValue)
        return;
    synchronized( paramIHashMap ){
      SqlConnection xSqlConnection = null;
      try{
        xSqlConnection = SqlPool.alloc();
        xSqlConnection.update("DELETE FROM WORKUNIVERSAL_PARAMI WHERE PROFILEID = "+profileId+" AND PARAMNAME = '"+paramName+"'");
        xSqlConnection.update("INSERT INTO WORKUNIVERSAL_PARAMI (PROFILEID,PARAMNAME,VALUE) VALUES ("+profileId+", '"+paramName+"', "+paramValue+")");

        // The cache is updated only if it is already loaded; otherwise the next read loads the new
        // row from the table. For names other than the representation index, the check above has
        // already loaded it.
        HashMap<String, Integer> profileHash = paramIHashMap.get(profileId);
        if(profileHash != null)
          profileHash.put(paramName, paramValue);

      } catch(SQLException xE){
        Common.logException(xE);
        xE.printStackTrace();
        Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
      } finally{
        if(xSqlConnection!=null)
          SqlPool.release(xSqlConnection);
      }
    }
  }

  /**
   * String counterpart of getProfileParamI. It uses the same lazy whole-profile load and the same
   * caching after an error, but a missing name yields null rather than a default.
   */
  public String getProfileParamB(int profileId, String paramName){
    synchronized( paramBHashMap ){
      HashMap<String, String> profileHash = paramBHashMap.get(profileId);
      if(profileHash == null){
        profileHash = new HashMap<String, String>();
        SqlConnection xSqlConnection = null;
        try {
          xSqlConnection = SqlPool.alloc();
          ResultSet rs = xSqlConnection.query("SELECT PARAMNAME,VALUE FROM WORKUNIVERSAL_PARAMB WHERE PROFILEID = " + profileId);
          while(rs.next()){
            profileHash.put(rs.getString("PARAMNAME"), rs.getString("VALUE"));
          }

        } catch (SQLException xE) {
          Common.logException(xE);
          xE.printStackTrace();
          Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
          if( xSqlConnection != null )
            SqlPool.release(xSqlConnection);
        }

        paramBHashMap.put(profileId, profileHash);
      }

      return profileHash.get(paramName);
    }
  }

  /**
   * Skips the write only when the stored value is non-null and equals the new one. A null stored
   * value or a null new value always leads to a write.
   */
  public void setProfileParamB(int profileId, String paramName, String paramValue){
    if(getProfileParamB(profileId, paramName) != null
        && getProfileParamB(profileId, paramName).equals(paramValue))
      return;
    synchronized( paramBHashMap ){
      SqlConnection xSqlConnection = null;
      try{
        xSqlConnection = SqlPool.alloc();
        xSqlConnection.update("DELETE FROM WORKUNIVERSAL_PARAMB WHERE PROFILEID = "+profileId+" AND PARAMNAME = '"+paramName+"'");
        // Unlike the integer table, the value is passed separately for the ? placeholder instead
        // of being joined into the SQL text.
        xSqlConnection.update("INSERT INTO WORKUNIVERSAL_PARAMB (PROFILEID,PARAMNAME,VALUE) VALUES ("+profileId+",'"+paramName+"',?)", paramValue);

        HashMap<String, String> profileHash = paramBHashMap.get(profileId);
        // The getProfileParamB calls above have loaded this profile's map, so it is updated in
        // place to match the new row.
        profileHash.put(paramName, paramValue);

      } catch(SQLException xE){
        Common.logException(xE);
        xE.printStackTrace();
        Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
      } finally{
        if(xSqlConnection!=null)
          SqlPool.release(xSqlConnection);
      }
    }
  }

  /**
   * A profile with an ID and a display name. toString returns the name, so the object displays as
   * that name wherever its text is used. It is a non-static inner class, so other code obtains
   * instances through createProfile.
   */
  public class Profile{
    public int id;
    public String name;

    private Profile(int id, String name){
      this.id = id;
      this.name = name;
    }

    /**
     * Reads the ID and NAME columns of the current row. NAME is fetched as bytes and turned into
     * text by Common.bytesToStr.
     */
    private Profile(ResultSet xSqlRes) throws Exception{
      id = xSqlRes.getInt("ID");
      name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
    }

    @Override
    public String toString(){
      return name;
    }
  }

  /**
   * Builds a Profile from whatever row the given result set's cursor is on, so the caller must
   * position the cursor first.
   */
  public Profile createProfile(ResultSet xSqlRes) throws Exception{
    return new Profile(xSqlRes);
  }

  /**
   * Deletes the profile row and all integer and string parameter rows for its ID, then drops both
   * cached maps so a later read reloads from the tables. If a delete fails, the caches stay as
   * they were and an error dialog is shown; the connection is released in either case.
   */
  public void deleteProfile(Profile xProfile){
    SqlConnection xSqlConnection = SqlPool.alloc();
    try{
      xSqlConnection.update("DELETE FROM WORKUNIVERSAL_PROFILES WHERE ID="+xProfile.id);
      xSqlConnection.update("DELETE FROM WORKUNIVERSAL_PARAMI WHERE PROFILEID="+xProfile.id);
      xSqlConnection.update("DELETE FROM WORKUNIVERSAL_PARAMB WHERE PROFILEID="+xProfile.id);
      synchronized( paramIHashMap ){
        paramIHashMap.remove(Integer.valueOf(xProfile.id));
      }
      synchronized( paramBHashMap ){
        paramBHashMap.remove(Integer.valueOf(xProfile.id));
      }
    } catch(Exception xE){
      Common.logException(xE);
      xE.printStackTrace();
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
      return;
    } finally{
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
    }
  }

  public static final int MAX_NUMBER_OF_SIDEPARAMS = 5;

  /*При открытии отчета нужно подгрузить из базы и проставить все существующие параметры*/
  public void loadParamsFromDb(int iProfileId){

    // Each option comes from the profile's cached integer parameters. A flag is on only when its
    // stored value is exactly 1, so 0, a missing row or any other number means off.
    representationTypeIdx = get().getProfileParamI(iProfileId, "workuniversal.representationtypeidx");

    oneCServerID = get().getProfileParamI(iProfileId, "workuniversal.1cserverid");
    isDaysOnOff = get().getProfileParamI(iProfileId, "workuniversal.daydata") == 1;
    // The day-data flag is also pushed to the factory, and getRepresentType returns TOTAL_ONLY
    // whenever it is off.
    WorkUniversalFactory.get().setIsDaysDataNeeded(isDaysOnOff);

    // perioddata is a bit mask: bit value 1 enables employee period data, 2 department data and 4
    // total data. For example, a stored 5 (binary 101) enables employee and total but not
    // department.
    int paramValue = get().getProfileParamI(iProfileId, "workuniversal.perioddata");
    WorkUniversalFactory.get().setIsEmpPeriodDataNeeded(((paramValue&1) != 0));
    WorkUniversalFactory.get().setIsDepPeriodDataNeeded(((paramValue&2) != 0));
    WorkUniversalFactory.get().setIsTotalPeriodDataNeeded(((paramValue&4) != 0));

    // ALL is tested first, so if both interval flags are 1 the result is ALL. Only when neither is
    // 1 does it fall back to SINGLE.
    intervalsType = get().getProfileParamI(iProfileId, "workuniversal.intervals.all") == 1 ?
        IntervalsType.ALL : get().getProfileParamI(iProfileId, "workuniversal.intervals.nearest") == 1 ?
        IntervalsType.NEAREST : IntervalsType.SINGLE;

    isEmptyRows = get().getProfileParamI(iProfileId, "workuniversal.emptyrowsenabled") == 1;
    isOverDay = get().getProfileParamI(iProfileId, "workuniversal.overdayenabled") == 1;
    isODCheck = get().getProfileParamI(iProfileId, "workuniversal.odenabled") == 1;
    isDaysOfWeek = get().getProfileParamI(iProfileId, "workuniversal.daysofweekenabled") == 1;

    // The minimum spans are taken as the stored numbers, or 0 when the row is missing.
    deviationMinSpan = get().getProfileParamI(iProfileId, "workuniversal.deviationminspanm");
    absenceMinSpan = get().getProfileParamI(iProfileId, "workuniversal.absenceminspanm");

    isDev1R = get().getProfileParamI(iProfileId, "workuniversal.dev1r") == 1;
    isDev1P = get().getProfileParamI(iProfileId, "workuniversal.dev1p") == 1;
    isDev2R = get().getProfileParamI(iProfileId, "workuniversal.dev2r") == 1;
    isDev2P = get().getProfileParamI(iProfileId, "workuniversal.dev2p") == 1;
    isDev3R = get().getProfileParamI(iProfileId, "workuniversal.dev3r") == 1;
    isDev3P = get().getProfileParamI(iProfileId, "workuniversal.dev3p") == 1;
    isDev4R = get().getProfileParamI(iProfileId, "workuniversal.dev4r") == 1;
    isDev4P = get().getProfileParamI(iProfileId, "workuniversal.dev4p") == 1;
    isDevAbsence = get().getProfileParamI(iProfileId, "workuniversal.devAbsence") == 1;
    isInOutIfDeviation = get().getProfileParamI(iProfileId, "workuniversal.dataifdeviation") == 1;
    isWithoutDeviationRows = get().getProfileParamI(iProfileId, "workuniversal.withoutdeviationrows") == 1;

    isDep = get().getProfileParamI(iProfileId, "workuniversal.showdep") == 1;
    isPos = get().getProfileParamI(iProfileId, "workuniversal.showpos") == 1;
    isNum = get().getProfileParamI(iProfileId, "workuniversal.shownum") == 1;
    isShortFIO = get().getProfileParamI(iProfileId, "workuniversal.showshortfio") == 1;

    // Cleared first so that indexes from a previously loaded profile do not remain.
    sideParamsIdxSet.clear();
    // The stored string is a comma-separated list of integers: "3,0,2" gives the set {3, 0, 2} in
    // that order, and a repeated number is kept once. A token that is not an integer stops the
    // parsing and is only logged, and the indexes added before it stay; a missing string leaves
    // the set empty.
    String sParamsIdx = get().getProfileParamB(iProfileId, "workuniversal.showsideparams");
    if(sParamsIdx != null)
      try{
        Scanner xScanner = new Scanner(sParamsIdx);
        xScanner.useDelimiter(",");
        while(xScanner.hasNext())
          sideParamsIdxSet.add(Integer.valueOf(xScanner.next()));
      } catch(NumberFormatException xNFE ){
        Common.logException(xNFE);
      }
    isRepeatEmpName = get().getProfileParamI(iProfileId, "workuniversal.showrepeatedname") == 1;


    // Once the holder's own fields are set, the factory loads the parser settings of the same
    // profile. Finally the deviation listeners are notified so they pick up the new deviation
    // flags.
    WorkUniversalFactory.get().loadProfileParsersParamsFromDb(iProfileId);

    get().deviationsSettingsChanged();
  }

  //endregion

  //region ================= PARAMS PART ==========================
  public enum RepresentType{BY_EMP, BY_DAY, TOTAL_ONLY, BY_DEPEMP, TABEL_EXCEL_FULL,
                            TABEL_EXCEL_OKUD, TABEL_EXCEL_TINY, TABEL_EXCEL_EXTRA_TINY, TABEL_EXCEL_1C}
  /**
   * getDepOrder returns ABC for representation index 2 and NEST for any other index.
   */
  public enum DepOrder{ABC, NEST}
  /**
   * Display item pairing a label with a representation type and a department order; toString gives
   * the label. It is a non-static inner class, so other code builds it through getOrderType.
   */
  public class OrderType{
    private String name;
    private RepresentType representType;
    private DepOrder depOrder;
    public OrderType(String sName, RepresentType xRepresentType, DepOrder xDepOrder){
      name = sName;
      representType = xRepresentType;
      depOrder = xDepOrder;
    }
    @Override
    public String toString(){
      return name;
    }
    public RepresentType getRepresentType(){
      return representType;
    }
    public DepOrder getDepOrder(){
      return depOrder;
    }
  }
  public OrderType getOrderType(String sName, RepresentType xRepresentType, DepOrder xDepOrder){
    return new OrderType(sName, xRepresentType, xDepOrder);
  }
  /**
   * Stored index that selects the report layout; getRepresentType and getDepOrder decode it.
   */
  private int representationTypeIdx;
  private int oneCServerID;
  /**
   * When false, getRepresentType reports TOTAL_ONLY whatever the index is.
   */
  private boolean isDaysOnOff;
  public enum IntervalsType{ALL, SINGLE, NEAREST}
  private IntervalsType intervalsType;
  private boolean isEmptyRows;
  private boolean isOverDay;
  private boolean isODCheck;
  private boolean isDaysOfWeek;

  private int deviationMinSpan;
  private int absenceMinSpan;
  private boolean isDev1R, isDev1P, isDev2R, isDev2P, isDev3R, isDev3P, isDev4R, isDev4P, isDevAbsence;
  private boolean isInOutIfDeviation;
  private boolean isWithoutDeviationRows;
  /**
   * Keeps the indexes in the order they appear in the stored comma-separated string.
   */
  private LinkedHashSet<Integer> sideParamsIdxSet = new LinkedHashSet<Integer>(); // номера доп.параметров



  public IntervalsType getIntervalsType(){
    return intervalsType;
  }
  public boolean isEmptyRowsUsed(){
    return isEmptyRows;
  }
  public boolean isOverDayUsed(){
    return isOverDay;
  }
  public boolean isODUsed(){
    return isODCheck;
  }
  public boolean isDaysOfWeekUsed(){
    return isDaysOfWeek;
  }

  public boolean isDev1RSelected(){
    return isDev1R;
  }
  /**
   * The dev setters change only the in-memory flag. They do not store it in the profile tables or
   * notify listeners; notification takes a separate call to deviationsSettingsChanged.
   */
  public void setDev1RSelected(boolean isSelected){
    isDev1R = isSelected;
  }
  public boolean isDev1PSelected(){
    return isDev1P;
  }
  public void setDev1PSelected(boolean isSelected){
    isDev1P = isSelected;
  }
  public boolean isDev2RSelected(){
    return isDev2R;
  }
  public void setDev2RSelected(boolean isSelected){
    isDev2R = isSelected;
  }
  public boolean isDev2PSelected(){
    return isDev2P;
  }
  public void setDev2PSelected(boolean isSelected){
    isDev2P = isSelected;
  }
  public boolean isDev3RSelected(){
    return isDev3R;
  }
  public void setDev3RSelected(boolean isSelected){
    isDev3R = isSelected;
  }
  public boolean isDev3PSelected(){
    return isDev3P;
  }
  public void setDev3PSelected(boolean isSelected){
    isDev3P = isSelected;
  }
  public boolean isDev4RSelected(){
    return isDev4R;
  }
  public void setDev4RSelected(boolean isSelected){
    isDev4R = isSelected;
  }
  public boolean isDev4PSelected(){
    return isDev4P;
  }
  public void setDev4PSelected(boolean isSelected){
    isDev4P = isSelected;
  }
  public boolean isDevAbsenceSelected(){
    return isDevAbsence;
  }
  public void setDevAbsenceSelected(boolean isSelected){
    isDevAbsence = isSelected;
  }
  public int getDeviationMinSpanM(){
    return deviationMinSpan;
  }
  public int getAbsenceMinSpanM(){
    return absenceMinSpan;
  }
  public boolean isInOutIfDeviationSelected(){
    return isInOutIfDeviation;
  }
  public boolean isWithoutDeviationRows(){
    return isWithoutDeviationRows;
  }
  /**
   * Listeners called by deviationsSettingsChanged. The list is a Vector, so add and remove are
   * synchronized, and remove returns false for a listener that is not registered.
   */
  private Vector<ActionListener> devicationsListeners = new Vector<ActionListener>();
  public boolean addDeviationListener(ActionListener xActionListener){
    return devicationsListeners.add(xActionListener);
  }
  public boolean removeDeviationListener(ActionListener xActionListener){
    return devicationsListeners.remove(xActionListener);
  }
  /**
   * Calls each registered listener in registration order with a null event, so listeners cannot
   * use the event argument.
   */
  public void deviationsSettingsChanged(){
    for(ActionListener xAL : devicationsListeners)
      xAL.actionPerformed(null);
  }

  private boolean isDep;
  private boolean isPos;
  private boolean isNum;
  private boolean isShortFIO;
  private boolean isRepeatEmpName;

  public boolean isDepDataShow(){
    return isDep;
  }
  public boolean isPosDataShow(){
    return isPos;
  }
  public boolean isNumDataShow(){
    return isNum;
  }
  public boolean isShortFIO(){
    return isShortFIO;
  }
  /**
   * Returns the live set, not a copy, so its contents change on the next loadParamsFromDb.
   */
  public LinkedHashSet<Integer> getSideParamsIdx(){
    return sideParamsIdxSet;
  }
  public boolean isRepeatEmpName(){
    return isRepeatEmpName;
  }
  /**
   * Decodes representationTypeIdx as follows: 0 gives BY_EMP, 1 gives BY_DAY, 2 and 3 give
   * BY_DEPEMP, 4 to 8 give the Excel layouts in enum order, and any other value gives BY_EMP. For
   * example, index 3 with day data on yields BY_DEPEMP, and getDepOrder gives NEST for it.
   */
  public RepresentType getRepresentType() {
    if(!isDaysOnOff)
      return RepresentType.TOTAL_ONLY;
    switch(representationTypeIdx){
      case 0:
        return RepresentType.BY_EMP;
      case 1:
        return RepresentType.BY_DAY;
      case 2:
        return RepresentType.BY_DEPEMP;
      case 3:
        return RepresentType.BY_DEPEMP;
      case 4:
        return RepresentType.TABEL_EXCEL_FULL;
      case 5:
        return RepresentType.TABEL_EXCEL_OKUD;
      case 6:
        return RepresentType.TABEL_EXCEL_TINY;
      case 7:
        return RepresentType.TABEL_EXCEL_EXTRA_TINY;
      case 8:
        return RepresentType.TABEL_EXCEL_1C;
      default:
        return RepresentType.BY_EMP;
    }
  }

  /**
   * Distinguishes the two indexes that both map to BY_DEPEMP: 2 gives ABC and 3 gives NEST. Every
   * other index also gives NEST.
   */
  public DepOrder getDepOrder(){
    return representationTypeIdx == 2 ? DepOrder.ABC : DepOrder.NEST;
  }

  public int get1CServerID() {
    return oneCServerID;
  }

  /**
   * True for the four layouts whose names do not start with TABEL_EXCEL, including TOTAL_ONLY when
   * day data is off, and false for every Excel layout.
   */
  public boolean isFreeMode(){
    return getRepresentType().equals(RepresentType.TOTAL_ONLY)
        || getRepresentType().equals(RepresentType.BY_EMP)
        || getRepresentType().equals(RepresentType.BY_DAY)
        || getRepresentType().equals(RepresentType.BY_DEPEMP);
  }

  /**
   * Bounds of the report period. Both are null until setReportDates is called, and no order
   * between them is checked.
   */
  private Date date1 = null;
  private Date date2 = null;

  public void setReportDates(Date xDate1, Date xDate2){
    date1 = xDate1;
    date2 = xDate2;
  }
  public Date getReportDate1(){
    return date1;
  }
  public Date getReportDate2(){
    return date2;
  }
  //endregion
}
