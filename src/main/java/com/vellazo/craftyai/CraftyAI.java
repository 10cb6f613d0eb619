/*
 * Bukkit plug-in entry point. onEnable reads config.yml, points the shared gateway URL at the
 * configured one, then builds one VersionAdapter and hands it to the local-task scheduler and the
 * reminder poller, which it starts. onDisable stops those parts in the reverse of the order they
 * were started. onCommand serves players only: it handles the tasks and cancel subcommands itself
 * and passes every other argument line to the local-task scheduler.
 */
package com.vellazo.craftyai;

import com.vellazo.craftyai.common.ClientTaskScheduler;
import com.vellazo.craftyai.common.GatewayRequestHeaders;

import java.time.Clock;
import java.util.List;
import java.util.concurrent.Executors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The CraftyAI plug-in: local tasks, cloud reminders and the Halloween countdown. */
public final class CraftyAI extends JavaPlugin {
    private VersionAdapter adapter;
    private ActionHandler actionHandler;
    private LocalTaskScheduler localTasks;
    private ScheduledReminderPoller reminders;
    private HalloweenCountdown halloween;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder when none is there, so the getConfig
        // reads below see a file on first start.
        saveDefaultConfig();
        // A missing key yields "", which setGatewayUrl ignores, so the built-in local URL stays in
        // force.
        GatewayRequestHeaders.setGatewayUrl(getConfig().getString("server.gateway_url", ""));
        adapter = new VersionAdapter(this);
        actionHandler = new ActionHandler();
        localTasks = new LocalTaskScheduler(this, adapter);
        localTasks.start();
        reminders = new ScheduledReminderPoller(this, adapter);
        reminders.start();
        // The countdown runs on its own single-thread executor rather than the server scheduler,
        // and turns &-colour codes into section signs before broadcasting.
        halloween = new HalloweenCountdown(Clock.systemDefaultZone(), Executors.newSingleThreadScheduledExecutor(),
                message -> getServer().broadcastMessage(
                        ChatColor.translateAlternateColorCodes('&', "&e[CraftyAI] &6" + message)));
        halloween.setEnabled(getConfig().getBoolean("events.halloween_countdown", true));
    }

    @Override
    public void onDisable() {
        // A field stays null if onEnable failed before assigning it, so these checks let disable
        // run after a partial enable.
        if (halloween != null) halloween.close();
        if (reminders != null) reminders.stop();
        if (localTasks != null) localTasks.stop();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after the refusal keeps the server from also printing the usage line.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use /" + label + ".");
            return true;
        }
        Player player = (Player) sender;
        if (args.length == 1 && args[0].equalsIgnoreCase("tasks")) {
            List<ClientTaskScheduler.Task> tasks = localTasks.list(player);
            if (tasks.isEmpty()) adapter.sendMessage(player, "&e[CraftyAI] &7You have no local tasks.");
            for (ClientTaskScheduler.Task task : tasks) {
                adapter.sendMessage(player, "&e[CraftyAI] &7" + ClientTaskScheduler.receipt(task));
            }
            return true;
        }
        // Exactly two words are needed: "cancel" alone or with extra words falls through to handle
        // as ordinary text.
        if (args.length == 2 && args[0].equalsIgnoreCase("cancel")) {
            adapter.sendMessage(player, localTasks.cancel(player, args[1])
                    ? "&e[CraftyAI] &7Cancelled local task " + args[1] + "."
                    : "&e[CraftyAI] &cNo local task " + args[1] + ".");
            return true;
        }
        // Everything else, including no arguments, which joins to "", goes to the scheduler as one
        // space-joined line, and its result decides whether usage is shown.
        return localTasks.handle(player, String.join(" ", args));
    }

    ActionHandler getActionHandler() {
        return actionHandler;
    }

    boolean isCustomProviderEnabled() {
        return getConfig().getBoolean("ai.custom_provider.enabled", false);
    }

    String getServerId() {
        return getConfig().getString("server.id", "");
    }
}
