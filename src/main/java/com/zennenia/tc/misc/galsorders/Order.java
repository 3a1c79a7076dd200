/*
 * Holds one order of MISC_GALS_ORDERS, either built new as CREATED with an empty comment and empId
 * -1, or read from a result row. The setters mark the order modified, and setNumber also keeps the
 * previous number. saveToSql inserts a new row unless the ID is already taken. updateToSql either
 * updates the row in place or, after a number change, inserts under the new ID and deletes the old
 * row. removeFromDb deletes the row and its log rows.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Order 
{
	public enum Status
	{
	    CREATED,
	    PERFORMED,
	    PAUSED,
		COMPLETED;
		
		/**
		 * Gives the localized display name from the resource key built from the constant name, so
		 * PAUSED reads "Misc_Gals_Orders.Status.Name.PAUSED". Database code uses name() instead.
		 */
		@Override
		public String toString()
		{
		    return Common.getStr("Misc_Gals_Orders.Status.Name." + this.name());
		}
	}
	
	private int number;
	/**
	 * The number the order had before setNumber: the loaded number for an order read from the
	 * database, -1 for one created here, so an unchanged loaded order is updated in place.
	 */
	private int oldNumber;
	private String invNumber;
	private Status status;
	private String comment;
	private int empId;
	
	/**
	 * True for orders built with the first constructor and after any setter call; orders read from
	 * a row start false.
	 */
	private boolean modified=false;
	
	public Order( int number, String invNumber )
	{
		this.number = number;
		this.oldNumber = -1;
		this.invNumber = invNumber;
		status = Status.CREATED;
		comment = "";
		empId = -1;// clear value
		modified =true;
	}
	
	public Order( ResultSet data ) throws SQLException
	{
		number = data.getInt("ID");
		oldNumber = number;
		invNumber = data.getString("INV_ID");
		// Status.valueOf throws IllegalArgumentException if the STATUS text is not exactly one of
		// the constant names.
		status = Status.valueOf(data.getString("STATUS"));
		comment = data.getString("COMMENT");
		empId = data.getInt("EMP_ID");
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		oldNumber = this.number;
		this.number = number;
		modified = true;
	}

	public String getInvNumber()
	{
		return invNumber;
	}

	public void setInvNumber(String invNumber)
	{
		this.invNumber = invNumber;
		modified = true;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
		modified = true;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
		modified = true;
	}

	public int getEmpId()
	{
		return empId;
	}

	public void setEmpId(int empId)
	{
		this.empId = empId;
		modified = true;
	}
	
	/**
	 * Returns false without writing anything when a row with this ID already exists; otherwise it
	 * inserts every field and returns true.
	 */
	public boolean saveToSql( SqlConnection sqlConnection ) throws SQLException 
	{
		// prepare query
		String query = "SELECT COUNT(*) AS R FROM MISC_GALS_ORDERS WHERE ID = " + number;
		ResultSet sqlResult = sqlConnection.query(query);
		
		if (sqlResult.next() && sqlResult.getInt("R") != 0)
		{
			return false;
		}
		
		query = "INSERT INTO MISC_GALS_ORDERS (ID,INV_ID,STATUS,COMMENT,EMP_ID) VALUES (?,?,?,?,?)";
		sqlConnection.update(query, number,invNumber,status.name(),comment,empId);		
		return true;
	}
	
	public boolean updateToSql(SqlConnection sqlConnection) throws SQLException
	{
		// A loaded order renumbered from 15 to 16 checks that 16 is free, inserts row 16 and
		// deletes row 15. A new order (oldNumber -1) is only inserted. False means the new ID was
		// taken, and nothing was written.
		if( oldNumber != number)
		{
			String query = "SELECT COUNT(*) AS R FROM MISC_GALS_ORDERS WHERE ID = " + number;
			ResultSet sqlResult = sqlConnection.query(query);
			
			if (sqlResult.next() && sqlResult.getInt("R") != 0)
			{
				return false;
			}
			
			query = "INSERT INTO MISC_GALS_ORDERS (ID,INV_ID,STATUS,COMMENT,EMP_ID) VALUES (?,?,?,?,?)";
			sqlConnection.update(query, number,invNumber,status.name(),comment,empId);
					
			if(oldNumber != -1) // was earlier in base
			{
				query = "DELETE FROM MISC_GALS_ORDERS WHERE ID = ?";
				sqlConnection.update(query, oldNumber);
				
				query = "UPDATE MISC_GALS_ORDERS SET ID = ?, INV_ID = ? WHERE ID = ?";
				sqlConnection.update(query, number, invNumber, oldNumber);
			}
		}
		else
		{
			// With the number unchanged, only INV_ID and COMMENT are written; status and EMP_ID
			// are left as they are.
			String query = "UPDATE MISC_GALS_ORDERS SET INV_ID = ?, COMMENT = ? WHERE ID = ?";
			sqlConnection.update(query, invNumber, comment, number);
		}
		return true;
	}
	
	public void removeFromDb(SqlConnection sqlConnection) throws SQLException
	{
		String query = "DELETE FROM MISC_GALS_ORDERS WHERE ID = ?";
		sqlConnection.update(query, number);
		
		// The order's log rows are keyed by ORDER_ID, so they are deleted along with the order.
		query = "DELETE FROM MISC_GALS_ORDER_LOGS WHERE ORDER_ID = ?";
		sqlConnection.update(query, number);
	}
}
