/*
 * Runs a report inside a progress dialog and writes its rows to a spreadsheet through an
 * XlReportWriter. In interactive mode, xlsBegin creates a temporary file, the subclass's
 * generateReport writes rows through xlsWriter(), and xlsEnd finishes the file and can open it. In
 * auto mode, getReport sends the same output into a caller-supplied byte buffer instead. A per-row
 * callback keeps the dialog title showing progress and can stop the export with EndRequest, which
 * progressProcess treats as a normal finish.
 */
package com.zennenia.tc.reports.fw2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlCfg;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.reports.xl.XlOutputStream;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.SwingUtilities;

public abstract class Report extends ProgressDialog {
	private XlFile xlFile = null;
	private XlOutputStream xlsOutputStream = null;
	private XlReportWriter xlsWriter = null;

	public static Process proc = null;

	/**
	 * Set only by xlsBeginAuto; once true, xlsBegin and xlsEnd return immediately, so a subclass
	 * can call them unchanged in both modes.
	 */
	protected boolean isAuto=false;

	protected static final int MAXIMUM_ROWS = XlCfg.getType().getMaxRowsForFormat();
	protected static final int WARNING_MANY_ROWS = 100_000;

	public Report() {
		this(Common.getStr("report.progressTitle"));
	}

	public Report(String pTitle) {
		super(MainWindow.get(), pTitle);
	}

	
	protected void xlsBegin(String sReportName) throws ReportingException {
		if(isAuto)
			return;
		xlFile=XlFile.createTmp("tc-tmp",true);
		if(xlFile==null)
			throw new ReportingException("Failed to create file.");
		try {
			xlsOutputStream=xlFile.getOutputStream();
		} catch (IOException e) {
			throw new ReportingException(e.getMessage());
		}
		xlsWriter=XlReportWriterFactory.createInstance(sReportName,xlsOutputStream);
		// The title is captured once, before any update, so each progress update appends to the
		// original title rather than to the previous update's text.
		String title = getTitle();
		xlsWriter.setCallback(row -> {
			rowCallbackTitleUpdate(row, title);
			rowCallbackValidateRowsCount(row);
		});
	}

	private long lastUpdate;

	/**
	 * At exactly WARNING_MANY_ROWS the user is asked whether to continue, and declining ends the
	 * export. At row MAXIMUM_ROWS - 1 the export stops unconditionally with a notice.
	 */
	private void rowCallbackValidateRowsCount(final long row) throws XlReportWriter.EndRequest {
		if( row == WARNING_MANY_ROWS &&
				!Common.askConfirm(Report.this,
						Common.getStr("XlReportWriter.ManyRowsWarning")))
			throw new XlReportWriter.EndRequest();
		if(row+1 == MAXIMUM_ROWS) {
			Common.info(Report.this, Common.getStr("XlReportWriter.MaximumRowsWarning"));
			throw new XlReportWriter.EndRequest();
		}
	}

	protected void rowCallbackTitleUpdate(final long row, String title) {
		long currentTime = System.currentTimeMillis();
		// Updates are throttled to one per 100 ms. Because lastUpdate starts at 0, the first row
		// always updates. The two threshold rows force an update so the count is current when a
		// prompt appears.
		if(currentTime - lastUpdate > 100 || row==WARNING_MANY_ROWS || row + 1 == MAXIMUM_ROWS) {
			SwingUtilities.invokeLater(() -> setTitle(title + " - " + Common.getStr("XlReportWriter.RowsExported") + " " + row));
			lastUpdate = currentTime;
		}
	}

	/**
	 * No temporary file is created; output goes straight into the caller's buffer through a new
	 * XlOutputStream.
	 */
	protected void xlsBeginAuto(String sReportName,ByteArrayOutputStream xBAOS) throws ReportingException {
		isAuto=true;
		xlsWriter=XlReportWriterFactory.createInstance(sReportName,new XlOutputStream(xBAOS));
	}
	protected void xlsEnd(boolean bOpenResult) throws IOException, ReportingException {
		if(isAuto) return;
		// The writer is ended before the stream is closed so its final data is flushed into the
		// file; the file is opened only after it is closed.
		xlsWriter.end();
		xlsOutputStream.close();
		xlsWriter=null;
		xlsOutputStream=null;
		if(bOpenResult)
			xlFile.open();
		xlFile=null;
	}

	protected void xlsEndAuto() throws ReportingException
	{
		// The null check makes a second call a no-op.
		if(xlsWriter==null)
			return;
		xlsWriter.end();
		xlsWriter=null;
	}

	protected void xlsFree()
	{
		// Only drops the references; it neither ends the writer nor closes the stream.
		xlsWriter=null;
		xlsOutputStream=null;
		xlFile=null;
	}

	protected XlReportWriter xlsWriter()
	{
		return xlsWriter;
	}

	@Override
	protected void progressProcess() {
		try {
			generateReport();
		} catch(XlReportWriter.EndRequest xe) {
			try {
				xlsEnd(true);
			} catch (ReportingException | IOException xE) {
				Common.logException(xE);
			}
		} catch(ReportingException xE) {
			Reporter.handleReportingException(xE);
		} catch(IOException xE)	{			
			Common.logException(xE);
			xE.printStackTrace();
			setTextFieldVisible(true);
			addLogLine(Common.getStr("Reporter.IOExceptionError", xE.toString()));
			setCloseAfterCompletion(false);
		} catch(Exception xE) {
			Common.logException(xE);
			xE.printStackTrace();
			setTextFieldVisible(true);
			addLogLine(Common.getStr("Reporter.ExceptionError", xE.toString()));
			setCloseAfterCompletion(false);
		} finally {
			xlsWriter=null;
		}
	}
	
	abstract protected void generateReport() throws Exception;
	public abstract ReportParamPanel createReportParamPanel();
	public abstract void execute(ReportParamPanel panel);
	/**
	 * Exceptions from generateReport propagate to the caller, and xlsEndAuto is then skipped.
	 */
	public void getReport(String report,ByteArrayOutputStream baos) throws Exception {
		xlsBeginAuto(report,baos);
			generateReport();
		xlsEndAuto();
	}
}
