/*
 * Opens a sound's audio data by reading the DATA column of the IND_SOUNDS row with the given id,
 * using a pooled SQL connection.
 */
package com.zennenia.tc.param.ind.utils;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IndSndInputStreamFactory implements IndicationSound.InputStreamFactory {

  public final int mSoundId;

  public IndSndInputStreamFactory(int soundId) {
    mSoundId = soundId;
  }

  @Override
  public InputStream openStream() throws IOException {
    SqlConnection connection = SqlPool.alloc();
    // When no pooled connection is available the result is a null stream, not an exception, so
    // callers must check for null.
    if(connection == null)
      return null;
    try {

      ResultSet result = connection.query("SELECT DATA FROM IND_SOUNDS WHERE ID=?", mSoundId);
      result.next();
      byte[] value = result.getBytes("DATA");
      if (value == null)
        throw new IOException("Value of sound id " + mSoundId + " in table IND_SOUNDS, column DATA is SQL NULL");
      // The bytes are already held in a byte array, so the stream stays usable after the
      // connection is released below. SQL errors surface as IOException.
      return new ByteArrayInputStream(value);
    }
    catch (SQLException e) {
      throw new IOException(e);
    }
    finally {
      SqlPool.release(connection);
    }
  }
}
