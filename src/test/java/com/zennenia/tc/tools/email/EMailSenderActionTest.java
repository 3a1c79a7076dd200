package com.zennenia.tc.tools.email;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.event.action.CondActionEmail;
import com.zennenia.tc.tools.PeriodEditor;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client's e-mail report mode ("emailActionID &lt;id&gt; emailActionDatetime &lt;time&gt;"): set up as
 * Main does it (database settings from dbusers.cfg, SMTP settings from the PARAMB/PARAMI rows),
 * EMailSender sends the one e-mail of the EVACTION row the event tab saved, to a small SMTP sink
 * in the test. Needs MariaDB with the program's schema and /etc/sphinx/dbusers.cfg
 * (scripts/ci-services.sh); the e-mail settings it changes are put back afterwards.
 */
class EMailSenderActionTest
{
    /**
     * Started when the class loads and shared by all tests. Its port is written into
     * EMAIL_SMTP_PORT below.
     */
    private static final SmtpSink sink = SmtpSink.start();
    /**
     * Keys are "TABLE:NAME". A null value means the row did not exist, so the restore deletes it
     * again.
     */
    private static final Map<String, String> savedParams = new LinkedHashMap<>();
    /** Location report settings: now, sorted by employee, nothing filtered. */
    private static final String EMP_LOCATION_NOW_BY_EMP = "{\"isNowTimeSelected\":true,\"isSpecTimeSelected\":false,\"timeDate\":0,"
            + "\"allowTimeInMinutes\":0,\"isSortByEmp\":true,\"isSortByZone\":false,\"isSortByDepartment\":false,"
            + "\"isSortByZoneType\":false,\"sideParamIdx\":[],\"empFilter\":{\"idSet\":[],\"filterId0\":false,\"active\":false},"
            + "\"zoneFilter\":{\"idSet\":[],\"filterId0\":false,\"active\":false},\"isExternalSource\":false,\"isDepartmentFullPath\":false}";
    /**
     * JUnit makes a new instance per test by default, so this holds only the current test's
     * actions.
     */
    private final List<Integer> actions = new ArrayList<>();

    @BeforeAll
    static void startLikeTheReportMode() throws Exception
    {
        AppTypeHolder.setAppType(AppTypeHolder.AppType.CLIENT_EMAIL);
        Configuration.get();
        DbUsersCfg cfg = new DbUsersCfg();
        cfg.loadFromCfg();
        SqlConnectionFactory.init(cfg);

        // the settings the e-mail settings page writes
        setParam("PARAMB", "EMAIL_SMTP_HOST", "127.0.0.1");
        setParam("PARAMB", "EMAIL_SENDER", "acs@example.org");
        setParam("PARAMI", "EMAIL_SMTP_PORT", String.valueOf(sink.port()));
        setParam("PARAMI", "EMAIL_SMTP_SSL", "0");
        setParam("PARAMI", "EMAIL_SMTP_AUTH", "0");
    }

    @AfterAll
    static void restoreSettings() throws Exception
    {
        SqlConnection c = SqlPool.alloc();
        try {
            for (Map.Entry<String, String> e : savedParams.entrySet()) {
                // A parameter name containing ':' would split wrongly. The names used here contain
                // none.
                String[] key = e.getKey().split(":");
                if (e.getValue() == null)
                    c.update("DELETE FROM " + key[0] + " WHERE NAME=?", key[1]);
                else
                    c.update("UPDATE " + key[0] + " SET PARAMVALUE=? WHERE NAME=?", e.getValue(), key[1]);
            }
        } finally {
            SqlPool.release(c);
        }
    }

    @AfterEach
    void removeActions() throws Exception
    {
        SqlConnection c = SqlPool.alloc();
        try {
            for (int id : actions) {
                // Rows referring to the action are deleted before the EVACTION row itself.
                c.update("DELETE FROM EVACTIONEMP WHERE ACTION=?", id);
                c.update("DELETE FROM EVACTION_EMAIL_RECIPIENTS WHERE ACTION=?", id);
                c.update("DELETE FROM EVACTION WHERE ID=?", id);
            }
        } finally {
            SqlPool.release(c);
        }
    }

    @Test
    void sendsTheActionsSubjectAndTextOnceToEachOfItsAddresses() throws Exception
    {
        // A second action is saved, so the test can tell that only the requested id is sent.
        int other = saveAction("other@example.org", "Other action", "Not this one", null, "");
        // The list holds a repeated address, uneven spacing and a non-ASCII domain. The expected
        // order keeps each address's first occurrence.
        int id = saveAction("ops@example.org, guard@example.org,ops@example.org, desk@пример.рф",
                "Door forced", "Door 3 was forced open", null, "");

        EMailSender.sendEMail(id, new Date());

        MimeMessage mail = sink.next();
        assertNotNull(mail);
        // duplicates merged, the domain of a non-ASCII address in its ASCII form
        assertEquals(List.of("<ops@example.org>", "<guard@example.org>", "<desk@xn--e1afmkfd.xn--p1ai>"), sink.recipients);
        assertEquals("acs@example.org", mail.getFrom()[0].toString());
        assertEquals("Door forced", mail.getSubject());
        assertEquals("Door 3 was forced open", ((Multipart) mail.getContent()).getBodyPart(0).getContent());
        // next() waits 5 seconds, so a null means no further message arrived in that time.
        assertNull(sink.next(), "one e-mail, for the given action only (not action " + other + ")");
    }

    @Test
    void aReportActionFillsTheReportVariablesFromTheEventTimeAndAttachesTheReport() throws Exception
    {
        String settings = EMP_LOCATION_NOW_BY_EMP;
        int id = saveAction("ops@example.org", "Who was where on %DATE%", "Period %REPORT_FROM% - %REPORT_TILL%",
                EmailReportType.EMP_LOCATION.getId(), settings);
        // %DATE% comes from this event time. %REPORT_FROM% and %REPORT_TILL% follow the TODAY
        // period instead, so they are today's date.
        Date event = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse("05-03-2024 14:30:00");
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());

        EMailSender.sendEMail(id, event);

        MimeMessage mail = sink.next();
        assertNotNull(mail);
        assertEquals("Who was where on 05.03.2024", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        assertEquals("Period " + today + " - " + today, parts.getBodyPart(0).getContent());
        Part report = parts.getBodyPart(1);
        assertEquals(Part.ATTACHMENT, report.getDisposition());
        // startsWith, because the content type also carries parameters after the media type.
        assertTrue(report.getContentType().startsWith("application/vnd.ms-excel"), report.getContentType());
        // plain addresses are no employee: the report is not limited to one's departments
        try (Workbook book = WorkbookFactory.create(report.getInputStream())) {
            boolean listed = false;
            for (Row row : book.getSheetAt(0))
                for (Cell cell : row)
                    listed |= "Administrator".equals(new DataFormatter().formatCellValue(cell));
            assertTrue(listed, "the seeded operator is listed");
        }
    }

    @Test
    void aLocationReportByDepartmentSubtotalsTheEmployeesItLists() throws Exception
    {
        int dep, located, unlocated;
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS) VALUES (0,'DEP',?,'AVAILABLE')", "Location test department");
            dep = c.queryLastAutoId("PERSONAL");
            // Only this employee has a location, timestamped now in zone 0. With
            // allowTimeInMinutes 60 the other employee is left out.
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS,LOCATIONZONE,LOCATIONACT) VALUES (?,'EMP',?,'AVAILABLE',0,?)",
                    dep, "Location test located", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            located = c.queryLastAutoId("PERSONAL");
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS) VALUES (?,'EMP',?,'AVAILABLE')", dep, "Location test unlocated");
            unlocated = c.queryLastAutoId("PERSONAL");
        } finally {
            SqlPool.release(c);
        }
        // The three PERSONAL rows are removed in finally, even when sending or an assertion fails.
        try {
            // by department, leaving out whoever has no location in the last hour
            String settings = "{\"isNowTimeSelected\":true,\"isSpecTimeSelected\":false,\"timeDate\":0,"
                    + "\"allowTimeInMinutes\":60,\"isSortByEmp\":false,\"isSortByZone\":false,\"isSortByDepartment\":true,"
                    + "\"isSortByZoneType\":false,\"sideParamIdx\":[],\"empFilter\":{\"idSet\":[" + located + "," + unlocated + "],"
                    + "\"filterId0\":false,\"active\":true},\"zoneFilter\":{\"idSet\":[],\"filterId0\":false,\"active\":false},"
                    + "\"isExternalSource\":false,\"isDepartmentFullPath\":false}";
            EMailSender.sendEMail(saveAction("ops@example.org", "Where", "", EmailReportType.EMP_LOCATION.getId(), settings), new Date());

            MimeMessage mail = sink.next();
            assertNotNull(mail);
            try (Workbook book = WorkbookFactory.create(((Multipart) mail.getContent()).getBodyPart(1).getInputStream())) {
                DataFormatter formatter = new DataFormatter();
                List<List<String>> rows = new ArrayList<>();
                for (Row row : book.getSheetAt(0)) {
                    List<String> values = new ArrayList<>();
                    for (Cell cell : row)
                        if (!formatter.formatCellValue(cell).isEmpty())
                            values.add(formatter.formatCellValue(cell));
                    rows.add(values);
                }
                // The row after the located employee is the department subtotal. It is 1, not 2,
                // because the unlocated employee is not listed.
                int at = rows.indexOf(rows.stream().filter(r -> r.contains("Location test located")).findFirst().orElseThrow());
                assertEquals(List.of("1"), rows.get(at + 1), "the department's subtotal counts its one listed employee");
            }
        } finally {
            // The first connection was released above, so a new one is allocated.
            c = SqlPool.alloc();
            try {
                c.update("DELETE FROM PERSONAL WHERE ID IN (?,?,?)", located, unlocated, dep);
            } finally {
                SqlPool.release(c);
            }
        }
    }

    @Test
    void aLocationReportWhoseSettingsNameNoSideParametersIsSent() throws Exception
    {
        // The sideParamIdx key is removed entirely, not just left as an empty list.
        String settings = EMP_LOCATION_NOW_BY_EMP.replace("\"sideParamIdx\":[],", "");

        EMailSender.sendEMail(saveAction("ops@example.org", "Where", "", EmailReportType.EMP_LOCATION.getId(), settings), new Date());

        assertNotNull(sink.next(), "the report is made without side parameter columns and sent");
    }

    @Test
    void anUnknownActionSendsNothingAndThrowsNothing() throws Exception
    {
        // An id that the EVACTION rows created here never reach. sendEMail must return normally.
        EMailSender.sendEMail(Integer.MAX_VALUE, new Date());

        assertNull(sink.next());
    }

    /** The action the way the event tab saves it: an EVACTION row, then CondActionEmail.updateDb. */
    private int saveAction(String to, String subject, String text, Integer report, String settings) throws Exception
    {
        int id;
        SqlConnection c = SqlPool.alloc();
        try {
            // The empty row only reserves an id; updateDb then writes the e-mail settings for it.
            c.update("INSERT INTO EVACTION (NAME) VALUES(?)", "");
            id = c.queryLastAutoId("EVACTION");
        } finally {
            SqlPool.release(c);
        }
        // The id is recorded before updateDb, so the row is removed even if updateDb throws.
        actions.add(id);
        new CondActionEmail(id, CondActionEmail.CondActionEmailStrategy.STATIC, to, new HashSet<>(), subject, text,
                report, -1, PeriodEditor.PeriodType.TODAY, new PeriodEditor.PeriodDates(null, null),
                new PeriodEditor.LastDays(0, 0), new Vector<>(), settings).updateDb();
        return id;
    }

    private static void setParam(String table, String name, String value) throws Exception
    {
        SqlConnection c = SqlPool.alloc();
        try {
            ResultSet r = c.query("SELECT PARAMVALUE FROM " + table + " WHERE NAME=?", name);
            // No existing row is saved as null, so the restore deletes the row instead of updating
            // it.
            savedParams.put(table + ":" + name, r.next() ? r.getString("PARAMVALUE") : null);
            // The upsert relies on a unique key on NAME.
            c.update("INSERT INTO " + table + " (NAME, PARAMVALUE) VALUES (?, ?) ON DUPLICATE KEY UPDATE PARAMVALUE=VALUES(PARAMVALUE)",
                    name, value);
        } finally {
            SqlPool.release(c);
        }
    }

    /** Answers SMTP on a free local port, keeping each message and the RCPT TO addresses of the last one. */
    private record SmtpSink(ServerSocket server, BlockingQueue<byte[]> messages, List<String> recipients)
    {
        static SmtpSink start()
        {
            try {
                // Port 0 lets the system choose a free port. The socket listens on loopback only,
                // with a backlog of 5.
                SmtpSink sink = new SmtpSink(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()),
                        new LinkedBlockingQueue<>(), new CopyOnWriteArrayList<>());
                Thread t = new Thread(sink::serve, "smtp-sink");
                // A daemon thread, so the blocked accept() does not keep the JVM alive after the
                // tests.
                t.setDaemon(true);
                t.start();
                return sink;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        int port()
        {
            return server.getLocalPort();
        }

        MimeMessage next() throws Exception
        {
            byte[] data = messages.poll(5, TimeUnit.SECONDS);
            return data == null ? null : new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data));
        }

        private void serve()
        {
            while (true) {
                try (Socket s = server.accept()) {
                    // ISO-8859-1 maps each byte to one char and back, so message bytes pass
                    // through unchanged.
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    OutputStream out = s.getOutputStream();
                    reply(out, "220 sink");
                    for (String line; (line = in.readLine()) != null; ) {
                        // Commands are matched in upper case. The original line is kept for the
                        // addresses.
                        String cmd = line.toUpperCase();
                        if (cmd.startsWith("MAIL FROM:")) {
                            // MAIL FROM starts a new message, so recipients holds only the last
                            // message's addresses.
                            recipients.clear();
                        } else if (cmd.startsWith("RCPT TO:")) {
                            // Strips the 8 characters of "RCPT TO:" and keeps the angle brackets,
                            // as the asserted recipients expect.
                            recipients.add(line.substring(8).trim());
                        } else if (cmd.startsWith("DATA")) {
                            reply(out, "354 end with .");
                            ByteArrayOutputStream data = new ByteArrayOutputStream();
                            // A lone "." ends the data. A leading dot on any other line is
                            // removed, undoing SMTP dot-stuffing.
                            for (String l; !(l = in.readLine()).equals("."); )
                                data.write(((l.startsWith(".") ? l.substring(1) : l) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                            messages.add(data.toByteArray());
                        } else if (cmd.startsWith("QUIT")) {
                            reply(out, "221 bye");
                            // Skips the "250 ok" after the 221 reply. The loop then reads until
                            // the client closes.
                            continue;
                        }
                        // Every other command, and the end of DATA, gets 250.
                        reply(out, "250 ok");
                    }
                } catch (IOException e) {
                    // An IOException, such as from a closed server socket, ends the sink thread.
                    return;
                }
            }
        }

        private static void reply(OutputStream out, String line) throws IOException
        {
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }
}
