/*
 * Talks to a remote scheduled-task service over HTTP to create recurring chat reminders, fetch due
 * reminder deliveries, and list and cancel tasks, and it turns task lists into chat text. Each
 * network method builds a URL from base plus a path and configures the connection through prepare.
 * It sends the trimmed key as a bearer token, requires a 2xx status, reads the body through the
 * size-capped read, and checks the parsed JSON field by field. Failures reach callers as
 * IllegalStateException carrying a player-facing message. The class keeps no mutable state.
 * recipientForQuestion yields the null or canonical UUID that create's playerUuid parameter
 * expects, and list produces the tasks that format and find consume.
 */
package com.vellazo.craftyai.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ScheduleTasks {
  /**
   * Caps both the task lines printed by format and the deliveries kept per recipient in each due
   * call.
   */
  public static final int MAX_TASKS_SHOWN = 10;
  private static final int CONNECT_TIMEOUT = 8000;
  private static final int READ_TIMEOUT = 60000;
  /**
   * 131072 bytes is 128 KiB; read throws once a response body would grow past it.
   */
  private static final int MAX_RESPONSE_BYTES = 131072;
  private static final String LIST_FAILURE =
      "CraftyAI could not read scheduled tasks. Please try again.";
  private static final String CANCEL_FAILURE =
      "CraftyAI did not confirm task cancellation. Check the task list before retrying.";
  /**
   * Accepts lowercase hex only; canonicalPlayerUuid lowercases its input before matching, but due
   * matches server-sent UUIDs as received, so an uppercase one from the server is skipped.
   */
  private static final String PLAYER_UUID_PATTERN =
      "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

  private ScheduleTasks() {}

  /**
   * Returns null when the request may be scheduled, otherwise a refusal message. Example: type
   * "chat", question "remind me to give diamonds", message "Give diamonds" gives reminder true and
   * command true, so it passes; question "set time to day" gives reminder false and command true,
   * so it is refused; any message starting with "/" is refused.
   */
  public static String validateMessageTask(String type, String message, String question) {
    if (!"chat".equals(type))
      return "Recurring game commands are not supported. No task was scheduled.";
    String request = question == null ? "" : question.toLowerCase(Locale.ROOT);
    boolean reminder = request.matches(".*\\b(remind|reminder|announce|broadcast|say)\\b.*");
    boolean command =
        request.matches(".*\\b(command|commands|gamemode|teleport|give|summon|execute)\\b.*")
            || request.matches(".*\\bset\\b.*\\b(day|night|time|weather)\\b.*");
    if (message == null || message.trim().isEmpty())
      return "The scheduled message is empty. No task was scheduled.";
    if (message.trim().startsWith("/") || (!reminder && command)) {
      return "Recurring game commands are not supported. I can schedule a chat reminder instead. No task was scheduled.";
    }
    return null;
  }

  /**
   * Returns the id only when success is a literal boolean true and task_id is 1 to 19 digits; a
   * numeric task_id such as 42 passes because string reads it as "42". Parse errors and non-object
   * bodies are caught and also give null.
   */
  public static String confirmedTaskId(String response) {
    try {
      JsonObject result = JsonParserAdapter.parse(response).getAsJsonObject();
      if (!result.has("success")
          || !result.get("success").isJsonPrimitive()
          || !result.get("success").getAsJsonPrimitive().isBoolean()
          || !result.get("success").getAsBoolean()) return null;
      String id = string(result, "task_id", "");
      return id.matches("[0-9]{1,19}") ? id : null;
    } catch (RuntimeException invalid) {
      return null;
    }
  }

  /**
   * Passes a null playerUuid, so the task is sent with audience "server".
   */
  public static String create(
      String url,
      String apiKey,
      String clientType,
      String sessionId,
      String name,
      String cron,
      String message)
      throws Exception {
    return create(url, apiKey, clientType, sessionId, name, cron, message, null);
  }

  /**
   * A request that opens with announce or broadcast, optionally after "please" or "can/could/would
   * you", yields null for a server-wide task. Example: "Could you please broadcast restart" gives
   * null, while "remind me to broadcast" does not match because the verb must lead. Any other
   * request needs a valid player UUID or it throws.
   */
  public static String recipientForQuestion(String question, String playerUuid) {
    String request = question == null ? "" : question.trim();
    if (request.matches(
        "(?i)^(?:please\\s+)?(?:(?:can|could|would)\\s+you\\s+(?:please\\s+)?)?(?:announce|broadcast)\\b.*"))
      return null;
    String recipient = canonicalPlayerUuid(playerUuid);
    if (recipient == null)
      throw new IllegalArgumentException("Invalid player identity. No task was scheduled.");
    return recipient;
  }

  public static String create(
      String url,
      String apiKey,
      String clientType,
      String sessionId,
      String name,
      String cron,
      String message,
      String playerUuid)
      throws Exception {
    // The key is checked before any connection is opened, so a missing key never causes network
    // traffic.
    if (apiKey == null || apiKey.trim().isEmpty()) {
      throw new IllegalStateException("CraftyAI key is not configured. No task was scheduled.");
    }
    // A null playerUuid means a server-wide task; a non-null value that is not a valid UUID is
    // refused rather than silently broadcast.
    String recipient = playerUuid == null ? null : canonicalPlayerUuid(playerUuid);
    if (playerUuid != null && recipient == null) {
      throw new IllegalArgumentException("Invalid player identity. No task was scheduled.");
    }
    HttpURLConnection connection = null;
    try {
      connection =
          (HttpURLConnection)
              new URL(base(url) + "/v1/schedule-task").openConnection();
      prepare(connection, clientType, sessionId);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + apiKey.trim());
      JsonObject payload = new JsonObject();
      JsonObject action = new JsonObject();
      payload.addProperty("name", name);
      payload.addProperty("cron_expr", cron);
      payload.addProperty("action_type", "chat");
      action.addProperty("message", message);
      action.addProperty("audience", recipient == null ? "server" : "player");
      if (recipient != null) action.addProperty("player_uuid", recipient);
      payload.add("action_payload", action);
      byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
      // Declaring the exact byte length up front lets the body stream without buffering and makes
      // the sent length match the UTF-8 encoding.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(bytes);
      }
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300)
        throw new IllegalStateException(ChatHttpErrors.message(status, null));
      // A 2xx response without a confirmed numeric id falls through to the final throw below; an
      // oversized body throws IOException, which is wrapped by the generic catch.
      String id = confirmedTaskId(read(connection));
      if (id != null) return id;
    } catch (IllegalStateException rejected) {
      throw rejected;
    } catch (Exception unavailable) {
      throw new IllegalStateException(
          "Could not confirm the scheduled task. Check the task list before retrying.",
          unavailable);
    } finally {
      if (connection != null) connection.disconnect();
    }
    throw new IllegalStateException(
        "CraftyAI did not confirm task creation. Check the task list before retrying.");
  }

  /**
   * One listed task; lastRun and lastStatus hold an empty string when the server sends them as
   * null or omits them.
   */
  public static final class Task {
    public final String id;
    public final String name;
    public final String cron;
    public final String type;
    public final boolean enabled;
    public final String lastRun;
    public final String lastStatus;
    public final int failures;

    Task(
        String id,
        String name,
        String cron,
        String type,
        boolean enabled,
        String lastRun,
        String lastStatus,
        int failures) {
      this.id = id;
      this.name = name;
      this.cron = cron;
      this.type = type;
      this.enabled = enabled;
      this.lastRun = lastRun;
      this.lastStatus = lastStatus;
      this.failures = failures;
    }
  }

  /**
   * One reminder to show now; audience is "server" for everyone or "player" for the single UUID in
   * playerUuid.
   */
  public static final class Delivery {
    public final String id;
    public final String message;
    public final String audience;
    public final String playerUuid;

    /**
     * Defaults to a server-wide delivery with no player.
     */
    private Delivery(String id, String message) {
      this(id, message, "server", null);
    }

    private Delivery(String id, String message, String audience, String playerUuid) {
      this.id = id;
      this.message = message;
      this.audience = audience;
      this.playerUuid = playerUuid;
    }

    /**
     * Server deliveries match any player. Player deliveries match only when the given UUID
     * canonicalizes to the stored one, so a null or malformed uuid never matches them.
     */
    public boolean forPlayer(String uuid) {
      return "server".equals(audience)
          || ("player".equals(audience)
              && playerUuid != null
              && playerUuid.equals(ScheduleTasks.canonicalPlayerUuid(uuid)));
    }
  }

  /**
   * Asks for server-wide deliveries only, since no players are named.
   */
  public static List<Delivery> due(String url, String apiKey, String clientType, String sessionId)
      throws Exception {
    return due(url, apiKey, clientType, sessionId, Collections.emptyList());
  }

  public static List<Delivery> due(
      String url,
      String apiKey,
      String clientType,
      String sessionId,
      List<String> players)
      throws Exception {
    return due(url, apiKey, clientType, sessionId, players, true);
  }

  public static List<Delivery> due(
      String url,
      String apiKey,
      String clientType,
      String sessionId,
      List<String> players,
      boolean announcements)
      throws Exception {
    // A missing key yields no deliveries instead of an error, unlike list and cancel, which throw.
    if (apiKey == null || apiKey.trim().isEmpty()) return Collections.emptyList();
    Set<String> recipients = new LinkedHashSet<>();
    // A null list, more than 100 entries, or any invalid UUID rejects the whole call before any
    // request is made. The LinkedHashSet drops duplicates and keeps the first-seen order.
    if (players == null || players.size() > 100)
      throw new IllegalArgumentException("Invalid reminder recipients.");
    for (String player : players) {
      String uuid = canonicalPlayerUuid(player);
      if (uuid == null) throw new IllegalArgumentException("Invalid reminder recipients.");
      recipients.add(uuid);
    }
    HttpURLConnection connection = null;
    try {
      // Example: two players become "?players=" followed by both UUIDs joined by a comma, which
      // URLEncoder writes as %2C. announcements=false is then appended with "&", or with "?" when
      // there is no player list.
      String query =
          recipients.isEmpty()
              ? ""
              : "?players="
                  + URLEncoder.encode(String.join(",", recipients), "UTF-8");
      if (!announcements) query += (query.isEmpty() ? "?" : "&") + "announcements=false";
      connection =
          (HttpURLConnection)
              new URL(base(url) + "/v1/schedule-tasks/due" + query)
                  .openConnection();
      prepare(connection, clientType, sessionId);
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Authorization", "Bearer " + apiKey.trim());
      int status = connection.getResponseCode();
      // A 404 is read as nothing due, not as a failure.
      if (status == 404) return Collections.emptyList();
      if (status < 200 || status >= 300)
        throw new IllegalStateException(ChatHttpErrors.message(status, null));
      JsonElement parsed = JsonParserAdapter.parse(read(connection));
      if (parsed == null || !parsed.isJsonObject())
        throw new IllegalStateException("CraftyAI could not read scheduled reminders.");
      JsonObject result = parsed.getAsJsonObject();
      if (!result.has("success")
          || !result.get("success").isJsonPrimitive()
          || !result.get("success").getAsJsonPrimitive().isBoolean()
          || !result.get("success").getAsBoolean()
          || !result.has("deliveries")
          || !result.get("deliveries").isJsonArray()) {
        throw new IllegalStateException("CraftyAI could not read scheduled reminders.");
      }
      List<Delivery> deliveries = new ArrayList<>();
      JsonArray rows = result.getAsJsonArray("deliveries");
      Map<String, Integer> shown = new HashMap<>();
      for (int i = 0; i < rows.size(); i++) {
        // Unlike list, a malformed delivery row is skipped so the other rows still arrive.
        if (!rows.get(i).isJsonObject()) continue;
        JsonObject row = rows.get(i).getAsJsonObject();
        if (!row.has("message")
            || !row.get("message").isJsonPrimitive()
            || !row.get("message").getAsJsonPrimitive().isString()
            || !row.has("audience")
            || !row.get("audience").isJsonPrimitive()
            || !row.get("audience").getAsJsonPrimitive().isString()) continue;
        String audience = row.get("audience").getAsString();
        String playerUuid = null;
        if ("player".equals(audience)) {
          JsonElement owner = row.get("player_uuid");
          if (owner == null
              || !owner.isJsonPrimitive()
              || !owner.getAsJsonPrimitive().isString()) continue;
          playerUuid = owner.getAsString();
          // A player row is kept only for a lowercase UUID that was among the players requested in
          // this call.
          if (!playerUuid.matches(PLAYER_UUID_PATTERN)
              || !recipients.contains(playerUuid)) continue;
        } else if (!"server".equals(audience)
            || row.has("player_uuid")
            || !announcements) {
          continue;
        }
        String id = string(row, "id", "");
        String message = string(row, "message", "");
        // Length and blankness are checked before stripping, so the 2000-character limit applies
        // to the raw text.
        if (!id.matches("[0-9]{1,19}") || message.trim().isEmpty()
            || message.length() > 2000) continue;
        // Strip formatting codes and control characters other than newline and tab
        message =
            message
                .replaceAll("\u00a7.", "")
                .replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "")
                .trim();
        // String.valueOf(null) is "null", so every server delivery shares one counter and each
        // player has its own. Example: 12 valid server rows keep the first 10. A message left
        // empty by stripping short-circuits the check and does not consume a slot.
        if (!message.isEmpty() && shown.merge(String.valueOf(playerUuid), 1, Integer::sum) <= MAX_TASKS_SHOWN)
          deliveries.add(new Delivery(id, message, audience, playerUuid));
      }
      return Collections.unmodifiableList(deliveries);
    } catch (IllegalStateException rejected) {
      throw rejected;
    } catch (Exception unavailable) {
      throw new IllegalStateException("CraftyAI could not read scheduled reminders.", unavailable);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Trims and lowercases before matching, so a padded uppercase UUID still comes back in the
   * canonical lowercase form.
   */
  private static String canonicalPlayerUuid(String uuid) {
    if (uuid == null) return null;
    String value = uuid.trim().toLowerCase(Locale.ROOT);
    return value.matches(PLAYER_UUID_PATTERN) ? value : null;
  }

  /**
   * A blank url falls back to the gateway URL. A trailing /v1/chat/completions, with or without a
   * final slash, is removed, then any trailing slashes. Example: "host/api/v1/chat/completions/"
   * becomes "host/api".
   */
  public static String base(String url) {
    if (url == null || url.trim().isEmpty()) {
      url = GatewayRequestHeaders.getGatewayUrl();
    }
    String value = url.trim().replaceAll("/v1/chat/completions/?$", "");
    return value.replaceAll("/+$", "");
  }

  /**
   * Strict where due is lenient: one malformed task fails the whole list with LIST_FAILURE.
   */
  public static List<Task> list(String url, String apiKey, String clientType, String sessionId)
      throws Exception {
    List<Task> tasks = new ArrayList<>();
    if (apiKey == null || apiKey.trim().isEmpty()) {
      throw new IllegalStateException("CraftyAI key is not configured.");
    }
    HttpURLConnection connection = null;
    try {
      connection =
          (HttpURLConnection)
              new URL(base(url) + "/v1/schedule-tasks").openConnection();
      prepare(connection, clientType, sessionId);
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Authorization", "Bearer " + apiKey.trim());
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300)
        throw new TaskRequestFailure(ChatHttpErrors.message(status, null));
      JsonElement parsed = JsonParserAdapter.parse(read(connection));
      if (parsed == null || !parsed.isJsonObject())
        throw new TaskRequestFailure(LIST_FAILURE);
      JsonObject result = parsed.getAsJsonObject();
      // A body without success is accepted; when success is present it must be a literal true.
      if (result.has("success") && !confirmedSuccess(result))
        throw new TaskRequestFailure(LIST_FAILURE);
      JsonElement list = result.get("tasks");
      if (list == null || !list.isJsonArray()) throw new TaskRequestFailure(LIST_FAILURE);
      JsonArray array = list.getAsJsonArray();
      for (int i = 0; i < array.size(); i++) {
        JsonElement element = array.get(i);
        if (element == null || !element.isJsonObject())
          throw new TaskRequestFailure(LIST_FAILURE);
        JsonObject task = element.getAsJsonObject();
        String id = string(task, "id", "");
        if (!id.matches("[0-9]{1,19}")) throw new TaskRequestFailure(LIST_FAILURE);
        JsonElement enabled = task.get("enabled");
        if (enabled == null
            || !enabled.isJsonPrimitive()
            || !enabled.getAsJsonPrimitive().isBoolean())
          throw new TaskRequestFailure(LIST_FAILURE);
        tasks.add(
            new Task(
                id,
                taskString(task, "name", 128, false),
                taskString(task, "cron_expr", 64, false),
                taskString(task, "action_type", 16, false),
                enabled.getAsBoolean(),
                taskString(task, "last_run_at", 64, true),
                taskString(task, "last_status", 64, true),
                failureCount(task)));
      }
    } catch (TaskRequestFailure failure) {
      throw failure;
    } catch (Exception failure) {
      throw new IllegalStateException(LIST_FAILURE, failure);
    } finally {
      if (connection != null) connection.disconnect();
    }
    return tasks;
  }

  /**
   * Returns true or throws; there is no path that returns false.
   */
  public static boolean cancel(
      String url, String apiKey, String clientType, String sessionId, String taskId)
      throws Exception {
    if (apiKey == null || apiKey.trim().isEmpty()) {
      throw new IllegalStateException("CraftyAI key is not configured.");
    }
    // The trimmed id must be 1 to 19 digits, so only digits are appended to the URL path.
    if (taskId == null || !taskId.trim().matches("^[0-9]{1,19}$")) {
      throw new IllegalArgumentException("Invalid task id.");
    }
    HttpURLConnection connection = null;
    try {
      connection =
          (HttpURLConnection)
              new URL(base(url) + "/v1/schedule-task/" + taskId.trim())
                  .openConnection();
      prepare(connection, clientType, sessionId);
      connection.setRequestMethod("DELETE");
      connection.setRequestProperty("Authorization", "Bearer " + apiKey.trim());
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300)
        throw new TaskRequestFailure(ChatHttpErrors.message(status, null));
      JsonElement parsed = JsonParserAdapter.parse(read(connection));
      // Unlike list, cancel requires success to be present and true.
      if (parsed == null
          || !parsed.isJsonObject()
          || !confirmedSuccess(parsed.getAsJsonObject()))
        throw new TaskRequestFailure(CANCEL_FAILURE);
      return true;
    } catch (TaskRequestFailure failure) {
      throw failure;
    } catch (Exception failure) {
      throw new IllegalStateException(CANCEL_FAILURE, failure);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Example: 12 tasks print 10 lines such as "7. Backup [0 * * * *] paused failures:3", followed
   * by "+2 more".
   */
  public static String format(List<Task> tasks) {
    if (tasks == null || tasks.isEmpty()) return "No scheduled tasks.";
    List<String> lines = new ArrayList<>();
    int shown = Math.min(tasks.size(), MAX_TASKS_SHOWN);
    for (int i = 0; i < shown; i++) {
      Task task = tasks.get(i);
      StringBuilder line = new StringBuilder();
      line.append(task.id).append(". ").append(task.name);
      line.append(" [").append(task.cron).append("]");
      if (!task.enabled) line.append(" paused");
      if (task.failures > 0) line.append(" failures:").append(task.failures);
      lines.add(line.toString());
    }
    if (tasks.size() > shown)
      lines.add("+" + (tasks.size() - shown) + " more");
    return String.join("\n", lines);
  }

  /**
   * An exact match on the trimmed query against a task id wins first. Otherwise the name is
   * compared ignoring case, and two matching names give null rather than a guess. Example: tasks
   * named "Reminder" and "reminder" with the query "REMINDER" give null.
   */
  public static Task find(List<Task> tasks, String query) {
    if (tasks == null || tasks.isEmpty() || query == null) return null;
    String wanted = query.trim();
    for (Task task : tasks) if (task.id.equals(wanted)) return task;
    Task byName = null;
    for (Task task : tasks) {
      if (task.name.equalsIgnoreCase(wanted)) {
        if (byName != null) return null;
        byName = task;
      }
    }
    return byName;
  }

  public static List<Task> emptyList() {
    return Collections.emptyList();
  }

  /**
   * Redirects are not followed, so a 3xx response reaches the non-2xx checks as a failure. A null
   * clientType is sent as "minecraft".
   */
  private static void prepare(HttpURLConnection connection, String clientType, String sessionId) {
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(CONNECT_TIMEOUT);
    connection.setReadTimeout(READ_TIMEOUT);
    GatewayRequestHeaders.apply(
        connection, clientType == null ? "minecraft" : clientType, sessionId);
  }

  /**
   * Reads in 2048-byte chunks and throws as soon as the running total would pass
   * MAX_RESPONSE_BYTES. Text is decoded as UTF-8 only after the whole body is read, and the stream
   * is closed on every path.
   */
  private static String read(HttpURLConnection connection) throws Exception {
    InputStream stream = connection.getInputStream();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[2048];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        if (out.size() + read > MAX_RESPONSE_BYTES)
          throw new IOException(
              "CraftyAI scheduled-task response exceeds the size limit.");
        out.write(buffer, 0, read);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      stream.close();
    }
  }

  /**
   * Returns the fallback for an absent key or JSON null, or when getAsString throws, such as for a
   * JSON object. Numbers and booleans come back as their text.
   */
  private static String string(JsonObject object, String key, String fallback) {
    try {
      return object.has(key) && !object.get(key).isJsonNull()
          ? object.get(key).getAsString()
          : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  /**
   * Only a JSON boolean true counts; the string "true" or the number 1 does not.
   */
  private static boolean confirmedSuccess(JsonObject result) {
    JsonElement value = result.get("success");
    return value != null
        && value.isJsonPrimitive()
        && value.getAsJsonPrimitive().isBoolean()
        && value.getAsBoolean();
  }

  /**
   * Nullable fields turn absent or null into an empty string. A non-string value, text longer than
   * maximum, or a blank required field fails the whole list.
   */
  private static String taskString(
      JsonObject task, String key, int maximum, boolean nullable) {
    JsonElement value = task.get(key);
    if (nullable && (value == null || value.isJsonNull())) return "";
    if (value == null
        || !value.isJsonPrimitive()
        || !value.getAsJsonPrimitive().isString()) throw new TaskRequestFailure(LIST_FAILURE);
    String text = value.getAsString();
    if (text.length() > maximum || (!nullable && text.trim().isEmpty())) {
      throw new TaskRequestFailure(LIST_FAILURE);
    }
    return text;
  }

  /**
   * intValueExact throws ArithmeticException for fractional values such as 1.5 or values outside
   * the int range; list wraps it with the same LIST_FAILURE message.
   */
  private static int failureCount(JsonObject task) {
    JsonElement value = task.get("failure_count");
    if (value == null
        || !value.isJsonPrimitive()
        || !value.getAsJsonPrimitive().isNumber()) throw new TaskRequestFailure(LIST_FAILURE);
    int count = value.getAsBigDecimal().intValueExact();
    if (count < 0) throw new TaskRequestFailure(LIST_FAILURE);
    return count;
  }

  /**
   * Marks failures whose message list and cancel have already chosen, so their catch blocks
   * rethrow it as is and wrap everything else. Because it extends IllegalStateException, callers
   * see a single exception type.
   */
  private static final class TaskRequestFailure extends IllegalStateException {
    private TaskRequestFailure(String message) {
      super(message);
    }
  }
}
