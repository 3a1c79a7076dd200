/*
 * Checked exception for report failures that also carries whether its message is meant to be
 * shown; the one-argument constructor sets that flag to true.
 */
package com.zennenia.tc.reports.fw;

public class ReportingException extends Exception {

  protected boolean showMessage;

  public ReportingException(String sMessage) {
    super(sMessage);
    this.showMessage = true;
  }

  public ReportingException(String sMessage, boolean bShowMessage) {
    super(sMessage);
    this.showMessage = bShowMessage;
  }

  public final boolean getShowMessage() {
    return showMessage;
  }

}
