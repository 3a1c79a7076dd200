package com.zennenia.tc.docrecog;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.platform.abbyyapi.AbbyyImpl;

public class AbbyyLib
{
  /**
   * Read once when the class loads; a configuration change after that has no effect until restart.
   */
  private static boolean oldBehavior = Configuration.get().getValueBoolean("AbbyyCloseEnabled");

  static private long initResult = -1L;
  static private boolean initDone = false;


  // Unless the old behavior is enabled, the library is initialized once and the result is cached
  static long init()
  {
    if (oldBehavior)
    {
      return AbbyyImpl.init();
    }
    else
    {
      if (initDone)
        return initResult;
      else
      {
        initResult = AbbyyImpl.init();
        initDone = true;
        return initResult;
      }
    }
  }

  /**
   * Does nothing unless the old behavior is enabled, so in cached mode the library stays
   * initialised.
   */
  static void close()
  {
    if (oldBehavior)
    {
       AbbyyImpl.close();
    }
  }
}
