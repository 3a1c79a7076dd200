/*
 * Runs the console database jobs against a private MariaDB server process in a temporary folder.
 * The tests run in a fixed order because each one uses the database the earlier ones left: init
 * creates it, update reloads a changed profile, roles upload writes to it, and then a custom
 * update step, the script runner and two settings-file commands follow. Setup picks a free port,
 * launches the server, polls until it accepts connections and points the in-memory database
 * settings at it, and teardown stops the process. queryString opens a fresh connection for each
 * query, and runAndCaptureOutput swaps System.out to read what a command prints.
 */
package com.zennenia.tc.adminui.cli;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Main;
import com.zennenia.tc.adminui.SoundDbImport;
import com.zennenia.tc.adminui.cli.database.ChangeDatabasePortCommandHandler;
import com.zennenia.tc.adminui.cli.database.ChangeServiceSchemaCommandHandler;
import com.zennenia.tc.adminui.cli.database.DatabaseCommandHandler;
import com.zennenia.tc.adminui.cli.database.DatabaseTestStateCommandHandler;
import com.zennenia.tc.adminui.cli.roles.RolesCommandHandler;
import com.zennenia.tc.adminui.dbservice.InitDbTask;
import com.zennenia.tc.adminui.dbservice.UpdateDbTask;
import com.zennenia.tc.adminui.dbservice.customupdate365.CustomUpdate365;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.tools.SqlScriptExecutor;
import com.zennenia.tc.web.WebService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The console's database jobs ("Database init", "test", "update") and "Roles" jobs on a database
 * built from the program's schema resource. Needs MariaDB's server program (mariadbd): the test
 * starts its own instance in a temporary folder on a free port (no grant tables, so any login
 * works) and leaves the program's running database alone. Needs the install layout of
 * scripts/server-config.sh (the folder /etc/sphinx, the standard sounds and indication profiles
 * under /usr/share/sphinx). The web services' db-tool is not installed: its steps only log errors.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminCliDatabaseCommandsTest {

    /**
     * Static, so the data folder and the files written by the tests last for the whole class.
     */
    @TempDir
    static Path dir;
    static Process mariadbd;

    @BeforeAll
    static void startMariaDbAndPointTheDatabaseSettingsAtIt() throws Exception {
        Main.readBuildParams();
        AppTypeHolder.setAppType(AppTypeHolder.AppType.ADMIN_UI_CMD);
        int port;
        // Binding port 0 lets the system pick a free port, which is read and then released for
        // mariadbd to take.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Files.createDirectories(dir.resolve("data"));
        // Uses the usual install path when it exists and otherwise relies on PATH.
        String exe = new File("/usr/sbin/mariadbd").exists() ? "/usr/sbin/mariadbd" : "mariadbd";
        // --no-defaults ignores option files on the host. The socket sits in the temporary folder,
        // so it does not clash with the running database. --lower-case-table-names=1 makes table
        // names case-insensitive, which the tests rely on when they query paramb and roles in
        // lower case.
        mariadbd = new ProcessBuilder(exe, "--no-defaults", "--datadir=" + dir.resolve("data"),
                "--port=" + port, "--bind-address=127.0.0.1", "--socket=" + dir.resolve("mysqld.sock"),
                "--skip-grant-tables", "--lower-case-table-names=1", "--user=root")
                .redirectErrorStream(true).redirectOutput(dir.resolve("mariadbd.log").toFile()).start();
        // Tries to connect every 200 ms. It stops at the first success, or fails after more than
        // 100 failed tries or at once when the process has exited; the server log goes to
        // mariadbd.log in the folder.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i > 100 || !mariadbd.isAlive()) throw new IllegalStateException("mariadbd did not start", e);
                Thread.sleep(200);
            }
        }
        // as "Database setHost/setPort/setLogin" would set them, in memory only (the settings file
        // /etc/sphinx/dbusers.cfg stays as it is)
        DatabaseCommandHandler.config.setValue("dbServerType", "mysql");
        // Only the in-memory values change, so every connection made by the jobs goes to this
        // test's server.
        DatabaseCommandHandler.setTempConfigValue("host", "127.0.0.1");
        DatabaseCommandHandler.setTempConfigValue("port", String.valueOf(port));
        DatabaseCommandHandler.setTempConfigValue("login", "root");
    }

    @AfterAll
    static void stopMariaDb() throws Exception {
        if (mariadbd != null) {
            // destroy asks the process to stop, and the wait of up to 30 seconds lets it shut down
            // before JUnit removes the temporary folder.
            mariadbd.destroy();
            mariadbd.waitFor(30, TimeUnit.SECONDS);
        }
    }

    /**
     * Returns the first column of the first row as a string, so the query must return at least one
     * row; the connection is closed in any case.
     */
    private static String queryString(String sql) throws Exception {
        SqlConnection c = SqlConnectionFactory.createSqlConnection();
        try {
            ResultSet rs = c.query(sql);
            rs.next();
            return rs.getString(1);
        } finally {
            c.close();
        }
    }

    /**
     * The original stream is put back even when the job throws, and the captured bytes are decoded
     * as UTF-8, the encoding they were written in.
     */
    private static String runAndCaptureOutput(ThrowingRunnable job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    @Order(1)
    void initBuildsTheDatabaseWithTheStandardSoundsAndProfiles() throws Exception {
        // Waits up to five minutes for the init result, and try-with-resources closes the task
        // afterwards.
        try (InitDbTask task = new InitDbTask()) {
            assertTrue(task.execute().get(5, TimeUnit.MINUTES));
        }

        // The format version, the read-only sound count and the default binding count all come
        // from the freshly built database.
        assertEquals("392", queryString("SELECT PARAMVALUE FROM PARAMI WHERE NAME='DBVER'"));
        assertEquals(String.valueOf(SoundDbImport.STANDARD_SOUNDS.size()),
                queryString("SELECT COUNT(*) FROM IND_SOUNDS WHERE READONLY=1"));
        // the profile shipped as DefaultProfileSigurMr1.ind, at its version from versions.txt
        assertEquals("1", queryString("SELECT VERSION FROM IND WHERE NAME='$!IndEditTab.ProfilesTab.DefaultProfileSigur' AND READONLY=1"));
        assertEquals("52", queryString("SELECT COUNT(*) FROM IND_BINDING_DEFAULT"));

        // The state report is read from the console output, so its exact wording is part of what
        // is checked.
        String report = runAndCaptureOutput(() -> new DatabaseTestStateCommandHandler().run(""));
        assertTrue(report.contains("Connection to the database:[true]"), report);
        assertTrue(report.contains("Database format version:[392]"), report);
    }

    @Test
    @Order(2)
    void updateOfACurrentDatabaseReloadsAProfileWhoseVersionChanged() throws Exception {
        SqlConnection c = SqlConnectionFactory.createSqlConnection();
        try {
            // Version 0 is lower than the shipped profile's version 1, so the update must find the
            // profile changed and reload it.
            c.update("UPDATE IND SET VERSION=0 WHERE NAME='$!IndEditTab.ProfilesTab.DefaultProfileSigur'");
        } finally {
            c.close();
        }

        // The anonymous subclass ignores log and progress callbacks.
        UpdateDbTask task = new UpdateDbTask() {
            @Override
            public void onLog(String message, boolean isAlarming) {
            }

            @Override
            public void onProgress(double progress) {
            }
        };
        try {
            assertTrue(task.execute().get(5, TimeUnit.MINUTES));
        } finally {
            task.close();
        }

        assertEquals("392", queryString("SELECT PARAMVALUE FROM PARAMI WHERE NAME='DBVER'"));
        // Version 1 shows the profile was reloaded, and a single read-only profile shows the
        // reload replaced it rather than adding a copy.
        assertEquals("1", queryString("SELECT VERSION FROM IND WHERE NAME='$!IndEditTab.ProfilesTab.DefaultProfileSigur' AND READONLY=1"));
        assertEquals("1", queryString("SELECT COUNT(*) FROM IND WHERE READONLY=1"));
    }

    @Test
    @Order(3)
    void rolesUploadStoresTheModelAndRefusesTheSameVersionAgain() throws Exception {
        Path model = dir.resolve("roles.json");
        // Model version 7 holds one role, Guard, with one right granted.
        Files.writeString(model, "{\"version\": \"7\", \"roles\": [{\"name\": \"Guard\", "
                + "\"grants\": [{\"name\": \"personalView\", \"accessible\": true}]}]}");
        RolesCommandHandler roles = new RolesCommandHandler();

        roles.runWithParameters(new String[]{"upload", model.toString()});

        assertEquals("7", queryString("SELECT paramvalue FROM paramb WHERE name='ROLE_MODEL_VERSION'"));
        assertEquals("ACTIVE", queryString("SELECT status FROM roles WHERE name='Guard'"));
        String info = runAndCaptureOutput(() -> roles.runWithParameters(new String[]{"info"}));
        assertTrue(info.contains("Version: 7"), info);
        // A second upload of the same version must throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> roles.runWithParameters(new String[]{"upload", model.toString()}));
    }

    @Test
    @Order(4)
    void update365KeepsTheTimeOfDayOfAnEmployeesStartTime() throws Exception {
        SqlConnection c = SqlConnectionFactory.createSqlConnection();
        try {
            // Only the expiry time is given. After the step, the start time is expected at
            // 2030-05-06 14:30:00: the same date, hour and minute, with the seconds cleared.
            c.update("INSERT INTO PERSONAL (TYPE, NAME, EXPTIME) VALUES ('EMP', 'Expiring', '2030-05-06 14:30:45')");
            CustomUpdate365.updateKeyStartTimes(c);
        } finally {
            c.close();
        }

        assertEquals("2030-05-06 14:30:00", queryString("SELECT CAST(START_TIME AS CHAR) FROM PERSONAL WHERE NAME='Expiring'"));
    }

    @Test
    @Order(5)
    void scriptRunsItsLastStatementWithoutADelimiter() throws Exception {
        Path script = dir.resolve("tail.sql");
        // The second statement has no closing semicolon, so the executor has to run the text left
        // at the end of the file.
        Files.writeString(script, "CREATE TABLE SCRIPT_TAIL (N INT);\nINSERT INTO SCRIPT_TAIL (N) VALUES (1)\n");
        SqlConnection c = SqlConnectionFactory.createSqlConnection();
        try {
            SqlScriptExecutor.execute(c, script.toFile());
        } finally {
            c.close();
        }

        assertEquals("1", queryString("SELECT COUNT(*) FROM SCRIPT_TAIL"));
    }

    @Test
    @Order(6)
    void serviceSchemaStaysWhenAnotherDatabaseSettingIsChangedNext() throws Exception {
        // both commands save /etc/sphinx/dbusers.cfg: it is put back as it was afterwards
        Path cfg = Path.of("/etc/sphinx/dbusers.cfg");
        // The raw bytes are saved, so the file can be put back byte for byte.
        byte[] saved = Files.readAllBytes(cfg);
        String type = DatabaseCommandHandler.config.getValue("dbServerType");
        DatabaseCommandHandler.config.setValue("dbServerType", "postgres");    // service schemas are PostgreSQL's
        try {
            new ChangeServiceSchemaCommandHandler().run("auth-service tc_auth");
            // Changing the port saves the file again. The test checks that the schema set by the
            // first command survives that save, both in memory and in the file.
            new ChangeDatabasePortCommandHandler().run("5433");

            assertEquals("tc_auth", SqlConnectionFactory.getServiceDbSchema(WebService.AUTH));
            Properties file = new Properties();
            try (InputStream in = Files.newInputStream(cfg)) {
                file.load(in);
            }
            assertEquals("tc_auth", file.getProperty("auth-service.schema"));
            assertEquals("5433", file.getProperty("postgres.port"));
        } finally {
            // Restores the file and the server type, then re-initialises the connection factory
            // from the restored settings so later connections use them.
            Files.write(cfg, saved);
            DatabaseCommandHandler.config.setValue("dbServerType", type);
            SqlConnectionFactory.init(DatabaseCommandHandler.config);
        }
    }
}
