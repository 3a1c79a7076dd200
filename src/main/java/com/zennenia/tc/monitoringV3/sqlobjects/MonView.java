/*
 * Holds one monitor view, a named set of frames, and moves it to and from MONVIEWS, leaving frame
 * and item rows to MonFrame. A stored name starting with $ marks a standard view: its shown name
 * is built from resources and it sorts ahead of user views. The overloads without a connection
 * take one from the pool and turn an SQLException into a logged fatal error; those given a
 * connection throw instead. checkView validates the frames as MonFrame.checkFrame validates items.
 */
package com.zennenia.tc.monitoringV3.sqlobjects;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Модель вида монитора, хранящаяся в БД
 */
public class MonView implements Comparable<MonView> {

    private int monViewId;
    private String name;
    private List<MonFrame> frames;
    private boolean defaultView;
    /**
     * The resource key of a $-prefixed name, left null for other views; compareTo uses it to find
     * the employee-only standard view.
     */
    private String defaultViewName;

    public MonView() {
        monViewId = -1;
        name = "";
        frames = new ArrayList<>();
        defaultView = false;
    }

    public MonView(ResultSet data) throws SQLException {
        monViewId = data.getInt("VIEW_ID");
        name = Common.bytesToStr(data.getBytes("VIEW_NAME"));
        if (name.startsWith("$")) {
            defaultViewName = name.substring(1);
            // A stored $Key becomes the localized text of Key followed by the localized
            // standard-view suffix.
            name = Common.getStr(defaultViewName) + Common.getStr("MonitoringTemplateType.StandartView");
            defaultView = true;
        }
        frames = new ArrayList<>();
    }

    /**
     * Replaces the frame list with the frames read from the database, then loads each frame's
     * items on the same connection. On SQLException the frames read so far remain and a fatal
     * error is reported.
     */
    public void readSubDataFromSql() {
        frames = new ArrayList<>();
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            // Frames
            String query = "SELECT * FROM MONFRAMES WHERE MONVIEWID = " + monViewId;
            ResultSet result = xSqlConnection.query(query);
            while (result.next()) {
                frames.add(new MonFrame(result));
            }
            for (MonFrame frame : frames) {
                frame.readSubDataFromSql(xSqlConnection);
            }
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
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
        return monViewId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public void setName(String viewName) {
        this.name = viewName;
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
        }
        return false;
    }

    public void saveToSql(SqlConnection xSqlConnection) throws SQLException {
        saveToSql(xSqlConnection, false);
    }

    /**
     * A stored view gets its name updated, loses frame rows missing from frames, and then every
     * frame is saved. A new view, or one whose row is gone, is inserted and then its frames are
     * saved. Sharing to users happens only on that insert path.
     */
    public void saveToSql(SqlConnection xSqlConnection, boolean shareToAll) throws SQLException {
        String query;
        if (monViewId != -1) {
            query = "SELECT ID FROM MONVIEWS WHERE ID = " + monViewId;
            ResultSet result = xSqlConnection.query(query);
            if (!result.next()) {
                monViewId = -1;  // записи в БД нет, вид будет добавлен заново
            }
            if (monViewId != -1) {
                query = "UPDATE MONVIEWS SET NAME = ? WHERE ID = " + monViewId;
                xSqlConnection.update(query, name);
                // Unused frame rows are deleted before the remaining frames are saved.
                MonFrame.removeFromSqlUnusedFrames(monViewId, frames, xSqlConnection);
                for (MonFrame frame : frames) {
                    frame.saveToSql(xSqlConnection, monViewId);
                }
            }
        }
        if (monViewId == -1) {
            query = "INSERT INTO MONVIEWS (NAME) VALUES (?)";
            xSqlConnection.update(query, name);
            monViewId = xSqlConnection.queryLastAutoId("MONVIEWS");
            if (shareToAll) {
                // Users are read through the same connection, in full before the inserts below use
                // it.
                query = "SELECT ID FROM PERSONAL WHERE USER_ENABLED=1";
                ResultSet result = xSqlConnection.query(query);
                ArrayList<Integer> idList = new ArrayList<>();
                while (result.next()) {
                    idList.add(result.getInt("ID"));
                }
                for (Integer userId : idList) {
                    query = "INSERT INTO MONUSERS (USER_ID, MONVIEW_ID) VALUES (" + userId + ", " + monViewId + ")";
                    xSqlConnection.update(query);
                }
            }
            for (MonFrame frame : frames) {
                frame.saveToSql(xSqlConnection, monViewId);
            }
        }
    }

    public void saveToSql() {
        saveToSql(false);
    }

    /**
     * Wraps the connection overload with a pooled connection; an SQLException is logged and
     * reported as fatal, not rethrown.
     */
    public void saveToSql(boolean shareToAll) {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            saveToSql(xSqlConnection, shareToAll);
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    /**
     * With a stored row, the frame list is cleared first so removeFromSqlUnusedFrames deletes
     * every frame and item of the view, then the view row and its MONUSERS links go. If no row
     * matches, only the frame list is cleared.
     */
    public void removeFromSql(SqlConnection xSqlConnection) throws SQLException {
        String query;
        query = "SELECT ID FROM MONVIEWS WHERE ID = " + monViewId;
        ResultSet result = xSqlConnection.query(query);
        if (!result.next()) {
            monViewId = -1;    // записи в БД уже нет
        }
        if (monViewId != -1) {
            frames.clear();
            MonFrame.removeFromSqlUnusedFrames(monViewId, frames, xSqlConnection);
            // MonViews
            query = "DELETE FROM MONVIEWS WHERE ID = " + monViewId;
            xSqlConnection.update(query);
            // MonUsers
            query = "DELETE FROM MONUSERS WHERE MONVIEW_ID = " + monViewId;
            xSqlConnection.update(query);
        }
        frames.clear();
    }

    /**
     * Uses the same numbering as MonFrame.checkFrame: messages continue from errorCount and the
     * new count is returned.
     */
    public int checkView(StringBuilder errorText, int errorCount) {
        boolean mainFrameExist = false;
        boolean manyMainFrameExist = false;
        StringBuilder mainFrames = new StringBuilder();
        // Больше одного главного фрейма
        for (int i = 0; i < getFrameCount(); i++) {
            if (getFrame(i).isMainFrame()) {
                // Required for error message
                if (mainFrameExist) {
                    mainFrames.append(", ");
                    manyMainFrameExist = true;
                }
                mainFrames.append("\"").append(getFrame(i).getName()).append("\"");
                mainFrameExist = true;
            }
        }
        if (manyMainFrameExist) {
            errorCount++;
            errorText.append(errorCount).append(". ").
                    append(String.format(Common.getStr("MonitoringV3.ViewEditor.ManyMainFrames"), mainFrames.toString()));
        }
        // Пересечение границ фрейма
        for (int i = 0; i < getFrameCount(); i++) {
            MonFrame frame = getFrame(i);
            // Main frames are left out of the overlap check; only pairs of non-main frames are
            // tested.
            if (!frame.isMainFrame()) {
                Rectangle borders = frame.getBorders();
                for (int j = i + 1; j < getFrameCount(); j++) {
                    if (!getFrame(j).isMainFrame()) {
                        Rectangle bordersJ = getFrame(j).getBorders();
                        if (borders.intersects(bordersJ)) {
                            errorCount++;
                            errorText.append(errorCount).append(". ").
                                    append(String.format(Common.getStr("MonitoringV3.ViewEditor.Intersect"),
                                            getFrame(i).getName(), getFrame(j).getName()));
                        }
                    }
                }
            }
        }
        return errorCount;
    }

    @Override
    public int compareTo(MonView o) {
        // Standard views sort before user views. Among standard views the employee-only one uses 0
        // in place of its id and the others sort by id, so ids 5 and 3 give 5 - 3 = 2 and id 3
        // comes first. User views sort by name.
        if (defaultView) {
            if (o.defaultView) {
                int thisOrderId = "MonitoringTemplateType.EMP_ONLY".equals(defaultViewName) ? 0 : monViewId;
                int oOrderId = "MonitoringTemplateType.EMP_ONLY".equals(o.defaultViewName) ? 0 : o.monViewId;
                return thisOrderId - oOrderId;
            }
            return -1;
        } else {
            if (o.defaultView) {
                return 1;
            } else {
                return name.compareTo(o.name);
            }
        }
    }
}
