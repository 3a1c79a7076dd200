/*
 * Lists the recognition engines, each displayed through a localized string keyed by its constant
 * name.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;

public enum RecognitionComponents
{ 
  ABBYY, CONTENT_AI,COGNITIVE,REGULA,SMART_IDREADER;

  @Override
  public String toString()
  {
    return Common.getStr("RecognizeEditTab.RecognitiionEngines." + this.name());
  }
}
