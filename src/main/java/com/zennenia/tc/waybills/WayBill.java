/*
 * Models one waybill: its id, number, vehicle id, person id, creation date and a status. A new
 * bill starts OPEN, and updateStatus later derives ACTIVE or CLOSED from activation and finish
 * dates read from the database. Equality depends on the id alone, which list lookups such as
 * indexOf rely on.
 */
package com.zennenia.tc.waybills;

import com.zennenia.tc.Common;

import java.util.Date;

//-----------------------------------------------------------------------------
// класс - путевой лист
//-----------------------------------------------------------------------------

public class WayBill
{
  //---------------------------------------------------------------------------
  // состояние
  //---------------------------------------------------------------------------

  public enum Status
  {
    /**
     * The declaration order OPEN, ACTIVE, CLOSED is the order that Enum.compareTo uses when bills
     * are sorted or tie-broken by status.
     */
    OPEN {
      @Override
      public final String toString() { return Common.getStr("WayBill.Status.Open"); }
    },
    ACTIVE {
      @Override
      public final String toString() { return Common.getStr("WayBill.Status.Active"); }
    },
    CLOSED {
      @Override
      public final String toString() { return Common.getStr("WayBill.Status.Closed"); }
    };

    //---------------------------------------------------------------------

    @Override
    public abstract String toString();
  }

  //---------------------------------------------------------------------------
  // клиентский интерфейс
  //---------------------------------------------------------------------------

  // конструктор
  public WayBill(int iId, int iNumber, int iAutoId, int iPersonId, Date xDateCre)
  {
    id = iId;
    number = iNumber;
    autoId = iAutoId;
    personId = iPersonId;
    dateCre = xDateCre;
    // Every bill starts OPEN whatever its dates are; callers set the real status afterwards with
    // updateStatus or setStatus.
    status = Status.OPEN;
  }

  //---------------------------------------------------------------------

  // получить заданные поля
  public final int getId() { return id; }
  /**
   * The number is returned boxed as Integer so comparators can call compareTo on it directly.
   */
  public final Integer getNumber() { return number; }
  public final void setNumber(int iNumber) { number = iNumber; }
  public final int getAutoId() { return autoId; }
  public final int getPersonId() { return personId; }
  public final Date getDateCre() { return dateCre; }
  public final Status getStatus() { return status; }
  public final void setStatus(Status xStatus) { status = xStatus; }

  //---------------------------------------------------------------------

  // обновить статус
  public final void updateStatusAct()
  {
    status = Status.ACTIVE;
  }

  //---------------------------------------------------------------------

  // обновить статус
  public final void updateStatus(Date xDateAct, Date xDateFin)
  {
    // The finish date takes priority: with both dates set the bill becomes CLOSED. With neither
    // set, the status is left as it was rather than being reset to OPEN.
    if(xDateFin != null)
      status = Status.CLOSED;
    else if(xDateAct != null)
      status = Status.ACTIVE;
  }

  //---------------------------------------------------------------------

  @Override
  public boolean equals(Object xObj)
  {
    // A null argument fails the instanceof check and yields false.
    if(!(xObj instanceof WayBill))
      return false;

    WayBill xWaybill = (WayBill) xObj;

    // Two bills with the same id are equal even if their number, status or dates differ.
    return this.id == xWaybill.getId();
  }

  //---------------------------------------------------------------------------
  // внутренние поля
  //---------------------------------------------------------------------------

  protected int id;
  protected int number;
  protected int autoId;
  protected int personId;
  protected Date dateCre;
  protected Status status;
}
