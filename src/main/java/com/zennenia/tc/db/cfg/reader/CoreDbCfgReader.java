/*
 * Resolves connection settings for one database from a DbUsersCfg, choosing per DBMS type which
 * config key to read or which built-in value to use. Each getter switches on cfg.getDbmsType() on
 * its own, so the reader holds no state beyond the config, the given database name and the
 * type-dependence flag. For internal MySQL the host and port also depend on the running
 * application type, read from AppTypeHolder on each call. Unsupported types go to
 * Common.fatalErrorNoOwner, and null is returned if that call returns.
 */
package com.zennenia.tc.db.cfg.reader;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.AppTypeHolder.AppType;
import com.zennenia.tc.Common;
import com.zennenia.tc.Main;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.server.ServerConnectionConfigurationProvider;

public class CoreDbCfgReader implements DbCfgReader {

  private final DbUsersCfg cfg;
  private final String dbName;
  private final boolean isDbmsTypeDepend;

  public CoreDbCfgReader(DbUsersCfg cfg, String dbName) {
    this.cfg = cfg;
    this.dbName = dbName;
    // The two-argument form always makes database() depend on the DBMS type.
    this.isDbmsTypeDepend = true;
  }

  public CoreDbCfgReader(DbUsersCfg cfg, String dbName, boolean isDbmsTypeDepend) {
    this.cfg = cfg;
    this.dbName = dbName;
    this.isDbmsTypeDepend = isDbmsTypeDepend;
  }

  @Override
  public String host() {
    switch (cfg.getDbmsType()) {
      case INTERNAL_MYSQL:
        // Admin UI apps reach the internal MySQL over loopback; every other app type uses the host
        // of the configured server connection.
        return (AppTypeHolder.getAppType() == AppType.ADMIN_UI ||
                AppTypeHolder.getAppType() == AppType.ADMIN_UI_CMD) ?
                "127.0.0.1" :
                ServerConnectionConfigurationProvider.getServerConfiguration().getServerHost();

      case EXTERNAL_MYSQL:
        return cfg.getValue("mysql.host");

      case EXTERNAL_MSSQL:
        return cfg.getValue("mssql.host");

      case EXTERNAL_POSTGRES:
        return cfg.getValue("postgres.host");

      default:
        Common.fatalErrorNoOwner("Unsupported db type: " + cfg.getDbmsType());
    }
    return null;
  }

  @Override
  public Integer port() {
    switch (cfg.getDbmsType()) {
      case INTERNAL_MYSQL:
        // Admin UI apps and report mode use the fixed port 3305; everything else reads
        // internal.port from the config.
        return (AppTypeHolder.getAppType() == AppType.ADMIN_UI ||
                AppTypeHolder.getAppType() == AppType.ADMIN_UI_CMD ||
                Main.isActionReportMode) ?
                3305 :
                cfg.getValueInt("internal.port");

      case EXTERNAL_MYSQL:
        return cfg.getValueInt("mysql.port");

      case EXTERNAL_MSSQL:
        return cfg.getValueInt("mssql.port");

      case EXTERNAL_POSTGRES:
        return cfg.getValueInt("postgres.port");

      default:
        Common.fatalErrorNoOwner("Unsupported db type: " + cfg.getDbmsType());
    }
    return null;
  }

  @Override
  public String user() {
    switch (cfg.getDbmsType()) {
      case INTERNAL_MYSQL:
        return "root";

      case EXTERNAL_MYSQL:
        return cfg.getValue("mysql.login");

      case EXTERNAL_MSSQL:
        return cfg.getValue("mssql.login");

      case EXTERNAL_POSTGRES:
        return cfg.getValue("postgres.login");

      default:
        Common.fatalErrorNoOwner("Unsupported db type: " + cfg.getDbmsType());
    }
    return null;
  }

  @Override
  public String password() {
    switch (cfg.getDbmsType()) {
      case INTERNAL_MYSQL:
      case EXTERNAL_MYSQL:
      case EXTERNAL_MSSQL:
      case EXTERNAL_POSTGRES:
        // Every supported type shares one password lookup, unlike host, port and user, which read
        // type-specific keys.
        return cfg.getValuePass();

      default:
        Common.fatalErrorNoOwner("Unsupported db type: " + cfg.getDbmsType());
    }
    return null;
  }

  @Override
  public String database() {
    // When type-dependent, both MySQL types use the given name, while MSSQL and Postgres always
    // read the name from the config and ignore dbName.
    if (isDbmsTypeDepend) {
      switch (cfg.getDbmsType()) {
        case INTERNAL_MYSQL:
        case EXTERNAL_MYSQL:
          return dbName;

        case EXTERNAL_MSSQL:
          return cfg.getValue("mssql.database");

        case EXTERNAL_POSTGRES:
          return cfg.getValue("postgres.database");

        default:
          Common.fatalErrorNoOwner("Unsupported db type: " + cfg.getDbmsType());
      }
    } else {
      // Postgres falls back to the configured database when no name is given
      switch (cfg.getDbmsType()) {
        case EXTERNAL_POSTGRES:
          if(dbName == null){
            return cfg.getValue("postgres.database");
          }
        // A non-null Postgres name falls through to here, so it and every other type get dbName as
        // given, even when it is null.
        default:
          return dbName;
      }
    }
    return null;
  }
}
