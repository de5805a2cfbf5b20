package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the vendor's download server, which cannot be had. The app reaches it through the
 * JVM's http.proxyHost/http.proxyPort settings pointing at 127.0.0.1, so it answers every request
 * as that server would: a POST with type=Service or type=Logo gets the JSON list of service files
 * or logos from stubs/download/index.json, a GET gets the named file from stubs/download/files
 * (404 when there is none).
 */
public class DownloadServer {

    private static final File DATA = new File(System.getProperty("download.data", "stubs/download"));

    private final HttpServer mServer;
    private final JsonNode mIndex;

    public DownloadServer(int port) throws IOException {
        mIndex = new ObjectMapper().readTree(new File(DATA, "index.json"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = null;
        if (exchange.getRequestMethod().equals("POST")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String parameter : form.split("&")) {
                String[] pair = parameter.split("=", 2);
                if (pair[0].equals("type") && pair.length == 2) {
                    JsonNode list = mIndex.get(URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                    body = list == null ? null : list.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } else {
            File file = new File(new File(DATA, "files"), new File(exchange.getRequestURI().getPath()).getName());
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
