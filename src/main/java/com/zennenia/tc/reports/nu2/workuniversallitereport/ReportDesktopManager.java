/*
 * Builds a report through the given provider and opens the returned XlFile. Any database, I/O or
 * log parsing failure during generation propagates out of execute, and open is reached only after
 * generation returns.
 */
package com.zennenia.tc.reports.nu2.workuniversallitereport;

import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.reports.ReportProvider;
import com.zennenia.tc.reports.xl.XlFile;

import java.io.IOException;
import java.sql.SQLException;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class ReportDesktopManager {

  private final ReportProvider reportProvider;

  public ReportDesktopManager(ReportProvider reportProvider) {
    this.reportProvider = reportProvider;
  }

  public void execute() throws SQLException, IOException, DbLogParser.DbLogParserException {
    XlFile xlFile;
    xlFile = reportProvider.generateReport();
    xlFile.open();
  }
}
