/*
 * Checks several integration pieces without any outside system. For the ECOS week schedule it
 * covers the JSON form and its parsing. For the text gate it covers the reply to each line and the
 * order of the LOGIN checks. Three video managers are tested on how they build their requests and
 * read channel lists, served from loopback HTTP servers or a raw socket. Three channel editors are
 * tested on falling back to the first channel. Each server binds port 0 so the system picks a free
 * port, and each is stopped or closed when its test ends.
 */
package com.zennenia.tc.Integration;

import com.zennenia.tc.Integration.Ecos.DayTimeIntervals;
import com.zennenia.tc.Integration.Ecos.WeekTimeIntervals;
import com.zennenia.tc.Integration.ISS.IssVideoChannelsManager;
import com.zennenia.tc.Integration.Macroscop.MacroscopVideoChannelsManager;
import com.zennenia.tc.Integration.Revisor.RevisorVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelDominationOldEditor;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelPanasonicEditor;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelVideonetEditor;
import com.zennenia.tc.Integration.VideoPanel.DevlineImpl;
import com.zennenia.tc.Integration.textgate.TextGateClient;
import com.zennenia.tc.rules.DayTimeRange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules the integration jobs rest on, without any external system: the ECOS week schedule as the
 * cabinet's JSON, the text gate's line protocol, and a video system's channel list read from the
 * host's reply (served here by a local HTTP server on the loopback address).
 */
class IntegrationRulesTest
{
    // ---- ECOS access schedules: one JSON array of {start, end} per lower-case week day ----

    @Test
    void ecosWeekScheduleRoundTripsThroughItsJson() throws JSONException
    {
        // Two Monday intervals and one Saturday interval; the other five days stay empty.
        WeekTimeIntervals week = new WeekTimeIntervals();
        week.getMondayIntervals().add(new DayTimeRange("08:00", "12:30"));
        week.getMondayIntervals().add(new DayTimeRange("13:30", "18:00"));
        week.getSaturdayIntervals().add(new DayTimeRange("10:00", "14:00"));

        JSONObject json = week.toJson();

        // Seven keys means every day is written, empty ones included, as sunday's empty array
        // below shows.
        assertEquals(7, json.length());
        JSONArray monday = json.getJSONArray("monday");
        assertEquals(2, monday.length());
        assertEquals("08:00", monday.getJSONObject(0).getString("start"));
        assertEquals("18:00", monday.getJSONObject(1).getString("end"));
        assertEquals(0, json.getJSONArray("sunday").length());
        // Parsing the printed string rather than the object checks that the text alone carries the
        // schedule back to an equal week.
        assertEquals(week, WeekTimeIntervals.fromJson(new JSONObject(json.toString())));
    }

    @Test
    void ecosDayMissingFromTheJsonMeansNoAccessButABrokenIntervalIsRejected() throws JSONException
    {
        // Only friday is given; the other days parse to empty lists instead of failing.
        WeekTimeIntervals week = WeekTimeIntervals.fromJson(
                new JSONObject("{\"friday\":[{\"start\":\"09:00\",\"end\":\"17:00\"}]}"));
        assertEquals(List.of(new DayTimeRange("09:00", "17:00")), week.getFridayIntervals().getIntervals());
        assertTrue(week.getMondayIntervals().getIntervals().isEmpty());

        // An interval with a start but no end throws JSONException, so a broken entry is told
        // apart from a missing day.
        assertThrows(JSONException.class,
                () -> DayTimeIntervals.fromJSON(new JSONArray("[{\"start\":\"09:00\"}]")));
    }

    // ---- text gate: one command per line, one reply per command ending in CRLF ----

    @Test
    void textGateAnswersEachLineOfAConnectionInOrder() throws Exception
    {
        // The client connects before accept is called; with a backlog of 1 the connection waits in
        // the queue and accept returns it at once.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()))
        {
            new TextGateClient(listener.accept()).clientServe();
            OutputStream out = client.getOutputStream();
            // Two commands go out in one write, each ended by LF alone, while the replies are
            // expected to end in CRLF.
            out.write("HELLO\nVIDEO_PLAY_ARCHIVE 5 IN \"2024-01-01 10:00:00\"\n".getBytes(StandardCharsets.UTF_8));
            out.flush();

            byte[] reply = new byte[256];
            StringBuilder text = new StringBuilder();
            client.setSoTimeout(5000);
            // Reads until the text splits into three pieces, that is two CRLFs. With limit -1 the
            // trailing empty piece counts, so "A\r\nB\r\n" gives 3. The 5 s socket timeout keeps a
            // missing reply from hanging the loop.
            while (text.toString().split("\r\n", -1).length < 3)
                text.append(new String(reply, 0, client.getInputStream().read(reply), StandardCharsets.UTF_8));

            // HELLO is an unknown command. The archive command is refused because this connection
            // never logged in.
            assertEquals("ERROR 3: UNSUPPORTED COMMAND\r\nERROR 5: NOT AUTHORISED\r\n", text.toString());
        }
    }

    @Test
    void textGateChecksArgumentsAndVersionBeforeTheCredentials()
    {
        // No socket is given; the test calls processCommand directly and only looks at the reply
        // string for each line.
        TextGateClient gate = new TextGateClient(null);
        // Too few arguments is a syntax error, reported before any credential is looked at.
        assertEquals("ERROR 0: SYNTAX ERROR", gate.processCommand("LOGIN 1.0 admin"));
        // A quoted name with a space counts as one argument, so only version 2.0 is wrong here.
        assertEquals("ERROR 1: INCORRECT VERSION", gate.processCommand("LOGIN 2.0 \"John Smith\" secret"));
        // An unclosed quote is a syntax error as well.
        assertEquals("ERROR 0: SYNTAX ERROR", gate.processCommand("LOGIN 1.0 \"two words"));
    }

    // ---- video systems: the channel list is read from the host's reply ----

    @Test
    void macroscopChannelsAreReadFromTheServersConfiguration() throws Exception
    {
        AtomicReference<String> query = new AtomicReference<>();
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/configex", exchange -> {
            query.set(exchange.getRequestURI().getQuery());
            // The body starts with a byte-order mark, and channel b2 has no Name attribute; both
            // must be handled for the checks below.
            byte[] body = ("\ufeff<?xml version=\"1.0\" encoding=\"utf-8\"?><Configuration><Channels>"
                    + "<ChannelInfo Id=\"a1\" Name=\"Gate\"/><ChannelInfo Id=\"b2\"/>"
                    + "<ChannelInfo Id=\"c3\" Name=\"Yard\"/></Channels></Configuration>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        try
        {
            CCTVServer server = new CCTVServer("macroscop", CCTVServer.CCTVServerType.MACROSCOP);
            server.setIP("127.0.0.1");
            server.setPort(host.getAddress().getPort());
            server.setLogin("root");
            server.setPasswd("secret");

            MacroscopVideoChannelsManager manager = MacroscopVideoChannelsManager.get(server);
            CountDownLatch updated = new CountDownLatch(1);
            // The test waits for the notifier's countdown instead of reading the data right after
            // requestUpdate. The 10 s await fails the test if no notice comes.
            manager.addNotifierListener(updated::countDown);
            manager.requestUpdate();
            assertTrue(updated.await(10, TimeUnit.SECONDS));

            Vector<VideoChannel> channels = manager.getData();
            // Of the three ChannelInfo entries, b2 without a Name is dropped, leaving a1 "Gate"
            // and c3 "Yard".
            assertEquals(2, channels.size());
            assertEquals("a1", channels.get(0).getParam1());
            assertEquals("Gate", channels.get(0).getParam2());
            assertEquals("Yard", channels.get(1).getParam2());
            // The password travels in the query as the upper-case hex MD5 of its UTF-8 bytes, not
            // as typed.
            String md5 = HexFormat.of().withUpperCase().formatHex(
                    MessageDigest.getInstance("MD5").digest("secret".getBytes(StandardCharsets.UTF_8)));
            assertEquals("login=root&password=" + md5, query.get());
        }
        finally
        {
            host.stop(0);
        }
    }

    @Test
    void issCameraWithoutANameIsListedWithAnEmptyName() throws Exception
    {
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/api/v1/cameras", exchange -> {
            byte[] body = ("{\"status\":\"success\",\"data\":["
                    + "{\"id\":\"1\",\"name\":\"Gate\",\"status\":{\"enabled\":true}},"
                    + "{\"id\":\"2\",\"status\":{\"enabled\":true}}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        try
        {
            CCTVServer server = new CCTVServer("iss", CCTVServer.CCTVServerType.ISS);
            server.setIP("127.0.0.1");
            // For ISS the port goes in param2 as a string, not through setPort.
            server.setParam2(String.valueOf(host.getAddress().getPort()));
            server.setLogin("root");
            server.setPasswd("secret");

            IssVideoChannelsManager manager = IssVideoChannelsManager.get(server);
            // There is no wait here: getData is read as soon as requestUpdate returns.
            manager.requestUpdate();

            Vector<VideoChannel> channels = manager.getData();
            assertEquals(2, channels.size());
            assertEquals("Gate", channels.get(0).getParam2());
            // Camera 2 has no name in the JSON. Unlike the nameless Macroscop channel, it is kept,
            // with an empty name.
            assertEquals("", channels.get(1).getParam2());
        }
        finally
        {
            host.stop(0);
        }
    }

    @Test
    void macroscopChannelsReadBeforeTheServersPrematureEndAreKept() throws Exception
    {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // A raw socket server lets the reply break HTTP framing on purpose.
            Thread host = new Thread(() -> {
                try (Socket s = listener.accept())
                {
                    // A single read takes in the request so the reply follows it; the request's
                    // content is not checked.
                    s.getInputStream().read(new byte[4096]);
                    byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Configuration><Channels>"
                            + "<ChannelInfo Id=\"a1\" Name=\"Gate\"/></Channels></Configuration>\n").getBytes(StandardCharsets.UTF_8);
                    OutputStream out = s.getOutputStream();
                    // one chunk, then the connection ends without the closing zero chunk
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                    // This CRLF ends the chunk. Closing the socket then ends the stream with no
                    // zero-length chunk.
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                catch (Exception ignored) { }
            });
            host.start();

            CCTVServer server = new CCTVServer("macroscop", CCTVServer.CCTVServerType.MACROSCOP);
            server.setIP("127.0.0.1");
            server.setPort(listener.getLocalPort());
            server.setLogin("root");
            server.setPasswd("");

            MacroscopVideoChannelsManager manager = MacroscopVideoChannelsManager.get(server);
            CountDownLatch updated = new CountDownLatch(1);
            manager.addNotifierListener(updated::countDown);
            manager.requestUpdate();
            assertTrue(updated.await(10, TimeUnit.SECONDS));

            // The one channel read before the stream broke is kept, and the list is not thrown
            // away.
            assertEquals(1, manager.getData().size());
            assertEquals("Gate", manager.getData().get(0).getParam2());
        }
    }

    @Test
    void revisorCamerasAreAskedWithThePasswordAsTyped() throws Exception
    {
        AtomicReference<String> query = new AtomicReference<>();
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/rsapi/cameras", exchange -> {
            // getRawQuery keeps the percent-escapes, so the assertion sees the encoding exactly as
            // sent.
            query.set(exchange.getRequestURI().getRawQuery());
            byte[] body = "<Cameras><Camera><ID>7</ID><Name>Hall</Name></Camera></Cameras>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        try
        {
            CCTVServer server = new CCTVServer("revisor", CCTVServer.CCTVServerType.REVISOR);
            server.setIP("127.0.0.1");
            server.setPort(host.getAddress().getPort());
            server.setLogin("admin");
            // Sent unescaped, & would split the query and # would end it.
            server.setPasswd("p&ss#1");

            RevisorVideoChannelsManager manager = new RevisorVideoChannelsManager(server);
            CountDownLatch updated = new CountDownLatch(1);
            manager.addNotifierListener(updated::countDown);
            manager.requestUpdate();
            assertTrue(updated.await(10, TimeUnit.SECONDS));

            // The password is percent-encoded, & as %26 and # as %23, and is not hashed as it is
            // for Macroscop.
            assertEquals("user=admin&password=p%26ss%231", query.get());
            assertEquals(1, manager.getData().size());
        }
        finally
        {
            host.stop(0);
        }
    }

    // ---- video panel: a player is released when the next channel is of another type ----

    @Test
    void devlinePlayerAskedOnlyForArchiveIsReleasedWithoutError() throws Exception
    {
        // Devline plays live only, so an archive request starts no player
        DevlineImpl player = new DevlineImpl();
        // A default VideoChannel and the current time are enough. The test passes if neither this
        // call nor release throws.
        player.playArchive(new VideoChannel(), Calendar.getInstance());
        player.release();
    }

    // ---- video channel editors: a channel whose stored index is unusable opens on channel 1 ----

    @Test
    void dominationOldChannelWithoutAStoredIndexOpensOnTheFirstChannel()
    {
        VChannelDominationOldEditor editor = new VChannelDominationOldEditor(
                new CCTVServer("Domination", CCTVServer.CCTVServerType.DOMINATION_OLD), false);
        VideoChannel channel = new VideoChannel();
        // Only param4 is set, so param3, the stored index, stays unset.
        channel.setParam4("7");

        // fillFromChannel still accepts the channel. toChannel then writes index 0, the first
        // channel, and leaves param4 at 7.
        assertTrue(editor.fillFromChannel(channel));
        editor.toChannel(channel);
        assertEquals("0", channel.getParam3());
        assertEquals("7", channel.getParam4());
    }

    @Test
    void panasonicChannelBeyondTheServersChannelCountOpensOnTheFirstChannel()
    {
        CCTVServer server = new CCTVServer("Panasonic", CCTVServer.CCTVServerType.PANASONIC);
        // The server has 16 channels, so a stored index of 20 is out of range.
        server.setParam2("16");
        VChannelPanasonicEditor editor = new VChannelPanasonicEditor(server, false);
        VideoChannel channel = new VideoChannel();
        channel.setParam3("20");

        assertTrue(editor.fillFromChannel(channel));
        editor.toChannel(channel);
        // The out-of-range index 20 is written back as 0.
        assertEquals("0", channel.getParam3());
    }

    @Test
    void videonetChannelWithANonNumericIndexOpensOnTheFirstChannel()
    {
        VChannelVideonetEditor editor = new VChannelVideonetEditor(
                new CCTVServer("Videonet", CCTVServer.CCTVServerType.VIDEONET), false);
        VideoChannel channel = new VideoChannel();
        // "cam1" cannot be read as a number, so the editor falls back to index 0.
        channel.setParam3("cam1");

        assertTrue(editor.fillFromChannel(channel));
        editor.toChannel(channel);
        assertEquals("0", channel.getParam3());
    }
}
