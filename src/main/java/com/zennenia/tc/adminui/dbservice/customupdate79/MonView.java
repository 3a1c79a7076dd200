/*
 * Holds a monitoring view, with its name, a default flag and a list of MonFrame children, and
 * moves the whole tree between objects and the MONVIEWS, MONFRAMES and MONUSERS tables.
 * readSubDataFromSql and the saveToSql overloads without a connection take a pooled connection,
 * log SQL errors and report them through Common.fatalError. The variants that take a connection
 * throw SQLException to the caller instead. Saving follows the same rule as MonFrame: an id of -1,
 * or one no longer found, causes the view and every frame to be inserted. createStandartViewCopy
 * loads a standard view, resets all ids and renames it, so saving it creates a separate copy.
 */
package com.zennenia.tc.adminui.dbservice.customupdate79;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;

import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class MonView {

   	/**
   	 * Row id in MONVIEWS; -1 until the view is saved into the current database.
   	 */
   	private int monViewId;

   	private String name;
   	private Vector<MonFrame> frames;
	private boolean defaultView;


	public MonView() {
		monViewId = -1;
		name = "";
		frames = new Vector<>();
		defaultView = false;
	}

	/**
	 * Columns are read by table-qualified labels such as MONVIEWS.ID, so the query must expose
	 * them under these names. A "$" name marks a standard view: the rest is a localized-string
	 * key, and the standard-view suffix is appended to the shown name.
	 */
	public MonView(ResultSet data) throws SQLException {
		monViewId = data.getInt("MONVIEWS.ID");
		name = data.getString("MONVIEWS.NAME");
		if (name.startsWith("$")) {
			name = Common.getStr(name.substring(1)) + Common.getStr("MonitoringTemplateType.StandartView");
			defaultView = true;
		}
		frames = new Vector<>();
	}
	
		
	/**
	 * Replaces the frame list with the MONFRAMES rows of this view, then loads each frame's items
	 * on the same connection, which is released in finally even on error.
	 */
	public void readSubDataFromSql() {
		String query;
		ResultSet result;

		frames = new Vector<>();
		SqlConnection xSqlConnection = null;

		try {
			xSqlConnection = SqlPool.alloc();

			query = "SELECT * FROM MONFRAMES WHERE MONVIEWID = " + monViewId;
			result = xSqlConnection.query(query);
			while (result.next()) {
				frames.add(new MonFrame(result));
			}

			for (MonFrame frame : frames) {
				frame.readSubDataFromSql(xSqlConnection);
			}
		} catch (SQLException xE) {
			Common.logException(xE);
			Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}


	public void resetId() {
		monViewId = -1;
		for (MonFrame frame : frames) {
			frame.resetId();
		}
	}
	
	public int getId() {
		return this.monViewId;
	}
	
	public String getName() {
		return this.name;
	}

	public String toString() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MonFrame addFrame() {
		MonFrame result = new MonFrame();
		frames.add(result);
		return result;
	}

	public MonFrame getFrame(int index) {
		return frames.get(index);
	}

	public int getFrameCount() {
		return frames.size();
	}

	public boolean isDefault() {
		return defaultView;
	}

	public void removeFrame(int index) {
		frames.remove(index);
	}

	public boolean removeFrame(MonFrame frame) {
		if (frames.remove(frame)) {
			return true;
		} else {
			return false;
		}
	}


	public void saveToSql(SqlConnection xSqlConnection) throws SQLException {
		saveToSql(xSqlConnection, false);
	}

	/**
	 * With an existing row, renames it, deletes frames missing from the list and saves each frame.
	 * Otherwise inserts the view, takes the new id and saves each frame under it. shareToAll is
	 * used only on insert: a MONUSERS row is added for every id in PROFILES, read through a
	 * separate TC-COMMON connection.
	 */
	public void saveToSql(SqlConnection xSqlConnection, boolean shareToAll) throws SQLException {
		String query;
		ResultSet result;

		if (monViewId != -1) {
			query = "SELECT ID FROM MONVIEWS WHERE ID = " + monViewId;
			result = xSqlConnection.query(query);
			if (!result.next()) {
				// remove on other db
				monViewId = -1;
			}
			if (monViewId != -1) { 
				// update to the same db
				query = "UPDATE MONVIEWS SET NAME = ? WHERE ID = " + monViewId;
				xSqlConnection.update(query, new Object[] {Common.strToBytes(this.name)});
				
				MonFrame.removeFromSqlUnusedFrames(monViewId, frames, xSqlConnection);

				// sub data
				for (MonFrame frame : frames) {
					frame.saveToSql(xSqlConnection, monViewId);
				}
			}
		}

		// Reached both for a new view and when the stored id was not found above.
		if (monViewId == -1) { 
			// insert a new or another db entry in this db
			query = "INSERT INTO MONVIEWS (NAME) VALUES (?)";
			xSqlConnection.update(query, new Object[] {Common.strToBytes(this.name)});
			monViewId = xSqlConnection.queryLastAutoId("MONVIEWS");
			
			// share this view to all users
			if (shareToAll) {
				SqlConnection xCommonConnection = SqlConnectionFactory.createSqlConnection("TC-COMMON");
				query = "SELECT ID FROM PROFILES";
				result = xCommonConnection.query(query);
				while (result.next()) {
					query = "INSERT INTO MONUSERS (USER_ID, MONVIEW_ID) VALUES (" + result.getInt("ID") + ", " + monViewId + ")";
					xSqlConnection.update(query);
				}
			}
			
			// sub data
			for (MonFrame frame : frames) {
				frame.saveToSql(xSqlConnection, monViewId);
			}
		}

	
	}
	
	public void saveToSql() {
		saveToSql(false);
	}

	public void saveToSql(boolean shareToAll) {
		SqlConnection xSqlConnection = null;

		try {
			xSqlConnection = SqlPool.alloc();
			saveToSql(xSqlConnection, shareToAll);
		} catch (SQLException xE) {
			Common.logException(xE);
			Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}

	/**
	 * If the view row is missing, the id becomes -1 and only the in-memory list is cleared.
	 */
	public void removeFromSql(SqlConnection xSqlConnection) throws SQLException {
		String query;
		ResultSet result;

		query = "SELECT ID FROM MONVIEWS WHERE ID = " + monViewId;
		result = xSqlConnection.query(query);
		if (!result.next()) {
			// remove on other db
			monViewId = -1;
		}
		if (monViewId != -1){
			// remove sub data
			frames.clear();

			// The frame list was emptied just before, so every stored frame of this view counts as
			// unused and is deleted with its items before the view row and its MONUSERS links.
			MonFrame.removeFromSqlUnusedFrames(monViewId, frames, xSqlConnection);

			query = "DELETE FROM MONVIEWS WHERE ID = " + monViewId;
			xSqlConnection.update(query);

			// Удаление связей пользователей с данным монитором
			query = "DELETE FROM MONUSERS WHERE MONVIEW_ID = " + monViewId;
			xSqlConnection.update(query);
		}

		frames.clear();
	}

	/**
	 * Returns errorCount plus the number of new messages. More than one main frame gives a single
	 * message listing all their names, e.g. "A", "B", with ", " added before every name after the
	 * first. Main frames are left out of the overlap check.
	 */
	public int checkView(StringBuilder errorText, int errorCount) {
		int i, j;
		Rectangle borders;
		Rectangle bordersJ;

		boolean mainFrameExist = false;
		boolean manyMainFrameExist = false;
		StringBuilder mainFrames = new StringBuilder();
		
		// проверим, что главный фрейм не более одного
		for (i = 0; i < getFrameCount(); i++) {
			if (getFrame(i).isMainFrame()) {
				if (mainFrameExist) {
					mainFrames.append(", ");
					manyMainFrameExist = true;
				}
				mainFrames.append("\"" + getFrame(i).getName() + "\"");
				mainFrameExist = true;
			}
		}
		
		if (manyMainFrameExist) {
			errorCount++;
			errorText.append(errorCount + ". ").append(String.format(Common.getStr("MonitoringV3.ViewEditor.ManyMainFrames"), mainFrames.toString()));
		}

		//проверяем на пересечение не-main фреймы		
		for (i = 0; i < getFrameCount(); i++) {
			MonFrame frame = getFrame(i);
			if (!frame.isMainFrame()) {
				borders = frame.getBorders();
				for (j = i + 1; j < getFrameCount(); j++) {
					if (!getFrame(j).isMainFrame()) {
						bordersJ = getFrame(j).getBorders();
						if (borders.intersects(bordersJ)) {
							errorCount++;
							errorText.append(errorCount + ". ").append(
									String.format(Common.getStr("MonitoringV3.ViewEditor.Intersect"), getFrame(i).getName(), getFrame(j).getName()) );
						}
					}
				}
			}
		}
		
		return errorCount;
	}

	/**
	 * Returns null when standartViewName lacks the "$" prefix or no MONVIEWS row has exactly that
	 * name. The found view is loaded with its frames and items, then resetId sets all ids to -1
	 * and the name is replaced, so a save writes new rows and leaves the standard view as it is.
	 */
	public static MonView createStandartViewCopy(String standartViewName, String name) {
		String query;
		ResultSet xSqlRes;

		if (!standartViewName.startsWith("$")) {
			return null;
		}

		MonView result = null;
		SqlConnection xSqlConnection = null;

		try {
			xSqlConnection = SqlPool.alloc();

			// quotes are doubled to keep the name inside the SQL literal
			query = "SELECT MONVIEWS.ID, MONVIEWS.NAME FROM MONVIEWS"
					+ " WHERE NAME = '" + standartViewName.replace("'", "''") + "'";
			xSqlRes = xSqlConnection.query(query);
			if (!xSqlRes.next()) {
				return null;
			} else {
				result = new MonView(xSqlRes);
				// readSubDataFromSql takes its own pooled connection while this one is still held.
				result.readSubDataFromSql();
				result.resetId();
			}
		} catch (SQLException xE) {
			Common.logException(xE);
			Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
		}

		result.setName(name);
		return result;
	}
}
