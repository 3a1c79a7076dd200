/*
 * Holds what the server announces to a client before login, together with the connect result it
 * came with. The three constructors fill different subsets: the result alone, a user-list form, or
 * a uuid form, and every field a form does not set keeps null, 0 or false. uuid and authType can
 * also be set later. toString puts the set fields into one line of text.
 */
package com.zennenia.tc.server;

import java.util.List;
import java.util.Map;

public class ServerPublicAnnounce {

    /**
     * Selects which login method the announce offers.
     */
    public enum AuthType { SIMPLE, OAUTH };

    private final ServerConnectResult serverConnectResult;
    /**
     * Null unless the user-list constructor supplied it, and toString checks for that.
     */
    private List<String> userList = null;
    private int dbVersion;
    private String softwareVersion;
    private boolean loginThroughActiveDirectory;
    private Map<String, Object> mifareParams;
    private String uuid;
    private AuthType authType;

    /**
     * Only the connect result is set here, so the other getters return null, 0 or false.
     */
    public ServerPublicAnnounce(ServerConnectResult serverConnectResult) {
        this.serverConnectResult = serverConnectResult;
    }

    public ServerPublicAnnounce(ServerConnectResult serverConnectResult, AuthType authType, List<String> xUserList, int dbVersion, String softwareVersion, boolean loginThroughActiveDirectory, Map<String, Object> mifareParams) {
        this.serverConnectResult = serverConnectResult;
        this.authType = authType;
        // The list and map are stored as given, so later changes made by the caller show through
        // the getters.
        this.userList = xUserList;
        this.dbVersion = dbVersion;
        this.softwareVersion = softwareVersion;
        this.loginThroughActiveDirectory = loginThroughActiveDirectory;
        this.mifareParams = mifareParams;
    }

    /**
     * This form leaves userList and mifareParams null and loginThroughActiveDirectory false.
     */
    public ServerPublicAnnounce(ServerConnectResult serverConnectResult, AuthType authType, String uuid, int dbVersion, String softwareVersion) {
        this.serverConnectResult = serverConnectResult;
        this.authType = authType;
        this.dbVersion = dbVersion;
        this.softwareVersion = softwareVersion;
        this.uuid = uuid;
    }

    public ServerConnectResult getServerConnectResult() {
        return serverConnectResult;
    }

    public List<String> getUserList() {
        return userList;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public boolean getLoginThroughActiveDirectory() {
        return loginThroughActiveDirectory;
    }

    public Map<String, Object> getMifareParams() {
        return mifareParams;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ServerPublicAnnounce(");
        sb.append(serverConnectResult);
        if (userList != null) {
            sb.append(";");
            boolean fSep = false;
            // Users are joined with commas and no trailing separator, so the list ["a","b"] prints
            // as ";a,b".
            for (String s : userList) {
                if (fSep)
                    sb.append(",");
                sb.append(s);
                fSep = true;
            }
        }
        sb.append(";");
        sb.append("DB Version: ");
        sb.append(dbVersion);
        sb.append("; Software Version: " + softwareVersion);
        if (mifareParams != null) {
            // Each entry is added as "; key: value", in the map's iteration order.
            mifareParams.forEach((k, v) -> sb.append("; " + k + ": " + v));
        }
        sb.append("; uuid: " + uuid);
        sb.append(")");
        return sb.toString();
    }
}
