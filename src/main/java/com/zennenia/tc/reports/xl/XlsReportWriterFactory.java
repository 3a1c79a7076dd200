/*
 * Chooses between the plain XlsReportWriter and LoggedXlsReportWriter for each of the three
 * template sources, reading the XlsReportWriterLog configuration flag at every call.
 */
package com.zennenia.tc.reports.xl;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.reports.fw.ReportingException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class XlsReportWriterFactory
{
  private static boolean isLoggingOn()
  {
    // When the flag is on, each created writer records its calls to XlsReportWriter.log, which
    // TestRunXlsReportWriter can replay.
    return Configuration.get().getValueBoolean("XlsReportWriterLog");
  }
  public static XlsReportWriter createInstance(InputStream templateInput,OutputStream output) throws ReportingException
  {
    if(isLoggingOn())return new LoggedXlsReportWriter(templateInput,output);
    else return new XlsReportWriter(templateInput,output);
  }
  public static XlsReportWriter createInstance(URL templateURL,OutputStream output) throws ReportingException
  {
    if(isLoggingOn())return new LoggedXlsReportWriter(templateURL,output);
    else return new XlsReportWriter(templateURL,output);
  }
  public static XlsReportWriter createInstance(String reportName,OutputStream output) throws ReportingException
  {
    if(isLoggingOn())return new LoggedXlsReportWriter(reportName,output);
    else return new XlsReportWriter(reportName,output);
  }
}
