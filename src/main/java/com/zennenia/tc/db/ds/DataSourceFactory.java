/*
 * Builds JDBC DataSources for MySQL, MSSQL (jTDS) and Postgres from one fixed set of host, port,
 * user, password and database values given at construction. The internal and external MySQL
 * builders share createMySqlDs and differ only in the optional named-pipe transport. Client app
 * types also get a connect timeout read from Globals, which defaults to 15.
 */
package com.zennenia.tc.db.ds;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.AppTypeHolder.AppType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.MysqlHelper;
import com.mysql.cj.jdbc.MysqlDataSource;
import com.mysql.cj.protocol.NamedPipeSocketFactory;

import java.sql.SQLException;

import javax.sql.DataSource;

import net.sourceforge.jtds.jdbc.Driver;
import net.sourceforge.jtds.jdbcx.JtdsDataSource;

import org.postgresql.ds.PGSimpleDataSource;

public class DataSourceFactory {

  private final String host;
  private final Integer port;
  private final String user;
  private final String password;
  private final String database;

  public DataSourceFactory(String host, Integer port, String user, String password, String database) {
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
    this.database = database;
  }

  public DataSource createInternalMySqlDs() throws SQLException {
    MysqlDataSource ds = createMySqlDs();
    // When MysqlHelper asks for a named pipe, the socket factory is swapped and the pipe path is
    // built from its name, so a name p gives \\.\pipe\p.
    if (MysqlHelper.get().useNamedPipe()) {
      // Use named pipe
      ds.setSocketFactory(NamedPipeSocketFactory.class.getName());
      ds.getProperty("namedPipePath")
          .setValue(String.format("\\\\.\\pipe\\%s", MysqlHelper.get().getNamedPipeName()));
    }
    return ds;
  }

  public DataSource createExternalMySqlDs() throws SQLException {
    return createMySqlDs();
  }

  public DataSource createMsSqlDs(String instance, boolean isNamedPipe, boolean isSimpleAuth) {
    JtdsDataSource ds = new JtdsDataSource();
    ds.setServerType(Driver.SQLSERVER);
    ds.setServerName(host);
    ds.setDatabaseName(database);
    // A port of 0 means no explicit port: the driver default is kept and a non-empty instance name
    // may be set instead, while with a non-zero port the instance is ignored.
    if (port != 0) {
      ds.setPortNumber(port);
    }
    if (port == 0 && !(instance == null || instance.isEmpty())) {
      ds.setInstance(instance);
    }
    if (isNamedPipe) {
      ds.setNamedPipe(true);
    }
    // Without simple auth, no user or password is set on the data source.
    if (isSimpleAuth) {
      ds.setUser(user);
      ds.setPassword(password);
    }

    return ds;
  }

  public DataSource createPostgresDs(String schema) {

    boolean isAdminUI = (AppTypeHolder.getAppType() == AppType.ADMIN_UI ||
            AppTypeHolder.getAppType() == AppType.ADMIN_UI_CMD);

    PGSimpleDataSource ds = new PGSimpleDataSource();
    ds.setServerNames(new String[] {host});
    ds.setPortNumbers(new int[] {port});
    ds.setDatabaseName(database);
    ds.setCurrentSchema(schema);
    ds.setUser(user);
    ds.setPassword(password);
    if (AppTypeHolder.getAppType() == AppType.CLIENT) {
      // Postgres takes this timeout in seconds, so the stored value, 15 unless set, is used as it
      // is.
      int connectTimeout = Globals.get()
          .computeIfAbsentInt("CONNECT_TIMEOUT", () -> 15);
      ds.setConnectTimeout(connectTimeout);
    }
    // The application name tells admin UI connections apart from client ones on the server side.
    ds.setApplicationName(isAdminUI? "Nordlys AdminUI" : "Nordlys Client");
    return ds;
  }

  private MysqlDataSource createMySqlDs() throws SQLException {
    MysqlDataSource ds = new MysqlDataSource();
    ds.setDatabaseName(database);
    ds.setCacheServerConfiguration(true);
    ds.setCharacterEncoding("UTF-8");
    ds.setContinueBatchOnError(false);
    ds.setServerName(host);
    ds.setPort(port);
    ds.setUser(user);
    ds.setPassword(password);
    if (AppTypeHolder.getAppType() == AppType.CLIENT) {
      int connectTimeout = Globals.get()
          .computeIfAbsentInt("CONNECT_TIMEOUT", () -> 15);
      // MySQL expects milliseconds here, so the default of 15 seconds becomes 15000.
      ds.setConnectTimeout(connectTimeout * 1000);
      ds.setUseCompression(true);
    }

    return ds;
  }
}
