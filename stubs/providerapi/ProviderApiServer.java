/*
 * Stand-in for the provider API at https://provider.example/api/, which is not here: a small working
 * replacement on the JDK's own HTTPS server at 127.0.0.1:443. It keeps providers, requests and messages
 * in memory, seeded from a JSON file, and computes every reply from that state.
 */
package providerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderApiServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final JSONArray providers, requests;
    private final HttpsServer server;
    private int status;

    public ProviderApiServer(String seedFile) throws Exception {
        JSONObject seed = new JSONObject(Files.readString(Paths.get(seedFile)));
        providers = seed.getJSONArray("providers");
        requests = seed.getJSONArray("requests");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/provider.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public JSONObject provider(int id) {
        return find(providers, "id", String.valueOf(id));
    }

    public JSONObject request(int id) {
        return find(requests, "id", String.valueOf(id));
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optString(key).equals(value)) return items.optJSONObject(i);
        }
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        status = 200;
        JSONObject reply;
        try {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            JSONObject provider = find(providers, "token", auth.replaceFirst("^Bearer ", ""));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            String query = String.valueOf(ex.getRequestURI().getRawQuery());
            String param = URLDecoder.decode(query.replaceFirst("^[^=]*=", ""), StandardCharsets.UTF_8);
            if (provider == null) {
                reply = fail(401, "Unauthorized");
            } else if (call.equals("GET /api/service_provider_requests.php")) {
                reply = list(provider);
            } else if (call.equals("POST /api/service_provider_requests.php")) {
                reply = accept(owned(provider, "id", json.getString("request_id")));
            } else if (call.equals("GET /api/get_provider_request_details.php")) {
                reply = details(owned(provider, "service_number", param));
            } else if (call.equals("GET /api/request_chat.php")) {
                reply = chat(owned(provider, "id", param), null);
            } else if (call.equals("POST /api/request_chat.php")) {
                reply = chat(owned(provider, "id", json.getString("request_id")), json.getString("message"));
            } else {
                reply = fail(404, "Not found");
            }
        } catch (Exception e) {
            reply = fail(400, "Bad request");
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject fail(int code, String message) {
        status = code;
        return new JSONObject(Map.of("success", false, "message", message));
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    /** The request if it belongs to the provider, else null. */
    private JSONObject owned(JSONObject provider, String key, String value) {
        JSONObject r = find(requests, key, value);
        return r != null && r.optInt("provider") == provider.optInt("id") ? r : null;
    }

    /** "documents_submitted" becomes "Documents Submitted". */
    private static String label(String status) {
        StringBuilder label = new StringBuilder();
        for (String word : status.split("_")) {
            label.append(label.length() > 0 ? " " : "").append(word.substring(0, 1).toUpperCase())
                    .append(word.substring(1));
        }
        return label.toString();
    }

    private static boolean canChat(String status) {
        return !status.equals("pending") && !status.equals("rejected");
    }

    private JSONObject list(JSONObject provider) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.getJSONObject(i);
            if (r.getInt("provider") != provider.getInt("id")) continue;
            data.put(new JSONObject().put("id", r.getInt("id"))
                    .put("service_number", r.getString("service_number"))
                    .put("service_name", r.getString("service_name"))
                    .put("customer_name", r.getJSONObject("customer").getString("name"))
                    .put("status", r.getString("status")).put("status_label", label(r.getString("status"))));
        }
        return ok().put("data", data);
    }

    private JSONObject accept(JSONObject r) throws Exception {
        if (r == null) return fail(404, "Request not found");
        if (!r.getString("status").equals("pending")) return fail(409, "Request is not pending");
        r.put("status", "accepted");
        return ok().put("message", "Request accepted");
    }

    private JSONObject details(JSONObject r) throws Exception {
        if (r == null) return fail(200, "Request not found");
        String status = r.getString("status");
        return ok()
                .put("service", new JSONObject().put("name", r.getString("service_name"))
                        .put("price", r.getString("price")).put("description", r.getString("description")))
                .put("request", new JSONObject().put("id", r.getInt("id"))
                        .put("status", status).put("status_label", label(status)))
                .put("customer", r.getJSONObject("customer"))
                .put("actions", new JSONObject().put("can_accept", status.equals("pending"))
                        .put("can_chat", canChat(status)));
    }

    /** Lists the request's messages, or adds the provider's message when one is given. */
    private JSONObject chat(JSONObject r, String message) throws Exception {
        if (r == null) return fail(200, "Request not found");
        if (!canChat(r.getString("status"))) return fail(200, "Chat is not open for this request");
        if (message == null) return ok().put("data", r.getJSONArray("messages"));
        if (message.trim().isEmpty()) return fail(200, "Enter a message");
        r.getJSONArray("messages").put(new JSONObject().put("sender", "provider").put("message", message));
        return ok().put("message", "Message sent");
    }
}
