/*
 * Widens the VALUE column of SIDEPARAMVALUES when stored values or ENUM choices need it, and
 * records the chosen limit in PARAMI. The flow reads the longest stored value, then asks
 * getMaxLengthForEnums for the longest ENUM option. It picks the first length step from 10000 that
 * exceeds both and passes it to setNewLengthForValue. On MySQL a prefix index on VALUE is created
 * afterwards.
 */
package com.zennenia.tc.adminui.dbservice.customupdate375;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CustomUpdate375 {

  public static void execute(SqlConnection connection) throws SQLException {
    changeSideparamvaluesValueDataType(connection);
  }

  private static void changeSideparamvaluesValueDataType(SqlConnection connection)
      throws SQLException {
    // Получаем максимальную длину значения доп. параметров
    ResultSet resultSet = connection
        .query("SELECT MAX(LENGTH(VALUE)) AS MAX_LENGTH FROM SIDEPARAMVALUES");
    if (resultSet.next()) {
      // MAX over an empty table or all-null values is SQL NULL, which getInt reads as 0, so the
      // smallest step is chosen.
      int maxLengthFromDB = resultSet.getInt("MAX_LENGTH");
      //ищем максимальную длину выпадающих значений для перечислений
      int maxEnumsLength = getMaxLengthForEnums(connection);

      int newLength = 10000;
      // Tries 10000, 15000 and 20000 and stops at the first that is strictly greater than both
      // maxima, so maxima 12000 and 800 give 15000. If even 20000 is not enough, newLength ends at
      // 25000 and the check below skips the ALTER.
      while (newLength <= 20000) {
        if (maxLengthFromDB < newLength && maxEnumsLength < newLength) {
          break;
        }
        newLength += 5000;
      }

      if (newLength <= 20000) {
        setNewLengthForValue(newLength, connection);
      }

      // Runs even when no ALTER was made; the index covers only the first 250 characters of VALUE.
      if (SqlConnectionFactory.getDbmsType().isMysql()) {
        connection
            .update("CREATE INDEX IF NOT EXISTS `SIDEPARAMVALUES_VALUE_IDX` USING " +
                "BTREE ON `SIDEPARAMVALUES` (`VALUE`(250))");
      }
    }
  }

  /**
   * Returns the length of the longest option across all ENUM side-param types, or 0 when there are
   * none; types with an empty option list are skipped.
   */
  private static int getMaxLengthForEnums(SqlConnection connection) throws SQLException {
    int maxLength = 0;
    ResultSet resultSet = connection
        .query("SELECT * FROM SIDEPARAMTYPES WHERE TYPE='ENUM'");
    while (resultSet.next()) {
      SideParamTypeForCustomUpdate375 type = new SideParamTypeForCustomUpdate375(resultSet);
      if (type.getParams().isEmpty()) {
        continue;
      }
      maxLength = Math.max(type.getParams().stream().map(String::length).max(Integer::compareTo).
          orElse(0), maxLength);
    }
    return maxLength;
  }


  /**
   * Changes the column type only on MySQL or PostgreSQL. On PostgreSQL the view
   * v_custom_fields_values is dropped first, since PostgreSQL refuses to alter a column type that
   * a view depends on.
   */
  private static void setNewLengthForValue(int newLengthForValue, SqlConnection connection)
      throws SQLException {
    if (SqlConnectionFactory.getDbmsType().isMysql()) {
      connection.update("ALTER TABLE `SIDEPARAMVALUES` " +
          "MODIFY COLUMN `VALUE` varchar(" + newLengthForValue +
          ") CHARACTER SET utf8 COLLATE utf8_general_ci DEFAULT NULL NULL");
    }
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      connection.update("DROP VIEW IF EXISTS v_custom_fields_values");
      connection.update("ALTER TABLE SIDEPARAMVALUES " +
          "ALTER COLUMN VALUE SET DATA TYPE varchar(" + newLengthForValue + ")");
    }
    // This parameterized insert runs for every DBMS, even one where neither ALTER applied.
    connection.update("INSERT INTO PARAMI (NAME, PARAMVALUE) "
        + "VALUES (?, ?)", "SIDEPARAM_VALUE_LENGTH_LIMIT", newLengthForValue);
  }
}
