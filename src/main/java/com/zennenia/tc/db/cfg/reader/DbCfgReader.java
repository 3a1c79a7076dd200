/*
 * Contract for supplying a database's host, port, login, password and name.
 */
package com.zennenia.tc.db.cfg.reader;

public interface DbCfgReader {

  public String host();

  public Integer port();

  public String user();

  public String password();

  public String database();

}
