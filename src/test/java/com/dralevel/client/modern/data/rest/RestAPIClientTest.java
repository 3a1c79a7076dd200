package com.dralevel.client.modern.data.rest;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The REST client against a plain HTTP server on 127.0.0.1 inside the test: how a request is built
 * (gateway address from the settings, path, query, access token from the server connection, JSON
 * body) and how failures are reported. The binary server connection is a fake that answers the
 * token request.
 */
class RestAPIClientTest {
    /**
     * Compared by record equality, so the JSON field names must match these component names.
     */
    record User(int employeeId, String username) {}

    record Recorded(String method, String path, String query, String authorization, String contentType, String body) {}

    private HttpServer http;
    /**
     * The handler runs on the server's thread, so it appends under this list's lock.
     */
    private final List<Recorded> requests = new ArrayList<>();
    /**
     * The handler reads the status and body on each request, so a test must set them before
     * sending.
     */
    private int status = 201;
    private String responseBody = "{\"employeeId\":7,\"username\":\"ann\"}";

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> settings = new HashMap<>();
    private final FakeServer server = new FakeServer();

    @BeforeEach
    void startHttpServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into the settings below.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            synchronized (requests) {
                requests.add(new Recorded(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("Content-Type"), new String(in, StandardCharsets.UTF_8)));
            }
            byte[] out = responseBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        http.start();
        // TLS is off because this server speaks plain HTTP.
        settings.put(RestAPIClient.USE_TLS_KEY, "0");
        settings.put(RestAPIClient.PORT_KEY, String.valueOf(http.getAddress().getPort()));
    }

    @AfterEach
    void stop() {
        http.stop(0);
        // Stops any client task still running so it cannot outlive the test.
        executor.shutdownNow();
    }

    private RestAPIClient client() throws Exception {
        // The client is given an SSL context even with TLS off.
        SSLContext sslContext = SSLContext.getDefault();
        return new RestAPIClient(
                new Common() {
                    @Override public void log(String message) {}
                    @Override public void logException(Throwable exception) {}
                    @Override public void logException(String message, Throwable exception) {}
                },
                settings::get,
                () -> sslContext,
                () -> executor,
                capacity -> new FakeMessage(null),
                server,
                () -> () -> "127.0.0.1");
    }

    @Test
    void postCarriesTokenQueryAndJsonBodyAndGivesTheResponse() throws Exception {
        RestAPIRequest request = RestAPIRequest.builder()
                .parameter("replace", true)
                .parameter("note", "a b")
                .jsonBody(new User(7, "ann"))
                .build();

        // The timeout makes a future that never completes fail the test instead of hanging it.
        RestAPIResponse response = client().futurePost("v1/employees/7/identifiers", request).get(10, TimeUnit.SECONDS);

        assertEquals(201, response.getCode());
        assertTrue(response.isSuccess());
        assertEquals(new User(7, "ann"), response.bodyAs(User.class));
        // Exactly one token request goes to the server connection for one HTTP request.
        assertEquals(List.of(RestAPIClient.TOKEN_REQUEST_CODE), server.sentCodes);
        Recorded r = requests.get(0);
        assertEquals("POST", r.method());
        assertEquals("/v1/employees/7/identifiers", r.path());
        // The raw query keeps the encoding: parameters stay in the order added and a space becomes
        // '+'.
        assertEquals("replace=true&note=a+b", r.query());
        // "token-1" is the first token FakeServer hands out.
        assertEquals("Bearer token-1", r.authorization());
        // Checked by prefix because a charset parameter may follow the media type.
        assertTrue(r.contentType().startsWith("application/json"), r.contentType());
        assertEquals("{\"employeeId\":7,\"username\":\"ann\"}", r.body());
    }

    @Test
    void errorStatusIsAResponseAndPathSegmentsAreEncoded() throws Exception {
        status = 404;
        responseBody = "";

        RestAPIResponse response = client().futureDelete("v1/users/a b").get(10, TimeUnit.SECONDS);

        assertEquals(404, response.getCode());
        assertFalse(response.isSuccess());
        assertEquals("DELETE", requests.get(0).method());
        // In a path segment a space becomes %20, not '+' as in the query.
        assertEquals("/v1/users/a%20b", requests.get(0).path());
    }

    @Test
    void noServerConnectionFailsWithoutAnHttpRequest() {
        server.connected = false;

        ExecutionException e = assertThrows(ExecutionException.class,
                () -> client().futureGet("v1/users").get(10, TimeUnit.SECONDS));

        RestAPIException cause = assertInstanceOf(RestAPIException.class, e.getCause());
        assertSame(RestAPIError.ServerNotConnected.INSTANCE, cause.getError());
        // The connection state is checked before the token request and before any HTTP call.
        assertTrue(requests.isEmpty());
        assertTrue(server.sentCodes.isEmpty());
    }

    @Test
    void refusedConnectionIsConnectionFailed() throws Exception {
        // The port is bound and released at once, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            settings.put(RestAPIClient.PORT_KEY, String.valueOf(free.getLocalPort()));
        }

        ExecutionException e = assertThrows(ExecutionException.class,
                () -> client().futureGet("v1/users").get(20, TimeUnit.SECONDS));

        RestAPIException cause = assertInstanceOf(RestAPIException.class, e.getCause());
        assertInstanceOf(RestAPIError.ConnectionFailed.class, cause.getError());
    }

    /** Server connection that answers each token request with a new token, as the real server does. */
    private static final class FakeServer implements Server {
        volatile boolean connected = true;
        final List<Integer> sentCodes = new ArrayList<>();
        private final Map<Integer, ServerAsyncListener> listeners = new HashMap<>();
        /**
         * Pre-incremented in sendAsync, so tokens are numbered from 1.
         */
        private int tokens = 0;

        @Override
        public void addAsyncListener(int code, ServerAsyncListener listener) {
            listeners.put(code, listener);
        }

        @Override
        public synchronized void sendAsync(Message message) {
            int code = ((FakeMessage) message).code;
            sentCodes.add(code);
            if (code == RestAPIClient.TOKEN_REQUEST_CODE) {
                listeners.get(RestAPIClient.TOKEN_REPLY_CODE).onAsyncReceived(new FakeMessage("token-" + ++tokens));
            }
        }

        @Override
        public boolean isConnected() {
            return connected;
        }
    }

    private static final class FakeMessage implements Message {
        private final String payload;
        /**
         * Stays -1 until putAsyncHeader is called.
         */
        int code = -1;

        FakeMessage(String payload) {
            this.payload = payload;
        }

        @Override
        public void putAsyncHeader(int code) {
            this.code = code;
        }

        @Override
        public String extractStr() {
            return payload;
        }
    }
}
