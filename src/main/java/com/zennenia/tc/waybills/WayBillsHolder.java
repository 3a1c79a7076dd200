/*
 * Keeps an in-memory list of waybills loaded from the WAYBILLS table and keeps it filtered and
 * sorted. The filtering mode, the date range and the transport type build the SQL condition in
 * updateFromDb, and isItemFiltered applies the same mode in memory when bills are added or
 * changed. Each change to the list ends in doSort, which picks a comparator from sortMode, while
 * the comparators read sortDir themselves. Sorting by vehicle or by name looks names up through
 * the PersonalDataHolder passed to the constructor.
 */
package com.zennenia.tc.waybills;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.PersonalDataHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

//-----------------------------------------------------------------------------
// класс - хранитель путевых листов
//-----------------------------------------------------------------------------

public class WayBillsHolder
{
  //---------------------------------------------------------------------------
  // режим сортировки
  //---------------------------------------------------------------------------

  public enum SortMode
  {
    /**
     * doSort maps each constant to its own comparator class, and toString supplies the localized
     * label.
     */
    BY_STATUS {
      @Override
      public final String toString() { return Common.getStr("WayBillsHolder.SortMode.ByStatus"); }
    },
    BY_DATE {
      @Override
      public final String toString() { return Common.getStr("WayBillsHolder.SortMode.ByDate"); }
    },
    BY_AUTO {
      @Override
      public final String toString() { return Common.getStr("WayBillsHolder.SortMode.ByAuto"); }
    },
    BY_NAME {
      @Override
      public final String toString() { return Common.getStr("WayBillsHolder.SortMode.ByName"); }
    },
    BY_NUMBER {
      @Override
      public final String toString() { return Common.getStr("WayBillsHolder.SortMode.ByNumber"); }
    };

    //---------------------------------------------------------------------

    @Override
    public abstract String toString();
  }

  //---------------------------------------------------------------------------
  // направление сортировки
  //---------------------------------------------------------------------------

  public enum SortDirection
  {
    ASCENDING {
      @Override
      public final String toString() { return Common.getStr("WayBillsHolder.SortDirection.Ascending"); }
    },
    DESCENDING {
      @Override
      public final String toString() { return Common.getStr("WayBillsHolder.SortDirection.Descending"); }
    };

    //---------------------------------------------------------------------

    @Override
    public abstract String toString();
  }

  //---------------------------------------------------------------------------
  // режим фильтрации
  //---------------------------------------------------------------------------

  public enum FilteringMode
  {
    /**
     * The condition keeps rows with no finish date; both date arguments are ignored and may be
     * null.
     */
    ALL_OPEN {
      @Override
      public final String toString() { return Common.getStr("WayBillsHolder.FilteringMode.AllOpen"); }

      @Override
      public final String getWhereClause(Date xDateBeg, Date xDateFin) { return "DATEFIN IS NULL"; }
    },
    PERIOD {
      @Override
      public final String toString() { return Common.getStr("WayBillsHolder.FilteringMode.Period"); }

      @Override
      public final String getWhereClause(Date xDateBeg, Date xDateFin)
      {
        // Both dates must be non-null here, or getTime throws NullPointerException.
        // Timestamp.toString produces the yyyy-mm-dd hh:mm:ss.fffffffff form, which is placed
        // between quotes as an SQL literal, and both bounds are inclusive.
        final Timestamp xDate1 = new Timestamp(xDateBeg.getTime());
        final Timestamp xDate2 = new Timestamp(xDateFin.getTime());
        return "datecre >= '" + xDate1 + "' and datecre <= '" + xDate2 + "'";
      }
    };

    //---------------------------------------------------------------------

    @Override
    public abstract String toString();
    /**
     * The returned text is appended after AND in the WHERE clause built by updateFromDb.
     */
    public abstract String getWhereClause(Date xDateBeg, Date xDateFin);
  }

  //---------------------------------------------------------------------------
  // тип путевых
  //---------------------------------------------------------------------------

  public enum TransportType
  {
    /**
     * toString returns a quoted SQL literal, not a display label; updateFromDb inserts it directly
     * after TYPE =.
     */
    OFFICIAL {
      @Override
      public final String toString() { return "\'TEMP\'"; }
    },
    PERSONAL {
      @Override
      public final String toString() { return "\'PERM\'"; }
    };

    //---------------------------------------------------------------------

    @Override
    public abstract String toString();
  }

  //---------------------------------------------------------------------------
  // клиентский интерфейс
  //---------------------------------------------------------------------------

  // конструктор
  public WayBillsHolder(PersonalDataHolder xPersonalDataHolder)
  {
    // Only the vehicle and name comparators use this holder, so a null value fails only when those
    // sort modes run.
    personalDataHolder = xPersonalDataHolder;
  }

  //---------------------------------------------------------------------

  // получить кол-во путевых листов в списке
  public final int getBillsCount() { return data.size(); }

  //---------------------------------------------------------------------

  // получить путевой лист по индексу
  public final WayBill getBill(int iIndex) { return data.get(iIndex); }

  //---------------------------------------------------------------------

  // получить индекс путевого листа
  public final int indexOf(WayBill xWaybill) { return data.indexOf(xWaybill); }

  //---------------------------------------------------------------------

  // найти путевой лист по ID
  public final WayBill getById(int iId)
  {
    // Returns null when no bill in the current list has this id, so callers must check the result.
    final int iIndex = getIndexById(iId);
    if(iIndex == -1) {
      return null;
    }

    return data.get(iIndex);
  }

  //---------------------------------------------------------------------

  // получить индекс путевого листа по id
  public int getIndexById(int iId)
  {
    // Linear scan that returns the index of the first matching id, or -1 when none matches.
    for(int i = 0; i < data.size(); ++i) {
      if(data.get(i).getId() == iId) {
        return i;
      }
    }

    return -1;
  }

  //---------------------------------------------------------------------

  // установить режим сортировки
  public final void setSortMode(SortMode xMode, boolean bDoSort)
  {
    // Passing false lets a caller change both the mode and the direction and then sort only once.
    sortMode = xMode;

    if(bDoSort) {
      doSort();
    }
  }

  //---------------------------------------------------------------------

  // установить порядок сортировки
  public final void setSortDirection(SortDirection xDir, boolean bDoSort)
  {
    sortDir = xDir;
    if(bDoSort) {
      doSort();
    }
  }

  //---------------------------------------------------------------------

  // установить фильтр по дате
  public final void applyFilter(FilteringMode xMode, Date xDateBeg, Date xDateEnd, boolean bDoUpdate)
  {
    // The settings are stored even when bDoUpdate is false. isItemFiltered uses them at once, but
    // the database list changes only at the next updateFromDb.
    filteringMode = xMode;
    dateBeg = xDateBeg;
    dateEnd = xDateEnd;

    if (bDoUpdate) {
      updateFromDb();
    }
  }

  // установить фильтр по типу путевых
  public final void setTransportType(TransportType xType, boolean bDoUpdate)
  {
    // The type affects only the SQL query; isItemFiltered does not check it, so addWaybill accepts
    // a bill of either type.
    transportType = xType;
    if(bDoUpdate) {
      updateFromDb();
    }
  }

  //---------------------------------------------------------------------

  // добавить путевой в список
  public void addWaybill(WayBill xWaybill)
  {
    // A bill that fails the current filter is dropped silently. No id check is made, so adding an
    // existing bill again leaves two entries.
    if(isItemFiltered(xWaybill)) {
      data.add(xWaybill);
      doSort();
    }
  }

  //---------------------------------------------------------------------

  // удалить путевой из списка
  public void removeWaybill(int iIndex)
  {
    // The index must be within the list or remove throws IndexOutOfBoundsException.
    data.remove(iIndex);
    doSort();
  }

  //---------------------------------------------------------------------

  // обновить путевой по ID
  public boolean notifyWaybillChangedById(int iId)
  {
    // False means the id is not in the list.
    final int iIndex = getIndexById(iId);
    if(iIndex == -1) {
      return false;
    }

    return notifyWaybillChangedByIndex(iIndex);
  }

  //---------------------------------------------------------------------

  // обновить путевой по индексу
  public boolean notifyWaybillChangedByIndex(int iIndex)
  {
    final WayBill xWaybill = getBill(iIndex);
    if(xWaybill != null)
    {
      // The bill is checked again with its current values. If it no longer matches the filter, for
      // example it became CLOSED under ALL_OPEN, it leaves the list; otherwise re-sorting moves it
      // to its new place.
      if(!isItemFiltered(xWaybill)) {
        data.remove(iIndex);
      }
      doSort();

      return true;
    }

    return false;
  }

  //---------------------------------------------------------------------

  // обновить данные из БД
  public void updateFromDb()
  {
    // очищаем список
    data.clear();

    // читаем БД
    SqlConnection xSqlConnection = null;

    // For the default settings the condition reads TYPE = followed by the OFFICIAL literal, then
    // AND DATEFIN IS NULL. The list was cleared above, so a failed query leaves it empty or partly
    // filled.
    String sQuery = "SELECT ID, NUM, AUTO_ID, PERSON_ID, DATECRE, DATEACT, DATEFIN "
                    + "FROM WAYBILLS "
                    + "WHERE TYPE = " + transportType + " AND " + filteringMode.getWhereClause(dateBeg, dateEnd);
    ResultSet xResult = null;

    try {
      xSqlConnection = SqlPool.alloc();
      xResult = xSqlConnection.query(sQuery);
      // The if/do-while pair reads every row, and an empty result leaves the list empty.
      if(xResult.next()) {
        do {
          final int iId = xResult.getInt("id");
          final int iNumber = xResult.getInt("num");
          final int iAutoId = xResult.getInt("auto_id");
          final int iPersonId = xResult.getInt("person_id");
          // getTimestamp returns null for NULL columns. Null activation and finish dates are
          // handled by updateStatus, but isItemFiltered and the date comparators call methods on
          // the creation date.
          final Date xDateCre = xResult.getTimestamp("datecre");
          final Date xDateAct = xResult.getTimestamp("dateact");
          final Date xDateFin = xResult.getTimestamp("datefin");
          WayBill xBill = new WayBill(iId, iNumber, iAutoId, iPersonId, xDateCre);
          // Gives CLOSED if there is a finish date, else ACTIVE if there is an activation date,
          // else the status stays OPEN.
          xBill.updateStatus(xDateAct, xDateFin);
          data.add(xBill);
        } while(xResult.next());
      }
    } catch (SQLException e) {
      // After the error is logged and reported, execution continues, and doSort still runs on
      // whatever rows were read.
      Common.log("[updateFromDb] DB access error: " + e);
      Common.fatalError(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
    } finally {
      // The connection is released even after a failure; it is still null if alloc itself threw.
      SqlPool.release(xSqlConnection);
    }

    doSort();
  }

  //---------------------------------------------------------------------

  // надо ли отбрасывать путевой в соответствии с текущим фильтром
  protected boolean isItemFiltered(WayBill xWaybill)
  {
    // True means the bill matches the filter and stays in the list; ALL_OPEN keeps both OPEN and
    // ACTIVE bills.
    switch(filteringMode) {
      case ALL_OPEN: {
        return xWaybill.getStatus() != WayBill.Status.CLOSED;
      }
      case PERIOD: {
        // after and before exclude the bounds while the SQL condition includes them, so a bill
        // created exactly at dateBeg or dateEnd is loaded by updateFromDb but rejected here. Null
        // dates in PERIOD mode throw NullPointerException.
        return xWaybill.getDateCre().after(dateBeg) && xWaybill.getDateCre().before(dateEnd);
      }
    }

    return false;
  }

  //---------------------------------------------------------------------

  // осуществить сортировку
  protected void doSort()
  {
    // определяем, какой компоратор использовать
    WaybillsComparator xComparator = null;

    // Each SortMode constant has its own case, so xComparator is set for any non-null sortMode.
    switch(sortMode)
    {
      case BY_STATUS: {
        xComparator = new StatusComparator();
        break;
      }
      case BY_DATE: {
        xComparator = new DateComparator();
        break;
      }
      case BY_AUTO: {
        xComparator = new AutoComparator();
        break;
      }
      case BY_NAME: {
        xComparator = new NameComparator();
        break;
      }
      case BY_NUMBER: {
        xComparator = new NumberComparator();
        break;
      }
    }

    // осуществляем сортировку
    Collections.sort(data, xComparator);
  }

  //---------------------------------------------------------------------------
  // внутренности
  //---------------------------------------------------------------------------

  // компоратор
  protected abstract class WaybillsComparator implements Comparator<WayBill>
  {
    // реализация интерфейса
    @Override
    public int compare(WayBill x1, WayBill x2)
    {
      // результат
      int iResult = realCompare(x1, x2);

      // если сортировка по-убыванию - меняем знак
      if(sortDir == SortDirection.DESCENDING) {
        // Only the primary key is reversed; the tie-break in additionalCompare keeps the same
        // order in both directions.
        iResult = -iResult;
      }

      if(iResult != 0) {
        // судьба больше ничего не решает
        return iResult;
      }

      return additionalCompare(x1, x2);
    }

    //---------------------------------------------------------------------

    // переопределить эту функцию в наследнике
    public abstract int realCompare(WayBill x1, WayBill x2);

    //---------------------------------------------------------------------

    // "глубокое" сравнение
    protected int additionalCompare(WayBill x1, WayBill x2)
    {
      // Ties are broken by status in the order OPEN, ACTIVE, CLOSED, and then by creation date
      // with the newest first because of the negation. For example, two ACTIVE bills with equal
      // numbers created at 10:00 and 11:00 put the 11:00 one first.
      int iResult =x1.getStatus().compareTo(x2.getStatus());
      if(iResult != 0) {
        return iResult;
      }

      return -x1.getDateCre().compareTo(x2.getDateCre());
    }
  }

  //---------------------------------------------------------------------
  // компораторы - наследники
  //---------------------------------------------------------------------

  // поумолчанию - по статусу
  protected class StatusComparator extends WaybillsComparator
  {
    @Override
    public final int realCompare(WayBill x1, WayBill x2)
    {
      // Under BY_STATUS the primary key and the first tie key are the same, so bills with equal
      // status are ordered newest first.
      return x1.getStatus().compareTo(x2.getStatus());
    }
  }

  //---------------------------------------------------------------------

  protected class DateComparator extends WaybillsComparator
  {
    @Override
    public final int realCompare(WayBill x1, WayBill x2)
    {
      return x1.getDateCre().compareTo(x2.getDateCre());
    }
  }

  //---------------------------------------------------------------------

  protected class AutoComparator extends WaybillsComparator
  {
    @Override
    public final int realCompare(WayBill x1, WayBill x2)
    {
      // The vehicle id is looked up in the personal data holder and compared by its name field; a
      // null result from getById makes the name access throw NullPointerException.
      return personalDataHolder.getById(x1.getAutoId()).name.compareTo(personalDataHolder.getById(x2.getAutoId()).name);
    }
  }

  //---------------------------------------------------------------------

  protected class NameComparator extends WaybillsComparator
  {
    @Override
    public final int realCompare(WayBill x1, WayBill x2)
    {
      // String.compareTo is case-sensitive and compares UTF-16 code units, not locale-aware
      // alphabetical order.
      return personalDataHolder.getById(x1.getPersonId()).name.compareTo(personalDataHolder.getById(x2.getPersonId()).name);
    }
  }

  //---------------------------------------------------------------------

  protected class NumberComparator extends WaybillsComparator
  {
    @Override
    public final int realCompare(WayBill x1, WayBill x2)
    {
      // Compares the boxed numbers numerically, so 9 sorts before 10.
      return(x1.getNumber().compareTo(x2.getNumber()));
    }
  }

  //---------------------------------------------------------------------

  protected ArrayList<WayBill> data = new ArrayList<>();
  protected PersonalDataHolder personalDataHolder = null;

  /**
   * A new holder shows open bills sorted by status in ascending order until the setters change
   * these values.
   */
  protected SortMode sortMode = SortMode.BY_STATUS;             // поумолчанию - по статусу
  protected SortDirection sortDir = SortDirection.ASCENDING;    // поумолчанию - по-возрастанию

  protected FilteringMode filteringMode = FilteringMode.ALL_OPEN;   // по-умолчанию фильтруем по открытым
  protected TransportType transportType = TransportType.OFFICIAL;   // по умолчанию только служебные путевые
  /**
   * Only PERIOD mode reads these dates, and they stay null until applyFilter sets them.
   */
  protected Date dateBeg = null;                                    // начиная с...
  protected Date dateEnd = null;                                    // заканчивая

  protected int billsCount = 0;
}
