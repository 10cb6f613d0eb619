/*
 * Stand-in for a Minecraft server, which cannot be had here: a console host that loads the plug-in
 * jar from a plugins folder, runs its scheduler at 20 ticks a second, with async tasks on other
 * threads, and lets typed lines act as players. It prints what each player is sent, each broadcast
 * and each command the plug-in has the server run.
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleHost implements Server, BukkitScheduler {
    private static final long TICK_MILLIS = 50L;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final Map<String, HostPlayer> online = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final UUID worldId = UUID.randomUUID();
    private final World world = () -> worldId;
    private final Consumer<String> out;
    private final Map<String, Object> description;
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.accept("[Console] " + plain(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** Loads the plug-in at pluginLocation (a jar or a class folder); its data folder is named after it in pluginsFolder. */
    public ConsoleHost(URL pluginLocation, File pluginsFolder, Consumer<String> out) throws Exception {
        this.out = out;
        ClassLoader loader = new URLClassLoader(new URL[] {pluginLocation}, ConsoleHost.class.getClassLoader());
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, (String) description.get("name")));
    }

    public static void main(String[] args) throws Exception {
        File plugins = new File(args.length > 0 ? args[0] : "plugins");
        File[] jars = plugins.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length != 1) {
            System.err.println("Put the one plug-in jar in " + plugins);
            System.exit(2);
        }
        ConsoleHost host = new ConsoleHost(jars[0].toURI().toURL(), plugins, System.out::println);
        host.start();
        System.out.println("Type: join <name> | op <name> | quit <name> | <name>: /crafty ... | stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) host.line(line);
        host.stop();
    }

    public void start() throws Exception {
        main.submit(() -> plugin.setEnabled(true)).get();
        out.accept("[Server] Enabled " + description.get("name") + " " + description.get("version"));
    }

    /** Disables the plug-in on the main thread, then ends the scheduler's threads. */
    public void stop() throws Exception {
        main.submit(() -> plugin.setEnabled(false)).get();
        out.accept("[Server] Disabled " + description.get("name"));
        main.shutdownNow();
        async.shutdownNow();
    }

    /** Acts on one console line, on the main thread. */
    public void line(String text) throws Exception {
        main.submit(() -> act(text.trim())).get();
    }

    private void act(String text) {
        String[] words = text.split("\\s+", 2);
        if (words.length == 2 && words[0].equals("join") && !online.containsKey(words[1])) {
            HostPlayer player = new HostPlayer(words[1]);
            online.put(player.name, player);
            out.accept(player.name + " joined the game (uuid " + player.uuid + ")");
        } else if (words.length == 2 && words[0].equals("op")) {
            ops.add(words[1]);
            out.accept("Made " + words[1] + " a server operator");
        } else if (words.length == 2 && words[0].equals("quit") && online.containsKey(words[1])) {
            online.remove(words[1]).online = false;
            out.accept(words[1] + " left the game");
        } else if (words.length == 2 && words[0].endsWith(":") && words[1].startsWith("/")
                && online.containsKey(words[0].substring(0, words[0].length() - 1))) {
            perform(online.get(words[0].substring(0, words[0].length() - 1)), words[1].substring(1).trim());
        } else if (!text.isEmpty()) {
            out.accept("Unknown line. Type: join <name> | op <name> | quit <name> | <name>: /crafty ... | stop");
        }
    }

    private void perform(HostPlayer player, String commandLine) {
        String[] words = commandLine.split("\\s+");
        String label = words[0].toLowerCase();
        Map<?, ?> commands = (Map<?, ?>) description.get("commands");
        // Only plugin.yml command names are looked up, so an alias declared there gives "Unknown
        // command." here, unlike Bukkit, which registers aliases.
        Map<?, ?> spec = commands == null ? null : (Map<?, ?>) commands.get(label);
        if (spec == null) {
            player.sendMessage("Unknown command.");
            return;
        }
        String usage = String.valueOf(spec.get("usage")).replace("<command>", label);
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        try {
            if (!plugin.onCommand(player, new Command(label, usage), label, args)) player.sendMessage(usage);
        } catch (RuntimeException failure) {
            out.accept("[Server] /" + label + " failed: " + failure);
            player.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public int broadcastMessage(String message) {
        out.accept("[Broadcast] " + plain(message));
        return online.size();
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Only prints the line and returns true, unlike Bukkit, which runs the command and returns
        // false when none matches; so ActionHandler always reports DISPATCHED here.
        out.accept("[Server runs] /" + commandLine + " (as " + sender.getName() + ")");
        return true;
    }

    @Override
    public void runTask(Plugin owner, Runnable task) {
        // Runs as soon as the host's main thread is free, not on the next tick as in Bukkit.
        main.execute(logged(owner, task));
    }

    @Override
    public void runTaskAsynchronously(Plugin owner, Runnable task) {
        async.execute(logged(owner, task));
    }

    @Override
    public void runTaskLaterAsynchronously(Plugin owner, Runnable task, long delayTicks) {
        Runnable logged = logged(owner, task);
        main.schedule(() -> async.execute(logged), delayTicks * TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    private Runnable logged(Plugin owner, Runnable task) {
        // Throws IllegalStateException, where Bukkit throws IllegalPluginAccessException, a
        // RuntimeException that is not an IllegalStateException.
        if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register a task while disabled");
        return () -> {
            try {
                task.run();
            } catch (RuntimeException failure) {
                out.accept("[Server] A plug-in task failed: " + failure);
            }
        };
    }

    private static String plain(String message) {
        return message.replaceAll("\u00a7.", "");
    }

    /** A player in this host; permissions follow plugin.yml's defaults for ops and non-ops. */
    private final class HostPlayer implements Player {
        final String name;
        final UUID uuid;
        volatile boolean online = true;

        HostPlayer(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void sendMessage(String message) {
            if (online) out.accept("[to " + name + "] " + plain(message));
        }

        @Override
        public boolean hasPermission(String node) {
            Map<?, ?> permissions = (Map<?, ?>) description.get("permissions");
            Object spec = permissions == null ? null : permissions.get(node);
            Object value = spec instanceof Map ? ((Map<?, ?>) spec).get("default") : null;
            boolean op = ops.contains(name);
            if (value != null && String.valueOf(value).matches("true|false")) return Boolean.parseBoolean(String.valueOf(value));
            return "not op".equals(value) ? !op : op;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public boolean isOnline() {
            return online;
        }
    }
}
