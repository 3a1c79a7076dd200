/*
 * Wraps XlsReportWriter so that each writer call is also written as a tab-separated line to
 * XlsReportWriter.log in the working directory. Each constructor opens the log only after the
 * parent constructor succeeds. Each overridden call forwards to the parent, then logs the call
 * name, its arguments and any ReportingException. end() closes the log. TestRunXlsReportWriter
 * reads these lines back to replay a report.
 */
package com.zennenia.tc.reports.xl;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw.ReportingException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

public class LoggedXlsReportWriter extends XlsReportWriter
{
  /**
   * Null before openLog and after closeLog; log() skips writing while it is null, so calls made
   * after end() are not recorded.
   */
  private PrintStream m_xLogStream=null;
  /*package*/ LoggedXlsReportWriter(InputStream templateInput,OutputStream output) throws ReportingException
  {
    super(templateInput,output);
    openLog();
    log("XlsReportWriter\t<InputStream>\t<OutputStream>");
  }
  /*package*/ LoggedXlsReportWriter(URL templateURL,OutputStream output) throws ReportingException
  {
    super(templateURL,output);
    openLog();
    log("XlsReportWriter\t"+templateURL.toString()+"\t<OutputStream>");
  }
  /*package*/ LoggedXlsReportWriter(String reportName,OutputStream output) throws ReportingException
  {
    super(reportName,output);
    openLog();
    log("XlsReportWriter\t"+reportName+"\t<OutputStream>");
  }
  @Override public void setColumnState(String columnName,boolean isAvailable) throws ReportingException
  {
    try
    {
      super.setColumnState(columnName,isAvailable);
    }
    catch (ReportingException e)
    {
      // A failure here is only logged and not rethrown, so the caller carries on as if the column
      // state had been set.
      log("setColumnState\t"+columnName+"\t"+isAvailable+"\t"+e);
      return;
    }
    log("setColumnState\t"+columnName+"\t"+isAvailable);
  }
  @Override public void beginRow(String rowName) throws ReportingException, EndRequest
  {
    try
    {
      super.beginRow(rowName);
    }
    catch (ReportingException e)
    {
      log("beginRow\t"+rowName+"\t"+e);
      throw e;
    }
    log("beginRow\t"+rowName);
  }
  @Override public void endRow() throws ReportingException
  {
    try
    {
      super.endRow();
    }
    catch (ReportingException e)
    {
      log("endRow\t"+e);
      throw e;
    }
    log("endRow");
  }
  @Override public void setValue(String fieldName,String value) throws ReportingException
  {
    try
    {
      super.setValue(fieldName,value);
    }
    catch (ReportingException e)
    {
      // The value is logged as hex of its bytes, which the replay turns back into a string with
      // decodeStr.
      log("setValue\t"+fieldName+"\t"+Common.binToHex(Common.strToBytes(value))+"\t"+e);
      throw e;
    }
    log("setValue\t"+fieldName+"\t"+Common.binToHex(Common.strToBytes(value)));
  }
  @Override public void end() throws ReportingException
  {
    try
    {
      super.end();
    }
    catch (ReportingException e)
    {
      log("end\t"+e);
      // The log is closed on both paths, so the file is flushed even when the final write fails.
      closeLog();
      throw e;
    }
    log("end");
    closeLog();
  }
  @Override public boolean isRowAvailable(String rowName)
  {
    boolean r=super.isRowAvailable(rowName);
    log("isRowAvailable\t"+rowName+"\t"+r);
    return r;
  }
  private void openLog() throws ReportingException
  {
    try
    {
      // Opening by file name truncates any existing log, so each new logged writer replaces the
      // previous record.
      m_xLogStream=new PrintStream("XlsReportWriter.log");
    }
    catch (Exception xE)
    {
      throw new ReportingException("Failed to create log file");
    }
  }
  private void closeLog() throws ReportingException
  {
    if (m_xLogStream==null)
    {
      return;
    }
    try
    {
      m_xLogStream.flush();
      m_xLogStream.close();
      m_xLogStream=null;
    }
    catch (Exception xE)
    {
      throw new ReportingException("Failed to close log file");
    }
  }
  private void log(String s)
  {
    if (m_xLogStream==null)
    {
      return;
    }
    m_xLogStream.println(s);
  }
}
