/*
 * Decodes the server's info reply into a database users configuration, a sync policy, a licence
 * string and a licence status, all in one constructor pass that reads the message in a fixed
 * order. The database type decides which fields follow. When the server reports a DB proxy, host
 * and port come from the local configuration instead of the message. dcLicData and ecLicData are
 * inverses that mask licence bytes with an MD5-derived key.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.tools.PassTools;

import java.security.MessageDigest;
import java.util.Optional;

public class ServerInfo
{
    private DbUsersCfg  dbUsersCfg;
    private int         syncDbPolicy;

    private String      lic;
    private int         licStatus;


    public ServerInfo(Message xMessage, final String sUserSecret) throws Message.EndOfBufferException
    {
        // A leading int and 32 raw bytes are read and discarded to get past them to the database
        // type.
        xMessage.extractInt();
        xMessage.extractBin(32);

        int iDbType = xMessage.extractInt();

        Optional<SqlConnection.DbmsType> dbTypeOpt = SqlConnection.DbmsType.getByCode(iDbType);

        DbUsersCfg  xDbUsersCfg = new DbUsersCfg();

        // An unknown type code raises a fatal error and returns early, leaving every field unset.
        if (!dbTypeOpt.isPresent())
        {
            Common.fatalErrorNoOwner("Received invalid dbType value: "+iDbType);
            return;
        }

        SqlConnection.DbmsType dbType = dbTypeOpt.get();

        boolean dbProxyConnection = dbType == SqlConnection.DbmsType.DB_PROXY;
        // A DB proxy reply carries a second type code naming the real backend behind the proxy.
        if (dbProxyConnection) {
            iDbType = xMessage.extractInt();
            dbTypeOpt = SqlConnection.DbmsType.getByCode(iDbType);
            if (!dbTypeOpt.isPresent()) {
                Common.fatalErrorNoOwner("Received invalid dbType value: "+iDbType);
                return;
            }
            dbType = dbTypeOpt.get();
        }

        // Stored as "1" or "0".
        xDbUsersCfg.setValue("dbProxyEnabled", String.valueOf(dbProxyConnection ? 1 : 0));

        ServerConnectionConfiguration connectionConfiguration = ServerConnectionConfigurationProvider.getServerConfiguration();
        String serverHost = connectionConfiguration.getServerHost();
        String dbProxyPort = String.valueOf(connectionConfiguration.getDBProxyPort());

        switch (dbType)
        {
        case INTERNAL_MYSQL:
            xDbUsersCfg.setValue("dbServerType","internal");
            // Behind the proxy, the port field is not read from the message, so the wire layout is
            // shorter by one int.
            xDbUsersCfg.setValue("internal.port", dbProxyConnection ? dbProxyPort : Integer.toString(xMessage.extractInt()));
            // One string is read and discarded here so that the password that follows is read from
            // the right position.
            xMessage.extractStr();
            xDbUsersCfg.setValue("internal.pass", PassTools.decryptPasswordWithAES(xMessage.extractStr()));
            break;
        case INTERNAL_FIREBIRD:
            xDbUsersCfg.setValue("dbServerType","internalFirebird");
            // Firebird and MSSQL ignore the proxy flag and always read host and port data from the
            // message.
            xDbUsersCfg.setValue("internalFirebird.port", Integer.toString(xMessage.extractInt()));
            xDbUsersCfg.setValue("internalFirebird.login", xMessage.extractStr());
            xDbUsersCfg.setValue("internalFirebird.pass", PassTools.decryptPasswordWithAES(xMessage.extractStr()));
            break;

        case EXTERNAL_MYSQL:
            xDbUsersCfg.setValue("dbServerType","mysql");
            // With the proxy, the host and port come from the selected server entry; otherwise the
            // host goes through fixDbHost.
            xDbUsersCfg.setValue("mysql.host",  dbProxyConnection ? serverHost : fixDbHost(xMessage.extractStr()));
            xDbUsersCfg.setValue("mysql.port",  dbProxyConnection ? dbProxyPort : Integer.toString(xMessage.extractInt()));
            xDbUsersCfg.setValue("mysql.login", xMessage.extractStr());
            xDbUsersCfg.setValue("mysql.pass",  PassTools.decryptPasswordWithAES(xMessage.extractStr()));
            break;

        case EXTERNAL_MSSQL:
            xDbUsersCfg.setValue("dbServerType","mssql");

            // Only codes 1 and 2 set an auth mode. Any other code leaves mssql.auth unset.
            int iDbAuth = xMessage.extractInt();
            if (iDbAuth==1) xDbUsersCfg.setValue("mssql.auth", "windows");
            if (iDbAuth==2) xDbUsersCfg.setValue("mssql.auth", "simple");

            xDbUsersCfg.setValue("mssql.host",  fixDbHost(xMessage.extractStr()));
            xDbUsersCfg.setValue("mssql.instance",  xMessage.extractStr());
            xDbUsersCfg.setValue("mssql.port",  Integer.toString(xMessage.extractInt()));
            xDbUsersCfg.setValue("mssql.database",  xMessage.extractStr());

            // As with auth, only codes 1 and 2 set a connection type.
            int iConnType = xMessage.extractInt();
            if (iConnType==1) xDbUsersCfg.setValue("mssql.connectionType", "NamedPipe");
            if (iConnType==2) xDbUsersCfg.setValue("mssql.connectionType", "TCP");

            xDbUsersCfg.setValue("mssql.login", xMessage.extractStr());
            xDbUsersCfg.setValue("mssql.pass", PassTools.decryptPasswordWithAES(xMessage.extractStr()));

            break;

        case EXTERNAL_POSTGRES:
            xDbUsersCfg.setValue("dbServerType","postgres");
            // Same proxy substitution as MySQL, followed by database, schema, login and password
            // in that order.
            xDbUsersCfg.setValue("postgres.host",  dbProxyConnection ? serverHost : fixDbHost(xMessage.extractStr()));
            xDbUsersCfg.setValue("postgres.port", dbProxyConnection ? dbProxyPort : Integer.toString(xMessage.extractInt()));
            xDbUsersCfg.setValue("postgres.database",  xMessage.extractStr());
            xDbUsersCfg.setValue("postgres.schema", xMessage.extractStr());
            xDbUsersCfg.setValue("postgres.login", xMessage.extractStr());
            xDbUsersCfg.setValue("postgres.pass", PassTools.decryptPasswordWithAES(xMessage.extractStr()));

            break;
        }

        // The object limit is read only so that the reads that follow start at the right place,
        // and its value is then dropped.
        int iObjLimit_notUsed = 0;
        int iSyncDbPolicy = 0;       
        
        byte[] licData = null;
        int     iLicStatus = 0;
        // These trailing fields are optional. If the message ends early, any value read before
        // that point is kept and the rest stay 0 or null; for example, a message that ends after
        // the sync policy keeps that policy with a null licence and status 0.
        try
        {
            iObjLimit_notUsed   = xMessage.extractInt();
            iSyncDbPolicy   = xMessage.extractInt();
            int licDataLen  = xMessage.extractInt();
            licData  = xMessage.extractBin(licDataLen);
            iLicStatus      = xMessage.extractInt();
        }        
        catch (Exception xE1) {}

        dbUsersCfg = xDbUsersCfg;
        syncDbPolicy = iSyncDbPolicy;
        
        try{
            // A failure while decoding leaves lic null; a null licData is turned into an empty
            // byte array by dcLicData.
            lic = Common.bytesToStr(dcLicData(licData));
        }catch(Exception xE1){}

        licStatus = iLicStatus;
    }

    public static byte[] dcLicData(byte[] srcData)
    {
        // Byte 0 is the salt, so at least two bytes are needed for any data; shorter input gives
        // an empty array.
        if (srcData==null || srcData.length<2) return new byte[0];
        byte[] md5 = null;
        try {
            // The key is the MD5 of four fixed bytes followed by the salt byte, giving 16 bytes.
            byte[] underMd5 = new byte[5];
            underMd5[0] = (byte)'X';
            underMd5[1] = (byte)'X';
            underMd5[2] = (byte)'X';
            underMd5[3] = (byte)'X';
            underMd5[4] = srcData[0];
            MessageDigest md = MessageDigest.getInstance("MD5");
            md5 = md.digest(underMd5);
        }
        catch (Exception xE) {
            Common.fatalErrorNoOwner(xE.toString());
        }

        // The output drops the salt byte, so 20 input bytes give 19 output bytes.
        byte[] result = new byte[srcData.length - 1];

        for (int i=0; i<srcData.length-1; i++) {
            // The 16-byte key repeats; with 19 bytes, index 16 reuses key byte 0.
            int b = srcData[1+i] ^ md5[i%md5.length];
            result[i] = (byte) b;
        }

        return result;
    }

    public static byte[] ecLicData(byte[] srcData) {
        // Math.random() * 255 is truncated to a value from 0 to 254, and that value is then cast
        // to a signed byte.
        byte salt = (byte) (Math.random() * 255);

        byte[] md5 = null;
        try {
            byte[] underMd5 = new byte[5];
            underMd5[0] = (byte)'X';
            underMd5[1] = (byte)'X';
            underMd5[2] = (byte)'X';
            underMd5[3] = (byte)'X';
            underMd5[4] = salt;
            MessageDigest md = MessageDigest.getInstance("MD5");
            md5 = md.digest(underMd5);
        }
        catch (Exception xE) {
            Common.fatalErrorNoOwner(xE.toString());
        }

        int srcDataLen = (srcData==null) ? 0 : srcData.length;

        // The layout is the salt first, then the data XORed with the MD5 key, which dcLicData
        // undoes. Null or empty input gives just the salt byte.
        byte[] r = new byte[ 1 + srcDataLen ];

        r[0] = salt;

        for (int i=0; i<srcDataLen; i++)
        {
            r[1+i] = (byte) (srcData[i] ^ md5[i%md5.length]);
        }

        return r;
    }


    public DbUsersCfg getDbUsersCfg()
    {
        return dbUsersCfg;
    }

    public int getSyncDbPolicy()
    {
        return syncDbPolicy;
    }

    public String getLic(){
        return lic;
    }

    public int getLicStatus(){
        return licStatus;
    }


    public String toString()
    {
        return "ServerInfo["+",dbUsersCfg="+dbUsersCfg.toString()+",m_iSyncDbPolicy="+syncDbPolicy+"]";
    }

    private static String fixDbHost(String host) {
        if (host == null) {
            return host;
        }
        if (host.equals("localhost") || host.startsWith("127.")) {
            ServerConnectionConfiguration connectionConfiguration = ServerConnectionConfigurationProvider.getServerConfiguration();
            return connectionConfiguration.getServerHost();
        }
        return host;
    }
}
