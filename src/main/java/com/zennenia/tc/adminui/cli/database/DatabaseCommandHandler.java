/*
 * Holds the single DbUsersCfg that all database sub-commands share, and groups those sub-commands
 * under the "Database" console command. The static block loads the config and initializes
 * SqlConnectionFactory from it when the class is first used. The static helpers change a key,
 * re-initialize the factory and, except setTempConfigValue, save the file. Most keys are prefixed
 * with the current DBMS's config type name, so "login" becomes "<typeName>.login". The constructor
 * registers the sub-handlers and adds five more only on Windows.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.adminui.cli.BaseConsoleLineHandler;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.web.WebService;

public class DatabaseCommandHandler extends BaseConsoleLineHandler implements CommandHandler {

    /**
     * This is shared mutable state: the sub-handlers read and change it directly, so a change made
     * by one command is seen by all the others.
     */
    public static final DbUsersCfg config;

    static {
        config = new DbUsersCfg();
        reloadConfig();
    }

    /**
     * Reloading from disk drops any unsaved in-memory edits, such as those made by
     * setTempConfigValue.
     */
    static void reloadConfig() {
        config.loadFromCfg();
        SqlConnectionFactory.init(config);
    }

    static boolean serverDbIsWorking() {
        // For any DBMS type other than internal MySQL this returns false without asking
        // ServiceMonitor.
        if (config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            return ServiceMonitor.get().getDbState().getState().equals(ServiceState.State.SERVICE_RUNNING);
        } else {
            return false;
        }
    }

    static void setConfigValue(String key, String value) {
        String configName = SqlConnectionFactory.getDbmsType().getConfigTypeName();
        // Only the "pass" key goes through setPass; every other key is stored with setValue.
        if (key.equals("pass")) {
            config.setPass(configName + "." + key, value);
        } else {
            config.setValue(configName + "." + key, value);
        }
        try {
            config.saveToCfg();
            SqlConnectionFactory.init(config);
        } catch (Exception e) {
            config.loadFromCfg();
            throw e;
        }
    }

    /**
     * Changes the config in memory only and re-initializes the factory without saving. The value
     * lasts until the next loadFromCfg, for example through reloadConfig.
     * InitDatabaseCommandHandler uses it to apply the login and password it reads.
     */
    public static void setTempConfigValue(String key, String value) {
        String configName = SqlConnectionFactory.getDbmsType().getConfigTypeName();
        if (key.equals("pass")) {
            config.setPass(configName + "." + key, value);
        } else {
            config.setValue(configName + "." + key, value);
        }
        try {
            SqlConnectionFactory.init(config);
        } catch (Exception e) {
            config.loadFromCfg();
            throw e;
        }
    }

    static void setServiceDbName(WebService service, String newName) {
        // The key is the service name plus ".database", with no DBMS prefix.
        config.setValue(service.getName() + ".database", newName);
        try {
            config.saveToCfg();
            SqlConnectionFactory.init(config);
        } catch (Exception e) {
            config.loadFromCfg();
            throw e;
        }
    }

    static String getConfigValue(String key) {
        String configName = SqlConnectionFactory.getDbmsType().getConfigTypeName();
        return config.getValue(configName + "." + key);
    }

    static void setDbType(String value) {
        // The factory is initialized before saving and there is no rollback. If init throws, the
        // new type stays in memory and is not saved.
        config.setValue("dbServerType", value);
        SqlConnectionFactory.init(config);
        config.saveToCfg();
    }

    public DatabaseCommandHandler() {
        // Re-reads the file, so creating this handler drops any in-memory edits to the shared
        // config.
        config.loadFromCfg();

        commandHandlerList.add(new ChangeDatabaseTypeCommandHandler());
        commandHandlerList.add(new ChangeDatabaseHostCommandHandler());
        commandHandlerList.add(new ChangeDatabasePortCommandHandler());
        commandHandlerList.add(new ChangeDatabaseLoginCommandHandler());
        commandHandlerList.add(new ChangeDatabaseNameCommandHandler());
        commandHandlerList.add(new ChangeDatabaseSchemaCommandHandler());
        commandHandlerList.add(new ChangeDatabasePasswordCommandHandler());

        // The next five handlers are registered only when the OS is Windows.
        if (Common.getOsType().equals(OsType.WINDOWS)) {
            commandHandlerList.add(new BinaryLogCommandHandler());
            commandHandlerList.add(new StartDatabaseServerCommandHandler());
            commandHandlerList.add(new StopDatabaseServerCommandHandler());
            commandHandlerList.add(new ImportDatabaseCommandHandler());
            commandHandlerList.add(new ExportDatabaseCommandHandler());
        }
        commandHandlerList.add(new DatabaseTestStateCommandHandler());
        commandHandlerList.add(new InitDatabaseCommandHandler());
        commandHandlerList.add(new ResetDatabaseCommandHandler());
        commandHandlerList.add(new UpdateDatabaseCommandHandler());
        commandHandlerList.add(new ChangeNameServiceDatabaseCommandHandler());
        commandHandlerList.add(new ChangeServiceSchemaCommandHandler());
    }

    @Override
    public String getHelp() {
        return "\"Database\" for change database settings";
    }

    @Override
    public String getCommand() {
        return "Database";
    }
}
