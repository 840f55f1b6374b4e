package com.calmevan.visioagenda.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calmevan.visioagenda.util.WSPostException.WSPostError;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HTTPUtilTest {

    private HttpServer server;
    private String url;
    private JSONObject json;

    /**
     * Echoes the request body (its Content-Type for the path /type), with the status that a path
     * /status/N asks for, else 200.
     */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/type")) body = exchange.getRequestHeaders().getFirst("Content-Type").getBytes();
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        json = new JSONObject().put("device_alias_", "Ana");
        url = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static final List<NameValuePair> FORM = Arrays.<NameValuePair>asList(
            new BasicNameValuePair("name", "Ana"), new BasicNameValuePair("id", "4 2"));

    private static String read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void postStringDataReturnsTheBodyOn200ForJsonAndForm() throws Exception {
        assertEquals(json.toString(), HTTPUtil.postStringData(json, url + "/register"));
        assertEquals("name=Ana&id=4+2", HTTPUtil.postStringData(FORM, url + "/register"));
        assertEquals("application/json", HTTPUtil.postStringData(json, url + "/type"));
        assertTrue(HTTPUtil.postStringData(FORM, url + "/type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void postDataReturnsTheResponseStreamWhateverTheStatus() throws Exception {
        assertEquals(json.toString(), read(HTTPUtil.postData(json, url + "/register")));
        assertEquals("name=Ana&id=4+2", read(HTTPUtil.postData(FORM, url + "/status/500")));
    }

    private static void assertFailsWith(WSPostError type, Callable<String> post) {
        try {
            post.call();
            fail("expected " + type);
        } catch (WSPostException e) {
            assertSame(type, e.getErrorType());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void failedPostsCarryTheirErrorType() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        assertEquals("\u0001\u0002\u0003", HTTPUtil.postFileStream(file, url + "/savePicture"));

        String[] statuses = { "/status/404", "/status/500", "/status/403" };
        WSPostError[] types = { WSPostError.SERVER_NOT_FOUND, WSPostError.SERVER_INTERNAL_ERROR,
                WSPostError.GENERAL_ERROR };
        for (int i = 0; i < statuses.length; i++) {
            String target = url + statuses[i];
            assertFailsWith(types[i], () -> HTTPUtil.postStringData(json, target));
            assertFailsWith(types[i], () -> HTTPUtil.postFileStream(file, target));
        }

        File missing = new File(file.getPath() + ".missing");
        assertFailsWith(WSPostError.IO_ERROR, () -> HTTPUtil.postFileStream(missing, url + "/savePicture"));

        server.stop(0);
        assertFailsWith(WSPostError.IO_ERROR, () -> HTTPUtil.postStringData(json, url));
        assertFailsWith(WSPostError.IO_ERROR, () -> HTTPUtil.postFileStream(file, url));
    }

    @Test
    public void errorsAreFoundByTheirCode() {
        assertSame(WSPostError.SERVER_NOT_FOUND, WSPostError.getErrorByCode(404));
        assertSame(WSPostError.SERVER_INTERNAL_ERROR, WSPostError.getErrorByCode(500));
        assertSame(WSPostError.HTTP_PROTOCOL_ERROR, WSPostError.getErrorByCode(100));
        assertNull(WSPostError.getErrorByCode(999));
    }
}
