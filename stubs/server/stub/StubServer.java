/*
 * Replacement for the app's upload server and push server, which can't be had here. It runs with
 * plain java and the JDK's HTTP server:
 *
 *     java stubs/server/stub/StubServer.java [port] [folder]
 *
 * port defaults to 80, the port of the app's URLs, and folder to "uploads".
 * POST /savePicture stores the request body as a new file in the folder and answers 200 with the
 * file's path. POST /registerDevice takes the registration JSON of RegisterDeviceTask, keeps the
 * registration of each device, and answers 1 for a device it did not know and -2 for one already
 * registered. Other paths answer 404.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** Registration JSON last received, by device token (or registration id when it has none). */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final File folder;

    public StubServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 404, "Not Found");
        } else if (path.equals("/savePicture")) {
            folder.mkdirs();
            File photo = File.createTempFile("photo_", ".jpg", folder);
            Files.write(photo.toPath(), body);
            answer(exchange, 200, photo.getAbsolutePath());
        } else if (path.equals("/registerDevice")) {
            String json = new String(body, StandardCharsets.UTF_8);
            String device = value(json, "device_token_");
            if (device == null) {
                device = value(json, "device_registrationid_");
            }
            boolean known = registrations.put(device, json) != null;
            System.out.println("Registered " + device + ": " + json);
            answer(exchange, 200, known ? "-2" : "1");
        } else {
            answer(exchange, 404, "Not Found");
        }
    }

    /** The string value of a top-level key of the JSON object, as written, or null. */
    private static String value(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        new StubServer(port, folder).start();
        System.out.println("Listening on port " + port + ", storing photos in " + folder.getAbsolutePath());
    }
}
