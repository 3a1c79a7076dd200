/*
 * Holds the payment accounts of one employee in insertion order and answers lookups by account
 * type over them. loadForEmp replaces the contents with the rows read from the PAYACCS table for
 * that employee, and the find methods scan the list in order.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class AccountSet
{
  private Vector<Account> data = new Vector<Account>();

  public void addAccount(Account account)
  {
    data.add(account);
  }

  /**
   * Clears the set first, so a failed query leaves it empty or holding only the rows read before
   * the failure, since the exception is logged and not rethrown.
   */
  public void loadForEmp(int empId)
  {
    data.clear();

    SqlConnection sqlConn = null;

    try
    {
      sqlConn = SqlPool.alloc();
      String sqlReq = String.format((Locale) null,"SELECT * FROM PAYACCS WHERE OBJID=%d",empId);
      ResultSet sqlRes = sqlConn.query(sqlReq);

      while(sqlRes.next())
        data.add(new Account(sqlRes));
    }
    catch(Exception e)
    {
      Common.logException(e);
    }
    finally
    {
      // The pooled connection is returned on every path, including after an exception.
      SqlPool.release(sqlConn);
      sqlConn = null;
    }
  }

  public int getCount()
  {
    return data.size();
  }

  public Account getItem(int index)
  {
    return data.get(index);
  }

  /**
   * Returns the first account in list order whose type matches, or null if none does.
   */
  public Account findByType(int accTypeId)
  {
    for(Account x: data)
    {
      if(x.getTypeId() == accTypeId)
        return x;
    }

    return null;
  }


  public Account findByType(Set<Integer> types)
  {
    for(Account x : data)
    {
      if(types.contains(x.getTypeId()))
        return x;
    }

    return null;
  }

  /**
   * Collects every match rather than the first; the result is empty, never null, when nothing
   * matches.
   */
  public HashSet<Account> findAllByType(Set<Integer> types)
  {
    HashSet<Account> r = new HashSet<>();

    for(Account x : data)
    {
      if(types.contains(x.getTypeId()))
        r.add(x);
    }

    return r;
  }

  public void remove(Account x)
  {
    data.remove(x);
  }
}
