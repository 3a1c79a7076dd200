/*
 * Document languages; each displays as its localized "DocLang."-prefixed string.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;

public enum DocLang
{
  EN, RU, AZ, BY, KZ, KG, TJ, UZ, UA;

  @Override
  public String toString()
  {
    return Common.getStr("DocLang."+name());
  }
}
