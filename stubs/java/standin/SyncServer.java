// Stand-in for the sync server that SenderTask posts to (the real one is not here). It takes
// POST /api/cargo_locations/ with {"items":[...]}, keeps the items it gets and answers
// {"status":"success"}; a body it cannot read is answered with {"status":"error"}.
// Run: java standin.SyncServer [port] (127.0.0.1, port 8080 by default).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SyncServer {
    private final HttpServer mServer;
    private final List<JSONObject> mItems = new ArrayList<>();

    public SyncServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api/cargo_locations/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The items received so far, in the order they came. */
    public synchronized List<JSONObject> getItems() {
        return new ArrayList<>(mItems);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String status = "error";
        int code = 400;
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONArray items = new JSONObject(body).getJSONArray("items");
                synchronized (this) {
                    for (int i = 0; i < items.length(); i++) {
                        mItems.add(items.getJSONObject(i));
                    }
                }
                System.out.println("received " + items.length() + " locations");
                status = "success";
                code = 200;
            } catch (Exception e) {
                System.out.println("unreadable body: " + e.getMessage());
            }
        } else {
            code = 405;
        }
        byte[] reply = ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SyncServer server = new SyncServer(port);
        System.out.println("sync stand-in on http://127.0.0.1:" + server.getPort());
    }
}
