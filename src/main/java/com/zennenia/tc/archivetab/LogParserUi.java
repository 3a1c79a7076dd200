/*
 * Progress dialog with an endless bar that runs a DbLogParser. Callers configure the parser
 * through getLogParser before calling start, and progressProcess lets the parser report to this
 * dialog over the range 0 to 100.
 */
package com.zennenia.tc.archivetab;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.logdb.DbLogParser;

import javax.swing.JFrame;

public class LogParserUi extends ProgressDialog {

    DbLogParser dbLogParser = new DbLogParser();

    public LogParserUi(JFrame ownerFrame, String title) {
        super(ownerFrame, title);
        setCancelable(false, null);
        setTextFieldVisible(false);
        setCloseAfterCompletion(true);
        setInfinityBar(true);
    }

    public DbLogParser getLogParser() {
        return dbLogParser;
    }

    @Override
    protected void progressProcess() {
        try {
            dbLogParser.setProgressDialog(this, 0.0, 100.0);
            // Any exception from parsing is logged rather than passed on, so the caller keeps
            // whatever records were dispatched before it.
            dbLogParser.parse();
        } catch(Exception e) {
            Common.logException(e);
        }
    }

}
