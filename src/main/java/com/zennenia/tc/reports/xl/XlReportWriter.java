/*
 * The contract for writing a report row by row: rows are opened by name, filled with text values,
 * value sources or images, and closed, and end finishes the output.
 */
package com.zennenia.tc.reports.xl;

import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.tools.StringVarDataSource;

import java.awt.image.BufferedImage;

public interface XlReportWriter {
	
    void setColumnState(String columnName, boolean isAvailable)
        throws ReportingException;

    void beginRow(String rowName)
    		throws ReportingException, EndRequest;

    void endRow()
    		throws ReportingException;

    void setValue(String fieldName, String value)
    		throws ReportingException;
    
    void setValueSource(final StringVarDataSource valueSource)
    		throws ReportingException;

    void setImage(String fieldName, BufferedImage img)
    		throws ReportingException;
    
    void end() throws ReportingException;
    
    boolean isRowAvailable(final String rowName);
 
    void setCallback(final Callback callback);
    
    
    /**
     * A checked exception with a fixed message. beginRow and Callback.call may throw it to stop
     * report output, apart from ReportingException.
     */
    public class EndRequest extends Exception {

        public EndRequest() {
            super("User call end report");
        }
    }
    
    public static interface Callback {
    	
        public void call(final long length) throws EndRequest;
        
    }
    
}
