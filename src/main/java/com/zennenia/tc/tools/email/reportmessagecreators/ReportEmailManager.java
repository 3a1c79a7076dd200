/*
 * Runs one report-by-email job in a fixed order: the provider builds the spreadsheet file, the
 * creator wraps it into a mail message, and the sender delivers it with retries. Each step needs
 * the previous result, and an exception from any step ends execute and propagates to its caller.
 */
package com.zennenia.tc.tools.email.reportmessagecreators;

import com.zennenia.tc.reports.ReportProvider;
import com.zennenia.tc.reports.xl.XlFile;

import javax.mail.Message;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class ReportEmailManager {
    private final ReportProvider reportProvider;
    private final ReportMessageCreator messageCreator;
    private final MessageSender messageSender;

    public ReportEmailManager(
            final ReportProvider reportProvider,
            final ReportMessageCreator messageCreator,
            final MessageSender messageSender
    ) {
        this.reportProvider = reportProvider;
        this.messageCreator = messageCreator;
        this.messageSender = messageSender;
    }

    public void execute() throws Exception {
        final XlFile reportData = reportProvider.generateReport();
        final Message message = messageCreator.createMessage(reportData);
        messageSender.sendMessage(message);
    }
}
