/*
 * Each createInstance overload takes the template in a different form, an InputStream, a URL or a
 * report name, and picks the XLSX or XLS writer from the XlOutputStream's type. The last overload
 * picks by its boolean instead. The XlsReportWriterLog setting is read on every call, so changing
 * it affects the next writer created, unlike the format in XlCfg, which is fixed at class load.
 */
package com.zennenia.tc.reports.xl;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.reports.fw.ReportingException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Builds a writer for the output stream's format and wraps it in the logging decorator when the
 * XlsReportWriterLog setting is on.
 */
public class XlReportWriterFactory {
		
    private static boolean isLoggingOn() {
        return Configuration.get().getValueBoolean("XlsReportWriterLog");
    }
    
    /**
     * Only this overload also declares IOException.
     */
    public static XlReportWriter createInstance(
            final InputStream templateInput, final XlOutputStream output)
            throws ReportingException, IOException {
        final XlReportWriter writer;
        if (output.getType() == XlCfg.Type.XLSX) {
            writer = new XlsxReportWriter(templateInput, output.getStream());
        } else if (output.getType() == XlCfg.Type.XLS) {
            writer = new XlsReportWriter(templateInput, output.getStream());
        } else {
            // Reached only when the output's type is neither enum constant, that is, null.
            throw new IllegalStateException();
        }
        // The wrapper is added last so it logs the calls made to the concrete writer; with logging
        // off the writer is returned bare.
        if (isLoggingOn()) {
            return new XlLoggedReportWriter(writer);
        }
        return writer;
    }
    
    public static XlReportWriter createInstance(final URL templateURL,
            final XlOutputStream output)
            throws ReportingException {
        final XlReportWriter writer;
        if (output.getType() == XlCfg.Type.XLSX) {
            writer = new XlsxReportWriter(templateURL, output.getStream());
        } else if (output.getType() == XlCfg.Type.XLS) {
            writer = new XlsReportWriter(templateURL, output.getStream());
        } else {
            throw new IllegalStateException();
        }
        if (isLoggingOn()) {
            return new XlLoggedReportWriter(writer);
        }
        return writer;
    }

    public static XlReportWriter createInstance(final String reportName,
            final XlOutputStream output) throws ReportingException {
        final XlReportWriter writer;
        if (output.getType() == XlCfg.Type.XLSX) {
            writer = new XlsxReportWriter(reportName, output.getStream());
        } else if (output.getType() == XlCfg.Type.XLS) {
            writer = new XlsReportWriter(reportName, output.getStream());
        } else {
            throw new IllegalStateException();
        }
        if (isLoggingOn()) {
            return new XlLoggedReportWriter(writer);
        }
        return writer;
    }
    
    public static XlReportWriter createInstance(final String reportName,
            final XlOutputStream output, final boolean isXlsReportWriter ) throws ReportingException { 
        final XlReportWriter writer;
        // The flag alone chooses the writer, as in XlFile.createTmp's boolean overload;
        // output.getType() is not consulted.
        if (isXlsReportWriter) {
            writer = new XlsReportWriter(reportName, output.getStream());
        } else {
            writer = new XlsxReportWriter(reportName, output.getStream());
        }
        if (isLoggingOn()) {
            return new XlLoggedReportWriter(writer);
        }
        return writer;
    }
    
    /**
     * Follows the configured XlCfg format, not any particular output stream's type: 65535 rows for
     * XLS and 1048576 for XLSX.
     */
    public static long getMaxRowCount() {
        if (XlCfg.getType() == XlCfg.Type.XLS) {
            return 65535;
        }
        if (XlCfg.getType() == XlCfg.Type.XLSX) {
            return 1048576;
        }
        return Long.MAX_VALUE;
    }
    
}
