/*
 * Every 200 units of the adapter's delay, polls a gateway for reminder deliveries and shows them
 * to online players. Only one poll is in flight at a time. poll claims activePoll, then
 * captureIdentity on the main thread reads the key and server id and picks up to 100 recipients.
 * fetchDeliveries calls the gateway asynchronously, and deliver hands each player's messages to
 * that player's entity thread. Each hop goes through dispatch, and any path that ends early frees
 * the slot through release.
 */
package com.vellazo.craftyai;

import com.vellazo.craftyai.common.GatewayRequestHeaders;
import com.vellazo.craftyai.common.ScheduleTasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

final class ScheduledReminderPoller {
    private final CraftyAI plugin;
    private final VersionAdapter adapter;
    private final AtomicReference<Poll> activePoll = new AtomicReference<>();
    private final AtomicLong generation = new AtomicLong();
    private volatile boolean running;
    /**
     * Rotating start index into the online list, so that more than 100 players are polled in
     * turns.
     */
    private int playerOffset;

    /**
     * Token for one poll; its identity lets release free only its own slot.
     */
    private static final class Poll {
        final long generation;
        Poll(long generation) { this.generation = generation; }
    }

    ScheduledReminderPoller(CraftyAI plugin, VersionAdapter adapter) {
        this.plugin = plugin;
        this.adapter = adapter;
    }

    synchronized void start() {
        if (running) return;
        running = true;
        playerOffset = 0;
        scheduleNext(generation.incrementAndGet());
    }

    synchronized void stop() {
        running = false;
        generation.incrementAndGet();
        activePoll.set(null);
    }

    private boolean current(long expectedGeneration) {
        return running && generation.get() == expectedGeneration && plugin.isEnabled();
    }

    private void scheduleNext(long expectedGeneration) {
        if (!current(expectedGeneration)) return;
        adapter.runAsyncLater(() -> {
            if (!current(expectedGeneration)) return;
            try { poll(); } finally { scheduleNext(expectedGeneration); }
        }, 200L);
    }

    private boolean configured(Poll poll, String key, String sid) {
        // Checked at each hop: the poll is still current, the built-in gateway is in use, and the
        // key and server id read at capture still match the configuration.
        return current(poll.generation) && !plugin.isCustomProviderEnabled() &&
                !plugin.getConfig().getBoolean("ai.force-local-mode", false) &&
                Objects.equals(key, plugin.getConfig().getString("server.secret", "")) &&
                Objects.equals(sid, plugin.getServerId());
    }

    void poll() {
        Poll poll = new Poll(generation.get());
        // If another poll still holds the slot, this tick does nothing.
        if (!current(poll.generation) || !activePoll.compareAndSet(null, poll)) return;
        dispatch(poll, () -> captureIdentity(poll), adapter::runSync);
    }

    private void captureIdentity(Poll poll) {
        final String key = plugin.getConfig().getString("server.secret", "");
        final String sid = plugin.getServerId();
        if (!configured(poll, key, sid) || key == null || key.trim().isEmpty() ||
                plugin.getServer().getOnlinePlayers().isEmpty()) {
            release(poll);
            return;
        }
        final List<Player> online = new ArrayList<>(plugin.getServer().getOnlinePlayers());
        if (online.isEmpty()) {
            release(poll);
            return;
        }
        final List<String> recipients = new ArrayList<>();
        // Example: with 250 players online and offset 200, indices 200 to 249 and then 0 to 49 are
        // taken, and the offset becomes 50.
        for (int i = 0; i < Math.min(online.size(), 100); i++) {
            recipients.add(online.get((playerOffset + i) % online.size()).getUniqueId().toString());
        }
        playerOffset = (playerOffset + recipients.size()) % online.size();
        dispatch(poll, () -> fetchDeliveries(poll, key, sid, recipients), adapter::runAsync);
    }

    private void fetchDeliveries(Poll poll, String key, String sid, List<String> recipients) {
        final List<ScheduleTasks.Delivery> deliveries;
        try { deliveries = ScheduleTasks.due(
                GatewayRequestHeaders.getGatewayUrl(), key, "minecraft-spigot", sid, recipients);
        } catch (Exception unavailable) { release(poll); return; }
        dispatch(poll, () -> deliver(poll, key, sid, deliveries), adapter::runSync);
    }

    private void deliver(Poll poll, String key, String sid, List<ScheduleTasks.Delivery> deliveries) {
        try {
            if (!configured(poll, key, sid)) return;
            for (final Player player : new ArrayList<>(plugin.getServer().getOnlinePlayers())) {
                dispatch(poll, () -> {
                    if (!configured(poll, key, sid) || !player.isOnline()) return;
                    // Shows at most MAX_TASKS_SHOWN messages per player per poll; deliveries meant
                    // for others are skipped without counting.
                    for (int i = 0, shown = 0; i < deliveries.size() && shown < ScheduleTasks.MAX_TASKS_SHOWN; i++) {
                        ScheduleTasks.Delivery delivery = deliveries.get(i);
                        if (!delivery.forPlayer(player.getUniqueId().toString())) continue;
                        shown++;
                        String message = delivery.message.replaceAll("(?i)&[0-9a-fk-or]", "");
                        adapter.sendMessage(player, "&e[CraftyAI] &7" +
                                ("server".equals(delivery.audience) ? "Server announcement: " : "Reminder: ") +
                                "&f" + message);
                    }
                }, task -> adapter.runEntitySync(player, task));
            }
        } finally {
            // The slot is freed once the per-player work is queued, not when it finishes; that
            // work re-checks configured itself.
            release(poll);
        }
    }

    /**
     * Runs task through the given scheduler. A stale generation, a task that throws, or a
     * scheduler that refuses the work each release the poll so the next poll can start.
     */
    private void dispatch(Poll poll, Runnable task, Consumer<Runnable> scheduler) {
        try {
            scheduler.accept(() -> {
                if (!current(poll.generation)) {
                    release(poll);
                    return;
                }
                try { task.run(); }
                catch (RuntimeException failure) { release(poll); }
            });
        } catch (RuntimeException unavailable) {
            release(poll);
        }
    }

    private void release(Poll poll) {
        // compareAndSet ensures a late release from an old poll cannot free a newer poll's slot.
        activePoll.compareAndSet(poll, null);
    }
}
