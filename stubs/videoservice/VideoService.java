// Replacement for the video service that the app asks (youtube-to-mp3.youtubebyclick.com), which can't be reached here.
// For a link's status id it answers with the folder's <id>.mp4, its picture <id>.png and its title <id>.txt, and serves those files.
// Alone: java stubs/videoservice/VideoService.java PORT FOLDER
package videoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoService {
    private static final Pattern STATUS_ID = Pattern.compile("(?:^|&)url=[^&]*?/status/(\\d+)");

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/online/PreDownload.php")) {
                Matcher m = STATUS_ID.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
                String json = "{\"Result\":\"Error\"}";
                if (m.find() && new File(folder, m.group(1) + ".mp4").isFile()) {
                    String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + m.group(1);
                    String title = new String(Files.readAllBytes(new File(folder, m.group(1) + ".txt").toPath()), StandardCharsets.UTF_8).trim();
                    json = "{\"Result\":\"OK\",\"FlvUrl\":\"" + base + ".mp4\",\"Image\":\"" + base + ".png\",\"SongName\":\""
                            + title.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                }
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, new File(path).getName());
                if (file.isFile())
                    send(exchange, 200, path.endsWith(".png") ? "image/png" : "video/mp4", Files.readAllBytes(file.toPath()));
                else
                    send(exchange, 404, "text/plain", new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
