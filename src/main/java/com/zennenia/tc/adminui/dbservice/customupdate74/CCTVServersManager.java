/*
 * Keeps the in-memory list of CCTV server records behind one lazily created instance. reload
 * rebuilds the list from CCTVSERVERS, always led by the NOT_CHANGED and NOT_SELECTED placeholders.
 * addServer inserts in type-then-name order. saveToSql deletes the records in remServers, saves
 * the rest, notifies each affected type once and then reloads. Both reload and saveToSql use the
 * caller's connection when given one and otherwise borrow one from SqlPool and return it.
 */
package com.zennenia.tc.adminui.dbservice.customupdate74;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CCTVServersManager {

    public static class CCTVServersManagerException extends Exception {
        CCTVServersManagerException(String xText) {
            super(xText);
        }
    }

    private static CCTVServersManager instance = null;

    private Vector<CCTVServer> servers;
    private Vector<CCTVServer> remServers;

    private CCTVServersManager() {
        reload();
    }

    public void reload() {
        reload(null);
    }

    /**
     * The pool connection is borrowed only when connection is null, so finally releases only what
     * this method took; a database error goes to Common.fatalError.
     */
    public void reload(SqlConnection connection) {
        servers = new Vector<>();
        remServers = new Vector<>();

        // сначала добавим два псевдосервера - пустые и не измененные
        servers.add(new CCTVServer("", CCTVServer.CCTVServerType.NOT_CHANGED));
        servers.add(new CCTVServer("", CCTVServer.CCTVServerType.NOT_SELECTED));

        SqlConnection xSqlConnection = connection;
        if (connection == null) xSqlConnection = SqlPool.alloc();
        try {
            String query = "SELECT ID, NAME, TYPE, IP, PORT, LOGIN, PASSWD, PARAM1 FROM CCTVSERVERS ORDER BY TYPE, NAME";
            ResultSet result = xSqlConnection.query(query);
            while (result.next()) {
                servers.add(new CCTVServer(result));
            }
        } catch (SQLException xE) {
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            if (connection == null) SqlPool.release(xSqlConnection);
        }
    }

    /**
     * Names must be unique across the whole list, and since both placeholders have empty names, an
     * empty name is always rejected. Example: after the placeholders, with DOMINATION a,
     * DOMINATION c, TRASSIR b, adding DOMINATION b goes before c and INTELLECT x goes before
     * TRASSIR b.
     */
    public CCTVServer addServer(String name, CCTVServer.CCTVServerType type) throws CCTVServersManagerException {
        for (CCTVServer server: servers) {
            if (server.getName().equals(name)) throw new CCTVServersManagerException(Common.getStr("CCTVParamsPanel.Error.ServerExist"));
        }
        CCTVServer newServer = new CCTVServer(name, type);
        boolean typeFound = false;
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).getServerType() == CCTVServer.CCTVServerType.NOT_CHANGED ||
                    servers.get(i).getServerType() == CCTVServer.CCTVServerType.NOT_SELECTED) continue;
            // typeFound marks the first entry whose type name is not below the new one. From there
            // the record goes before the first entry with a name not below it, ignoring case, or
            // with a later type; if no entry qualifies, it is appended.
            if (!typeFound && servers.get(i).getServerType().name().compareTo(type.name()) >= 0) typeFound = true;
            if (typeFound &&
                    (servers.get(i).getName().compareToIgnoreCase(name) >= 0 || servers.get(i).getServerType().name().compareTo(type.name()) > 0)) {
                servers.insertElementAt(newServer, i);
                return newServer;
            }
        }

        servers.add(newServer);
        return newServer;
    }

    /**
     * Сохраняет серверы в базу данных
     */
    public void saveToSql() {
        saveToSql(null);
    }

    /**
     * Сохраняет серверы в базу данных
     * @param connection экземпляр соединения с базой данных или null
     */
    public void saveToSql(SqlConnection connection) {
        Vector<CCTVServer.CCTVServerType> toNotify = new Vector<>();
        String exceptionMessage = "";

        SqlConnection xSqlConnection = connection;
        if (connection == null) xSqlConnection = SqlPool.alloc();
        try {
            /* Сначала удаляем сервера */
            for (CCTVServer server: remServers) {
                if (server.getServerType().customRemove(server)) continue;
                if (server.removeFromSql(xSqlConnection)) {
                    if (!toNotify.contains(server.getServerType())) toNotify.add(server.getServerType());
                }
            }
            /* Потом сохраняем */
            for (CCTVServer server: servers) {
                try {
                    if (server.getServerType().customSave(server)) continue;
                    if (server.saveToSql(xSqlConnection)) {
                        if (!toNotify.contains(server.getServerType())) toNotify.add(server.getServerType());
                    }
                } catch (Exception xE) {
                    if (exceptionMessage.equals("")) exceptionMessage += xE.toString();
                    else exceptionMessage += "\n" + xE.toString();
                }
            }
            // Types are notified only after all saves, each at most once because toNotify holds no
            // duplicates.
            for (CCTVServer.CCTVServerType type: toNotify) {
                type.notifyServer();
            }
        } catch (SQLException xE) {
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            if (connection == null) SqlPool.release(xSqlConnection);
            // The reload runs after the pool connection is released and drops unsaved in-memory
            // state; collected save errors are then shown as one message.
            reload(connection);
            if (!exceptionMessage.equals("")) Common.error(MainWindow.get(), exceptionMessage);
        }
    }

    /**
     * The first call loads the list from the database.
     */
    public static CCTVServersManager get() {
        if (instance == null) instance = new CCTVServersManager();
        return instance;
    }
}
