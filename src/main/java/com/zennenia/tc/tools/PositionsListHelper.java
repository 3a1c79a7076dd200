/*
 * Inserts position strings into POSITIONS_LIST with one parameterised statement, using the
 * insert-or-ignore syntax of the configured DBMS so values already present are skipped. The
 * overload without a connection borrows one from the pool and returns it afterwards.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnection.DbmsType;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;

import java.sql.SQLException;
import java.util.Collection;
import java.util.StringJoiner;

public class PositionsListHelper
{
   public static void addPositions(SqlConnection sqlConnection, Collection<String> positions) throws SQLException
   {
      if (sqlConnection == null)
         throw new SQLException();
      if (positions == null || positions.isEmpty())
         return;
      // Puts one placeholder per position inside a single pair of parentheses, so three positions
      // give "(?,?,?)"; the values are bound in the collection's iteration order.
      final StringJoiner placeholders = new StringJoiner(",", "(", ")");
      for (int i = 0; i < positions.size(); i++)
      {
         placeholders.add("?");
      }
      String query;
      DbmsType dbmsType = SqlConnectionFactory.getDbmsType();
      if (dbmsType == DbmsType.INTERNAL_MYSQL || dbmsType == DbmsType.EXTERNAL_MYSQL)
      {
         query = "INSERT IGNORE INTO POSITIONS_LIST (POSITION) VALUES %s";
      } else if (dbmsType == DbmsType.EXTERNAL_POSTGRES)
      {
         query = "INSERT INTO POSITIONS_LIST (POSITION) VALUES %s ON CONFLICT DO NOTHING";
      } else
      {
         // Only the two MySQL types and external Postgres are handled, so any other type fails
         // before the database is touched.
         throw new IllegalStateException("Unsupported DB type: " + dbmsType.name());
      }
      sqlConnection.update(String.format(query, placeholders), positions.toArray());
   }

   public static void addPositions(Collection<String> positions) throws SQLException
   {
      if (positions == null || positions.isEmpty())
         return;
      SqlConnection sqlConnection = SqlPool.alloc();
      try
      {
         addPositions(sqlConnection, positions);
      } finally
      {
         SqlPool.release(sqlConnection);
      }
   }

}
