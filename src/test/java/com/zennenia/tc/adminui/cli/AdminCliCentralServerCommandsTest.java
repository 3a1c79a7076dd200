package com.zennenia.tc.adminui.cli;

import com.sun.net.httpserver.HttpServer;
import com.zennenia.tc.adminui.cli.s2.S2CommandHandler;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The console's "CentralServer" jobs, which hand the connection to the central server over to the
 * server's local sync service (http://localhost:9700/api/sync/...). A small HTTP server stands in
 * for that service on port 9700, which must be free. Needs no database.
 */
class AdminCliCentralServerCommandsTest {

    private HttpServer syncService;
    /**
     * Written on the HTTP server's thread and read by the test thread, hence a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test writes it and the handler on the server thread reads it.
     */
    private volatile int provisionReply = 200;

    @BeforeEach
    void startSyncService() throws Exception {
        // Bound to loopback only, on the fixed port the commands call. If the port is taken, setup
        // fails to bind.
        syncService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9700), 0);
        syncService.createContext("/api/sync/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Kept as "METHOD path body". The test splits this with a limit of 3, so spaces inside
            // the JSON stay in the body.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            int code = exchange.getRequestURI().getPath().endsWith("/provision") ? provisionReply : 200;
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        syncService.start();
    }

    @AfterEach
    void stopSyncService() {
        // A delay of 0 frees port 9700 at once for the next test's server.
        syncService.stop(0);
    }

    @Test
    void connectSendsTheProvisionRequestAndARefusedKeyIsReported() throws Exception {
        S2CommandHandler centralServer = new S2CommandHandler();

        centralServer.runWithParameters(new String[]{"connect", "Office", "key-1", "central.example", "9800"});

        // Checked right after the call, so this relies on the request having finished before
        // runWithParameters returns.
        assertEquals(1, requests.size());
        String[] request = requests.get(0).split(" ", 3);
        assertEquals("POST /api/sync/provision", request[0] + " " + request[1]);
        JSONObject json = new JSONObject(request[2]);
        assertEquals("Office", json.getString("name"));
        assertEquals("key-1", json.getString("connectionKey"));
        assertEquals("central.example", json.getString("centralServerHost"));
        assertEquals(9800, json.getInt("centralServerPort"));

        // From here the provision path answers 401, which the command reports as
        // "IncorrectPassword".
        provisionReply = 401;
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> centralServer.runWithParameters(new String[]{"connect", "Office", "bad", "central.example", "9800"}));
        assertEquals("IncorrectPassword", refused.getMessage());
        // A connect with four arguments, lacking the port, is refused.
        assertThrows(IllegalArgumentException.class,
                () -> centralServer.runWithParameters(new String[]{"connect", "Office", "key-1", "central.example"}));
    }

    @Test
    void disconnectSendsTheDeprovisionRequest() throws Exception {
        new S2CommandHandler().runWithParameters(new String[]{"disconnect"});

        // The trailing space is the empty body of the deprovision request.
        assertEquals(List.of("POST /api/sync/deprovision "), requests);
    }
}
