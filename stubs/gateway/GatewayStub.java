/*
 * Stand-in for the CraftyAI gateway, the maker's HTTP service, which cannot be had here. It keeps
 * scheduled chat tasks per API key, works out each five-field cron_expr with cron-utils and, once a
 * task's next run time has passed, queues one delivery that the due endpoint hands out once.
 * Serves POST /v1/schedule-task, GET /v1/schedule-tasks, DELETE /v1/schedule-task/{id} and
 * GET /v1/schedule-tasks/due?players=...&announcements=false on 127.0.0.1.
 */
package gateway;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GatewayStub {
    private static final CronParser CRON = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX));
    private static final int MAX_DELIVERIES = 10;

    private static final class Task {
        long id;
        String name;
        String cron;
        ExecutionTime schedule;
        ZonedDateTime nextRun;
        String message;
        String audience;
        String playerUuid;
        String lastRunAt;
        String lastStatus;
    }

    private static final class Account {
        final Map<Long, Task> tasks = new LinkedHashMap<>();
        final List<JsonObject> deliveries = new ArrayList<>();
    }

    private final Clock clock;
    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;
    private long sequence;

    public GatewayStub(int port, Clock clock, String... apiKeys) throws IOException {
        this.clock = clock;
        for (String key : apiKeys) accounts.put(key, new Account());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: GatewayStub <port> <api key> [more api keys]");
            System.exit(2);
        }
        new GatewayStub(Integer.parseInt(args[0]), Clock.systemUTC(), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("CraftyAI gateway stand-in on http://127.0.0.1:" + args[0] + "/v1/chat/completions");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Account account = auth != null && auth.startsWith("Bearer ") ? accounts.get(auth.substring(7).trim()) : null;
            if (account == null) {
                reply(exchange, 401, failure("Invalid API key"));
                return;
            }
            runDue(account);
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("POST") && path.equals("/v1/schedule-task")) {
                create(exchange, account);
            } else if (method.equals("GET") && path.equals("/v1/schedule-tasks")) {
                list(exchange, account);
            } else if (method.equals("GET") && path.equals("/v1/schedule-tasks/due")) {
                due(exchange, account);
            } else if (method.equals("DELETE") && path.matches("/v1/schedule-task/[0-9]{1,18}")
                    && account.tasks.remove(Long.parseLong(path.substring(path.lastIndexOf('/') + 1))) != null) {
                reply(exchange, 200, success());
            } else {
                reply(exchange, 404, failure("Not found"));
            }
        } finally {
            exchange.close();
        }
    }

    /** Queues one delivery for each task whose next run time has passed, and works out its next one. */
    private void runDue(Account account) {
        ZonedDateTime now = ZonedDateTime.now(clock);
        for (Task task : account.tasks.values()) {
            if (task.nextRun == null || task.nextRun.isAfter(now)) continue;
            task.lastRunAt = task.nextRun.toOffsetDateTime().toString();
            task.lastStatus = "delivered";
            task.nextRun = task.schedule.nextExecution(now).orElse(null);
            JsonObject delivery = new JsonObject();
            delivery.addProperty("id", String.valueOf(++sequence));
            delivery.addProperty("message", task.message);
            delivery.addProperty("audience", task.audience);
            if (task.playerUuid != null) delivery.addProperty("player_uuid", task.playerUuid);
            account.deliveries.add(delivery);
        }
    }

    private void create(HttpExchange exchange, Account account) throws IOException {
        Task task = new Task();
        try {
            JsonObject body = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
            JsonObject payload = body.getAsJsonObject("action_payload");
            task.name = text(body, "name");
            task.cron = text(body, "cron_expr");
            task.message = text(payload, "message");
            task.audience = text(payload, "audience");
            task.playerUuid = text(payload, "player_uuid");
            if (task.name == null || task.cron == null || task.message == null || !"chat".equals(text(body, "action_type"))
                    || !("server".equals(task.audience) && task.playerUuid == null
                    || "player".equals(task.audience) && task.playerUuid != null)) {
                throw new IllegalArgumentException("name, cron_expr, action_type chat and a message for its audience");
            }
            task.schedule = ExecutionTime.forCron(CRON.parse(task.cron));
        } catch (RuntimeException invalid) {
            reply(exchange, 400, failure("Invalid task: " + invalid.getMessage()));
            return;
        }
        task.id = ++sequence;
        task.nextRun = task.schedule.nextExecution(ZonedDateTime.now(clock)).orElse(null);
        account.tasks.put(task.id, task);
        JsonObject result = success();
        result.addProperty("task_id", String.valueOf(task.id));
        reply(exchange, 200, result);
    }

    private void list(HttpExchange exchange, Account account) throws IOException {
        JsonArray tasks = new JsonArray();
        for (Task task : account.tasks.values()) {
            JsonObject row = new JsonObject();
            row.addProperty("id", String.valueOf(task.id));
            row.addProperty("name", task.name);
            row.addProperty("cron_expr", task.cron);
            row.addProperty("action_type", "chat");
            row.addProperty("enabled", true);
            row.addProperty("last_run_at", task.lastRunAt);
            row.addProperty("last_status", task.lastStatus);
            row.addProperty("failure_count", 0);
            tasks.add(row);
        }
        JsonObject result = success();
        result.add("tasks", tasks);
        reply(exchange, 200, result);
    }

    /** Hands each queued delivery once: a player's to a request naming that player, a server one unless announcements=false; ten at most for each player and ten announcements. */
    private void due(HttpExchange exchange, Account account) throws IOException {
        List<String> players = new ArrayList<>();
        boolean announcements = true;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length == 2 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            if (parts[0].equals("players")) players.addAll(Arrays.asList(value.toLowerCase().split(",")));
            if (parts[0].equals("announcements")) announcements = !value.equals("false");
        }
        JsonArray handed = new JsonArray();
        Map<String, Integer> handedTo = new HashMap<>();
        for (Iterator<JsonObject> queued = account.deliveries.iterator(); queued.hasNext(); ) {
            JsonObject delivery = queued.next();
            boolean server = delivery.get("audience").getAsString().equals("server");
            String to = server ? "server" : delivery.get("player_uuid").getAsString().toLowerCase();
            if ((server ? announcements : players.contains(to)) && handedTo.merge(to, 1, Integer::sum) <= MAX_DELIVERIES) {
                handed.add(delivery);
                queued.remove();
            }
        }
        JsonObject result = success();
        result.add("deliveries", handed);
        reply(exchange, 200, result);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                && !value.getAsString().trim().isEmpty() ? value.getAsString() : null;
    }

    private static JsonObject success() {
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        return result;
    }

    private static JsonObject failure(String error) {
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        result.addProperty("error", error);
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
