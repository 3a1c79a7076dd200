/*
 * Immutable record of one log entry: time, status, short text and extended text. equals compares
 * all four fields, while hashCode uses only the time, which stays consistent because equal entries
 * share an equal time.
 */
package com.zennenia.tc.StatusManager;

import java.util.Date;

public class SmParamLog {
  private final Date time;
  private final SmStatus status;
  private final String text;
  private final String extText;

  SmParamLog(Date time, SmStatus status, String text, String extText) {
    this.time=time;
    this.status=status;
    this.text=text;
    this.extText=extText;
  }

  public Date getTime() {
    return time;
  }

  public SmStatus getStatus() {
    return status;
  }

  public String getText() {
    return text;
  }

  public String getExtText() {
    return extText;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj==null) return false;
    if (!(obj instanceof  SmParamLog)) return false;
    SmParamLog objImpl = (SmParamLog)obj;
    // Calls equals on this entry's time, text and extText, so those must be non-null here; status
    // is an enum and is compared by identity.
    return this.time.equals(objImpl.time) && this.status==objImpl.status && this.text.equals(objImpl.text) && this.extText.equals(objImpl.extText);
  }

  @Override
  public int hashCode() {
    return this.time.hashCode();
  }

  @Override
  public String toString() {
    return "SmParamLog[time="+time+",status="+status+",text="+text+",extText="+extText+"]";
  }

}
