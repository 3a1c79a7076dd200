/*
 * Holds one frame of a monitoring view and moves it between objects and the MONFRAMES and MONITEMS
 * tables. A frame has a name, a main-frame flag, a rectangle from X, Y, WIDTH and HEIGHT, and a
 * list of MonItem children. A frame is built from a result-set row, and readSubDataFromSql then
 * fills its items. saveToSql writes the frame under a given view id, inserting when the id is -1
 * or its row is gone, then saves the items and after them the item links. An id of -1 marks a
 * frame with no row in the current database; resetId spreads it to all items so the whole tree is
 * inserted anew. checkFrame reports overlaps and item setup problems as numbered, localized
 * messages.
 */
package com.zennenia.tc.adminui.dbservice.customupdate79;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;

import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class MonFrame {

   	/**
   	 * Row id in MONFRAMES, or -1 while this frame has no row in the database it will be saved to;
   	 * saveToSql and removeFromSql branch on this value.
   	 */
   	private int monFrameId;

   	private String name;
   	private boolean mainFrame;
   	private int x;
	private int y;
	private int width;
	private int height;

	private Vector<MonItem> items;


	public MonFrame() {
		monFrameId = -1;
		name = "";
		mainFrame = false;
		x=0;
		y=0;
		width=0;
		height=0;
		items = new Vector<>();
	}

	/**
	 * Reads one MONFRAMES row; the item list stays empty until readSubDataFromSql runs.
	 */
	public MonFrame(ResultSet data) throws SQLException {
		monFrameId = data.getInt("ID");
		name = data.getString("NAME");
		// A name starting with "$" is a key for a localized string: for "$Foo" the shown name
		// becomes Common.getStr("Foo"). The stored value is replaced, so a later saveToSql writes
		// the localized text.
		if (name.startsWith("$")){
			name = Common.getStr(name.substring(1));
		}
		mainFrame = data.getBoolean("MAIN_FRAME");
		x = data.getInt("X");
		y = data.getInt("Y");
		width = data.getInt("WIDTH");
		height = data.getInt("HEIGHT");
		items = new Vector<>();
	}

		
	/**
	 * Loads every MONITEMS row of this frame first, then each item's own sub data and its
	 * event-source link. fillEvSourceItemByID is handed the complete item list, so links are
	 * resolved only after all items exist.
	 */
	public void readSubDataFromSql(SqlConnection xSqlConnection) throws SQLException {
		String query = "SELECT * FROM MONITEMS WHERE MONFRAMEID = " + monFrameId;
		ResultSet result = xSqlConnection.query(query);
		while (result.next()) {
			items.add(new MonItem(result));
		}

		for (MonItem item : items) {
			item.readSubDataFromSql(xSqlConnection);
			item.fillEvSourceItemByID(items);
		}
	}


	/**
	 * Marks this frame and all its items as unsaved, so the next saveToSql inserts fresh rows
	 * instead of updating.
	 */
	public void resetId() {
		monFrameId = -1;
		for (MonItem item : items) {
			item.resetId();
		}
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

	/**
	 * Returns a new Rectangle on each call, so changing it does not move the frame; use setBorders
	 * for that.
	 */
	public Rectangle getBorders() {
		return new Rectangle(x, y, width, height);
	}

	public void setBorders(Rectangle borders) {
		x=borders.x;
		y=borders.y;
		width=borders.width;
		height=borders.height;
	}

	public void setMainFrame(boolean value) {
		mainFrame = value;
	}

	/**
	 * Creates an empty item of the given type and appends it; the item gets a row only when the
	 * frame is saved.
	 */
	public MonItem addItem(MonItem.ItemType itemType) {
		MonItem result = new MonItem(itemType);
		items.add(result);
		return result;
	}
	
	public MonItem getItem(int index) {
		return items.get(index);
	}

	public int getItemCount() {
		return items.size();
	}

	public boolean isMainFrame() {
		return mainFrame;
	}

	public void removeItem(int index) {
		items.remove(index);
	}

	public boolean removeItem(MonItem item) {
		if (items.remove(item)) {
			return true;
		} else {
			return false;
		}
	}



	/**
	 * With a stored id, first checks that the row still exists; if it is gone, the id falls back
	 * to -1 and the frame is inserted instead. On update, item rows no longer in the list are
	 * deleted. On insert, the new id comes from queryLastAutoId. Items are saved only after the
	 * frame id is final, and links only after all items are saved, so every link target has an id.
	 */
	public void saveToSql(SqlConnection xSqlConnection, int monViewId) throws SQLException {
		String query;
		ResultSet result;

		if (monFrameId != -1) {
			query = "SELECT ID FROM MONFRAMES WHERE ID = " + monFrameId;
			result = xSqlConnection.query(query);
			if (!result.next()) {
				// remove on other db
				monFrameId = -1;
			}
			if (monFrameId != -1) { 
				// update to the same db
				query = "UPDATE MONFRAMES SET NAME = ?"
						+", X = " + x + ", Y = " + y 
						+", WIDTH = " + width + ", HEIGHT = " + height
						+", MAIN_FRAME = " + (mainFrame ? 1 : 0)
						+", MONVIEWID = " + monViewId
						+" WHERE ID = " + monFrameId;
				// The name is passed as a byte parameter through Common.strToBytes, while the
				// numbers are placed in the SQL text.
				xSqlConnection.update(query, new Object[] {Common.strToBytes(this.name)});
				MonItem.removeFromSqlUnusedItems(monFrameId, items, xSqlConnection);
			}
		}

		if (monFrameId == -1) { 
			// insert a new or another db entry in this db
			query = "INSERT INTO MONFRAMES (NAME, X, Y, WIDTH, HEIGHT, MAIN_FRAME, MONVIEWID) VALUES (?, " +
							x + ", " + y + ", " + width + ", " + height + ", " + (mainFrame ? 1 : 0) + ", " + monViewId +")";
			xSqlConnection.update(query, new Object[] {Common.strToBytes(this.name)});
			monFrameId = xSqlConnection.queryLastAutoId("MONFRAMES");
		}

		// sub data
		for (MonItem item : items) {
			item.saveToSql(xSqlConnection, monFrameId);
		}

		// save links
		for (MonItem item : items) {
			item.saveLinkToSql(xSqlConnection);
		}

	}

	/**
	 * Deletes the item rows before the frame row, then empties the list in every case, also for a
	 * frame that was never saved.
	 */
	public void removeFromSql(SqlConnection xSqlConnection) throws SQLException {
		String query;

		if (monFrameId != -1) {
			for (MonItem item : items) {
				item.removeFromSql(xSqlConnection);
			}

			query = "DELETE FROM MONFRAMES WHERE ID = " + monFrameId;
			xSqlConnection.update(query);
		}
		items.clear();
	}

	/**
	 * Deletes the frames of view monViewId whose id matches no frame in frames, together with
	 * their items. Example: stored ids 3, 5 and 7 with frames holding ids 3 and 7 remove only 5.
	 * With an empty list every frame of the view is deleted, which MonView.removeFromSql relies
	 * on.
	 */
	public static void removeFromSqlUnusedFrames(
			int monViewId, Vector<MonFrame> frames, 
			SqlConnection xSqlConnection) throws SQLException {
		
		String query;
		ResultSet result;

		Vector<Integer> removedFrames = new Vector<Integer>();

		query = "SELECT ID FROM MONFRAMES WHERE MONVIEWID = " + monViewId;
		result = xSqlConnection.query(query);

		while (result.next()) {
			int frameId = result.getInt("ID");
			boolean removeFrame = true;
			for (MonFrame frame : frames) {
				if (frame.monFrameId == frameId) {
					removeFrame = false;
					break;
				}
			}

			if (removeFrame) {
				removedFrames.add(new Integer(frameId));
			}
		}

		// Deletion runs only after the scan of the result set has finished.
		for (Integer frameId : removedFrames) {
			MonItem.removeItemsByFrameIdFromSql(frameId, xSqlConnection);
			query = "DELETE FROM MONFRAMES WHERE ID = " + frameId.intValue();
			xSqlConnection.update(query);
		}
	}
	
	/**
	 * Appends numbered messages to errorText, counting on from errorCount, and returns the new
	 * count; called with 2 and finding one overlap, it writes "3. ..." and returns 3.
	 */
	public int checkFrame(StringBuilder errorText, int errorCount) {
		int i, j;
		Rectangle borders;
		Rectangle bordersJ;
		
		// Пересечение элементов фрейма
		for (i = 0; i < getItemCount(); i++) {
			borders = getItem(i).getBorders();
			// Starting j at i + 1 checks each pair of items once.
			for (j = i + 1; j < getItemCount(); j++) {
				bordersJ = getItem(j).getBorders();

				if (borders.intersects(bordersJ)) {
					errorCount++;
					errorText.append(errorCount + ". ").append(
							String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.Intersect"), getItem(i).getItemType().getToolTip(), getName(),
									getItem(j).getItemType().getToolTip()));
				}
			}

		}
		
		// Источник события, формат и фильтры
		for (i = 0; i < getItemCount(); i++) {
			if (!getItem(i).isCorrectEvSource()) {
				errorCount++;
				errorText.append(errorCount + ". ").append(
						String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.IncorrectEvSource"), getItem(i).getItemType().getToolTip(), getName()));
			}
			if (!getItem(i).isCorrectTPFormat()) {
				errorCount++;
				errorText.append(errorCount + ". ").append(
						 String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.IncorrectTPFormat"), getItem(i).getItemType().getToolTip(), getName()));
			}
			if (!getItem(i).isHaveSomeEventsType()) {
				errorCount++;
				errorText.append(errorCount + ". ").append(
						String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.IncorrectFilters"), getItem(i).getItemType().getToolTip(), getName()));
			}
		}
		
		// проверим связь элементов по стрелке
		for (i = 0; i< getItemCount(); i++) {
			if (!getItem(i).checkArrow()) {
				errorCount++;
				errorText.append(errorCount + ". ").append(
						String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.IncorrectEvSourceLink"), getName()));
				// Arrow links give at most one message per frame, because the loop stops at the
				// first failing item.
				break;
			}
		}

		return errorCount;
	}
}
