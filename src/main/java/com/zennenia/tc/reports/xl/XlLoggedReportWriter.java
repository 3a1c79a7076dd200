/*
 * Forwards every XlReportWriter call to a wrapped writer and writes one tab-separated line per
 * call, naming the method, its arguments and, on failure, the exception. Lines are written only
 * while logStream is open, since log does nothing when it is null. end closes the stream after its
 * final line.
 */
package com.zennenia.tc.reports.xl;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.tools.StringVarDataSource;

import java.awt.image.BufferedImage;
import java.io.PrintStream;

/**
 * Decorator that records each writer call to a log stream. Writer failures are logged and
 * swallowed, except EndRequest and failures of beginRow, endRow, setValue and end(), which are
 * rethrown.
 */
public class XlLoggedReportWriter implements XlReportWriter {

    /**
     * The real writer; each call reaches it first, and the success line is logged only after it
     * returns.
     */
    private XlReportWriter xlReportWriter;

    private PrintStream logStream = null;

    /**
     * Package-private, so only code in this package, such as XlReportWriterFactory, can wrap a
     * writer.
     */
    XlLoggedReportWriter(final XlReportWriter xlReportWriter) {
        this.xlReportWriter = xlReportWriter;
    }


	@Override
	public void setColumnState(final String columnName,
            final boolean isAvailable) {
    	// A failure here is logged with the exception and not rethrown, so the caller carries on
    	// as if the column state had been set.
    	try {
			xlReportWriter.setColumnState(columnName, isAvailable);
		} catch (ReportingException e) {
			log("setColumnState\t" + columnName + "\t"
			        + isAvailable + "\t" + e);
			return;
		}
        log("setColumnState\t" + columnName + "\t" + isAvailable);
	}

    @Override
    public void beginRow(final String rowName)
        throws ReportingException, EndRequest {
        try {
            xlReportWriter.beginRow(rowName);
        } catch (final EndRequest xE) {
            // EndRequest is logged without the row name and rethrown unchanged, so the report
            // still stops.
            log("beginRow\t" + xE);
            throw xE;
        } catch (final ReportingException e) {
            log("beginRow\t" + rowName + "\t" + e);
            throw e;
        }
        log("beginRow\t" + rowName);
    }

	@Override
	public void endRow() throws ReportingException {
		try {
			xlReportWriter.endRow();
		} catch (ReportingException e) {
			log("endRow\t" + e);
			throw e;
		}
		log("endRow");
	}

    @Override
	public void setValue(final String fieldName, final String value) throws ReportingException {
    	try {
			xlReportWriter.setValue(fieldName, value);
		} catch (ReportingException e) {
	        // The value is logged as hex of its bytes, so tabs or line breaks inside it cannot
	        // split the log line.
	        log("setValue\t" + fieldName + "\t"
	                + Common.binToHex(Common.strToBytes(value)) + "\t" + e);
			throw e;
		}
        log("setValue\t" + fieldName + "\t" + Common.binToHex(Common.strToBytes(value)));
    }

    @Override
    public void setValueSource(final StringVarDataSource valueSource) {
    	try {
			xlReportWriter.setValueSource(valueSource);
		} catch (ReportingException e) {
	        // A failure is swallowed here as well; valueSource must be non-null, since its
	        // toString is used in both log lines.
	        log("setValueSource\t" + (valueSource.toString())
	            + "\t" + e);
			return;
		}
        log("setValueSource end\t" + (valueSource.toString()));
    }

    @Override
    public void setImage(final String fieldName, final BufferedImage img) {
    	try {
			xlReportWriter.setImage(fieldName, img);
		} catch (ReportingException e) {
			log("setImage\t" + fieldName + "\t" + e);
			return;
		}
        log("setImage end\t" + fieldName);
    }

	@Override
	public void end() throws ReportingException {
		// A failed end is logged and rethrown, and the log is closed on both paths.
		try {
			xlReportWriter.end();
		} catch (ReportingException e) {
			log("end\t" + e);
			closeLog();
			throw e;
		}
		log("end");
		closeLog();
	}

    @Override
    public boolean isRowAvailable(final String rowName) {
        // isRowAvailable declares no checked exception, so nothing is caught and the answer is
        // logged after the call.
        final boolean r = xlReportWriter.isRowAvailable(rowName);
        log("isRowAvailable\t" + rowName + "\t" + r);
        return r;
    }
    
    @Override
    public void setCallback(final Callback callback) {
    	xlReportWriter.setCallback(callback);
    }


    private void openLog() throws ReportingException {
        try {
        	// Creates or truncates XlReportWriter.log in the working directory; any failure
        	// becomes a ReportingException.
        	logStream = new PrintStream("XlReportWriter.log");
        } catch (final Exception xE) {
            throw new ReportingException("Failed to create log file");
        }
    }

    private void closeLog() throws ReportingException {
        if (logStream == null) {
            return;
        }
        try {
            logStream.flush();
            logStream.close();
            // Resetting to null makes a second close a no-op and makes later log calls do nothing.
            logStream = null;
        } catch (final Exception xE) {
            throw new ReportingException("Failed to close log file");
        }
    }

    private void log(final String s) {
        if (logStream == null) {
            return;
        }
        logStream.println(s);
    }

}
