package com.zennenia.tc.adminui.cli;

import com.zennenia.tc.adminui.cli.port.PortCommandHandler;
import com.zennenia.tc.adminui.cli.security.SecurityCommandHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The console's "Ports" and "Security" commands, run as AdminCLI passes its arguments on, against
 * the server configuration files (ports.cfg, security.cfg) in a temporary folder. Needs no
 * database or server.
 */
class AdminCliConfigCommandsTest {

    @TempDir
    Path dir;

    @BeforeEach
    void pointConfigFolderAtTempDir() {
        // Each handler created in a test reads its files from this folder, so the property is set
        // before any handler exists.
        System.setProperty("tc.server.configDir", dir.toString());
    }

    @AfterEach
    void restoreConfigFolder() {
        // Cleared so the temporary path does not carry over into other test classes in the same
        // JVM.
        System.clearProperty("tc.server.configDir");
    }

    private Properties read(String fileName) throws IOException {
        Properties p = new Properties();
        Path file = dir.resolve(fileName);
        // A missing file reads as empty Properties. This lets tests check that nothing was
        // written.
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                p.load(r);
            }
        }
        return p;
    }

    private void write(String fileName, String... keyValues) throws IOException {
        Properties p = new Properties();
        // Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (Writer w = Files.newBufferedWriter(dir.resolve(fileName))) {
            p.store(w, null);
        }
    }

    private static void run(BaseConsoleLineHandler menu, String... args) throws Exception {
        menu.runWithParameters(args);
    }

    @Test
    void setDefaultPortWritesThePortAndIsReadBack() throws Exception {
        // The security handler is created before the port handler in every test. The port commands
        // depend on the security settings it has loaded, as the key store case below shows.
        new SecurityCommandHandler();
        run(new PortCommandHandler(), "setDefaultPort", "Gate", "4000");

        assertEquals("4000", read("ports.cfg").getProperty("ClientGroup.Gate.Port"));
        // A new handler makes getPort read ports.cfg back rather than use what the first handler
        // held.
        new PortCommandHandler();
        // Looked up as "gate" though written as "Gate": the name lookup ignores case.
        assertEquals(4000, PortCommandHandler.getPort("ClientGroup", "gate").getPortValue());
    }

    @Test
    void portTakenByAnEnabledPortOrOutOfRangeIsRefusedAndNothingIsWritten() throws Exception {
        new SecurityCommandHandler();
        PortCommandHandler ports = new PortCommandHandler();

        // 3310 is the enabled database proxy port of the same group
        assertThrows(IllegalArgumentException.class, () -> run(ports, "setDefaultPort", "Gate", "3310"));
        // 70000 is above 65535, the largest TCP port.
        assertThrows(IllegalArgumentException.class, () -> run(ports, "setDefaultPort", "Gate", "70000"));
        // Neither refusal creates ports.cfg.
        assertFalse(Files.exists(dir.resolve("ports.cfg")));
        assertThrows(NullPointerException.class, () -> run(ports, "setDefaultPort", "NoSuchPort", "4000"));
    }

    @Test
    void secureGroupNeedsAKeyStoreAndKeepsAClosedDatabaseProxyClosed() throws Exception {
        new SecurityCommandHandler();
        PortCommandHandler ports = new PortCommandHandler();
        // Without a key store type in security.cfg, the secure group cannot be switched on.
        assertThrows(IllegalStateException.class, () -> run(ports, "set", "ClientSecureGroup", "TRUE"));

        write("security.cfg", "KeyStore.Type", "PKCS12");
        // Built again after the file is written, so it loads the key store type.
        new SecurityCommandHandler();
        // "1" is accepted as true, like "TRUE" above.
        run(new PortCommandHandler(), "set", "ClientSecureGroup", "1");

        Properties p = read("ports.cfg");
        assertEquals("true", p.getProperty("ClientSecureGroup.Gate.Enabled"));
        assertEquals("true", p.getProperty("ClientSecureGroup.FramesGrabber.Enabled"));
        new PortCommandHandler();
        // Enabling the group opens Gate and FramesGrabber but leaves the database proxy port
        // closed.
        assertFalse(PortCommandHandler.getPort("ClientSecureGroup", "DBProxy").isEnabled());
    }

    @Test
    void databaseProxySwitchIsWrittenToSecurityAndPortFiles() throws Exception {
        SecurityCommandHandler security = new SecurityCommandHandler();
        new PortCommandHandler();

        // One switch writes two files: DBProxy.Enabled in security.cfg and the ClientGroup proxy
        // port in ports.cfg.
        run(security, "setDBProxy", "FALSE");
        assertEquals("false", read("security.cfg").getProperty("DBProxy.Enabled"));
        assertEquals("false", read("ports.cfg").getProperty("ClientGroup.DBProxy.Enabled"));

        run(security, "setDBProxy", "TRUE");
        Properties p = read("ports.cfg");
        // a proxy port opens only in an enabled group
        assertEquals("true", p.getProperty("ClientGroup.DBProxy.Enabled"));
        // ClientSecureGroup was never enabled here, so its proxy port stays closed though the
        // switch is on.
        assertEquals("false", p.getProperty("ClientSecureGroup.DBProxy.Enabled"));
    }

    @Test
    void mutualAuthOffAlsoSwitchesRevocationChecksOff() throws Exception {
        write("security.cfg", "KeyStore.Type", "PKCS12", "MutualAuth.Enabled", "true", "CRL.Enabled", "true");
        SecurityCommandHandler security = new SecurityCommandHandler();

        // "0" is read as false.
        run(security, "setMutualAuth", "0");

        Properties p = read("security.cfg");
        assertEquals("false", p.getProperty("MutualAuth.Enabled"));
        assertEquals("false", p.getProperty("CRL.Enabled"));
        // With mutual auth off, the revocation-list command is refused as unavailable. The CRL
        // path is never read.
        assertThrows(UnavailableCommandException.class, () -> run(security, "setEnableCRL", "TRUE", "PEM", "/tmp/x.crl"));
    }
}
