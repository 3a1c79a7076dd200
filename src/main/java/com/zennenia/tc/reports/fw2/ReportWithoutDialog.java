/*
 * Base class for reports that write a spreadsheet without a parameter dialog, with two output
 * modes sharing the writer fields. In interactive mode a subclass's generateReport calls xlsBegin
 * to create a temporary file and writer, writes through xlsWriter(), then calls xlsEnd to finish,
 * close and optionally open the file. In auto mode getReport calls xlsBeginAuto, which points the
 * writer at the caller's byte stream, then generateReport, then xlsEndAuto. progressProcess runs
 * generation and turns each failure into logging or report error handling.
 */
package com.zennenia.tc.reports.fw2;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.reports.xl.XlOutputStream;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *	Простой отчет без диалога. Конкретный отчет наследует его {@link #createReportParamPanel()} и {@link #execute(ReportParamPanel)}. 
 */
public abstract class  ReportWithoutDialog {

	private XlFile xlFile = null;

	private XlOutputStream xlsOutputStream = null;

	private XlReportWriter xlsWriter = null;

	private boolean isNeedConfirm = true;

	public ReportWithoutDialog() {
		this(Common.getStr("report.progressTitle"));
	}

	public ReportWithoutDialog(String title) {
	}
	public static Process proc = null;
	
	/**
	 * Set only by xlsBeginAuto; once it is true, xlsBegin and xlsEnd return at once, so a
	 * subclass's own calls do not replace the auto-mode writer.
	 */
	protected boolean isAuto = false; 
	protected void xlsBegin(String reportName) throws ReportingException {
		if(isAuto) return;
		// A null result from the temporary file creation becomes a ReportingException before any
		// stream is opened.
		xlFile = XlFile.createTmp("tc-tmp", true);

		if (xlFile == null)
			throw new ReportingException("Failed to create file.");

		try {
			xlsOutputStream = xlFile.getOutputStream();
		} catch (IOException e) {
			throw new ReportingException(e.getMessage());
		}

		xlsWriter = XlReportWriterFactory.createInstance(reportName,
				xlsOutputStream);

		// Sets a row callback that does nothing.
		xlsWriter.setCallback(rownum -> {});
	}
	protected void xlsBeginAuto(String sReportName, ByteArrayOutputStream baos) throws ReportingException
	{
		isAuto = true;
		xlsWriter = XlReportWriterFactory.createInstance(sReportName, new XlOutputStream(baos));
	}
	/**
	 * @param bOpenResult если true -- откроет файл с результатами в MS Excel
	 */
	protected void xlsEnd(boolean bOpenResult) throws IOException, ReportingException {
		if(isAuto)
		{
			return;
		}
		// The writer is ended before the stream is closed so its final output reaches the file.
		// The fields are cleared afterwards, and the file is opened only when bOpenResult is true.
		xlsWriter.end();
		xlsOutputStream.close();
		xlsWriter = null;
		xlsOutputStream = null;
		if(bOpenResult)
			xlFile.open();
		xlFile= null;
	}
	protected void xlsEndAuto() throws ReportingException
	{
		// Returns early when no writer exists, so a second call does nothing.
		if(xlsWriter == null) return;
		xlsWriter.end();
		xlsWriter = null;
	}
	protected void xlsFree()
	{
		xlsWriter = null;
		xlsOutputStream = null;
		xlFile = null;
	}
	/**
	 * Excel Writer.
	 */
	protected XlReportWriter xlsWriter() {
		return xlsWriter;
	}
	/**
	 * Execute Progress Runnable.
	 */
	protected void progressProcess() {
		try {
			generateReport();
		} catch (XlReportWriter.EndRequest endRequest) {
			try {
				xlsEnd(true);
			} catch (ReportingException e) {
				Common.logException(e);
	
			} catch (IOException e) {
				Common.logException(e);
			}
			
		} catch(ReportingException e)
		{
			Reporter.handleReportingException(e);
		}
		catch (IOException e) {
			
			Common.logException(e);
			e.printStackTrace();
		} catch(Exception e)
		{
			Common.logException(e);
			e.printStackTrace();
		} finally {
			
			// Runs after every outcome, so the writer reference never survives a run.
			xlsWriter = null;
		}
	}
	/**
	 * Generate Excel Report. Instances should implement this method.
	 */
	protected abstract void generateReport() throws Exception;

	public abstract ReportParamPanel createReportParamPanel();
	
	public abstract void execute(ReportParamPanel panel);
	
	/**
	 * Записывает готовый xls с отчетом в переданный поток.
	 * @param report -- имя отчета
	 * @param baos -- поток для результата
	 */
	public void getReport(String report, ByteArrayOutputStream baos) throws Exception
	{
		// Order matters: the writer must exist before generateReport writes into it, and ending it
		// afterwards completes the output in baos.
		xlsBeginAuto(report, baos);
		generateReport();
		xlsEndAuto();
	}
}
