/*
 * Holds patrol overviews for a Swing list. updateFromDb clears the list, loads every patrol that
 * overlaps a date range in start-date order, and then notifies listeners through fireGlobalUpdate.
 * getSize and getElementAt serve the list view, and findIndexById maps a patrol id back to its
 * row.
 */
package com.zennenia.tc.patrol;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractListModel;

public class PatrolListModel extends AbstractListModel
{
	private List<PatrolOverview> data = new ArrayList<PatrolOverview>();

	/**
	 * Returns the backing list itself, so changes made through it reach the view only after
	 * fireGlobalUpdate.
	 */
	public List<PatrolOverview> getData()
	{
		return data;
	}

	@Override
	public int getSize()
	{
		return data.size();
	}
	
	@Override
	public Object getElementAt(int index) 
	{
		if (index<0 || index>=getSize()) return null;
		return data.get(index);
	}

	public void updateFromDb(Date start, Date end)
	{
		// The list is cleared before the interval check, so an inverted range leaves it empty
		// without firing a change event.
		data.clear();

		if (start.after(end))
		{
			// невалиден интервал - нищо не правим
			return;
		}
		
		SqlConnection connection = null;
		try
		{
			String sStart = Common.formatDate(start);
			String sEnd = Common.formatDate(end);
			connection = SqlPool.alloc();
			// Matches patrols that cover the start date, cover the end date, or lie strictly
			// inside the range; ordering by ID breaks ties between equal start dates.
			String query = String.format("SELECT ID,NAME,STARTDATE,ENDDATE FROM PATROL WHERE (STARTDATE<='%s' AND ENDDATE>='%s') OR (STARTDATE<='%s' AND ENDDATE>='%s') OR (STARTDATE>'%s' AND ENDDATE<'%s') ORDER BY STARTDATE ASC, ID", sStart, sStart, sEnd, sEnd, sStart, sEnd);
			ResultSet xResult = connection.query(query);
			while (xResult.next())
			{
				data.add(new PatrolOverview(xResult));
			}
		}
		catch (SQLException e)
		{
			Common.logException(e);
			e.printStackTrace();
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
		}
		finally
		{
			SqlPool.release(connection);
			connection = null;
		}
		fireGlobalUpdate();
	}
	
	public void fireGlobalUpdate()
	{
		fireContentsChanged(this, 0, getSize()-1);
	}
	
	public int findIndexById(int id)
	{
		int r = -1;
		for (int i=0;i<data.size();i++)
		{
			if (data.get(i).getId()==id)
			{
				r = i;
				break;
			}
		}
		return r;
	}
}
