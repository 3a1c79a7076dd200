/*
 * Builds a two-part MIME message for a report: a UTF-8 plain-text body, then the spreadsheet file
 * as an attachment. The sender, recipients, subject and text are fixed at construction. The
 * attachment name is also computed there, from the report period and the event date, so every
 * createMessage call on one instance uses the same file name. Before the sender address is parsed,
 * its domain is converted to ASCII.
 */
package com.zennenia.tc.tools.email.reportmessagecreators;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.urwlite.model.URWLiteReportDTO;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.tools.FileNameUtil;

import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class URWMessageCreator implements ReportMessageCreator {
    private final Session session;
    private final Set<InternetAddress> recipients;
    private final String subject;
    private final String reportName;
    private final String text;
    private final String email;

    public URWMessageCreator(
            final Session sessionP,
            final Set<InternetAddress> recipientsP,
            final String subjectP,
            final URWLiteReportDTO.PeriodDTO reportDates,
            final Date actionEventDate,
            final String textP,
            final String emailP
    ) {
        this.session = sessionP;
        this.recipients = recipientsP;
        this.subject = subjectP;
        this.text = textP;
        this.email = emailP;
        this.reportName = createReportName(reportDates, actionEventDate);
    }

    @Override
    public Message createMessage(final XlFile xlFile) throws MessagingException {
        MimeMessage message = new MimeMessage(session);

        // A domain with non-ASCII characters is turned into its ASCII form before InternetAddress
        // parses it; an address with more than one @ throws IllegalArgumentException here.
        String emailSender = processIDN(email);
        message.setFrom(new InternetAddress(emailSender));
        message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[0]));
        // The subject is encoded as UTF-8 so that non-ASCII text survives in the header.
        message.setSubject(subject, StandardCharsets.UTF_8.name());

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(getTextPart(this.text));
        multipart.addBodyPart(getReportPart(xlFile));
        message.setContent(multipart);

        // Updates headers such as Content-Type to match the multipart content before the message
        // goes to the sender.
        message.saveChanges(); // implicit with send()

        return message;
    }

    private MimeBodyPart getTextPart(String text) throws MessagingException {
        MimeBodyPart result = new MimeBodyPart();

        // The plain subtype with an explicit UTF-8 charset keeps the body from being treated as
        // HTML and preserves non-ASCII characters.
        result.setText(text, "UTF-8", "plain");
        return result;
    }

    private MimeBodyPart getReportPart(final XlFile xlFile) throws MessagingException {
        // The attachment reads the file on disk that the XlFile points to, so that file must still
        // exist when the message is written out for sending, not only when it is built.
        FileDataSource fds = new FileDataSource(xlFile.getFile());

        MimeBodyPart reportPart = new MimeBodyPart();
        reportPart.setDataHandler(new DataHandler(fds));
        // The name is always the computed prefix plus .xls, whatever the file on disk is called.
        reportPart.setFileName(reportName + ".xls");

        return reportPart;
    }

    /**
     * Если строка содержит корректное имя эл. почты с юникод символами в доменной части, то
     * конвертирует в ASCII представление
     */
    private String processIDN(final String data) {
        if (data.isEmpty()) {
            return data;
        }

        // Only the part after @ goes through IDN.toASCII; input with no @ is converted whole.
        // Because split drops trailing empty strings, "name@" yields the single part "name" and
        // comes back without the @.
        String[] parts = data.trim().split("@");
        String result;
        if (parts.length == 1) {
            result = IDN.toASCII(parts[0]);
        } else if (parts.length == 2) {
            result = parts[0] + "@" + IDN.toASCII(parts[1]);
        } else {
            throw new IllegalArgumentException("input string contains more then one @ symbol. Data: " + data);
        }
        return result;
    }

    private String createReportName(URWLiteReportDTO.PeriodDTO reportDates, Date actionEventDate) {
        // The period type derives both bounds from the action event date. The prefix uses the same
        // localized key as URV_LITE in EmailReportType.
        final Date dateFrom = reportDates.periodType().getFromDate(actionEventDate);
        final Date dateTo = reportDates.periodType().getUntilDate(actionEventDate);
        return FileNameUtil.createPrefixWithPeriod(Common.getStr("ReportsTab.Type.Type79"), dateFrom, dateTo);
    }
}
