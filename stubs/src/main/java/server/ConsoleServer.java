// Stand-in for a Minecraft server, run by lines typed on standard input.
package server;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, OnlinePlayer> players = new HashMap<>();
    /**
     * Keyed by method, so registering a second listener of the same class replaces the first,
     * unlike Bukkit, which keeps both.
     */
    private final Map<Method, Listener> handlers = new HashMap<>();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();

    public ConsoleServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File("."), System.out);
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.load(jar);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            try {
                server.handle(line);
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        System.exit(0);
    }

    // Enables a plug-in jar or folder of classes by its plugin.yml
    public void load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
        for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(command, new Command());
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")));
        plugin.onEnable();
    }

    // Runs a typed line on the main thread, where the scheduled tasks run too
    public void handle(String line) throws Exception {
        main.submit(() -> type(line)).get();
    }

    private void type(String line) {
        if (line.startsWith("/")) {
            command(message -> out.println(strip(message)), line);
            return;
        }
        String[] words = line.split(" ", 3);
        OnlinePlayer player = players.get(words[1]);
        if (words[0].equals("join")) {
            player = new OnlinePlayer(this, words[1], new InetSocketAddress(words[2], 0));
            players.put(words[1], player);
            call(player, new PlayerJoinEvent());
        } else if (words[0].equals("quit")) {
            player.leave();
        } else if (words[0].equals("chat") && words[2].startsWith("/")) {
            if (!call(player, new PlayerCommandPreprocessEvent(words[2])).isCancelled()) {
                command(player, words[2]);
            }
        } else if (words[0].equals("chat")) {
            // Fired on the main thread here, while a real server usually fires this event off the
            // main thread.
            if (!call(player, new AsyncPlayerChatEvent()).isCancelled()) {
                out.println("<" + words[1] + "> " + words[2]);
            }
        } else {
            PlayerEvent event = switch (words[0]) {
                case "move" -> new PlayerMoveEvent();
                case "break" -> new BlockBreakEvent();
                case "place" -> new BlockPlaceEvent();
                case "interact" -> new PlayerInteractEvent();
                default -> throw new IllegalArgumentException(line);
            };
            out.println(words[1] + " " + words[0] + (call(player, event).isCancelled() ? ": cancelled" : ": went through"));
        }
    }

    private void command(CommandSender sender, String text) {
        String[] words = text.substring(1).split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private <T extends PlayerEvent> T call(Player player, T event) {
        event.setPlayer(player);
        // Handlers run in hash-map order here, not sorted by EventPriority as in Bukkit.
        handlers.forEach((method, listener) -> {
            try {
                if (method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return event;
    }

    private static String strip(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    public Command getPluginCommand(String name) {
        return commands.get(name);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here; Bukkit also registers the listener class's own
        // non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        Future<?> future = main.schedule(task, delayTicks * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    private record OnlinePlayer(ConsoleServer server, String name, InetSocketAddress address) implements Player {
        // As on an offline-mode server, the UUID comes from the name
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        }

        public InetSocketAddress getAddress() {
            return address;
        }

        public void sendMessage(String message) {
            server.out.println("[" + name + "] " + strip(message));
        }

        public void kickPlayer(String message) {
            // No PlayerKickEvent is fired before the player leaves, unlike Bukkit.
            server.out.println(name + " was kicked: " + strip(message));
            leave();
        }

        void leave() {
            server.players.remove(name);
            server.call(this, new PlayerQuitEvent());
        }
    }
}
