/*
 * Exports each item held by DataHolder into an Excel file built from a bundled .xls template, and
 * shows the progress in a cancellable dialog. progressProcess sets up a writer over a temporary
 * file and calls writeRow once per item, in index order. It then ends the writer, closes the
 * stream and passes the file to the Windows command shell to open. Any exception is added to the
 * dialog log as a formatted message and turns off close-after-completion.
 */
package com.zennenia.tc.misc.simonsvossclub2.tabs;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.misc.simonsvossclub2.base.DataHolder;
import com.zennenia.tc.misc.simonsvossclub2.base.DataItem;
import com.zennenia.tc.reports.xl.XlsReportWriter;
import com.zennenia.tc.reports.xl.XlsReportWriterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.swing.JFrame;

public class XlsExporter extends ProgressDialog {
	
	public XlsExporter(JFrame owner) {
		super(owner,Common.getStr("SimonsVossClub2.XlsExporter.Title"));
		setCancelable(true,null);
    setTextFieldVisible(true);
		setCloseAfterCompletion(true);
	}

	@Override
	protected void progressProcess() {
		int count;
		XlsReportWriter xXlsReportWriter;
    File xFile;
    FileOutputStream xOutputStream;
		
		try {
			URL xUrl; 
			
			// The template comes from the classpath. The output goes to a new temporary file that
			// is deleted when the JVM exits.
			xUrl=getClass().getClassLoader().getResource("resources/reports/misc_simonsvossclub2.xls");
			xFile=File.createTempFile("tc-tmp",".xls");
			xFile.deleteOnExit();
			xOutputStream=new FileOutputStream(xFile);
			xXlsReportWriter=XlsReportWriterFactory.createInstance(xUrl,xOutputStream);
		} catch (Exception e) {
			// If setup fails, nothing is written and the progress jumps straight to 100.
			setCloseAfterCompletion(false);
			addLogLine(String.format(Common.getStr("SimonsVossClub2.XlsExporter.ErrorWithException"),e.toString()));
			setProgressValue(100.0);
			return;
		}
		
		// The count is read once, and each pass fetches its item by index.
		count=DataHolder.get().getCount();
		for (int idx=0; idx<count; idx++) {
			DataItem dataItem;

			// Progress is set before each row, so 4 items show 0, 25, 50 and 75, and 100 only
			// after the loop; cancellation is checked at the same point.
			setProgressValue(100.0*idx/count);
			if (toBeTerminated()) {
				return;
			}
			
			dataItem=DataHolder.get().getItem(idx);
			// Stops the export at the first failed row; writeRow has already logged the error.
			if (!writeRow(xXlsReportWriter,dataItem)) return; 
		}
			
		setProgressValue(100.0);
		try {
			xXlsReportWriter.end();
			xOutputStream.close();
      // open the generated file with the associated application
      ProcessBuilder pb=new ProcessBuilder("cmd.exe","/C","\""+xFile.toString()+"\"");
      pb.start();
		} catch (Exception e) {
			setCloseAfterCompletion(false);
			addLogLine(String.format(Common.getStr("SimonsVossClub2.XlsExporter.ErrorWithException"),e.toString()));
			return;
		}
	}

	private boolean writeRow(XlsReportWriter xXlsReportWriter, DataItem dataItem) {
		try {
			xXlsReportWriter.beginRow("ROW");

			{
				// Builds the access level text and appends the penalty only when it is active,
				// giving either "level" or "level, penalty".
				StringBuffer al=new StringBuffer();
				
				al.append(dataItem.getAccessLevel().toString());
				if (dataItem.getAccessLevelPenalty().isActive()) {
					al.append(", ").append(dataItem.getAccessLevelPenalty().toString());
				}
				
				xXlsReportWriter.setValue("NAME",dataItem.getName());
				xXlsReportWriter.setValue("SURNAME",dataItem.getSurname());
				xXlsReportWriter.setValue("OCC",dataItem.getOccupation());
				xXlsReportWriter.setValue("REC",dataItem.getRecommendation());
				xXlsReportWriter.setValue("AL",al.toString());
				xXlsReportWriter.setValue("PHONE",dataItem.getPhone());
				xXlsReportWriter.setValue("PIN",dataItem.getPin());
				xXlsReportWriter.setValue("COMMENT",dataItem.getComment());
				xXlsReportWriter.setValue("KEY",dataItem.getKeyStr());
			}
			
			xXlsReportWriter.endRow();
			return true;
		} catch (Exception e) {
			// Returning false makes progressProcess abandon the remaining rows.
			setCloseAfterCompletion(false);
			addLogLine(String.format(Common.getStr("SimonsVossClub2.XlsExporter.ErrorWithException"),e.toString()));
			return false;
		}
	}
}
