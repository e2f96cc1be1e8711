/*
 * Stand-in for the customer's web site server, for runs and tests on this machine (127.0.0.1 only).
 * GET /android/<path> serves the files of a site folder (index.html for a folder), GET /offline.zip
 * serves that folder zipped (the offline copy the page's downloadZip fetches), POST /session
 * answers a new session id and POST /readings keeps each body it receives (ServerProtocol's NFC
 * readings). Point the app at it with the saved web URL setting: getUrl().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebServer {
    /** The bodies POSTed to /readings, in the order received. */
    public final List<String> readings = new CopyOnWriteArrayList<>();

    private final File site;
    private final HttpServer server;
    private int sessions = 0;

    public WebServer(File site) throws IOException {
        this.site = site;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** The site's address, as the web URL setting takes it. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/android/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(exchange.getRequestBody(), body);
        byte[] answer = null;
        if (path.equals("/session")) {
            answer = ("session-" + (++sessions)).getBytes("UTF-8");
        } else if (path.equals("/readings")) {
            readings.add(body.toString("UTF-8"));
            answer = new byte[0];
        } else if (path.equals("/offline.zip")) {
            answer = zip();
        } else if (path.startsWith("/android/")) {
            File file = new File(site, path.substring("/android/".length()));
            if (file.isDirectory()) file = new File(file, "index.html");
            if (file.isFile()) answer = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
        if (answer != null && answer.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    private byte[] zip() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(data)) {
            for (Object item : Files.walk(site.toPath()).toArray()) {
                Path file = (Path) item;
                if (!Files.isRegularFile(file)) continue;
                zip.putNextEntry(new ZipEntry(site.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return data.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }
}
