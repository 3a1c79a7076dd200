/*
 * Strategy for turning a generated spreadsheet file into a mail message ready to send.
 */
package com.zennenia.tc.tools.email.reportmessagecreators;

import com.zennenia.tc.reports.xl.XlFile;

import javax.mail.Message;

public interface ReportMessageCreator {
    Message createMessage(final XlFile xlFile) throws Exception;
}
