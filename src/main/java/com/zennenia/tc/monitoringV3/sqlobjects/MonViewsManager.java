/*
 * Caches, for the active user, the list of monitoring views read from the MONVIEWS table, and
 * writes that list back to the database. get() builds a new manager when none exists or when the
 * active user id differs from the cached one. The constructor loads the list at once through
 * reload(). Each database method borrows a pooled connection and releases it in a finally block.
 * An SQLException is logged and then reported through Common.fatalError with a localized message.
 */
package com.zennenia.tc.monitoringV3.sqlobjects;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MonViewsManager {

	/**
	 * Shared by every caller of get() until the active user id changes.
	 */
	private static MonViewsManager instance;
	private int userid;
	private List<MonView> views;

	private MonViewsManager(int user)
	{
		userid=user;
		reload();
	}
	
	public final void reload()
	{
		// The list is replaced rather than cleared, so views added with addView and not yet saved
		// are dropped.
		views=new ArrayList<MonView>();
		SqlConnection xSqlConnection=null;
		try
		{
			xSqlConnection=SqlPool.alloc();
			String query;
			if(ActiveUser.getUser()==null)
			{
				query="SELECT MONVIEWS.ID AS VIEW_ID, MONVIEWS.NAME AS VIEW_NAME FROM MONVIEWS";
			}
			else if(ActiveUser.getUser().getMonViewAccessRules().isRestricted())
			{
				// Restricted users see only the views linked to their userid through MONUSERS;
				// with no active user, or with unrestricted rules, every view is listed.
				query="SELECT MONVIEWS.ID AS VIEW_ID, MONVIEWS.NAME AS VIEW_NAME FROM MONUSERS JOIN MONVIEWS ON MONUSERS.MONVIEW_ID = MONVIEWS.ID "
						+ "WHERE MONUSERS.USER_ID = "+userid;
			}
			else
			{
				query="SELECT MONVIEWS.ID AS VIEW_ID, MONVIEWS.NAME AS VIEW_NAME FROM MONVIEWS";
			}

			ResultSet result=xSqlConnection.query(query);
			while(result.next())
			{
				views.add(new MonView(result));
			}
		}catch (SQLException xE)
		{
			Common.logException(xE);
			Common.fatalError(MainWindow.get(),
					Common.getStr("Common.errorAccessingDb"));
		} finally
		{
			// Runs even when alloc or the query failed, in which case the connection may still be
			// null.
			SqlPool.release(xSqlConnection);
		}
		// Sorts by MonView's natural order after the connection is back in the pool, keeping
		// whatever rows were read before any failure.
		Collections.sort(views);
	}
	
	public MonView addView()
	{
		// The new view exists only in memory until saveToSql is called.
		MonView result=new MonView();
		views.add(result);
		return result;
	}
	
	public MonView getView(int index)
	{
		return views.get(index);
	}
	
	public int getViewsCount()
	{
		return views.size();
	}
	
	public void removeView(int index)
	{
		// Touches only the in-memory list; removeView(MonView) works on the database and leaves
		// this list unchanged.
		views.remove(index);
	}
	
	public boolean removeView(MonView view)
	{
		SqlConnection xSqlConnection=null;
		try
		{
			xSqlConnection=SqlPool.alloc();
			view.removeFromSql(xSqlConnection);
		} catch (SQLException xE)
		{
			Common.logException(xE);
			Common.fatalError(MainWindow.get(),
					Common.getStr("Common.errorAccessingDb"));
		} finally
		{
			SqlPool.release(xSqlConnection);
		}
		return false;
	}
	
	public void saveToSql()
	{
		SqlConnection xSqlConnection=null;
		try
		{
			xSqlConnection=SqlPool.alloc();
			// All views share one connection, and the first SQLException ends the loop, so later
			// views are not written.
			for(MonView view:views)
			{
				view.saveToSql(xSqlConnection);
			}
		} catch (SQLException xE)
		{
			xE.printStackTrace();
			Common.logException(xE);
			Common.fatalError(MainWindow.get(),
					Common.getStr("Common.errorAccessingDb"));
		} finally
		{
			SqlPool.release(xSqlConnection);
		}
	}
	
	public int getUserID()
	{
		return userid;
	}
	
	public MonView createStandartViewCopy(String standartViewName, String name)
	{
		// Only names beginning with "$" count as standard views; any other name returns null
		// without touching the database.
		if (standartViewName.startsWith("$"))
		{
			MonView result = null;
			SqlConnection xSqlConnection = null;
			try
			{
				xSqlConnection = SqlPool.alloc();
				
				//find the StandartView in sql-db
				String query = "SELECT MONVIEWS.ID, MONVIEWS.NAME FROM MONVIEWS WHERE NAME = '"+standartViewName.replace("'", "''")+"'";
				ResultSet xSqlRes = xSqlConnection.query(query);
				if (xSqlRes.next())
				{
					//read data from sql to a MonView-ojbect
					result = new MonView(xSqlRes);
					result.readSubDataFromSql();
					//reset the id of the new View
					result.resetId();
				}
				else
				{
					// If no view has that name, the method returns null, and the finally block
					// still releases the connection.
					return null;
				}
			} catch (SQLException xE)
			{
				Common.logException(xE);
				Common.fatalError(MainWindow.get(),
						Common.getStr("Common.errorAccessingDb"));
			} finally
			{
				SqlPool.release (xSqlConnection);
			}
			//set the name of the new View
			result.setName(name);
			return result;
		}
		else
		{
			return null;
		}
	}
	
	static public MonViewsManager get()
	{
		// Re-checked on every call: with a cached userid of 5 and an active user of 7, a new
		// manager is built and reloaded.
		if(instance==null || instance.userid!=ActiveUser.getId())
		{
			instance=new MonViewsManager(ActiveUser.getId());
		}
		return instance;
	}
	
}
