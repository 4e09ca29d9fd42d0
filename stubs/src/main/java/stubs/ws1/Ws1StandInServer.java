/*
 * Stand-in for a WS1 server (its token service, device gateway and AWCM push notifications), which
 * can't be had here: a small HTTP server on a local port. It keeps what it is sent and answers
 * from that; what it holds for devices (pending actions, profiles, AWCM messages) is put in
 * through its methods, or over HTTP as a WS1 console would create it: POST /stand-in/devices/{uuid}/actions,
 * /stand-in/profiles, /stand-in/messages, each with the JSON of one.
 * Start it alone with: java ... stubs.ws1.Ws1StandInServer <port> <clientId> <clientSecret>
 */
package stubs.ws1;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ws1StandInServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Enrolled devices by uuid: the enrollment they were sent with. */
    private final Map<String, JsonNode> devices = new ConcurrentHashMap<>();
    /** The last device samples by device uuid. */
    private final Map<String, JsonNode> samples = new ConcurrentHashMap<>();
    private final Map<String, List<JsonNode>> actions = new ConcurrentHashMap<>();
    /** Reported states by action uuid. */
    private final Map<String, String> actionStates = new ConcurrentHashMap<>();
    private final List<JsonNode> profiles = new CopyOnWriteArrayList<>();
    private final Queue<JsonNode> messages = new ConcurrentLinkedQueue<>();

    public Ws1StandInServer(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Ws1StandInServer standIn = new Ws1StandInServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("WS1 stand-in listening at " + standIn.url());
    }

    /** The base URL: device gateway, token service and AWCM all live under it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Holds a pending action (JSON as the device gateway lists it) for the device. */
    public void addAction(String deviceUuid, JsonNode action) {
        actions.computeIfAbsent(deviceUuid, uuid -> new CopyOnWriteArrayList<>()).add(action);
    }

    public void addProfile(JsonNode profile) {
        profiles.add(profile);
    }

    /** Holds an AWCM message for the next poll. */
    public void addMessage(JsonNode message) {
        messages.add(message);
    }

    public JsonNode device(String uuid) {
        return devices.get(uuid);
    }

    public JsonNode samples(String deviceUuid) {
        return samples.get(deviceUuid);
    }

    public String actionState(String actionUuid) {
        return actionStates.get(actionUuid);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/connect/token") && method.equals("POST")) {
                token(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (path.equals("/awcm") && method.equals("POST")) {
                List<JsonNode> polled = new ArrayList<>();
                for (JsonNode message = messages.poll(); message != null; message = messages.poll()) {
                    polled.add(message);
                }
                ObjectNode answer = MAPPER.createObjectNode();
                answer.putArray("messages").addAll(polled);
                send(exchange, 200, answer);
            } else if (path.startsWith("/stand-in/") && method.equals("POST")) {
                standIn(exchange, path.split("/"), MAPPER.readTree(body));
            } else if (!isAuthorized(exchange)) {
                send(exchange, 401, null);
            } else {
                deviceGateway(exchange, method, path.split("/"), body);
            }
        }
    }

    /** What a WS1 console would create: a pending action for a device, a profile, an AWCM message. */
    private void standIn(HttpExchange exchange, String[] path, JsonNode json) throws IOException {
        String route = String.join("/", path);
        if (route.matches("/stand-in/devices/[^/]+/actions")) {
            addAction(path[3], json);
        } else if (route.equals("/stand-in/profiles")) {
            addProfile(json);
        } else if (route.equals("/stand-in/messages")) {
            addMessage(json);
        } else {
            send(exchange, 404, null);
            return;
        }
        send(exchange, 204, null);
    }

    /**
     * Takes client_id and client_secret only from the form body and ignores grant_type. An OAuth
     * 2.0 token endpoint also accepts client credentials by HTTP Basic and refuses a request
     * without a supported grant_type.
     */
    private void token(HttpExchange exchange, String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        if (!clientId.equals(fields.get("client_id")) || !clientSecret.equals(fields.get("client_secret"))) {
            send(exchange, 401, MAPPER.createObjectNode().put("error", "invalid_client"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, MAPPER.createObjectNode().put("access_token", token).put("expires_in", 3600)
                .put("token_type", "Bearer").put("scope", fields.get("scope")));
    }

    /**
     * Accepts any token this server has ever issued, because age is never checked. A token
     * therefore outlives the 3600-second expires_in it was issued with, whereas an OAuth 2.0
     * server refuses expired tokens.
     */
    private boolean isAuthorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7));
    }

    /** Paths: /enrollment/devices[/{uuid}/unenroll], /device-samples/v1/devices/{uuid}, /devices/{uuid}/... */
    private void deviceGateway(HttpExchange exchange, String method, String[] path, byte[] body) throws IOException {
        String route = String.join("/", path);
        if (route.equals("/enrollment/devices") && method.equals("POST")) {
            JsonNode enrollment = MAPPER.readTree(body);
            String uuid = UUID.randomUUID().toString();
            devices.put(uuid, enrollment);
            send(exchange, 200, MAPPER.createObjectNode().put("udid", enrollment.path("udid").asText()).put("uuid", uuid));
        } else if (route.matches("/enrollment/devices/[^/]+/unenroll") && method.equals("POST")) {
            send(exchange, devices.remove(path[3]) != null ? 200 : 404, null);
        } else if (route.matches("/device-samples/v1/devices/[^/]+") && method.equals("POST")) {
            samples.put(path[4], MAPPER.readTree(body));
            send(exchange, 200, null);
        } else if (route.matches("/devices/[^/]+/actions") && method.equals("GET")) {
            ArrayNode pending = MAPPER.createArrayNode();
            actions.getOrDefault(path[2], List.of()).stream()
                    .filter(action -> !actionStates.containsKey(action.path("uuid").asText())).forEach(pending::add);
            ObjectNode answer = MAPPER.createObjectNode();
            answer.set("actions", pending);
            answer.put("token", path[2] + "-actions");
            send(exchange, pending.isEmpty() ? 204 : 200, pending.isEmpty() ? null : answer);
        } else if (route.matches("/devices/[^/]+/actions-status") && method.equals("PATCH")) {
            for (JsonNode status : MAPPER.readTree(body).path("actions_status")) {
                actionStates.put(status.path("action_uuid").asText(), status.path("action_status").asText());
            }
            send(exchange, 204, null);
        } else if (route.matches("/devices/[^/]+/profiles/query") && method.equals("POST")) {
            List<String> wanted = new ArrayList<>();
            MAPPER.readTree(body).path("profile_uuids").forEach(uuid -> wanted.add(uuid.asText()));
            ArrayNode answer = MAPPER.createArrayNode();
            profiles.stream().filter(profile -> wanted.contains(profile.path("uuid").asText())).forEach(answer::add);
            send(exchange, 200, answer);
        } else {
            send(exchange, 404, null);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonNode answer) throws IOException {
        byte[] bytes = answer == null ? new byte[0] : MAPPER.writeValueAsBytes(answer);
        if (answer != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
