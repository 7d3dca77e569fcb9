/* Stand-in for the Paper server API (stubs/): the plain server behind it, not a Minecraft server. */
package dev.kode.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Loads plug-ins from plugin.yml, dispatches their commands and events, keeps the players and the
 * world, and prints every line a person on the server would see (kept in output() as well).
 */
public final class StandInServer implements Server, PluginManager {
    private static final Pattern PLAYER_LINE = Pattern.compile("^(\\w+):\\s?(.*)$");

    private record RegisteredHandler(Listener listener, Method method, Plugin plugin) {}

    private final File root;
    private final StandInWorld world = new StandInWorld(this, "world");
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Set<String> banned = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(final String message) { print("[to console] " + message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(final String name) { return true; }
        @Override public boolean isOp() { return true; }
    };

    /** The server's folder: plug-in data goes to plugins/NAME/ inside it. */
    public StandInServer(final File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    // ── What a person sees ───────────────────────────────────────────────────

    /** Prints one line without colour codes, and keeps it for output(). */
    public void print(final String line) {
        final String plain = ChatColor.stripColor(line);
        synchronized (output) {
            output.add(plain);
        }
        System.out.println(plain);
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    static String number(final double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    static String number(final float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    // ── Plug-ins ─────────────────────────────────────────────────────────────

    /** Loads a plug-in from a jar (or a classes folder) by its plugin.yml, then enables it. */
    public JavaPlugin loadPlugin(final File source) throws IOException, ReflectiveOperationException {
        final URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, getClass().getClassLoader());
        final URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new IOException("No plugin.yml in " + source);
        }
        final YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = descriptionUrl.openStream()) {
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        final String name = description.getString("name", source.getName());
        final JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main", ""))
                .getDeclaredConstructor().newInstance();

        final Map<String, PluginCommand> own = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((key, value) -> {
                final PluginCommand command = new PluginCommand(String.valueOf(key), plugin);
                if (value instanceof Map<?, ?> details && details.get("usage") != null) {
                    command.setUsage(String.valueOf(details.get("usage")));
                }
                own.put(command.getName().toLowerCase(Locale.ROOT), command);
            });
        }
        // Unlike Bukkit, which keeps the first plug-in's label and reaches a clashing command only
        // as plugin:label, a later plug-in here replaces an earlier command of the same name, and
        // aliases and the prefixed form are not registered.
        commands.putAll(own);
        if (description.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((key, value) -> permissionDefaults.put(String.valueOf(key),
                    value instanceof Map<?, ?> details ? String.valueOf(details.get("default")) : "op"));
        }

        plugin.init(this, name, new File(new File(root, "plugins"), name), loader, logger(name), own);
        plugins.add(plugin);
        print("[" + name + "] Enabling " + name + " v" + description.getString("version", "?"));
        try {
            plugin.setEnabled(true);
        } catch (final RuntimeException e) {
            print("Error occurred while enabling " + name + ": " + e);
            disablePlugin(plugin);
        }
        return plugin;
    }

    private Logger logger(final String name) {
        final Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage());
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    /** Disables every plug-in, as the stop command does. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
        scheduler.shutdown();
    }

    public void tick() {
        scheduler.tick();
    }

    // ── The console ──────────────────────────────────────────────────────────

    /**
     * Runs one console line: join NAME, quit NAME, op NAME, "NAME: text" (chat, or a command when it
     * starts with /), stop, or else a console command. Returns false once the server has stopped.
     */
    public boolean console(final String line) {
        final String trimmed = line.trim();
        final String[] words = trimmed.split("\\s+");
        final Matcher playerLine = PLAYER_LINE.matcher(trimmed);
        if (trimmed.isEmpty()) {
            return true;
        } else if (trimmed.equalsIgnoreCase("stop")) {
            stop();
            return false;
        } else if (words.length == 2 && words[0].equalsIgnoreCase("join")) {
            join(words[1]);
        } else if (words.length == 2 && words[0].equalsIgnoreCase("quit")) {
            final StandInPlayer player = players.get(words[1].toLowerCase(Locale.ROOT));
            if (player != null) {
                quit(player);
            }
        } else if (words.length == 2 && words[0].equalsIgnoreCase("op")) {
            ops.add(words[1].toLowerCase(Locale.ROOT));
            print("Made " + words[1] + " a server operator");
        } else if (playerLine.matches()) {
            final StandInPlayer player = players.get(playerLine.group(1).toLowerCase(Locale.ROOT));
            if (player == null) {
                print("No player named " + playerLine.group(1) + " is online");
            } else {
                chat(player, playerLine.group(2));
            }
        } else {
            dispatchCommand(console, trimmed.startsWith("/") ? trimmed.substring(1) : trimmed);
        }
        return true;
    }

    // ── Players ──────────────────────────────────────────────────────────────

    public StandInPlayer join(final String name) {
        final String key = name.toLowerCase(Locale.ROOT);
        if (banned.contains(key)) {
            print(name + " is banned from this server");
            return null;
        }
        if (players.containsKey(key)) {
            return players.get(key);
        }
        final StandInPlayer player = new StandInPlayer(this, name, new Location(world, 0, 64, 0));
        players.put(key, player);
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(final StandInPlayer player) {
        if (players.containsValue(player)) {
            callEvent(new PlayerQuitEvent(player));
            players.values().remove(player);
            print(player.getName() + " left the game");
        }
    }

    /** What a player types: a command when it starts with /, else chat. */
    public void chat(final StandInPlayer player, final String text) {
        if (text.startsWith("/")) {
            final PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            callEvent(event);
            if (!event.isCancelled()) {
                dispatchCommand(player, event.getMessage().substring(1));
            }
        } else {
            // Real servers call the asynchronous chat events, but only PlayerChatEvent is called
            // here, on the calling thread, so listeners for the asynchronous events see no chat.
            final PlayerChatEvent event = new PlayerChatEvent(player, text);
            callEvent(event);
            if (!event.isCancelled()) {
                print("<" + player.getDisplayName() + "> " + event.getMessage());
            }
        }
    }

    void kick(final StandInPlayer player, final String reason) {
        final PlayerKickEvent event = new PlayerKickEvent(player, reason);
        callEvent(event);
        if (!event.isCancelled()) {
            print(player.getName() + " was kicked: " + reason);
            quit(player);
        }
    }

    void ban(final StandInPlayer player, final String reason) {
        banned.add(player.getName().toLowerCase(Locale.ROOT));
        print(player.getName() + " was banned: " + reason);
        kick(player, reason);
    }

    boolean isOp(final String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    /** An op has every permission; others those that plugin.yml gives to everyone. */
    boolean hasPermission(final boolean op, final String permission) {
        // Bukkit reads defaults without regard to case and accepts aliases such as notop, and it
        // keeps false and not op permissions from ops; here only the exact strings true and not op
        // grant a permission to non-ops, and an op gets everything.
        final String byDefault = permissionDefaults.getOrDefault(permission, "op");
        return op || byDefault.equals("true") || byDefault.equals("not op");
    }

    public StandInWorld world() {
        return world;
    }

    /** What the server asks a command's tab completer for, given the text typed so far. */
    public List<String> tabComplete(final CommandSender sender, final String line) {
        final String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        final PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ── Server ───────────────────────────────────────────────────────────────

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int broadcastMessage(final String message) {
        print("[broadcast] " + message);
        return players.size();
    }

    @Override
    public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        final String[] parts = commandLine.trim().split(" ");
        final PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BossBar createBossBar(final String title, final BarColor color, final BarStyle style, final BarFlag... flags) {
        // The style and flags are not used by this bar.
        return new BossBar() {
            private final List<Player> viewers = new ArrayList<>();

            @Override
            public void addPlayer(final Player player) {
                viewers.add(player);
                print("[bossbar to " + player.getName() + "] " + title + " (" + color + ")");
            }

            @Override
            public void removeAll() {
                viewers.forEach(player -> print("[bossbar removed from " + player.getName() + "] " + title));
                viewers.clear();
            }

            /** Nothing draws the bar here, so hiding it changes nothing to print. */
            @Override
            public void setVisible(final boolean visible) {
            }
        };
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }

    // ── PluginManager ────────────────────────────────────────────────────────

    /** Registers each public @EventHandler method that takes one event. */
    @Override
    public void registerEvents(final Listener listener, final Plugin plugin) {
        // Bukkit also finds non-public @EventHandler methods declared in the listener class;
        // getMethods sees only public ones, so a private or protected handler is skipped here
        // without a message.
        for (final Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new RegisteredHandler(listener, method, plugin));
            }
        }
    }

    @Override
    public void disablePlugin(final Plugin plugin) {
        if (plugin.isEnabled()) {
            print("[" + plugin.getName() + "] Disabling " + plugin.getName());
            ((JavaPlugin) plugin).setEnabled(false);
        }
        handlers.removeIf(handler -> handler.plugin() == plugin);
        scheduler.cancelTasks(plugin);
    }

    /** Calls every handler whose parameter type the event is an instance of. */
    @Override
    public void callEvent(final Event event) {
        // Unlike Bukkit, handlers run in registration order with no EventPriority sorting,
        // ignoreCancelled is not honoured, and an event class needs no static handler list.
        for (final RegisteredHandler handler : new ArrayList<>(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (final InvocationTargetException | IllegalAccessException e) {
                    print("Could not pass event " + event.getEventName() + " to " + handler.plugin().getName() + ": "
                            + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
    }
}
