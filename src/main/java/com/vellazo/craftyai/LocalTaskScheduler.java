/*
 * Keeps per-player task lists in memory and runs their due tasks. handle parses a chat question
 * and, on the player's entity thread, createTask stores the task in that player's Session. A
 * self-rescheduling async tick queues runDue for each session on its entity thread, where
 * reminders are shown and actions are handed to the action handler. A shared generation number,
 * bumped by start and stop, lets work queued under an older generation return without acting. Each
 * Session is bound to one Player object and one world.
 */
package com.vellazo.craftyai;

import com.vellazo.craftyai.common.AgenticActions;
import com.vellazo.craftyai.common.ClientTaskScheduler;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

final class LocalTaskScheduler {
    /**
     * Cap on how many players may hold a session at once; createTask refuses new players beyond
     * it.
     */
    private static final int MAX_PLAYERS = 1000;

    /**
     * One player's tasks, tied to the Player object and world current at creation and to the
     * generation it was made under. queued is true while a runDue for this session waits on the
     * entity thread.
     */
    private static final class Session {
        final Player player;
        final UUID world;
        final ClientTaskScheduler tasks;
        final long generation;
        final AtomicBoolean queued = new AtomicBoolean();
        Session(Player player, ClientTaskScheduler tasks, long generation) {
            this.player = player;
            this.world = player.getWorld().getUID();
            this.tasks = tasks;
            this.generation = generation;
        }
    }

    private final CraftyAI plugin;
    private final VersionAdapter adapter;
    private final Supplier<ClientTaskScheduler> factory;
    private final ConcurrentHashMap<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong generation = new AtomicLong();
    private volatile boolean running;

    LocalTaskScheduler(CraftyAI plugin, VersionAdapter adapter) {
        this(plugin, adapter, ClientTaskScheduler::new);
    }

    LocalTaskScheduler(CraftyAI plugin, VersionAdapter adapter,
                       Supplier<ClientTaskScheduler> factory) {
        this.plugin = plugin;
        this.adapter = adapter;
        this.factory = factory;
    }

    synchronized void start() {
        // A second start is ignored; each start takes a fresh generation, so ticks chained from an
        // earlier start stop.
        if (running) return;
        running = true;
        scheduleTick(generation.incrementAndGet());
    }

    synchronized void stop() {
        // Holding the sessions lock keeps createTask from inserting a session between the
        // generation bump and the clear.
        synchronized (sessions) {
            running = false;
            generation.incrementAndGet();
            for (Session session : sessions.values()) session.tasks.clear();
            sessions.clear();
        }
    }

    private boolean current(long expectedGeneration) {
        return running && generation.get() == expectedGeneration && plugin.isEnabled();
    }

    private void scheduleTick(long expectedGeneration) {
        if (!current(expectedGeneration)) return;
        // tick is rescheduled in finally, so an exception inside it does not end the chain; the
        // chain ends only when current fails.
        adapter.runAsyncLater(() -> {
            if (!current(expectedGeneration)) return;
            try { tick(); } finally { scheduleTick(expectedGeneration); }
        }, 20L);
    }

    void tick() {
        if (!running) return;
        for (Session session : sessions.values()) {
            // A session whose previous runDue has not run yet is skipped, so a slow entity thread
            // never gets duplicate runs queued.
            if (!session.queued.compareAndSet(false, true)) continue;
            try {
                adapter.runEntitySync(session.player, () -> {
                    try { runDue(session); } finally { session.queued.set(false); }
                });
            } catch (RuntimeException unavailable) {
                session.queued.set(false);
                sessions.remove(session.player.getUniqueId(), session);
                session.tasks.clear();
            }
        }
    }

    /**
     * Returns true when this scheduler took the question, whether a task was queued or an error
     * was shown, and false when the question should be handled elsewhere. The generation is read
     * first, so work queued before a stop is ignored.
     */
    boolean handle(Player player, String question) {
        long expectedGeneration = generation.get();
        ClientTaskScheduler.Request request;
        try {
            request = ClientTaskScheduler.parse(question);
            // A scheduling request that parse cannot turn into a request gets an error reply. If
            // it mentions remind, reminder, announce or broadcast, request stays null and false is
            // returned instead.
            if (request == null && ClientTaskScheduler.isSchedulingRequest(question)
                    && !question.matches("(?is).*\\b(?:remind|reminder|announce|broadcast)\\b.*")) {
                throw new IllegalArgumentException(
                        "Server-local commands support only time set day/night and weather clear/rain. No task was scheduled.");
            }
        } catch (IllegalArgumentException invalid) {
            try {
                adapter.runEntitySync(player, () -> {
                    if (current(expectedGeneration) && player.isOnline()) {
                        adapter.sendMessage(player, "&e[CraftyAI] &c" + invalid.getMessage());
                    }
                });
            } catch (RuntimeException ignored) {}
            return true;
        }
        if (request == null) return false;
        // A failure to reach the entity thread is swallowed, and the question still counts as
        // handled.
        try { adapter.runEntitySync(player, () -> createTask(player, request, expectedGeneration)); }
        catch (RuntimeException ignored) {}
        return true;
    }

    private void createTask(Player player, ClientTaskScheduler.Request request, long expectedGeneration) {
        if (!current(expectedGeneration) || !player.isOnline() || !player.hasPermission("crafty.chat")) return;
        if (request.action != null && !mayRunAction(player, request.action)) {
            adapter.sendMessage(player, "&e[CraftyAI] &cMissing action permission or actions are disabled. No task was scheduled.");
            return;
        }
        UUID id = player.getUniqueId();
        synchronized (sessions) {
            if (!current(expectedGeneration)) return;
            Session session = sessions.get(id);
            // A stored session for another Player object or another world is discarded with its
            // tasks, matching the message that tasks stop on disconnect or world change.
            if (session != null && (session.player != player || !session.world.equals(player.getWorld().getUID()))) {
                clearPlayer(id);
                session = null;
            }
            if (session == null) {
                if (sessions.size() >= MAX_PLAYERS) {
                    adapter.sendMessage(player, "&e[CraftyAI] &cLocal scheduling is full. No task was scheduled.");
                    return;
                }
                session = new Session(player, factory.get(), expectedGeneration);
                sessions.put(id, session);
            }
            try {
                // add reports its own limit by throwing IllegalStateException, whose message is
                // passed on to the player.
                ClientTaskScheduler.Task task = session.tasks.add(request);
                adapter.sendMessage(player, "&e[CraftyAI] &aLocal task " + task.id + ": &f" + task.name +
                        " &7" + (task.repeat ? "every " : "in ") + task.intervalSeconds +
                        "s. Runs while you are online in this world; stops on disconnect, world change or server restart.");
            } catch (IllegalStateException full) {
                adapter.sendMessage(player, "&e[CraftyAI] &c" + full.getMessage());
            }
        }
    }

    private boolean mayRunAction(Player player, String action) {
        // ai.enable_actions decides when it is set; otherwise ai.agentic_tasks_enabled decides,
        // defaulting to true. The player also needs all three permissions.
        return plugin.getConfig().getBoolean("ai.enable_actions",
                plugin.getConfig().getBoolean("ai.agentic_tasks_enabled", true)) &&
                player.hasPermission("crafty.actions") &&
                player.hasPermission("crafty.agentic") &&
                player.hasPermission(AgenticActions.permissionFor(action));
    }

    private void runDue(Session session) {
        Player player = session.player;
        UUID id = player.getUniqueId();
        // Returns if the session was replaced or the generation changed after this run was queued.
        if (!current(session.generation) || sessions.get(id) != session) return;
        if (!player.isOnline() || !session.world.equals(player.getWorld().getUID()) ||
                !player.hasPermission("crafty.chat")) {
            clearPlayer(id);
            return;
        }
        for (ClientTaskScheduler.Task task : session.tasks.due()) {
            // A task removed since due() built its list is skipped.
            if (!session.tasks.contains(task.id)) continue;
            if (task.action == null) {
                // Colour codes are stripped from the reminder text before it is wrapped in the
                // plugin's own colours.
                String message = task.message.replaceAll("(?i)&[0-9a-fk-or]", "");
                adapter.sendMessage(player, "&e[CraftyAI] &7Local reminder: &f" + message);
                session.tasks.complete(task.id);
                continue;
            }
            ActionHandler actions = plugin.getActionHandler();
            if (!mayRunAction(player, task.action) || actions == null) {
                session.tasks.cancel(task.id);
                adapter.sendMessage(player, "&e[CraftyAI] &cStopped local task " + task.id + ": the action was rejected.");
                continue;
            }

            // The supplier lets the handler check that the session and task are still live before
            // acting. The callback repeats that check before completing or cancelling, since it
            // may run later.
            actions.dispatchScheduledAction(plugin, player, task.action,
                    () -> current(session.generation) && sessions.get(id) == session && session.tasks.contains(task.id),
                    result -> {
                if (!current(session.generation) || sessions.get(id) != session || !session.tasks.contains(task.id)) return;
                if (result == ActionHandler.Result.DISPATCHED) {
                    session.tasks.complete(task.id);
                    adapter.sendMessage(player, "&e[CraftyAI] &7Local task " + task.id + ": &f" + task.name + " completed.");
                } else {
                    session.tasks.cancel(task.id);
                    adapter.sendMessage(player, "&e[CraftyAI] &cStopped local task " + task.id + ": the action was rejected.");
                }
                if (session.tasks.tasks().isEmpty()) sessions.remove(id, session);
            });
        }
        // A session with no tasks left is removed; the guarded remove leaves in place a newer
        // session.
        if (session.tasks.tasks().isEmpty()) sessions.remove(id, session);
    }

    List<ClientTaskScheduler.Task> list(Player player) {
        Session session = sessions.get(player.getUniqueId());
        return session == null ? Collections.emptyList() : session.tasks.tasks();
    }

    boolean cancel(Player player, String id) {
        Session session = sessions.get(player.getUniqueId());
        return session != null && session.tasks.cancel(id);
    }

    /**
     * Returns the number of tasks dropped, 0 when the player had no session.
     */
    int clearPlayer(UUID id) {
        Session session = sessions.remove(id);
        if (session == null) return 0;
        int count = session.tasks.tasks().size();
        session.tasks.clear();
        return count;
    }
}
