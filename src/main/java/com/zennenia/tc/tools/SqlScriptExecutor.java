/*
 * Runs a SQL script, read as UTF-8 line by line, through the connection's batch API. Statements
 * are split on a delimiter that DELIMITER lines can change, "--" comments are cut off, and a line
 * starting with GO executes the batch so far and opens a new one. For external Postgres, lines
 * between the BATCH START and BATCH END markers go in verbatim as a single statement. The loop
 * ends when nextLine throws NoSuchElementException at end of input; the catch block then adds any
 * leftover text and executes, and stopBatch always runs.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class SqlScriptExecutor {
   public static void execute(SqlConnection connection, File script) throws SQLException, IOException {
      execute(connection, script.toURL());
   }

   public static void execute(SqlConnection connection, URL script) throws SQLException, IOException {
      Scanner sc = new Scanner(script.openStream(), "UTF-8");
      StringBuilder queryBuffer = new StringBuilder();
      SqlConnection.DbmsType dbmsType = SqlConnectionFactory.getDbmsType();

      try {
         connection.startBatch();

         String delimiter = ";";
         String delimiterCommand = "DELIMITER";

         boolean inPgBatch = false;
         final String  pgBatchStart = "-- BATCH START";
         final String  pgBatchEnd = "-- BATCH END";

         // There is no exit test here; reading past the last line throws NoSuchElementException,
         // which the catch below handles as normal end of input.
         while (true) {
            String line = sc.nextLine();
            
            // Text after the start marker on the same line is kept. Inside the block, lines are
            // joined with newlines and skip comment stripping and delimiter splitting, so a body
            // containing semicolons stays whole.
            if (dbmsType == SqlConnection.DbmsType.EXTERNAL_POSTGRES && line.startsWith(pgBatchStart)) {
               inPgBatch = true;
               line = line.substring(pgBatchStart.length());
            }

            if (inPgBatch) {
               if (!line.startsWith(pgBatchEnd)) {
                  queryBuffer.append(line).append("\n");
                  continue;
               }
               inPgBatch = false;
               // The block becomes one statement, and any text after the end marker on that line
               // is then handled like a normal line.
               connection.addBatch(queryBuffer.toString());
               queryBuffer.setLength(0);
               line = line.substring(pgBatchEnd.length());
            }

            // Everything from the first "--" is dropped, even when it sits inside a quoted string.
            int commentPos = line.indexOf("--");
            if (commentPos >= 0) {
               line = line.substring(0, commentPos);
            }

            // This matches any line whose trimmed, upper-cased text starts with GO.
            if (line.trim().toUpperCase().startsWith("GO")) {
               connection.executeBatch();
               connection.startBatch();
            }
            else {
               if (line.startsWith(delimiterCommand)) {
                  // For example, "DELIMITER $$" sets the delimiter to "$$", skipping the one
                  // separator character. The check runs on the untrimmed line, so the keyword must
                  // start at column one.
                  delimiter = line.substring(delimiterCommand.length() + 1);
               }
               else {
                  // Non-empty lines are joined with a single space. Blank lines still reach the
                  // delimiter check below.
                  if (line.length() > 0) {
                     if (queryBuffer.length() > 0) {
                        queryBuffer.append(" ");
                     }
                     queryBuffer.append(line);
                  }

                  String s = queryBuffer.toString().trim();
                  // A statement is complete once the trimmed buffer ends with the delimiter and is
                  // longer than it; for example, "SELECT 1;" is added as "SELECT 1". A buffer
                  // holding only ";" is kept.
                  if (s.length() > delimiter.length() && s.endsWith(delimiter)) {
                     s = (String) s.subSequence(0, s.length() - delimiter.length());
                     queryBuffer.setLength(0);
                     connection.addBatch(s);
                  }
               }
            }
         }
      }
      catch (NoSuchElementException e) {
         // A final statement without a delimiter is still added before the batch runs.
         String rest = queryBuffer.toString().trim();
         if (rest.length() > 0) {
            connection.addBatch(rest);
         }
         connection.executeBatch();
      }
      finally {
         // Runs on success and on any SQLException, so batch mode is always ended.
         connection.stopBatch();
      }
   }
}
