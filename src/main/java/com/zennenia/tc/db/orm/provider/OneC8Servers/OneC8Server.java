/*
 * Immutable settings record for one OneC8 server, created either from full values or with defaults
 * from an id alone.
 */
package com.zennenia.tc.db.orm.provider.OneC8Servers;

public class OneC8Server {
    public final int id;

    public final String name;
    public final String connectionString;

    public final String platformVersion;
    public final String zupVersion;
    public final String componentType;

    public final int useComConnector;

    public OneC8Server(int id, String name, String connectionString, String platformVersion, String zupVersion, String componentType, int useComConnector) {
        this.id = id;
        this.name = name;
        this.connectionString = connectionString;
        this.platformVersion = platformVersion;
        this.zupVersion = zupVersion;
        this.componentType = componentType;
        this.useComConnector = useComConnector;
    }

    /**
     * Fills in defaults for a new record: empty name and connection string, the strings "AUTO",
     * "SECOND" and "APPLICATION" for the version and type fields, and useComConnector 0.
     */
    public OneC8Server(int id){
        this.id = id;
        this.name = "";
        this.connectionString = "";
        this.platformVersion = "AUTO";
        this.zupVersion = "SECOND";
        this.componentType = "APPLICATION";
        this.useComConnector = 0;
    }
}
