/*
 * Copies every row of BADGES into BADGES2, one row per badge, and into BADGEITEMS, one row per
 * visible field of that badge, then may drop BADGES. execute creates a private instance. convert
 * empties both target tables, reads BADGES by ID on one connection and inserts on a second. Any
 * failure sets convertFailed, which stops dropOldTable from running. Each badge row carries a
 * group of columns per field, named by a prefix from oldFields plus a suffix such as _XPOS or
 * _FONT_DEF.
 */
package com.zennenia.tc.adminui.dbservice.customupdate104;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Предназначен для конвертирования бэйджей из таблицы BADGES в таблицы
 * BADGES2 и BADGEITEMS
 */

public class BadgesConverter {
	 /**
	  * Prefixes of the per-field column groups in a BADGES row. Each prefix becomes the TYPE of a
	  * BADGEITEMS row and forms the key "Badges2.itemType.<prefix>" for its display name.
	  */
	 static final String oldFields[] = {"POS", "NUM", "DEP", "FIO", "DESC", "EXPTIME", "ISSUETIME", "BARCODE","PHOTO"};

	 /**
	  * Set by convert on any exception. executeImpl reads it so that BADGES is kept when the copy
	  * did not finish.
	  */
	 private boolean convertFailed = false;

	 private BadgesConverter() {
	 }

	 /**
	  * Inserts one BADGEITEMS row for prefix field of the current badge row, or nothing when
	  * <field>_ISVISIBLE is false. For example, field "NUM" reads NUM_XPOS, NUM_YPOS and so on.
	  */
	 private void convertBadgeField( ResultSet xSqlRes, String field, SqlConnection xConnection)
			 throws SQLException {
		 if ( !xSqlRes.getBoolean(field + "_ISVISIBLE"))
			 {
				 return;
			 }
		 int badgeId = xSqlRes.getInt("ID");
		 int xpos = xSqlRes.getInt(field + "_XPOS");
		 int ypos = xSqlRes.getInt(field + "_YPOS");
		 int width = xSqlRes.getInt(field + "_WIDTH");
		 int height = xSqlRes.getInt(field + "_HEIGHT");
		 int rotate = xSqlRes.getInt(field + "_ROTATE");
		 // PHOTO has no font, colour, EBA or alignment columns, so fixed values take their place:
		 // font min 8, default 50, colour 0,0,0, EBA true and align CENTER.
		 int fontMin = "PHOTO".equals(field) ? 8 : xSqlRes.getInt(field + "_FONT_MIN");
		 int fontDef = "PHOTO".equals(field) ? 50 : xSqlRes.getInt(field + "_FONT_DEF");
		 int fontColorR = "PHOTO".equals(field) ? 0 : xSqlRes.getInt(field + "_FONT_COLOR_R");
		 int fontColorB = "PHOTO".equals(field) ? 0 : xSqlRes.getInt(field + "_FONT_COLOR_B");
		 int fontColorG = "PHOTO".equals(field) ? 0 : xSqlRes.getInt(field + "_FONT_COLOR_G");
		 boolean eba = "PHOTO".equals(field) ? true : xSqlRes.getBoolean(field + "_EBA");
		 String align = "PHOTO".equals(field) ? "CENTER" : xSqlRes.getString(field + "_ALIGN");
		 // PARAM1 stays empty except for FIO, EXPTIME and ISSUETIME, which take their _STYLE
		 // column, and BARCODE, which takes its _ISSHOWTEXT column.
		 String param1 = "";
		 if ( "FIO".equals(field) || "EXPTIME".equals(field) || "ISSUETIME".equals(field))
			 {
				 param1 = xSqlRes.getString(field + "_STYLE");
			 }
		 else if ("BARCODE".equals(field))
			 {
				 param1 = xSqlRes.getString(field + "_ISSHOWTEXT");
			 }
		 String name = Common.getStr("Badges2.itemType." + field);
		 // Only NAME is bound as a parameter. The numbers and other strings are formatted into the
		 // SQL text, with EBA written as 1 or 0.
		 xConnection.update(
		 String.format("INSERT INTO BADGEITEMS (BADGEID,NAME,TYPE,XPOS,YPOS,WIDTH,HEIGHT,FONT_MIN,FONT_DEF,FONT_COLOR_R,FONT_COLOR_B,FONT_COLOR_G,EBA,ALIGN,ROTATE,PARAM1) VALUES (%d,?,'%s',%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,'%s',%d,'%s')",
		 badgeId, field, xpos, ypos, width, height, fontMin, fontDef, fontColorR, fontColorB, fontColorG, eba ? 1 : 0, align,
		 rotate, param1), name);
	 }

	 /**
	  * Copies the badge-level columns into BADGES2 under the same ID, so BADGEITEMS.BADGEID links
	  * back to it. It then adds items for each prefix, in oldFields order.
	  */
	 private void convertBadge( ResultSet xSqlRes, SqlConnection xConnection) throws SQLException {
		 int id = xSqlRes.getInt("ID");
		 // NAME is read as bytes and decoded, then encoded again with Common.strToBytes for the
		 // insert.
		 String name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
		 String type = xSqlRes.getString("TYPE");
		 int width = xSqlRes.getInt("WIDTH");
		 int height = xSqlRes.getInt("HEIGHT");
		 byte background[] = xSqlRes.getBytes("BINBACKGROUND");
		 // A null background becomes an empty array, so the BINBACKGROUND parameter is never null.
		 if ( background == null)
			 {
				 background = new byte[0];
			 }
		 xConnection.update("INSERT INTO BADGES2 (ID,NAME,TYPE,WIDTH,HEIGHT,BINBACKGROUND) VALUES (" + id + ",?,'"
				 + type + "'," + width + "," + height + ",?)", Common.strToBytes(name), background);

		 for (String field : oldFields)
			 {
				 convertBadgeField(xSqlRes, field, xConnection);
			 }
	 }

	 private void convert() {
		 SqlConnection xConnection = null;
		 SqlConnection xConnection2 = null;
		 try {
			 xConnection = SqlConnectionFactory.createSqlConnection();
			 // A second connection carries the inserts while the first keeps the SELECT result set
			 // open during iteration.
			 xConnection2 = SqlConnectionFactory.createSqlConnection();
			 // Both target tables are cleared first, so a rerun does not collide with IDs from an
			 // earlier run.
			 xConnection.update("DELETE FROM BADGES2");
			 xConnection.update("DELETE FROM BADGEITEMS");
			 ResultSet xSqlRes = xConnection.query("SELECT * FROM BADGES ORDER BY ID");
			 while (xSqlRes.next())
				 {
					 convertBadge(xSqlRes, xConnection2);
				 }
		 } catch (Exception xE) {
			 // A failure part-way through leaves the target tables partly filled; the flag only
			 // prevents the source from being dropped.
			 convertFailed = true;
			 xE.printStackTrace();
			 Common.logException(xE);
		 } finally {
			 if ( xConnection != null)
				 {
					 xConnection.close();
					 xConnection = null;
				 }
			 if ( xConnection2 != null)
				 {
					 xConnection2.close();
					 xConnection2 = null;
				 }
		 }
	 }

	 /**
	  * Errors are logged and swallowed, so the caller gets no signal.
	  */
	 private void dropOldTable() {
		 SqlConnection xConnection = null;
		 try {
			 xConnection = SqlConnectionFactory.createSqlConnection();
			 xConnection.update("DROP TABLE BADGES");
		 } catch (Exception xE) {
			 xE.printStackTrace();
			 Common.logException(xE);
		 } finally {
			 if ( xConnection != null)
				 {
					 xConnection.close();
					 xConnection = null;
				 }
		 }
	 }

	 private void executeImpl( boolean doNotDropOldTable) {
		 convert();
		 // BADGES is dropped only when the caller allows it and convert finished without an
		 // exception.
		 if ( !doNotDropOldTable && !convertFailed)
			 {
				 dropOldTable();
			 }
	 }

	 public static void execute( boolean doNotDropOldTable) {
		 BadgesConverter instance = new BadgesConverter();
		 instance.executeImpl(doNotDropOldTable);
	 }
}
