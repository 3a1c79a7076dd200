/*
 * Sends e-mail over SMTP using settings read from the PARAMB and PARAMI tables: a test message, an
 * HTML message with an inline image, and messages for event actions stored in EVACTION. Every
 * sending method first calls getSession, which reloads the parameters into the shared static maps
 * and builds a Session. In debug mode getSession also opens a log file kept in a static field. For
 * actions, sendEMail reads the action row and resolves recipients either from a comma list or from
 * per-action employee rows. It can also generate a report in memory and attach it as an .xls part,
 * and most sends go through the three-try sendMessage.
 */
package com.zennenia.tc.tools.email;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.event.action.CondActionEmail;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.misc.urwlite.model.URWLiteReportDTO;
import com.zennenia.tc.reports.ReportProvider;
import com.zennenia.tc.reports.nu2.EmpLocationReportWithoutDialog;
import com.zennenia.tc.reports.nu2.PayLogReportWithoutDialog;
import com.zennenia.tc.reports.nu2.workuniversallitereport.WorkUniversalLiteReport;
import com.zennenia.tc.reports.workuniversal.WorkUniversalReportAuto;
import com.zennenia.tc.reportstab.DbLogsSettings;
import com.zennenia.tc.reportstab.reports.allevents.AllEventsReportWithoutDialog;
import com.zennenia.tc.reportstab.reports.allevents.AllEventsSettings;
import com.zennenia.tc.reportstab.reports.emplocation.EmpLocationSettings;
import com.zennenia.tc.reportstab.reports.paylog.PayLogSettings;
import com.zennenia.tc.tools.PeriodEditor;
import com.zennenia.tc.tools.StringVarResolver;
import com.zennenia.tc.tools.email.reportmessagecreators.MessageSender;
import com.zennenia.tc.tools.email.reportmessagecreators.ReportEmailManager;
import com.zennenia.tc.tools.email.reportmessagecreators.ReportMessageCreator;
import com.zennenia.tc.tools.email.reportmessagecreators.URWMessageCreator;
import com.zennenia.tc.tools.entity.DateTimePeriod;
import com.zennenia.tc.tools.validation.EMailsValidator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.IDN;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.JDialog;

public class EMailSender {

    /**
     * Bundles what a report generator needs: the action whose employee list scopes the report, an
     * optional recipient employee id, the attachment base name, the settings object of type T and
     * the report period. getContentWithReport passes it to a write*Report method along with an
     * in-memory stream.
     */
    private static class ReportGenerationSettings<T>{
        private final int actionId;
        /**
         * Employee id handed to the employee location report so it can be built per recipient. It
         * is -1 when the shorter constructor is used, which every caller except the dynamic
         * employee location branch does.
         */
        private final int empIdReportRecipient;
        /**
         * Base name of the attachment; getContentWithReport appends ".xls" and encodes the result.
         */
        private final String reportName;
        private final T reportSettings;
        private final PeriodEditor.PeriodDates reportPeriodDates;

        public ReportGenerationSettings(int actionId, int empIdReportRecipient, String reportName, T reportSettings, PeriodEditor.PeriodDates reportPeriodDates) {
            this.actionId = actionId;
            this.empIdReportRecipient = empIdReportRecipient;
            this.reportName = reportName;
            this.reportSettings = reportSettings;
            this.reportPeriodDates = reportPeriodDates;
        }

        public ReportGenerationSettings(int actionId, String reportName, T reportSettings, PeriodEditor.PeriodDates reportPeriodDates) {
            this(actionId, -1, reportName, reportSettings, reportPeriodDates);
        }
    }

    /**
     * Collaborators for the URV_LITE path. They are static and reassigned on every URV_LITE send,
     * so sends running at the same time share and overwrite them.
     */
    private static ReportMessageCreator messageCreator;
    private static ReportEmailManager reportEmailManager;
    private static ReportProvider reportProvider;
    private static MessageSender messageSender;
    /**
     * Set by getSession only when debug is enabled and null otherwise, so every write to it is
     * guarded by a null check. Each debug session replaces it with a new file stream.
     */
    private static PrintStream debugLog = null;
    // Params
    private static final HashMap<String, String> paramB = new HashMap<>();
    /**
     * String and integer settings keyed by the NAME column of PARAMB and PARAMI. The keys read
     * here include EMAIL_SENDER, EMAIL_SMTP_HOST, EMAIL_SMTP_PORT, EMAIL_SMTP_LOGIN,
     * EMAIL_SMTP_PASSWORD, EMAIL_SMTP_SSL, EMAIL_SMTP_AUTH and EMAIL_DEBUG. At each read a missing
     * key falls back to an empty string or 0.
     */
    private static final HashMap<String, Integer> paramI = new HashMap<>();

    /**
     * Builds a new mail Session from freshly loaded parameters. The properties object is the
     * JVM-wide System properties, so each call overwrites the mail.* keys for the whole process,
     * and the latest call decides the shared values.
     */
    public static Session getSession() {
        // Load params
        loadParams();

        // The authenticator reads login and password only when JavaMail asks for them, so it sees
        // the map values current at that moment. The login domain goes through processIDN; the
        // password is used as stored.
        Authenticator auth = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String LOGIN = processIDN(paramB.getOrDefault("EMAIL_SMTP_LOGIN", ""));
                String PASSWORD = paramB.getOrDefault("EMAIL_SMTP_PASSWORD", "");
                return new PasswordAuthentication(LOGIN, PASSWORD);
            }
        };
        Properties props = System.getProperties();
        // Debug is on if either the EMAIL_DEBUG parameter or the mail.debug configuration value is
        // positive.
        boolean debug = paramI.getOrDefault("EMAIL_DEBUG", 0) > 0 || Configuration.get().getValueInt("mail.debug") > 0;
        if( debug )
            props.setProperty("mail.debug", "true");
        else
            props.setProperty("mail.debug", "false");

        // EMAIL_SMTP_SSL equal to 1 selects SSL from the start of the connection. Any other value
        // disables it and removes the socket factory key, so an SSL setting left in the shared
        // properties by an earlier call does not carry over.
        if( paramI.getOrDefault("EMAIL_SMTP_SSL", 0)==1 ) {
            props.setProperty("mail.smtp.ssl.enable", "true");
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        } else {
            props.setProperty("mail.smtp.ssl.enable", "false");
            props.remove("mail.smtp.socketFactory.class");
            props.setProperty("mail.smtp.channel", "starttls");
        }
        // Any EMAIL_SMTP_AUTH value above 0 turns SMTP authentication on.
        props.setProperty("mail.smtp.auth", paramI.getOrDefault("EMAIL_SMTP_AUTH", 0)>0 ? "true" : "false" );
        props.setProperty("mail.smtp.host", processIDN(paramB.getOrDefault("EMAIL_SMTP_HOST", "")));
        // A missing EMAIL_SMTP_PORT is written as the string "0".
        props.setProperty("mail.smtp.port", Integer.toString(paramI.getOrDefault("EMAIL_SMTP_PORT", 0)));

        // STARTTLS is enabled in both SSL branches, and only TLS 1.2 and 1.3 are allowed.
        props.setProperty( "mail.smtp.starttls.enable", "true" );
        props.setProperty("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.3");

        // Connect and read timeouts are 15000 ms each, so an unreachable or silent server fails a
        // send attempt after about 15 seconds instead of hanging.
        props.setProperty( "mail.smtp.connectiontimeout", "15000" );
        props.setProperty( "mail.smtp.timeout", "15000" );

        Session session = Session.getInstance(props, auth);
        // In debug mode the protocol trace goes to a new file whose name carries the zero-padded
        // year, month, day, hour, minute, second and millisecond of its creation.
        if( debug ) {
            Calendar c = Common.createCalendar();
            c.setTime(new Date());
            int y = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1; //zero base month, start from 0
            int day = c.get(Calendar.DAY_OF_MONTH);
            int h = c.get(Calendar.HOUR_OF_DAY);
            int m = c.get(Calendar.MINUTE);
            int s = c.get(Calendar.SECOND);
            int ms = c.get(Calendar.MILLISECOND);

            // On Windows the empty prefix puts the file in the working directory; elsewhere it
            // goes into a fixed log directory.
            String path = com.zennenia.tc.Common.getOsType() == OsType.WINDOWS ? "" : "/var/log/sphinx/";
            String fn = String.format("%sspnx_mail_debug_%04d_%02d_%02d_%02d_%02d_%02d_%03d.txt",
                    path, y, month, day, h, m, s, ms );

            // If the file cannot be opened, the error is printed and the session is still returned
            // without a debug stream of its own. debugLog then keeps whatever value it had before.
            try {
                debugLog = new PrintStream(fn);
                session.setDebugOut(debugLog);
            } catch (Exception e) {
                e.printStackTrace();
                if( debugLog != null ) {
                    debugLog.println("Exception: " + e);
                    debugLog.println(Common.getExceptionStackTrace(e));
                }
            }
        }

        return session;
    }

    /**
     * Reads every row of PARAMB and PARAMI into the static maps. Rows are only put and the maps
     * are never cleared, so a name no longer in the table keeps the value loaded earlier. A SQL
     * error is logged, leaves the maps as far as they were filled, and getSession carries on with
     * them.
     */
    private static void loadParams() {
        try {
            ResultSet sqlResult = SqlConnection.staticQuery("SELECT * FROM PARAMB");
            while (sqlResult.next()) {
                paramB.put(sqlResult.getString("NAME"), sqlResult.getString("PARAMVALUE"));
            }
            sqlResult.close();

            sqlResult = SqlConnection.staticQuery("SELECT * FROM PARAMI");
            while (sqlResult.next()) {
                paramI.put(sqlResult.getString("NAME"), sqlResult.getInt("PARAMVALUE"));
            }
            sqlResult.close();
        } catch (SQLException e) {
            Common.logException(e);
        }
    }

    /**
     * Sends the localized test message to a comma-separated list and reports failures to the user
     * in a dialog owned by owner. It returns false with no dialog when the list is null, blank or
     * rejected by the validator. It returns true only after Transport.send succeeds, with a single
     * attempt.
     */
    public static boolean sendEMailTest(String recipients, JDialog owner) {
        // Get session
        Session session = null;
        if( (session = getSession()) == null )
            return false;
        // Get Recipients
        if( recipients == null )
            return false;

        recipients = recipients.trim();
        if( recipients.isEmpty() )
            return false;

        EMailsValidator emailsValidator = new EMailsValidator(true);
        if (!emailsValidator.validate(recipients)) {
            return false;
        }

        try {
            String subject = Common.getStr("EMailSender.Test.Subject");
            String text = Common.getStr("EMailSender.Test.Body");

            // A HashSet drops duplicate addresses but does not keep the order in which they were
            // typed.
            Set<InternetAddress> recipientsSet = new HashSet<>();

            String[] recipientsArr = recipients.split(",");
            if( recipientsArr.length == 0 )
                return false;

            // Each entry is trimmed and its domain converted by processIDN before parsing. An
            // unparsable entry throws AddressException, which is a MessagingException and so lands
            // in the first catch.
            for (String s : recipientsArr) {
                String recipient = processIDN(s.trim());
                recipientsSet.add(new InternetAddress(recipient));
            }
            InternetAddress[] recipientsAddresses = new InternetAddress[ 0 ];
            recipientsAddresses = recipientsSet.toArray( recipientsAddresses );

            // Make message
            Message message = new MimeMessage(session);
            String emailSender = processIDN(paramB.getOrDefault("EMAIL_SENDER", ""));
            message.setFrom(new InternetAddress(emailSender));
            message.setRecipients(Message.RecipientType.TO, recipientsAddresses);
            // The subject is Base64 encoded-word encoded as UTF-8 so non-ASCII text survives in
            // the header.
            message.setSubject(MimeUtility.encodeText(subject, "utf-8", "B"));
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setText(text, "UTF-8", "plain");
            Multipart multiPart = new MimeMultipart();
            multiPart.addBodyPart(bodyPart);
            message.setContent(multiPart);
            message.saveChanges();

            // Send
            Transport.send(message);
            return true;
        } catch(MessagingException e) {
            // The lower-cased server message is matched against known fragments to pick a
            // localized hint. A null message, or a text with 535 or "incorrect authentication
            // data", means wrong credentials. A connect failure naming host and port means a wrong
            // server, and a generic SMTP connect failure means a wrong SSL setting. The first
            // match wins, so the order of the tests decides overlapping cases.
            Common.logException(e);
            String error = "";
            if( e.getMessage() == null )
                error = Common.getStr("EMailSender.Test.Fail.WrongCredentials");
            else if( e.getMessage().toLowerCase().contains("couldn't connect to host, port"))
                error = Common.getStr("EMailSender.Test.Fail.WrongSmtpServer");
            else if( e.getMessage().toLowerCase().contains("535") ||
                    e.getMessage().toLowerCase().contains("incorrect authentication data"))
                error = Common.getStr("EMailSender.Test.Fail.WrongCredentials");
            else if( e.getMessage().toLowerCase().contains("could not connect to smtp"))
                error = Common.getStr("EMailSender.Test.Fail.WrongSsl");
            // The details label is preceded by a newline only when a hint was found, and the raw
            // server message follows it. An unmatched error therefore shows just the label and the
            // message.
            error += (error.isEmpty() ? "" : "\n") + Common.getStr("EMailSender.Test.Fail.Details") + "\n";
            Common.error(owner, error + (e.getMessage()==null ? "" : e.getMessage()));
            return false;
        } catch(Exception e) {
            // Anything else, such as processIDN rejecting an entry with two @ signs, is shown as a
            // generic text plus the exception's string form.
            Common.logException(e);
            Common.error(owner, Common.getStr("EMailSender.Test.Fail.OtherError") + e);
            return false;
        }
    }

    /**
     * Runs an e-mail event action: it loads the action row from EVACTION, builds the message and
     * sends it. Every error, including a missing row, is logged and also written to the debug log
     * when one is open, and none reaches the caller.
     */
    public static void sendEMail(int actionId, Date actionEventDatetime) {
        // Get session
        Session session = getSession();
        if (session == null)
            return;

        // Columns: PARAM1 recipient list, PARAM2 subject, PARAM3 body, PARAM4 report type id,
        // PARAM5 report settings, PARAM6 and PARAM7 period parameters, PARAM8 recipient strategy.
        // The try-with-resources closes the result set on every path.
        try (ResultSet sqlResult = SqlConnection.staticQuery("SELECT PARAM1,PARAM2,PARAM3,PARAM4,PARAM5,PARAM6,PARAM7,PARAM8 FROM EVACTION WHERE ID=" + actionId)) {
            if (!sqlResult.next())
                throw new Exception("Action is not found in the DB, action Id:[" + actionId + "]");

            String recipientsString = Common.bytesToStr(sqlResult.getBytes("PARAM1"));
            String subject = Common.bytesToStr(sqlResult.getBytes("PARAM2"));
            String text = Common.bytesToStr(sqlResult.getBytes("PARAM3"));
            String reportIdString = sqlResult.getString("PARAM4");
            // A null or empty PARAM4 means no report. A non-numeric value throws
            // NumberFormatException and aborts the action.
            Integer reportId =
                    (reportIdString == null || reportIdString.isEmpty()) ? null : Integer.valueOf(Integer.parseInt(reportIdString));
            // A stored id of 1 is replaced by the URV report id before any comparison.
            if (reportId != null && reportId.intValue() == 1)
                reportId = EmailReportType.URV.getId();

            String reportSettings = Common.bytesToStr(sqlResult.getBytes("PARAM5"));
            String param6 = Common.bytesToStr(sqlResult.getBytes("PARAM6"));
            String param7 = Common.bytesToStr(sqlResult.getBytes("PARAM7"));
            String condActionEmailStrategy = Common.bytesToStr(sqlResult.getBytes("PARAM8"));

            //If action has a report to be included
            boolean isReportAttached = reportId != null
                    && (reportId.intValue() == EmailReportType.URV.getId() || reportId.intValue() ==  EmailReportType.SYSTEM_LOG.getId()
                    || reportId.intValue() == EmailReportType.ACCOUNT_HISTORY.getId() || reportId.intValue() == EmailReportType.EMP_LOCATION.getId()
                    || reportId.intValue() == EmailReportType.URV_LITE.getId());

            // Only the five listed report types count as attached; any other id sends a plain
            // message as if no report were set. The period is resolved from PARAM6 and PARAM7 only
            // for an attached report.
            PeriodEditor.PeriodDates reportPeriodDates =
                    isReportAttached ? PeriodEditor.resolvePeriodDatesFromParams(param6, param7) : null;

            //If no report attached
            if (!isReportAttached) {
                // Without a report, variables in the subject and text are not substituted and
                // PARAM8 is ignored: one message goes to every address in PARAM1.
                Set<InternetAddress> recipientsSet = getStaticRecipients(recipientsString);

                Message message = createMessage(session, recipientsSet, subject, Collections.singletonList(getContentWithText(text)));
                sendMessage(message);
            } else {
                // A report needs both period ends; without them the action fails before anything
                // is sent.
                if (reportPeriodDates == null || reportPeriodDates.fromDate == null || reportPeriodDates.toDate == null)
                    throw new IllegalArgumentException("Failed to get report period");

                //var replacement
                Vector<CondVar> emailCondVars = new Vector<>();
                // The five variables are added in a fixed order and read back by index below, so
                // this order must match the addDataPair calls. REPORT_DATE is the current moment,
                // REPORT_FROM and REPORT_TILL are the period dates without time, and TIME and DATE
                // come from the event timestamp.
                emailCondVars.add(new CondVar("REPORT_DATE"));
                emailCondVars.add(new CondVar("REPORT_FROM"));
                emailCondVars.add(new CondVar("REPORT_TILL"));
                emailCondVars.add(new CondVar("TIME"));
                emailCondVars.add(new CondVar("DATE"));

                ReportStringVarDataSource reportVarsDataSource = new ReportStringVarDataSource();
                reportVarsDataSource.addDataPair(emailCondVars.get(0).getVar(), Common.dateToStr(new Date()));
                reportVarsDataSource.addDataPair(emailCondVars.get(1).getVar(), Common.dateToStrNoTime(reportPeriodDates.fromDate));
                reportVarsDataSource.addDataPair(emailCondVars.get(2).getVar(), Common.dateToStrNoTime(reportPeriodDates.toDate));
                reportVarsDataSource.addDataPair(emailCondVars.get(3).getVar(), Common.timeToStr(actionEventDatetime));
                reportVarsDataSource.addDataPair(emailCondVars.get(4).getVar(), Common.dateToStrNoTime(actionEventDatetime));

                // Subject and text are resolved against the same data source, so any of the five
                // variables can appear in either.
                StringVarResolver varsResolver = new StringVarResolver(reportVarsDataSource);
                subject = varsResolver.resolve(subject);
                text = varsResolver.resolve(text);

                // PARAM8 is compared to the strategy enum names ignoring case. STATIC uses the
                // comma list in PARAM1, DYNAMIC uses the employee rows of this action, and any
                // other value sends nothing and raises no error.
                if (condActionEmailStrategy.equalsIgnoreCase(CondActionEmail.CondActionEmailStrategy.STATIC.name())) {
                    Set<InternetAddress> recipients = getStaticRecipients(recipientsString);
                    processActionWithReportStaticRecipients(session, recipients, subject, text, actionId, reportId,
                            reportSettings, actionEventDatetime, reportPeriodDates);
                } else if (condActionEmailStrategy.equalsIgnoreCase(CondActionEmail.CondActionEmailStrategy.DYNAMIC.name())) {
                    List<PersonalDataItem> recipients = getDynamicRecipients(actionId);
                    processActionWithReportDynamicRecipients(session, recipients, subject, text, actionId, reportId,
                            reportSettings, actionEventDatetime, reportPeriodDates);
                }
            }
        } catch (Exception e) {
            Common.logException(e);
            if (debugLog != null) {
                debugLog.println("Exception: " + e);
                debugLog.println(Common.getExceptionStackTrace(e));
            }
        }
    }

    /**
     * Parses a comma-separated list into addresses, keeping first-seen order and dropping
     * duplicates. Each entry is trimmed and passed through processIDN, and a bad entry throws,
     * which aborts the action in sendEMail.
     */
    private static Set<InternetAddress> getStaticRecipients(String recipientsString) throws Exception {
        Set<InternetAddress> recipientsSet = new LinkedHashSet<>();
        String[] recipientsArr = recipientsString.split(",");
        if (recipientsArr.length == 0) {
            throw new Exception("recipients are empty");
        }
        for (String s : recipientsArr) {
            String recipient = processIDN(s.trim());
            recipientsSet.add(new InternetAddress(recipient));
        }
        return recipientsSet;
    }

    /**
     * Builds the recipient list for a DYNAMIC action. An employee listed in
     * EVACTION_EMAIL_RECIPIENTS is kept only when PERSONAL has an enabled row for it whose EMAIL
     * passes the validator. Duplicates collapse in the LinkedHashSet while row order is kept. It
     * throws when no employee qualifies; otherwise it maps the ids to PersonalDataItem objects and
     * drops those without an e-mail.
     */
    private static List<PersonalDataItem> getDynamicRecipients(int actionId) throws Exception {
        ResultSet recipientsResult = SqlConnection.staticQuery("SELECT * FROM EVACTION_EMAIL_RECIPIENTS WHERE ACTION="
                        + actionId);

        Set<Integer> recipientsIds = new LinkedHashSet<>();
        ResultSet empEmailResult;

        @SuppressWarnings("unused")
        SqlConnection sqlConnectionEmail = SqlPool.alloc();
        try {

            while (recipientsResult.next()) {
                SqlConnection con = sqlConnectionEmail;
                empEmailResult =
                        SqlConnection.staticQuery("SELECT EMAIL FROM PERSONAL WHERE ID=" + recipientsResult.getInt("EMP")
                                + " AND USER_ENABLED=1");
                if (empEmailResult.next()) {
                    EMailsValidator eMailsValidator = new EMailsValidator(false);
                    if (eMailsValidator.validate(empEmailResult.getString("EMAIL"))) {
                        recipientsIds.add(recipientsResult.getInt("EMP"));
                    }
                }
            }
        } catch (SQLException ex) {
            Common.logException(ex);
        } finally {
            // Released even when a SQL error stops the loop; ids accepted before the error still
            // count.
            SqlPool.release(sqlConnectionEmail);
            sqlConnectionEmail = null;

        }
        recipientsResult.close();
        // The check runs on validated ids, so an action whose employees all lack a valid address
        // fails here.
        if (recipientsIds.isEmpty()) {
            throw new Exception("recipients are empty");
        }

        // Items come from the in-memory personal data holder, so their e-mail values reflect its
        // state rather than the rows just queried.
        return recipientsIds
                .stream()
                .map(id -> Database.getPersonalDataHolder().getById(id))
                .filter(item -> item.email != null)
                .collect(Collectors.toList());
    }

    /**
     * Sends one message to all static recipients together, with the report chosen by
     * attachmentReport. PARAM5 is parsed as JSON into the settings class of each report, except
     * for URV, which takes the raw string as a profile id. When a generator fails,
     * getContentWithReport returns an empty part that is still attached. Only the employee
     * location branch checks for this and skips sending.
     */
    private static void processActionWithReportStaticRecipients(Session session, Set<InternetAddress> recipientsAddresses,
                                                                String subject, String text, int actionId, Integer attachmentReport,
                                                                String reportSettings, Date actionEventDate,
                                                                PeriodEditor.PeriodDates reportPeriodDates) throws Exception {
        if (attachmentReport.intValue() == EmailReportType.URV.getId()) {
            // The attachment name is the numeric report id, a space and the period text without
            // times, with ".xls" added later.
            Message message = createMessage(session, recipientsAddresses, subject,
                    Arrays.asList(getContentWithText(text), getContentWithReport(EMailSender::writeWorkUniversalReport,
                            new ReportGenerationSettings<>(actionId, attachmentReport + " " +
                                    reportPeriodDates.toStringWithoutTime(), reportSettings, reportPeriodDates))));
            sendMessage(message);
        } else if (attachmentReport.intValue() == EmailReportType.SYSTEM_LOG.getId()) {
            AllEventsSettings allEventsSettings = new ObjectMapper().readValue(reportSettings, AllEventsSettings.class);
            Message message = createMessage(session, recipientsAddresses, subject,
                    Arrays.asList(getContentWithText(text), getContentWithReport(EMailSender::writeAllEventsReport,
                            new ReportGenerationSettings<>(actionId, attachmentReport + " " +
                                    reportPeriodDates.toStringWithoutTime(), allEventsSettings, reportPeriodDates))));
            sendMessage(message);
        } else if (attachmentReport.intValue() == EmailReportType.ACCOUNT_HISTORY.getId()) {
            PayLogSettings payLogSettings = new ObjectMapper().readValue(reportSettings, PayLogSettings.class);
            Message message = createMessage(session, recipientsAddresses, subject,
                    Arrays.asList(getContentWithText(text), getContentWithReport(EMailSender::writePayLogReport,
                            new ReportGenerationSettings<>(actionId, attachmentReport + " " +
                                    reportPeriodDates.toStringWithoutTime(), payLogSettings, reportPeriodDates))));
            sendMessage(message);
        } else if (attachmentReport.intValue() == EmailReportType.EMP_LOCATION.getId()) {
            // The stored settings are copied with the action's event time as the report moment, so
            // the report reflects the time the event fired. One constructor argument is fixed to
            // true whatever was stored.
            EmpLocationSettings empLocationSettingsFromDb = new ObjectMapper().readValue(reportSettings, EmpLocationSettings.class);
            EmpLocationSettings empLocationSettings = new EmpLocationSettings(
                    empLocationSettingsFromDb.isNowTimeSelected,
                    empLocationSettingsFromDb.isSpecTimeSelected,
                    actionEventDate,
                    empLocationSettingsFromDb.allowTimeInMinutes,
                    empLocationSettingsFromDb.isSortByEmp,
                    empLocationSettingsFromDb.isSortByZone,
                    empLocationSettingsFromDb.isSortByDepartment,
                    empLocationSettingsFromDb.isSortByZoneType,
                    empLocationSettingsFromDb.sideParamIdx,
                    empLocationSettingsFromDb.empFilter,
                    empLocationSettingsFromDb.zoneFilter,
                    true,
                    empLocationSettingsFromDb.isDepartmentFullPath
            );
            MimeBodyPart reportBodyPart = getContentWithReport(EMailSender::writeEmpLocationReport,
                    new ReportGenerationSettings<>(actionId, attachmentReport + " " +
                            Common.getStr("Common.at") + " " + Common.formatDatetimeEu(empLocationSettings.timeDate),
                            empLocationSettings, reportPeriodDates));
            // A null file name means the generator returned false, either after an error or for an
            // empty report that should not go out, so no message is sent.
            if (reportBodyPart.getFileName() == null)
                return;

            Message message = createMessage(session, recipientsAddresses, subject,
                    Arrays.asList(getContentWithText(text), reportBodyPart));
            sendMessage(message);
        } else if (attachmentReport.intValue() == EmailReportType.URV_LITE.getId()) {
            // URV_LITE is handed to ReportEmailManager, which pairs the report provider with
            // URWMessageCreator and MessageSender. Building and sending the message are then done
            // by those classes rather than by sendMessage.
            PersonalRepo personalRepository = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
            URWLiteReportDTO urwDTO = new ObjectMapper().readValue(reportSettings, URWLiteReportDTO.class);
            reportProvider = new WorkUniversalLiteReport(urwDTO, actionEventDate,
                    personalRepository, null, null, null, null);

            String email = paramB.getOrDefault("EMAIL_SENDER", "");
            messageCreator = new URWMessageCreator(session, recipientsAddresses, subject, urwDTO.periodDTO(),
                    actionEventDate, text, email);
            messageSender = new MessageSender(debugLog);

            reportEmailManager = new ReportEmailManager(reportProvider, messageCreator, messageSender);
            reportEmailManager.execute();
        }
    }

    /**
     * Dynamic variant: for URV, SYSTEM_LOG and ACCOUNT_HISTORY the report is generated once and
     * the same parts go into a separate message for each address, so recipients do not see each
     * other. Addresses are collected into a set, which drops duplicates and does not keep list
     * order. The employee location branch builds a report per recipient instead and skips
     * recipients whose report failed or came back empty.
     */
    private static void processActionWithReportDynamicRecipients(Session session, List<PersonalDataItem> recipients,
                                                                 String subject, String text, int actionId,
                                                                 Integer attachmentReport, String reportSettings,
                                                                 Date actionEventDate, PeriodEditor.PeriodDates reportPeriodDates) throws Exception {
        if (attachmentReport.intValue() == EmailReportType.URV.getId()) {
            Set<InternetAddress> recipientsAddresses = recipients.stream()
                    .map(i -> i.email)
                    .map(EMailSender::emailToAddress)
                    .collect(Collectors.toSet());

            MimeBodyPart textPart = getContentWithText(text);
            MimeBodyPart report = getContentWithReport(EMailSender::writeWorkUniversalReport, new ReportGenerationSettings<>(
                    actionId, attachmentReport + " " +
                    reportPeriodDates.toStringWithoutTime(), reportSettings, reportPeriodDates));

            // Each message goes through sendMessage. An exception after its three tries ends this
            // loop, so the remaining recipients get nothing.
            for (InternetAddress recipient : recipientsAddresses) {
                Message message = createMessage(session, Collections.singleton(recipient), subject,
                        Arrays.asList(textPart, report));
                sendMessage(message);
            }
        } else if (attachmentReport.intValue() == EmailReportType.SYSTEM_LOG.getId()) {
            Set<InternetAddress> recipientsAddresses = recipients.stream()
                    .map(i -> i.email)
                    .map(EMailSender::emailToAddress)
                    .collect(Collectors.toSet());

            MimeBodyPart textPart = getContentWithText(text);

            AllEventsSettings allEventsSettings = new ObjectMapper().readValue(reportSettings, AllEventsSettings.class);
            MimeBodyPart report = getContentWithReport(EMailSender::writeAllEventsReport, new ReportGenerationSettings<>(
                    actionId, attachmentReport + " " +
                    reportPeriodDates.toStringWithoutTime(), allEventsSettings, reportPeriodDates));

            for (InternetAddress recipient : recipientsAddresses) {
                Message message = createMessage(session, Collections.singleton(recipient), subject,
                        Arrays.asList(textPart, report));
                sendMessage(message);
            }
        } else if (attachmentReport.intValue() == EmailReportType.ACCOUNT_HISTORY.getId()) {
            Set<InternetAddress> recipientsAddresses = recipients.stream()
                    .map(i -> i.email)
                    .map(EMailSender::emailToAddress)
                    .collect(Collectors.toSet());

            MimeBodyPart textPart = getContentWithText(text);

            PayLogSettings payLogSettings = new ObjectMapper().readValue(reportSettings, PayLogSettings.class);
            MimeBodyPart report = getContentWithReport(EMailSender::writePayLogReport, new ReportGenerationSettings<>(
                    actionId, attachmentReport + " " +
                    reportPeriodDates.toStringWithoutTime(), payLogSettings, reportPeriodDates));

            for (InternetAddress recipient: recipientsAddresses) {
                Message message = createMessage(session, Collections.singleton(recipient), subject,
                        Arrays.asList(textPart, report));
                sendMessage(message);
            }
        } else if (attachmentReport.intValue() == EmailReportType.EMP_LOCATION.getId()) {
            MimeBodyPart textPart = getContentWithText(text);

            EmpLocationSettings empLocationSettingsFromDb = new ObjectMapper().readValue(reportSettings, EmpLocationSettings.class);
            EmpLocationSettings empLocationSettings = new EmpLocationSettings(
                    empLocationSettingsFromDb.isNowTimeSelected,
                    empLocationSettingsFromDb.isSpecTimeSelected,
                    actionEventDate,
                    empLocationSettingsFromDb.allowTimeInMinutes,
                    empLocationSettingsFromDb.isSortByEmp,
                    empLocationSettingsFromDb.isSortByZone,
                    empLocationSettingsFromDb.isSortByDepartment,
                    empLocationSettingsFromDb.isSortByZoneType,
                    empLocationSettingsFromDb.sideParamIdx,
                    empLocationSettingsFromDb.empFilter,
                    empLocationSettingsFromDb.zoneFilter,
                    true,
                    empLocationSettingsFromDb.isDepartmentFullPath
            );
            // Each recipient's report gets that recipient's id as empIdReportRecipient, so its
            // content can differ per person. The recipient's e-mail is taken directly rather than
            // from a set, so no duplicates are removed here.
            for (PersonalDataItem recipient : recipients) {
                MimeBodyPart report = getContentWithReport(EMailSender::writeEmpLocationReport,
                        new ReportGenerationSettings<>(actionId, recipient.id, attachmentReport + " " +
                                Common.getStr("Common.at") + " " + Common.formatDatetimeEu(empLocationSettings.timeDate),
                                empLocationSettings, reportPeriodDates));

                if (report.getFileName() == null)
                    continue;

                Message message = createMessage(session, Collections.singleton(
                        emailToAddress(recipient.email)), subject, Arrays.asList(textPart, report));
                sendMessage(message);
            }
        } else if (attachmentReport.intValue() == EmailReportType.URV_LITE.getId()) {
            // Unlike the other dynamic branches, URV_LITE gives all addresses to a single
            // URWMessageCreator; how they are split into messages is decided by that class.
            PersonalRepo personalRepository = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
            URWLiteReportDTO urwDTO = new ObjectMapper().readValue(reportSettings, URWLiteReportDTO.class);
            reportProvider = new WorkUniversalLiteReport(urwDTO, actionEventDate,
                    personalRepository, null, null, null, null);

            String email = paramB.getOrDefault("EMAIL_SENDER", "");
            Set<InternetAddress> recipientsAddresses = recipients.stream()
                    .map(i -> i.email)
                    .map(EMailSender::emailToAddress)
                    .collect(Collectors.toSet());
            messageCreator = new URWMessageCreator(session, recipientsAddresses, subject, urwDTO.periodDTO(),
                    actionEventDate, text, email);
            messageSender = new MessageSender(debugLog);

            reportEmailManager = new ReportEmailManager(reportProvider, messageCreator, messageSender);
            reportEmailManager.execute();
        }
    }

    /**
     * Plain-text UTF-8 part used as the first body part of every action message.
     */
    private static MimeBodyPart getContentWithText(String text) throws MessagingException {
        MimeBodyPart result = new MimeBodyPart();
        result.setText(text, "UTF-8", "plain");
        return result;
    }

    /**
     * Runs the generator into an in-memory buffer and wraps the bytes as an Excel attachment named
     * reportName plus ".xls", encoded for non-ASCII names. When the generator returns false, the
     * part is returned bare, with no data or file name. Callers detect that case through
     * getFileName() == null. The whole report is held in memory before sending.
     */
    private static <T> MimeBodyPart getContentWithReport(BiFunction<ReportGenerationSettings<T>, ByteArrayOutputStream, Boolean> reportGenerator,
                                                     ReportGenerationSettings<T> generationSettings) throws Exception {
        MimeBodyPart result = new MimeBodyPart();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (!reportGenerator.apply(generationSettings, outputStream))
            return result;
        byte[] arr = outputStream.toByteArray();
        ByteArrayDataSource dataSource = new ByteArrayDataSource(arr, "application/vnd.ms-excel");

        result.setDataHandler(new DataHandler(dataSource));
        result.setFileName(MimeUtility.encodeText(generationSettings.reportName + ".xls", "UTF-8", "B"));

        return result;
    }

    /**
     * Builds a multipart message from the stored EMAIL_SENDER, converted by processIDN, to all
     * given addresses as TO in the set's iteration order. Parts are added in list order, so the
     * text part comes before the report.
     */
    private static Message createMessage(Session session, Set<InternetAddress> recipients, String subject,
                                         List<MimeBodyPart> mimeBodyParts) throws Exception {
        Message message = new MimeMessage(session);
        String emailSender = processIDN(paramB.getOrDefault("EMAIL_SENDER", ""));
        message.setFrom(new InternetAddress(emailSender));
        message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[recipients.size()]));
        message.setSubject(MimeUtility.encodeText(subject, "utf-8", "B"));
        Multipart multipart = new MimeMultipart();
        for (MimeBodyPart mimeBodyPart : mimeBodyParts)
            multipart.addBodyPart(mimeBodyPart);
        message.setContent(multipart);
        message.saveChanges();

        return message;
    }

    /**
     * Attempts delivery up to three times with no pause in between, logging each failure. For
     * example, the tries with tryCountDown 3 and 2 fail and are logged, and the try with 1 fails
     * and its exception is rethrown. A success at any try ends the loop through sent.
     */
    private static void sendMessage(Message message) throws Exception {
        // Send e-mail with 3 tries
        boolean sent = false;
        for (int tryCountDown = 3; !sent && tryCountDown > 0; tryCountDown--) {
            try {
                Transport.send(message);
                sent = true;
            } catch (Exception e) {
                Common.logException(e);
                if (debugLog != null) {
                    debugLog.println("tryCountDown=" + tryCountDown + ". Exception in Transport.send(): " + e);
                    debugLog.println(Common.getExceptionStackTrace(e));
                }
                if (tryCountDown <= 1)
                    throw e;
            }
        }
    }

    /**
     * Resolves the action's EVACTIONEMP entries, which may be employees or other personal items,
     * into a map of employees by id. Directly listed employees are kept. For each listed
     * non-employee item, employees reached by doActionForItem are kept only if their parentId is
     * itself listed. Example: with entries {10, 5}, where 5 is an employee and 10 is not, an
     * employee 11 with parent 10 is kept. An employee 13 reached from 10 whose parent is 12 is
     * dropped unless 12 is listed too. A SQL error is logged, and the ids read so far are used.
     */
    private static Map<Integer, PersonalDataItem> getAllEmployeesForAction(int actionId) {
        Set<Integer> empsDepsIDs = new HashSet<>();
        try (ResultSet sqlResult = SqlConnection.staticQuery("SELECT * FROM EVACTIONEMP WHERE ACTION=" + actionId)) {
            while (sqlResult.next())
                empsDepsIDs.add(sqlResult.getInt("EMP"));
        } catch (SQLException xE) {
            Common.logException(xE);
        }

        Map<Integer, PersonalDataItem> empsIdItemMap = new HashMap<>();
        for (int iPersonalId: empsDepsIDs) {
            PersonalDataItem pdi = Database.getPersonalDataHolder().getById(iPersonalId);
            if (pdi != null && pdi.isEmp())
                empsIdItemMap.put(iPersonalId, Database.getPersonalDataHolder().getById(iPersonalId));
        }
        Map<Integer, PersonalDataItem> empsIdItemMapInDepartments = new HashMap<>();
        for (int iPersonalId:empsDepsIDs){
            PersonalDataItem item = Database.getPersonalDataHolder().getById(iPersonalId);
            if (item != null && !item.isEmp()) {
                Database.getPersonalDataHolder().doActionForItem(item, e -> {
                    if (e.isEmp())
                        empsIdItemMapInDepartments.put(e.id, e);
                });
            }
        }
        List<PersonalDataItem> filteredPersonalData = empsIdItemMapInDepartments.values().stream()
                .filter(i -> empsDepsIDs.contains(i.parentId))
                .collect(Collectors.toList());
        // Directly listed employees are added last, so their entries win on equal ids.
        Map<Integer, PersonalDataItem> empsIdItemMapAfterFilter = new HashMap<>(filteredPersonalData.stream()
                .collect(Collectors.toMap(key -> key.id, value -> value)));
        empsIdItemMapAfterFilter.putAll(empsIdItemMap);
        return empsIdItemMapAfterFilter;
    }

    /**
     * Generates the URV report. The report settings hold a profile id, and its representation type
     * is read from WORKUNIVERSAL_PARAMI. A missing profile or a type value of 8 throws, is logged
     * and returns false, so no attachment data is produced. Otherwise the report covers every
     * employee from getAllEmployeesForAction over the period.
     */
    private static boolean writeWorkUniversalReport(ReportGenerationSettings<String> settings, ByteArrayOutputStream outputStream) {
        int UO_PROFILE_ID = 0;
        SqlConnection sqlConnection = null;
        ResultSet sqlResult;
        try {
            sqlConnection = SqlPool.alloc();
            // A non-numeric profile string throws NumberFormatException here and is handled like
            // any other failure.
            UO_PROFILE_ID = Integer.parseInt(settings.reportSettings);
            sqlResult = sqlConnection.query(
                    "SELECT VALUE FROM WORKUNIVERSAL_PARAMI WHERE PROFILEID=" + UO_PROFILE_ID
                            + " AND PARAMNAME='workuniversal.representationtypeidx'");
            if (!sqlResult.next()) {
                throw new Exception("Cannot find profile with id:[" + UO_PROFILE_ID + "]");
            } else {
                int reportOrderIdx = sqlResult.getInt("VALUE");
                if (reportOrderIdx == 8) {
                    throw new Exception("e-mail not sent due to attachment is used and report profile use 1C");
                }
            }
            sqlResult.close();

            new WorkUniversalReportAuto().generateReportAuto(getAllEmployeesForAction(settings.actionId).keySet(), UO_PROFILE_ID,
                    outputStream, settings.reportPeriodDates);
            return true;
        } catch (Exception e) {
            Common.logException(e);
            if (debugLog != null) {
                debugLog.println("Exception: " + e);
                debugLog.println(Common.getExceptionStackTrace(e));
            }
        } finally {
            // The pooled connection is handed back on every path, including when the query or
            // generation threw.
            SqlPool.release(sqlConnection);
        }
        // Reached only after a failure; the length check adds a debug line and does not change the
        // result.
        if (outputStream.toByteArray().length == 0) {
            if (debugLog != null)
                debugLog.println("outputStream.toByteArray().length == 0");
        }
        return false;
    }

    /**
     * Builds the all-events log report for the action's employees over the full period, under the
     * name "allevents"; any exception gives false.
     */
    private static boolean writeAllEventsReport(ReportGenerationSettings<AllEventsSettings> settings, ByteArrayOutputStream outputStream) {
        try {
            new AllEventsReportWithoutDialog(settings.reportSettings, new DbLogsSettings(
                    getAllEmployeesForAction(settings.actionId).keySet(),
                    new DateTimePeriod(settings.reportPeriodDates.fromDate, settings.reportPeriodDates.toDate))).
                    getReport("allevents", outputStream);

            return true;
        } catch (Exception e) {
            Common.logException(e);
            if (debugLog != null) {
                debugLog.println("Exception: " + e);
                debugLog.println(Common.getExceptionStackTrace(e));
            }
            return false;
        }
    }

    /**
     * Builds the account history report from its settings and the period only; unlike the URV and
     * all-events reports it does not take the action's employee list.
     */
    private static boolean writePayLogReport(ReportGenerationSettings<PayLogSettings> settings, ByteArrayOutputStream outputStream) {
        try {
            new PayLogReportWithoutDialog(settings.reportSettings, new DateTimePeriod(settings.reportPeriodDates.fromDate,
                    settings.reportPeriodDates.toDate)).getReport("paylog", outputStream);

            return true;
        } catch (Exception e) {
            Common.logException(e);
            if (debugLog != null) {
                debugLog.println("Exception: " + e);
                debugLog.println(Common.getExceptionStackTrace(e));
            }
            return false;
        }
    }

    /**
     * Returns true when the report was written and either the DONT_SEND_EMPTY_LOCATION_REPORT
     * global is 0 or the report is not marked empty. A nonzero global with an empty report returns
     * false, so callers skip sending.
     */
    private static boolean writeEmpLocationReport(ReportGenerationSettings<EmpLocationSettings> settings, ByteArrayOutputStream outputStream) {
        try {
            EmpLocationReportWithoutDialog report = new EmpLocationReportWithoutDialog(settings.reportSettings, settings.empIdReportRecipient);
            report.getReport("emplocation", outputStream);
            return Globals.get().getInt("DONT_SEND_EMPTY_LOCATION_REPORT") == 0 || !report.isEmptyReport;
        } catch (Exception e) {
            Common.logException(e);
            if (debugLog != null) {
                debugLog.println("Exception: " + e);
                debugLog.println(Common.getExceptionStackTrace(e));
            }
            return false;
        }
    }

    /**
     * Converts the domain of an address, or a bare host name, to its ASCII IDN form and leaves the
     * local part unchanged; the input is trimmed first. Null and empty input are returned as
     * given. Examples: "host" is converted whole, and "user@domain" converts only "domain".
     * "user@" splits into one part, because trailing empty strings are dropped, and returns
     * "user". "a@b@c" throws IllegalArgumentException.
     */
    public static String processIDN(String data) {
        if (data == null || data.isEmpty())
            return data;
        String[] parts = data.trim().split("@");
        String result = "";
        if (parts.length == 1) {
            result = IDN.toASCII(parts[0]);
        } else if (parts.length == 2) {
            result = parts[0] + "@" + IDN.toASCII(parts[1]);
        } else {
            throw new IllegalArgumentException("input string contains more then one @ symbol. Data: " + data);
        }
        return result;
    }

    /**
     * Parses one stored e-mail into an address. On a parse error it logs and returns null, and
     * that null then goes into the caller's address set.
     */
    private static InternetAddress emailToAddress(String email) {
        try {
            return new InternetAddress(processIDN(email.trim()));
        } catch (AddressException e) {
            Common.logException(e);
            if (debugLog != null) {
                debugLog.println("Exception: " + e);
                debugLog.println(Common.getExceptionStackTrace(e));
            }
            return null;
        }
    }


    /**
     * Sends an HTML message with the given image inline to one recipient. The HTML refers to the
     * image as cid:QR, and the image part carries the content ID QR, which mail clients use to
     * show the image inside the text. Unlike sendMessage, failed attempts are written only to the
     * debug log, and the last one is rethrown to the caller.
     */
    public static void sendEMail(String subject, String text, String recipient, byte[] imageBytes) throws Exception {
        // Get session
        Session session = getSession();
        if (session == null)
            return;

        Common.log("recipient=[" + recipient + "], subject=[" + subject + "]");

        // Make message
        Message message = new MimeMessage(session);
        String emailSender = processIDN(paramB.getOrDefault("EMAIL_SENDER", ""));
        message.setFrom(new InternetAddress(emailSender));

        recipient = processIDN(recipient.trim());
        InternetAddress[] recipients = {new InternetAddress(recipient)};
        message.setRecipients(Message.RecipientType.TO, recipients);

        message.setSubject(MimeUtility.encodeText(subject, "utf-8", "B"));

        Multipart multipart = new MimeMultipart();

        // creates body part for the image
        MimeBodyPart imagePart = new MimeBodyPart();
        String cid = "QR";
        imagePart.setHeader("Content-ID", "<image>");
        imagePart.setContentID("QR");
        // The bytes are labelled image/jpg whatever their actual format.
        ByteArrayDataSource bds = new ByteArrayDataSource(imageBytes, "image/jpg");
        imagePart.setDataHandler(new DataHandler(bds));

        // creates body part for the text
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText("<html>" + text + "<br><div><img src=\"cid:" + cid + "\" /></div></html></html>", "UTF-8", "html");

        // add parts
        multipart.addBodyPart(textPart);
        multipart.addBodyPart(imagePart);

        message.setContent(multipart);
        message.saveChanges();

        // Sending with 3 tries
        boolean sent = false;
        // Same three-try loop as sendMessage: tries are counted 3, 2, 1, and the exception from
        // the third try is thrown.
        for (int tryCountDown = 3; !sent && tryCountDown > 0; tryCountDown--) {
            try {
                Transport.send(message);
                sent = true;
            } catch (Exception e) {
                if (debugLog != null) {
                    debugLog.println("tryCountDown=" + tryCountDown + ". Exception in Transport.send(): " + e);
                    debugLog.println(Common.getExceptionStackTrace(e));
                }

                if (tryCountDown == 1)
                    throw e;
            }
        }
    }


}
