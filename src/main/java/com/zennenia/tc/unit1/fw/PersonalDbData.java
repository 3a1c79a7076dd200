/*
 * Loads personal records of type EMP with status AVAILABLE and a non-null code key from the
 * PERSONAL table. loadFromDb fills two views of the same Item objects: a Vector in query order,
 * used by toString, and a HashMap keyed by ID, used by getById. Each Item copies its fields from
 * the row the cursor is on when it is constructed.
 */
package com.zennenia.tc.unit1.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class PersonalDbData
{

  public static class Item
  {

    private int id;
    private String name;
    private Date expTime;
    private byte[] key;

    /**
     * Reads only the current row; EXPTIME is null when the column is SQL NULL.
     */
    public Item( ResultSet sqlRes ) throws SQLException
    {
      this.id = sqlRes.getInt( "ID" );
      this.name = Common.bytesToStr( sqlRes.getBytes( "NAME" ) );
      this.expTime = sqlRes.getTimestamp( "EXPTIME" );
      this.key = sqlRes.getBytes( "CODEKEY" );
    }

    public int getId()
    {
      return this.id;
    }

    public String getName()
    {
      return this.name;
    }

    public Date getExpTime()
    {
      return this.expTime;
    }

    public byte[] getKey()
    {
      return this.key;
    }

    @Override
    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append( "PersonalDbData.Item(id=" ).
        append( this.id ).
        append( ",name=[" ).
        append( this.name ).
        append( "],expTime=[" ).
        append( this.expTime ).
        append( "],key=" ).
        append( Common.keyToStr( this.key ) ).
        append( ")" );
      return sb.toString();
    }

    public boolean isEmp()
    {
      return true;
    }

  }

  private Vector<PersonalDbData.Item> data = new Vector<>();
  private HashMap<Integer, PersonalDbData.Item> idToItem
    = new HashMap<>();

  public PersonalDbData()
  {
  }

  /**
   * Both collections are cleared before the connection is taken, so a failed query leaves them
   * empty or holding only the rows read before the failure. The failure is logged and then passed
   * to Common.fatalErrorNoOwner.
   */
  public void loadFromDb()
  {
    SqlConnection xSqlConnection = null;
    this.data.clear();
    this.idToItem.clear();
    try {
      xSqlConnection = SqlPool.alloc();
      // Rows whose CODEKEY equals the bound parameter, a new eight-byte array, are left out along
      // with null keys.
      ResultSet sqlRes = xSqlConnection.query( ""
        + "SELECT ID,NAME,CODEKEY,EXPTIME "
        + "FROM PERSONAL "
        + "WHERE "
        + "TYPE='EMP' "
        + "AND STATUS='AVAILABLE' "
        + "AND CODEKEY IS NOT NULL "
        + "AND CODEKEY != ?",
        new Object[]{ new byte[ 8 ] } );
      while( sqlRes.next() ) {
        PersonalDbData.Item item = new PersonalDbData.Item( sqlRes );
        this.data.add( item );
        // With duplicate IDs the map keeps the last row, while the vector keeps every row.
        this.idToItem.put( item.getId(), item );
      }
    } catch( Exception e ) {
      Common.logException( e );
      Common.fatalErrorNoOwner(
        Common.getStr( "Common.errorAccessingDb" ) );
    } finally {
      SqlPool.release( xSqlConnection );
    }
  }

  /**
   * Returns null for an ID that was not loaded, including before loadFromDb has run.
   */
  public PersonalDbData.Item getById( int id )
  {
    return this.idToItem.get( id );
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append( "PersonalDbData\n" );
    for( PersonalDbData.Item item : this.data ) {
      sb.append( "    " ).append( item ).append( "\n" );
    }
    return sb.toString();
  }

}
