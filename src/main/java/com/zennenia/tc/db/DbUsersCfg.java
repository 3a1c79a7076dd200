/*
 * Keeps the database connection settings for several server types in a key/value properties file,
 * with a default for every known key. loadFromCfg reads the file, fills in missing keys, moves old
 * key names to new ones and, when it changed anything, backs up the file and writes it back. The
 * in-memory properties object is swapped under the instance lock, and the getters and setters lock
 * on it too. Passwords are stored encoded, and getPass decodes them by trying two formats in turn.
 * The plain-text result is cached in dbPlainPassword until dropDbPlainPassword clears it.
 */
package com.zennenia.tc.db;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.adminui.config.SortedProperties;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.functional.ThrowingConsumer;
import com.zennenia.tc.tools.PassTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

public class DbUsersCfg {
    public final static int MAX_DB_PASSWORD_LENGTH = 1024;

    /**
     * Cached plain-text password. getPass sets it through decryptPass, and setPass sets it too.
     * While it is non-null, getValuePass returns it without decoding the stored value again.
     */
    private String dbPlainPassword;

    /**
     * Every key that loadFromCfg makes sure is present after a load. Keys found only in the file,
     * such as an old name being migrated, are kept but are not filled in from here.
     */
    private static final String[] params = {
            "dbServerType",

            "internal.pass",

            "mysql.host",
            "mysql.port",
            "mysql.login",
            "mysql.pass",
            "mysql.localService",
            "mysql.serviceName",

            "mssql.auth",
            "mssql.host",
            "mssql.instance",
            "mssql.database",
            "mssql.localService",
            "mssql.serviceName",
            "mssql.connectionType",
            "mssql.port",
            "mssql.login",
            "mssql.pass",

            "postgres.host",
            "postgres.port",
            "postgres.database",
            "postgres.schema",
            "postgres.login",
            "postgres.pass",
            "postgres.localService",
            "postgres.serviceName",

            "auth-service.database",
            "auth-service.schema",

            "events-service.database",
            "events-service.schema",

            "notification-service.database",
            "notification-service.schema",

            "visit-request-service.database",
            "visit-request-service.schema",

            "sync-service.database",
            "sync-service.schema"
    };

    /**
     * Replaced as a whole by loadFromCfg. After a load it is a plain Properties object rather than
     * the SortedProperties created here.
     */
    private Properties properties = new SortedProperties();

    /**
     * On Windows the file sits under the application root path, and on every other OS at a fixed
     * absolute path. backupConfigurationFile appends ".bak" to this same name.
     */
    private static String getFileName() {
        return (Common.getOsType() == OsType.WINDOWS)
                ? Common.getRootPath() + "/server/sphinxd/dbusers.cfg"
                : "/etc/sphinx/dbusers.cfg";
    }

    /**
     * Returns the default for a key, or "" for any key it does not know. The default server type
     * depends on the OS, and each *-service.schema default resolves to the postgres.schema default
     * by recursion.
     */
    public static String getDefaultParamValue(String param) {
        if ("dbServerType".equals(param)) return (Common.getOsType()==OsType.WINDOWS)?"internal":"mysql";

        if ("internal.pass".equals(param)) return "";

        if ("mysql.host".equals(param)) return "127.0.0.1";
        if ("mysql.port".equals(param)) return String.valueOf(3305);
        if ("mysql.login".equals(param)) return "root";
        if ("mysql.pass".equals(param)) return "";
        if ("mysql.localService".equals(param)) return "0";
        if ("mysql.serviceName".equals(param)) return "";

        if ("mssql.auth".equals(param)) return "windows";
        if ("mssql.host".equals(param)) return "127.0.0.1";
        if ("mssql.instance".equals(param)) return "";
        if ("mssql.database".equals(param)) return "SPNX";
        if ("mssql.localService".equals(param)) return "0";
        if ("mssql.serviceName".equals(param)) return "";
        if ("mssql.connectionType".equals(param)) return "TCP";

        if ("mssql.port".equals(param)) return "";
        if ("mssql.login".equals(param)) return "";
        if ("mssql.pass".equals(param)) return "";

        if ("postgres.host".equals(param)) return "127.0.0.1";
        if ("postgres.port".equals(param)) return "5432";
        if ("postgres.database".equals(param)) return "sigur";
        if ("postgres.schema".equals(param)) return "public";
        if ("postgres.login".equals(param)) return "sigur";
        if ("postgres.pass".equals(param)) return "";
        if ("postgres.localService".equals(param)) return "0";
        if ("postgres.serviceName".equals(param)) return "";

        if ("auth-service.database".equals(param)) return "auth";
        if ("auth-service.schema".equals(param)) return getDefaultParamValue("postgres.schema");

        if ("events-service.database".equals(param)) return "events";
        if ("events-service.schema".equals(param)) return getDefaultParamValue("postgres.schema");

        if ("notification-service.database".equals(param)) return "notification";
        if ("notification-service.schema".equals(param)) return getDefaultParamValue("postgres.schema");

        if ("visit-request-service.database".equals(param)) return "visitrequest";
        if ("visit-request-service.schema".equals(param)) return getDefaultParamValue("postgres.schema");

        if ("sync-service.database".equals(param)) return "sync";
        if ("sync-service.schema".equals(param)) return getDefaultParamValue("postgres.schema");

        return "";
    }

    /**
     * A missing file is not an error: all keys then take their defaults. Because every
     * *-service.schema key is absent in that case, configOverwriteRequired becomes true and the
     * file is written out at the end.
     */
    public void loadFromCfg() {
        Properties newProperties = new Properties();
        boolean configOverwriteRequired = false;

        String cfgFileName = getFileName();
        File cfgFile = new File(cfgFileName);
        if (cfgFile.exists()) {
            try {
                FileInputStream is = new FileInputStream(cfgFile);
                newProperties.load(is);
                is.close();
            } catch (IOException xException) {
                Common.logException(xException);
                Common.fatalErrorNoOwner(String.format(Common.getStr("DbUsersCfg.FailedToReadDbUsersCfg"), cfgFileName));
            }
        }

        // add absent parameters with their default values
        for (String key : params) {
            // Only keys that are absent get a value here, so anything already in the file is left
            // as it is.
            if (!newProperties.containsKey(key)) {
                String value = "";

                if ("internal.root".equals(key)) {
                    if (newProperties.containsKey("root")) {
                        value = newProperties.getProperty("root");
                        newProperties.remove("root");
                    } else {
                        value = "";
                    }
                } else if (key.matches(".+-service\\.schema")) {
                    if (newProperties.containsKey("postgres.schema")) {
                        value = newProperties.getProperty("postgres.schema");
                    } else {
                        value = getDefaultParamValue(key);
                    }
                    configOverwriteRequired = true;
                } else {
                    value = getDefaultParamValue(key);
                }

                newProperties.setProperty(key, value);
            }
        }

        // migrate the old internal.root parameter to internal.pass
        if (newProperties.containsKey("internal.root")) {
            // If the file held both names, the value of internal.root overwrites internal.pass.
            // internal.pass was already filled with "" by the loop above when it was missing.
            changeParamName(newProperties, "internal.root", "internal.pass");

            // With the internal server type, the mysql.* connection keys are reset to the fixed
            // local values, and mysql.pass copies the migrated password. setPass keeps the same
            // pairing later.
            if (newProperties.containsKey("dbServerType") && newProperties.getProperty("dbServerType").equals("internal")) {
                newProperties.setProperty("mysql.host", "127.0.0.1");
                newProperties.setProperty("mysql.port", String.valueOf(3305));
                newProperties.setProperty("mysql.login", "root");
                newProperties.setProperty("mysql.pass", newProperties.getProperty("internal.pass"));
            }

            configOverwriteRequired = true;
        }

        // The whole new set is built before it is published, so readers that lock on this instance
        // never see a partly filled object.
        synchronized (this) {
            properties = newProperties;
        }

        if (configOverwriteRequired) {
            // The backup runs before the save, so the .bak file holds the previous contents.
            backupConfigurationFile();
            saveToCfg();
        }
    }

    public synchronized String getValue(String key) {
        return properties.getProperty(key);
    }

    public synchronized void setValue(String key, String value) {
        // No value (such as a password the server sent empty) leaves the key unset.
        if (value == null) {
            properties.remove(key);
            return;
        }
        properties.setProperty(key, value);
    }

    /**
     * Both a missing key and a value that is not a number give 0. Integer.parseInt throws on null
     * as well as on text such as "abc".
     */
    public synchronized int getValueInt(String key) {
        try {
            return Integer.parseInt(properties.getProperty(key));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * On a cache miss, the password for the current server type is decoded, and that call also
     * fills the cache.
     */
    public synchronized String getValuePass() {
        if (dbPlainPassword == null) {
            return getPass(getDbmsType());
        } else {
            return dbPlainPassword;
        }
    }

    /**
     * Writes the current properties over the file. The instance lock is held for the whole write,
     * so setValue calls made during it wait.
     */
    public synchronized void saveToCfg() {
        String cfgFileName = getFileName();
        File cfgFile = new File(cfgFileName);
        try {
            FileOutputStream os = new FileOutputStream(cfgFile);
            properties.store(os, "This file is generated by the admin-ui");
            os.close();
        } catch (Exception ex) {
            Common.logException(ex);
            Common.fatalErrorNoOwner(String.format(Common.getStr("DbUsersCfg.FailedToWriteDbUsersCfg"), cfgFileName));
        }
    }

    /**
     * Copies the file byte by byte into the ".bak" file, replacing any earlier backup. It does
     * nothing when the source is missing, not a regular file or unreadable. Every exception is
     * dropped, so a failed backup never stops the save that follows it in loadFromCfg.
     */
    public static void backupConfigurationFile() {
        try {
            File fromFile = new File(getFileName());
            File toFile = new File(getFileName() + ".bak");

            if (fromFile.exists() && fromFile.isFile() && fromFile.canRead()) {
                FileInputStream from = null;
                FileOutputStream to = null;
                try {
                    from = new FileInputStream(fromFile);
                    to = new FileOutputStream(toFile);
                    byte[] buffer = new byte[10000];
                    int bytesRead;

                    while ((bytesRead = from.read(buffer)) != -1)
                        to.write(buffer, 0, bytesRead);
                } finally {
                    if (from != null) try {
                        from.close();
                    } catch (IOException e) {
                    }
                    if (to != null) try {
                        to.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Any other value, including a missing key, maps to INTERNAL_MYSQL.
     */
    public SqlConnection.DbmsType getDbmsType() {
        String dbServerType = getValue("dbServerType");
        if ("mysql".equals(dbServerType))
            return SqlConnection.DbmsType.EXTERNAL_MYSQL;
        else if ("mssql".equals(dbServerType))
            return SqlConnection.DbmsType.EXTERNAL_MSSQL;
        else if ("postgres".equals(dbServerType))
            return SqlConnection.DbmsType.EXTERNAL_POSTGRES;
        else
            return SqlConnection.DbmsType.INTERNAL_MYSQL;
    }

    /**
     * For the three external types the name comes from the settings. For the internal type it
     * comes from ServiceCommon instead.
     */
    public String getServiceName(SqlConnection.DbmsType dbms) {
        if (dbms == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
            return getValue("mssql.serviceName");
        } else if (dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL) {
            return getValue("mysql.serviceName");
        } else if (dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
            return getValue("postgres.serviceName");
        } else {
            return ServiceCommon.getMysqlServiceName();
        }
    }

    /**
     * An external server counts as local only when its localService key is exactly "1". The
     * internal server always counts as local.
     */
    public boolean isLocalService(SqlConnection.DbmsType dbms) {
        if (dbms == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
            return "1".equals(getValue("mssql.localService"));
        } else if (dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL) {
            return "1".equals(getValue("mysql.localService"));
        } else if (dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
            return "1".equals(getValue("postgres.localService"));
        } else {
            return true;
        }
    }

    /**
     * Picks the stored password key for the given type. The decoded result is cached through the
     * first callback. The second callback checks it by opening a "TC-DB-MAIN" connection.
     */
    public String getPass(SqlConnection.DbmsType dbms) {
        String pass;
        if (dbms == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
            pass = getValue("mssql.pass");
        } else if (dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL) {
            pass = getValue("mysql.pass");
        } else if (dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
            pass = getValue("postgres.pass");
        } else {
            pass = getValue("internal.pass");
        }

        return decryptPass(pass,
                decryptedPass -> dbPlainPassword = decryptedPass,
                decryptedPass -> SqlConnection.createConnection(this, "TC-DB-MAIN", false));
    }

    /**
     * Tries the two encoded formats in order. onSuccess runs before test, so a value reaches the
     * cache even when the connection test then throws. A null input skips both checks, and null is
     * cached and returned.
     */
    private String decryptPass(String encryptedPass,
                               Consumer<String> onSuccess,
                               ThrowingConsumer<String,?> test) {
        String decryptedPass = encryptedPass;

        // Only values starting with "$" go through PassTools.dc. If that step or its test throws,
        // the failure is logged and the AES format check below still runs.
        if (encryptedPass != null && encryptedPass.startsWith("$")) {
            try {
                decryptedPass = PassTools.dc(encryptedPass);
                if (decryptedPass != null) {
                    // test password on old decoding method
                    onSuccess.accept(decryptedPass);
                    test.accept(decryptedPass);
                    return decryptedPass;
                }
            } catch (Exception e) {
                Common.log("Error validating a password decrypted by the old algorithm");
            }
        }
        // AES input must be uppercase hex whose length is at least 64 and a multiple of 32. A
        // 64-character string qualifies, but 48 or 80 characters do not.
        if (encryptedPass != null && encryptedPass.length() >= 64
                && encryptedPass.length() % 32 == 0
                && encryptedPass.matches("[0-9A-F]+")) {
            try {
                decryptedPass = PassTools.decryptPasswordWithAES(encryptedPass);
                if (decryptedPass != null) {
                    // test password on new (AES) decoding method
                    onSuccess.accept(decryptedPass);
                    test.accept(decryptedPass);
                    return decryptedPass;
                }
            } catch (Exception e) {
                Common.log("Error validating a password decrypted by the new (AES) algorithm");
            }
        } else {
            decryptedPass = encryptedPass;
        }

        // Reached when no decoded value passed its test, or the input was not in an encoded
        // format. The value is cached and returned without a connection test.
        onSuccess.accept(decryptedPass);
        return decryptedPass;
    }

    /**
     * The plain text is cached first, so getValuePass returns it at once and nothing is decoded
     * again. Only the encoded form goes into the properties.
     */
    public void setPass(String key, String pass) {
        dbPlainPassword = pass;
        setValue(key, PassTools.encryptPasswordWithAES(pass));

        // On the internal server, the internal password is mirrored into mysql.pass, matching the
        // pairing made during migration in loadFromCfg.
        if (getDbmsType() == SqlConnection.DbmsType.INTERNAL_MYSQL && key.equals("internal.pass")) {
            setValue("mysql.pass", PassTools.encryptPasswordWithAES(pass));
        }
    }

    /**
     * Unlike getServiceName, this returns null for an external server that is not marked as local
     * ("1"). The type is read here from the settings rather than passed in.
     */
    public String getDbServiceName() {
        String dbServerType = getValue("dbServerType");
        if ("mysql".equals(dbServerType)) {
            return "1".equals(getValue("mysql.localService")) ? getValue("mysql.serviceName") : null;
        } else if ("mssql".equals(dbServerType)) {
            return "1".equals(getValue("mssql.localService")) ? getValue("mssql.serviceName") : null;
        } else if ("postgres".equals(dbServerType)) {
            return "1".equals(getValue("postgres.localService")) ? getValue("postgres.serviceName") : null;
        } else {
            return ServiceCommon.getMysqlServiceName();
        }
    }

    /**
     * Produces text of the form DbUsersCfg[key=value,key=value], with values exactly as stored,
     * encoded passwords included. The order is whatever keySet returns.
     */
    @Override
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DbUsersCfg[");

        boolean first = true;
        for (Object keyObj : properties.keySet()) {
            String key = keyObj.toString();
            if (first) first = false;
            else sb.append(",");
            sb.append(key).append("=").append(properties.getProperty(key));
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * The next getValuePass call decodes the stored password again.
     */
    public void dropDbPlainPassword() {
        dbPlainPassword = null;
    }

    /**
     * Does nothing when the old name is absent. Otherwise it overwrites any value already held
     * under the new name.
     */
    private void changeParamName(Properties properties, String oldParamName, String newParamName) {
        if (properties.containsKey(oldParamName)) {
            properties.setProperty(newParamName, properties.getProperty(oldParamName));
            properties.remove(oldParamName);
        }
    }

    /**
     * Returns a separate copy of the key names, so later changes to the settings do not show up in
     * it. Every key is cast to String.
     */
    public Set<String> getKeys() {
        Set<String> keys = new HashSet<String>();
        for (Object key : properties.keySet()) {
            keys.add((String) key);
        }
        return keys;
    }
}
