/*
 * Tests HttpClient's POST helpers against a JDK HttpServer on a free local port, started before
 * each test and stopped after it. Four paths each answer with a fixed status and body. The tests
 * expect the body of a 200 answer, unwrapped from a JSON string unless false is passed. The array
 * helpers are expected to turn the "_@@_" separator into commas. Another status is expected to
 * give an empty result, and an unreachable server the exception text.
 */
package com.lorrilin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    static final String WRAPPED = "\"[{\\\"a\\\":1}_@@_{\\\"b\\\":2}]\"";
    HttpServer server;
    final HttpClient client = new HttpClient();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer("/wrapped", 200, WRAPPED);
        answer("/plain", 200, "[1_@@_2]");
        answer("/empty", 200, "");
        answer("/missing", 404, "not here");
        server.start();
    }

    void answer(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 to mean no body; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void returnsTheBodyOfAnOkAnswer() {
        assertEquals("[{\"a\":1}_@@_{\"b\":2}]", client.Post(url("/wrapped")));
        assertEquals(WRAPPED, client.Post(url("/wrapped"), false));
        assertEquals("[{\"a\":1},{\"b\":2}]", client.PostAndGetAsJsonArray(url("/wrapped")));
        assertEquals("[1,2]", client.PostAndGetAsJsonArrayNews(url("/plain")));
    }

    @Test
    public void answersEmptyForNothingOrAnotherStatus() {
        assertEquals("", client.Post(url("/missing")));
        assertEquals("[]", client.PostAndGetAsJsonArray(url("/missing"), true));
        assertEquals("[]", client.PostAndGetAsJsonArray(url("/empty")));
        // For an empty body the News variant is expected to give "" where PostAndGetAsJsonArray
        // gives "[]".
        assertEquals("", client.PostAndGetAsJsonArrayNews(url("/empty")));
    }

    @Test
    public void returnsTheErrorTextWhenTheServerCannotBeReached() throws Exception {
        int port;
        // Binds a port and closes it at once, so nothing listens there and a connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        assertTrue(client.Post("http://127.0.0.1:" + port + "/").startsWith("java.net.ConnectException"));
    }
}
