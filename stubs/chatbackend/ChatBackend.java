// Small working replacement for the app's chat backend, a server that is not in the project and
// can't be had here: an HTTP server on loopback that reads the app's three form posts (founduser,
// sendmessage, updatetoken) and turns each into the push payload for the device that it names.
// It keeps, for each push token, the payloads pushed to it in order; the host hands them to that
// device's MyFirebaseMessagingService as RemoteMessages. A post that lacks a field gets 400.
package chatbackend;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatBackend {
    private final HttpServer server;
    private final Map<String, List<RemoteMessage>> pushes = new HashMap<>();

    /** Starts the server on a free port of the loopback address. */
    public ChatBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A push is seen only once its post has been answered.
                synchronized (ChatBackend.this) {
                    exchange.sendResponseHeaders(receive(exchange.getRequestURI().getPath(), exchange.getRequestBody()), -1);
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** The base URL that the app's serverUrl setting takes. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** The payloads pushed to the device with this token so far, oldest first. */
    public synchronized List<RemoteMessage> pushedTo(String token) {
        return pushes.containsKey(token) ? new ArrayList<>(pushes.get(token)) : new ArrayList<RemoteMessage>();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized int receive(String path, InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }

        Map<String, String> payload = new HashMap<>();
        String to;
        payload.put("fromUid", form.get("myUid"));
        if (path.equals("/founduser")) {
            to = form.get("toToken");
            payload.put("foundMatch", "true");
            payload.put("toUid", form.get("myUid"));
            payload.put("toToken", form.get("myToken"));
        } else if (path.equals("/sendmessage")) {
            to = form.get("token");
            payload.put("message", form.get("message"));
            payload.put("timer", form.get("timer"));
            payload.put("timestamp", form.get("timestamp"));
        } else if (path.equals("/updatetoken")) {
            to = form.get("toToken");
            payload.put("tokenUpdates", "true");
            payload.put("toToken", form.get("myToken"));
        } else {
            return 404;
        }
        if (to == null || payload.containsValue(null)) {
            return 400;
        }

        if (!pushes.containsKey(to)) {
            pushes.put(to, new ArrayList<RemoteMessage>());
        }
        pushes.get(to).add(new RemoteMessage(url(), payload));
        return 200;
    }
}
