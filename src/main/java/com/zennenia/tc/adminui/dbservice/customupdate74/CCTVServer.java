/*
 * Represents one CCTVSERVERS record together with per-type behaviour. A record is built either
 * from a type, which applies that type's defaults, or from a database row. Setters mark it
 * modified only on a real change, and saveToSql writes only modified records: it inserts when the
 * id is -1 or the row is gone and updates otherwise. The CCTVServerType constants supply defaults,
 * decide whether saving and removal skip the database, and say what to notify after a change.
 */
package com.zennenia.tc.adminui.dbservice.customupdate74;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Intellect.IidkConnection;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CCTVServer {

    /**
     * Returning true from customSave or customRemove makes the manager skip the database step for
     * that server. notifyServer runs once for each type that had a database change.
     */
    public enum CCTVServerType {
        /**
         * NOT_CHANGED and NOT_SELECTED are placeholder entries: they set no defaults, so they stay
         * unmodified, and customSave returns true, so they are never written.
         */
        NOT_CHANGED{
            @Override
            public void setDefaultValues(CCTVServer server) {}
            @Override
            public boolean customSave(CCTVServer server) throws Exception { return true; }
        },
        NOT_SELECTED{
            @Override
            public void setDefaultValues(CCTVServer server) {}
            @Override
            public int getId() { return 0; }
            @Override
            public boolean customSave(CCTVServer server) throws Exception { return true; }
        },
        TRASSIR {
            @Override
            public void setDefaultValues(CCTVServer server) {
                // A new record starts at port 0 with empty strings, so each default that differs
                // sets modified and the record will be saved.
                server.setPort(8080);
                server.setParam1("10000");
                server.setIP("127.0.0.1");
                server.setLogin("admin");
                server.setPasswd("");
            }
        },
        DOMINATION {
            @Override
            public void setDefaultValues(CCTVServer server) {
                server.setPort(7000);
                server.setIP("127.0.0.1");
                server.setLogin("root");
                server.setPasswd("masterkey");
                server.setParam1("8765");
            }
        },
        DOMINATION_AVTO {
            @Override
            public void setDefaultValues(CCTVServer server) {
                server.setPort(12200);
                server.setIP("127.0.0.1");
                server.setPasswd("");
            }

            @Override
            public void notifyServer() {
                try {
                    Message xMessage = new Message();
                    // Sends an asynchronous notice; any failure is only printed to standard
                    // output.
                    xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKDOMAVTOPARAMS);
                    Server.get().sendAsync(xMessage);
                } catch (Exception xE) {
                    System.out.println("Error. Exception: " + xE.toString());
                }
            }
        },
        INTELLECT {
            @Override
            public void setDefaultValues(CCTVServer server) {
                server.setPort(1030);
                server.setIP("127.0.0.1");
                server.setParam1("1");
            }

            @Override
            public void notifyServer() {
                try {
                    // A failed reconnect is ignored, so it does not interrupt the manager's
                    // notification loop.
                    IidkConnection.get().updateConnection();
                } catch (IidkConnection.IidkException xE) {
                    /* Ошибку обновления подключения игнорируем */
                }
            }
        },
        EWCLID {
            private static final String REGISTRY_PATH = "SOFTWARE\\ACS Sphinx\\spnxevent";
            private static final String REGISTRY_PARAM_HOST = "ServerHost";
            private static final String REGISTRY_PARAM_LOGIN = "ServerLogin";
            private static final String REGISTRY_PARAM_PASSWORD = "ServerPassword";

            // Lives on the single EWCLID constant and is therefore shared by every EWCLID record.
            // setDefaultValues resets it before the three reads and checks it after them.
            boolean paramNotExist;

            @Override
            public void setDefaultValues(CCTVServer server) {
                paramNotExist = false;
                server.setIP(readRegParam(REGISTRY_PARAM_HOST));
                server.setLogin(readRegParam(REGISTRY_PARAM_LOGIN));
                server.setPasswd(readRegParam(REGISTRY_PARAM_PASSWORD));
                // A missing registry value forces modified even when the fallback equals the
                // current field, as the empty password does, so the fallbacks get written on save.
                if (paramNotExist) server.modified = true;
            }

            @Override
            public boolean customSave(CCTVServer server) throws Exception {
                boolean b;
                // Writes only on Windows and only for modified records. writeRegParam either
                // returns true or throws, so a registry failure reaches the manager as an
                // exception.
                if (Common.getOsType() == OsType.WINDOWS && server.modified) {
                    b = writeRegParam(REGISTRY_PARAM_HOST, server.getIP());
                    if (!b) return false;
                    b = writeRegParam(REGISTRY_PARAM_LOGIN, server.getLogin());
                    if (!b) return false;
                    b = writeRegParam(REGISTRY_PARAM_PASSWORD, server.getPasswd());
                    if (!b) return false;
                }
                // Every path returns false, so the manager also stores this server in the
                // database.
                return false;
            }

            @Override
            public boolean customRemove(CCTVServer server) {
                return false;
            }

            // Creates the HKEY_LOCAL_MACHINE key if it is absent and stores the value as REG_SZ.
            // Any registry error is rethrown as an Exception carrying the localized
            // Common.errorAccessingRegistry text.
            private boolean writeRegParam(String paramName, String paramValue) throws Exception {
                try {
                    RegistryKey xRegistryKey = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, REGISTRY_PATH);
                    if (!xRegistryKey.exists()) xRegistryKey.create();
                    RegistryValue xRegistryValue = new RegistryValue(paramName, ValueType.REG_SZ, paramValue);
                    xRegistryKey.setValue(xRegistryValue);
                    return true;
                } catch (Exception xE) {
                    throw new Exception(Common.getStr("Common.errorAccessingRegistry"));
                }
            }

            private String readRegParam(String paramName) {
                String paramValue = null;
                if (Common.getOsType() == OsType.WINDOWS) {
                    try {
                        RegistryKey xRegistryKey = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, REGISTRY_PATH);
                        if (xRegistryKey.exists()) {
                            RegistryValue xRegistryValue = xRegistryKey.getValue(paramName);
                            if (xRegistryValue.getType() == ValueType.REG_SZ) paramValue = xRegistryValue.getData().toString();
                        }
                    } catch (Exception e) {
                        paramValue = null;
                    }
                }
                if (paramValue == null) {
                    paramNotExist = true;
                    if (REGISTRY_PARAM_HOST.equals(paramName)) paramValue = "127.0.0.1";
                    else if (REGISTRY_PARAM_LOGIN.equals(paramName)) paramValue = "Administrator";
                    else if (REGISTRY_PARAM_PASSWORD.equals(paramName)) paramValue = "";
                    else paramValue = "";
                }
                return paramValue;
            }
        };

        @Override
        public String toString() {
            // The display name is the localized string CCTVServerType.Name.<constant>.
            return Common.getStr("CCTVServerType.Name." + name());
        }

        public abstract void setDefaultValues(CCTVServer server);

        public boolean customSave(CCTVServer server) throws Exception { return false; }

        public boolean customRemove(CCTVServer server) {
            return false;
        }

        public void notifyServer() {
        }

        /**
         * -1 is the not-stored marker that saveToSql, removeFromSql and equals test for.
         */
        public int getId() {
            return -1;
        }
    }

    /**
     * Set by the setters and forced by EWCLID defaults. The row constructor leaves it false, so a
     * loaded record is saved only after a real change.
     */
    private boolean modified = false;

    private int idx;
    private String name;
    private CCTVServerType type;
    private String ip;
    private int port;
    private String login;
    private String passwd;
    private String param1;

    /**
     * Strings are set to empty before setDefaultValues because each setter calls equals on the
     * current value and would throw on null.
     */
    public CCTVServer(String name, CCTVServerType type) {
        idx = type.getId(); // NOT_SELECTED получает 0, остальные типы -1
        this.name = name;
        this.type = type;
        ip = ""; login = ""; passwd = ""; param1 = "";
        type.setDefaultValues(this);
    }

    /**
     * CCTVServerType.valueOf throws IllegalArgumentException when TYPE holds no constant name.
     */
    public CCTVServer(ResultSet data) throws SQLException{
        idx = data.getInt("ID");
        name = data.getString("NAME");
        type = CCTVServerType.valueOf(data.getString("TYPE"));
        ip = data.getString("IP");
        port = data.getInt("PORT");
        login = data.getString("LOGIN");
        passwd = data.getString("PASSWD");
        param1 = data.getString("PARAM1");
    }

    public int getId() { return idx; }
    public String getName() { return name; }
    public CCTVServerType getServerType() { return type; }
    public String getIP() { return ip; }
    public int getPort() { return port; }
    public String getLogin() { return login; }
    public String getPasswd() { return passwd; }
    public String getParam1() { return param1; }

    /**
     * Setting a field to the value it already holds leaves the record unmodified.
     */
    public void setName(String name) { if (!this.name.equals(name)) {this.name = name; modified = true;} }
    public void setServerType(CCTVServerType type) { if (this.type != type) {this.type = type; modified = true;} }
    public void setIP(String ip) { if (!this.ip.equals(ip)) {this.ip = ip; modified = true;} }
    public void setPort(int port) { if (this.port != port) {this.port = port; modified = true;} }
    public void setLogin(String login) { if (!this.login.equals(login)) {this.login = login; modified = true;} }
    public void setPasswd(String passwd) { if (!this.passwd.equals(passwd)) {this.passwd = passwd; modified = true;} }
    public void setParam1(String param1) { if (!this.param1.equals(param1)) {this.param1 = param1; modified = true;} }

    /**
     * Returns true only when something was written; the manager uses this to collect types to
     * notify. Example: a record with id 5 whose row was deleted elsewhere drops to -1, is
     * inserted, and takes its new id from queryLastAutoId.
     */
    public boolean saveToSql(SqlConnection xSqlConnection) throws SQLException{
        if (!modified) return false;
        /* Проверка, что запись сервера еще есть в базе */
        if (idx != -1) {
            String query = "SELECT ID FROM CCTVSERVERS WHERE ID = ?";
            ResultSet result = xSqlConnection.query(query, idx);
            if (!result.next()) idx = -1;
        }
        if (idx == -1) {
            /* Вставка нового значения */
            String query = "INSERT INTO CCTVSERVERS (NAME, TYPE, IP, PORT, LOGIN, PASSWD, PARAM1) VALUES (?, ?, ?, ?, ?, ?, ?)";
            xSqlConnection.update(query, name, type.name(), ip, port, login, passwd, param1);
            idx = xSqlConnection.queryLastAutoId("CCTVSERVERS");
        }
        else {
            /* Обновление существующего значения */
            String query = "UPDATE CCTVSERVERS SET NAME = ?, TYPE = ?, IP = ?, PORT = ?, LOGIN = ?, PASSWD = ?, PARAM1 = ? WHERE ID = ?";
            xSqlConnection.update(query, name, type.name(), ip, port, login, passwd, param1, idx);
        }
        return true;
    }

    /**
     * A record never stored (id -1) has no row, so nothing is deleted and false is returned.
     */
    public boolean removeFromSql(SqlConnection xSqlConnection) throws SQLException{
        if (idx == -1) return false;
        String query = "DELETE FROM CCTVSERVERS WHERE ID = ?";
        xSqlConnection.update(query, idx);
        return true;
    }

    @Override
    public String toString() {
        // An unnamed record, such as either placeholder, shows only the type label.
        if (name.equals("")) return type.toString();
        return name + " (" + type + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof CCTVServer)) return false;

        // Two unsaved records match by name; otherwise ids decide, so an unsaved record never
        // equals one stored with id 5.
        if (idx == -1 && ((CCTVServer)obj).idx == -1) {
            /* Для несохраненных серверов отдельное условие */
            return name.equals(((CCTVServer)obj).name);
        }

        return idx == ((CCTVServer)obj).idx;
    }
}
