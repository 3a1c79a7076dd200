/*
 * Contract for import caches that fill themselves from the database.
 */
package com.zennenia.tc.fileimport.model.core.cache;

import java.sql.SQLException;

public interface ImportCache {
  void load() throws SQLException;
}
