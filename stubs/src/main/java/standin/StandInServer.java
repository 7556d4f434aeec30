// Stand-in for a Spigot server (none can be had here): loads one plug-in, ticks its scheduler,
// and takes typed player actions and console commands. Started from the console, or driven by the tests in process.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer {
    private static final Set<String> PLAYER_ACTIONS = Set.of("join", "quit", "world", "perm", "health", "food", "chat");

    private final Consumer<String> out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Set<String>> permissions = new HashMap<>();
    private JavaPlugin plugin;

    /** A new server, which the Bukkit gateway hands on to; every line it prints goes to out. */
    public StandInServer(Consumer<String> out) {
        this.out = out;
        this.console = new ConsoleCommandSender(out);
        // PlaceholderAPI always counts as enabled, yet getPlugin gives null for it, because no
        // plug-in object stands behind it.
        pluginManager.enablePlugin("PlaceholderAPI", null);
        Bukkit.setServer(this);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsole() {
        return console;
    }

    public Map<String, Player> getPlayers() {
        return players;
    }

    public int getMaxPlayers() {
        // This is fixed at 20, whereas a real server reads its configured player limit.
        return 20;
    }

    /** Creates the plug-in that the loader's plugin.yml names, with its data folder in pluginsFolder, and enables it. */
    public JavaPlugin enable(ClassLoader loader, File pluginsFolder) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(pluginsFolder, description.getName()));
        pluginManager.enablePlugin(description.getName(), plugin);
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        plugin.onDisable();
    }

    public void tick() {
        scheduler.tick();
    }

    /** One typed line: a player action (join, quit, world, perm, health, food, chat), else a console command; perm holds for an offline name too. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (!PLAYER_ACTIONS.contains(words[0]) || words.length < 2) {
            dispatch(console, line.trim());
            return;
        }
        String argument = words.length > 2 ? words[2] : "";
        Set<String> granted = permissions.computeIfAbsent(words[1], name -> new HashSet<>());
        if (words[0].equals("perm")) {
            granted.add(argument.toLowerCase(Locale.ROOT));
            return;
        }
        if (words[0].equals("join")) {
            // A second join under a name that is already online replaces that Player with no quit
            // event, whereas a real server first kicks the earlier login.
            Player player = new Player(words[1], new World(argument.isEmpty() ? "world" : argument), granted, out);
            players.put(player.getName(), player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return;
        }
        Player player = players.get(words[1]);
        if (player == null) {
            out.accept("No player called " + words[1] + " is online.");
            return;
        }
        switch (words[0]) {
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(player.getName());
            }
            case "world" -> {
                player.setWorld(new World(argument));
                pluginManager.callEvent(new PlayerChangedWorldEvent(player));
            }
            case "health" -> player.setHealth(Double.parseDouble(argument));
            case "food" -> player.setFoodLevel(Integer.parseInt(argument));
            default -> chat(player, argument);
        }
    }

    private void chat(Player player, String message) {
        if (!message.startsWith("/")) {
            // Plain chat is only printed, and listeners get no chat event as they would on a real
            // server.
            out.accept("<" + player.getName() + "> " + message);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatch(player, message.substring(1));
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        // Only the loaded plug-in's commands exist here, so built-in server commands such as /help
        // also get the unknown-command reply.
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** java -jar server.jar PLUGIN.jar: plugins/ in the current folder, one typed line at a time, "stop" or end of input to stop. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server.jar <plug-in jar>");
            System.exit(2);
        }
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(stdout::println);
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor();
        serverThread.submit(() -> server.enable(loader, new File("plugins"))).get();
        serverThread.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String typed = line;
            if (!typed.isBlank()) {
                serverThread.execute(() -> {
                    try {
                        server.handle(typed);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
            }
        }
        serverThread.submit(server::disable).get();
        System.exit(0);
    }
}
