// Stand-in for the SDK's backend (the config, stats, login and house-ad servers named in
// com.common.UrlConfig): a small HTTP server on 127.0.0.1 that serves the files of a folder, answers
// every POST with {"status":1} and prints each request it gets. A backend URL http://NAME.example/PATH
// is served here as <base>/NAME/PATH, from the file NAME/PATH of the folder (also inside served text).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackendStandIn {
    private final HttpServer server;
    private final File folder;
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public BackendStandIn(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Backend URLs in the text, as this stand-in serves them. */
    public String local(String text) {
        return text.replaceAll("http://([\\w-]+)\\.example", base() + "/$1");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
        received.add(request);
        System.out.println("[backend] " + request);
        File file = new File(folder, exchange.getRequestURI().getPath());
        byte[] answer = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            answer = "{\"status\":1}".getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            answer = Files.readAllBytes(file.toPath());
            if (!file.getName().endsWith(".png")) {
                answer = local(new String(answer, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }
}
