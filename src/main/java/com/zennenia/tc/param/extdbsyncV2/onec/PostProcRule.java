/*
 * Defines four post-processing rule kinds; toString renders each through Common.getStr with a key
 * ending in its constant name.
 */
package com.zennenia.tc.param.extdbsyncV2.onec;

import com.zennenia.tc.Common;

enum PostProcRule {
  NONE,
  METHOD,
  GLOBAL_FUNC,
  UUID;


  @Override public String toString()
  {
    return Common.getStr("onec.PostProcRule." + name());
  }
}
