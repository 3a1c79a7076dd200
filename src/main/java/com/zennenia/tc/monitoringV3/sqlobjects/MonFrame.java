/*
 * Holds one monitor frame, with its name, position, size, main-frame flag and the list of items
 * placed in it, and moves that data to and from the MONFRAMES table. Loading has two steps: the
 * ResultSet constructor reads the frame row, then readSubDataFromSql loads the items and lets each
 * item resolve its links among its siblings. An id of -1 marks a frame with no row yet, and
 * saveToSql either inserts or updates on that basis, saving items before their links and matrices.
 * checkFrame appends numbered validation messages and returns the updated count.
 */
package com.zennenia.tc.monitoringV3.sqlobjects;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;

import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Модель фрейма монитора, хранящаяся в БД
 */
public class MonFrame {

    /**
     * Database id, or -1 when the frame has no row yet; saveToSql and removeFromSql branch on this
     * value.
     */
    private int monFrameId;
    private String name;
    private boolean mainFrame;
    private int x;
    private int y;
    private int width;
    private int height;
    private List<MonItem> items;

    public MonFrame() {
        monFrameId = -1;
        name = "";
        mainFrame = false;
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        items = new ArrayList<>();
    }

    public MonFrame(ResultSet data) throws SQLException {
        monFrameId = data.getInt("ID");
        name = Common.bytesToStr(data.getBytes("NAME"));
        // A leading $ marks a resource key: a stored $Key is replaced by the localized text of
        // Key.
        if (name.startsWith("$")) {
            name = Common.getStr(name.substring(1));
        }
        mainFrame = data.getBoolean("MAIN_FRAME");
        x = data.getInt("X");
        y = data.getInt("Y");
        width = data.getInt("WIDTH");
        height = data.getInt("HEIGHT");
        items = new ArrayList<>();
    }

    /**
     * Appends to the current list. Every item row is read before any item is completed, so
     * fillEvSourceItemByID can find a sibling whatever the row order.
     */
    public void readSubDataFromSql(SqlConnection xSqlConnection) throws SQLException {
        // Items
        String query = "SELECT * FROM MONITEMS WHERE MONFRAMEID=?";
        // The result set is read to the end before the loop below runs further queries on the same
        // connection.
        ResultSet result = xSqlConnection.query(query, monFrameId);
        while (result.next()) {
            items.add(new MonItem(result));
        }
        for (MonItem item : items) {
            item.readSubDataFromSql(xSqlConnection);
            item.fillEvSourceItemByID(items);
        }
    }

    public void resetId() {
        monFrameId = -1;
        for (MonItem item : items) {
            item.resetId();
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public void setName(String frameName) {
        this.name = frameName;
    }

    public Rectangle getBorders() {
        return new Rectangle(x, y, width, height);
    }

    public void setBorders(Rectangle borders) {
        this.x = borders.x;
        this.y = borders.y;
        this.width = borders.width;
        this.height = borders.height;
    }

    public void setMainFrame(boolean aMainFrame) {
        this.mainFrame = aMainFrame;
    }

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
        }
        return false;
    }

    /**
     * A stored id is first checked against MONFRAMES; if its row is gone the id falls back to -1
     * and the frame is inserted instead. An existing row is updated and its item rows missing from
     * items are deleted. Links and matrices are saved in a second pass, only after every item has
     * gone through saveToSql with the frame id.
     */
    public void saveToSql(SqlConnection xSqlConnection, int monViewId) throws SQLException {
        String query;
        if (monFrameId != -1) {
            query = "SELECT ID FROM MONFRAMES WHERE ID = " + monFrameId;
            ResultSet result = xSqlConnection.query(query);
            if (!result.next()) {
                monFrameId = -1;    // записи в БД нет, фрейм будет добавлен заново
            }
            if (monFrameId != -1) {
                query = "UPDATE MONFRAMES SET NAME = ?, X = " + x + ", Y = " + y
                        + ", WIDTH = " + width + ", HEIGHT = " + height + ", MAIN_FRAME = " + (mainFrame ? 1 : 0)
                        + ", MONVIEWID = " + monViewId + " WHERE ID = " + monFrameId;
                // Only the name is bound as a parameter; the numbers and the flag, stored as 1 or
                // 0, are written into the statement text.
                xSqlConnection.update(query, name);
                MonItem.removeFromSqlUnusedItems(monFrameId, items, xSqlConnection);
            }
        }
        if (monFrameId == -1) {
            query = "INSERT INTO MONFRAMES (NAME, X, Y, WIDTH, HEIGHT, MAIN_FRAME, MONVIEWID) VALUES (?, "
                    + x + ", " + y + ", " + width + ", " + height + ", " + (mainFrame ? 1 : 0) + ", " + monViewId + ")";
            xSqlConnection.update(query, name);
            // Reads back the new id on the same connection right after the insert; every item save
            // below uses it.
            monFrameId = xSqlConnection.queryLastAutoId("MONFRAMES");
        }
        for (MonItem item : items) {
            item.saveToSql(xSqlConnection, monFrameId);
        }
        for (MonItem item : items) {
            item.saveLinkToSql(xSqlConnection);
            item.saveAlarmMatrixToSql(xSqlConnection);
            item.saveStorageDeviceObjectsMatrixToSql(xSqlConnection);
        }
    }

    /**
     * Item rows are deleted before the frame row. A frame with id -1 only has its in-memory items
     * cleared.
     */
    public void removeFromSql(SqlConnection xSqlConnection) throws SQLException {
        String query;
        if (monFrameId != -1) {
            // Items
            for (MonItem item : items) {
                item.removeFromSql(xSqlConnection);
            }
            // MonFrame
            query = "DELETE FROM MONFRAMES WHERE ID = " + monFrameId;
            xSqlConnection.update(query);
        }
        items.clear();
    }

    /**
     * Deletes every frame row of the view whose id matches no frame in the list, together with its
     * items. Ids are gathered first and deleted after the result set is read. Frames with id -1
     * match no row, and an empty list removes every frame of the view, which MonView.removeFromSql
     * relies on.
     */
    public static void removeFromSqlUnusedFrames(int monViewId, List<MonFrame> frames, SqlConnection xSqlConnection)
            throws SQLException {
        List<Integer> removedFrames = new LinkedList<>();
        String query = "SELECT ID FROM MONFRAMES WHERE MONVIEWID = " + monViewId;
        ResultSet result = xSqlConnection.query(query);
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
                removedFrames.add(frameId);
            }
        }
        for (Integer frameId : removedFrames) {
            MonItem.removeItemsByFrameIdFromSql(frameId, xSqlConnection);
            // MonFrames
            query = "DELETE FROM MONFRAMES WHERE ID = " + frameId;
            xSqlConnection.update(query);
        }
    }

    /**
     * Appends numbered messages to errorText, counting on from errorCount, and returns the new
     * count; with errorCount 2 and one overlap the message is numbered 3 and 3 is returned. Each
     * unordered pair of items is tested for overlap once.
     */
    public int checkFrame(StringBuilder errorText, int errorCount) {
        // Пересечение границ элементов
        for (int i = 0; i < getItemCount(); i++) {
            Rectangle borders = getItem(i).getBorders();
            for (int j = i + 1; j < getItemCount(); j++) {
                Rectangle bordersJ = getItem(j).getBorders();
                if (borders.intersects(bordersJ)) {
                    errorCount++;
                    errorText.append(errorCount).append(". ").
                            append(String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.Intersect"),
                                    getItem(i).getItemType().getToolTip(), getName(), getItem(j).getItemType().getToolTip()));
                }
            }
        }
        // Проверка настроек каждого элемента
        for (int i = 0; i < getItemCount(); i++) {
            // Buttons and key lockers are exempt from the event-source check; every other check
            // applies to all item types.
            if (!getItem(i).isCorrectEvSource() &&
                    (!MonItem.ItemType.BUTTON.equals(getItem(i).getItemType())
                            && !MonItem.ItemType.KEY_LOCKER.equals(getItem(i).getItemType()))) {
                errorCount++;
                errorText.append(errorCount).append(". ").
                        append(String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.IncorrectEvSource"),
                                getItem(i).getItemType().getToolTip(), getName()));
            }
            if (!getItem(i).isCorrectTPFormat()) {
                errorCount++;
                errorText.append(errorCount).append(". ").
                        append(String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.IncorrectTPFormat"),
                                getItem(i).getItemType().getToolTip(), getName()));
            }
            if (!getItem(i).isCorrectImage()) {
                errorCount++;
                errorText.append(errorCount).append(". ").
                        append(String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.IncorrectImage"),
                                getItem(i).getItemType().getToolTip(), getName()));
            }
            if (!getItem(i).isHaveSomeEventsType()) {
                errorCount++;
                errorText.append(errorCount).append(". ").
                        append(String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.IncorrectFilters"),
                                getItem(i).getItemType().getToolTip(), getName()));
            }
            if (!getItem(i).isCorrectPassType()) {
                errorCount++;
                errorText.append(errorCount).append(". ").
                        append(String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.IncorrectPassType"),
                                getItem(i).getItemType().getToolTip(), getName()));
            }
            if (!getItem(i).isCorrectDateRange()) {
                errorCount++;
                errorText.append(errorCount).append(". ").
                        append(String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.IncorrectDateRange"),
                                getItem(i).getItemType().getToolTip(), getName()));
            }
        }
        // Если есть хоть одна связь с некорректной стрелкой
        for (int i = 0; i < getItemCount(); i++) {
            // At most one link message per frame: the loop stops at the first item whose arrow
            // check fails.
            if (!getItem(i).checkArrow()) {
                errorCount++;
                errorText.append(errorCount).append(". ").
                        append(String.format(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.IncorrectEvSourceLink"),
                                getName()));
                break;
            }
        }
        return errorCount;
    }

    /**
     * Returns the live list, so changes made through it are what saveToSql writes.
     */
    public List<MonItem> getItems() {
        return items;
    }
}
