// Stand-in for the Minecraft server that hosts the plug-in: one in-memory world, players, the scheduler,
// events, commands and services, with tick rate and tick time measured from its own ticks.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.statistic.DoubleAverageInfo;
import me.lucko.spark.api.statistic.DoubleStatistic;
import me.lucko.spark.api.statistic.GenericStatistic;
import me.lucko.spark.api.statistic.StatisticWindow;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final ServicesManager servicesManager = new ServicesManager();
    private final PluginManager pluginManager = new PluginManager();
    public final Map<String, World> worlds = new ConcurrentHashMap<>();
    public final List<Player> players = new CopyOnWriteArrayList<>();
    public final Logger logger = new Logger("Server", null) {
    };
    public final ConsoleSender console = new ConsoleSender();
    public final int viewDistance = 10;
    private final File root;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    /** Start and length in nanoseconds of each tick of the last 15 minutes. */
    private final Deque<long[]> ticks = new ConcurrentLinkedDeque<>();

    /** Read by ServerStatusCommand through getServer(), as on a real server. */
    public double[] recentTps = {20, 20, 20};
    public double averageTickTime;

    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String source = record.getLoggerName().equals("Server") ? "" : "[" + record.getLoggerName() + "] ";
                console.sendMessage("[" + record.getLevel() + "] " + source + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        World world = new World("world");
        worlds.put(world.getName(), world);
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                world.getChunkAt(x, z);
            }
        }
        // These three are registered as bare names, so a lookup finds them though they do nothing
        // else.
        for (String name : List.of("spark", "PlaceholderAPI", "Citizens")) {
            pluginManager.addPlugin(() -> name);
        }
        servicesManager.register(Spark.class, new Spark() {
            @Override
            public DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem() {
                // Gives the current system CPU load whatever the window, where spark averages over
                // it.
                return window -> ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getCpuLoad();
            }

            @Override
            public DoubleStatistic<StatisticWindow.TicksPerSecond> tps() {
                return window -> ticksPerSecond(seconds(window));
            }

            @Override
            public GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt() {
                return window -> {
                    double[] lengths = tickLengths(seconds(window));
                    return lengths.length == 0 ? null : () -> Arrays.stream(lengths).average().orElse(0);
                };
            }
        });
    }

    private static long seconds(Enum<?> window) {
        String[] parts = window.name().split("_");
        return Long.parseLong(parts[1]) * (parts[0].equals("SECONDS") ? 1 : 60);
    }

    /** Ticks a second over the window, or over the time run so far when that is shorter. */
    private double ticksPerSecond(long seconds) {
        long now = System.nanoTime();
        List<long[]> recent = ticks.stream().filter(t -> t[0] >= now - seconds * 1_000_000_000L).toList();
        if (recent.size() < 2) {
            return 20;
        }
        return (recent.size() - 1) * 1e9 / (recent.get(recent.size() - 1)[0] - recent.get(0)[0]);
    }

    /** Milliseconds that each tick in the window took. */
    private double[] tickLengths(long seconds) {
        long now = System.nanoTime();
        return ticks.stream().filter(t -> t[0] >= now - seconds * 1_000_000_000L).mapToDouble(t -> t[1] / 1e6).toArray();
    }

    public StandInServer getServer() {
        // The real server keeps moving averages updated as it ticks; here they are recomputed on
        // each call over the last 1, 5 and 15 minutes, and averageTickTime over the last minute.
        recentTps = new double[] {ticksPerSecond(60), ticksPerSecond(300), ticksPerSecond(900)};
        averageTickTime = Arrays.stream(tickLengths(60)).average().orElse(0);
        return this;
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Loads the plug-in that a plugin.yml on the classpath names; its data folder is plugins/<name>. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(String name) throws IOException, ReflectiveOperationException {
        for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
            Map<String, Object> description;
            try (InputStream in = url.openStream()) {
                description = new Yaml().load(in);
            }
            if (name.equals(description.get("name"))) {
                JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
                plugin.init(this, url, description, new File(root, "plugins/" + name));
                plugins.add(plugin);
                pluginManager.addPlugin(plugin);
                return plugin;
            }
        }
        throw new IllegalArgumentException("No plugin.yml names " + name);
    }

    public void enable(JavaPlugin plugin) {
        logger.info("Enabling " + plugin.getName());
        // Only logs and calls onEnable; an exception from it reaches the caller instead of being
        // logged as Bukkit does.
        plugin.onEnable();
    }

    public void disable(JavaPlugin plugin) {
        logger.info("Disabling " + plugin.getName());
        // Bukkit also cancels the plug-in's tasks and unregisters its listeners and services on
        // disable; here only onDisable runs.
        plugin.onDisable();
    }

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(name, op, new Location(worlds.get("world"), 0.5, 64, 0.5));
        player.getLocation().getChunk().entities.add(player);
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Runs a command line, without its slash, as the sender typed it. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0].toLowerCase());
            if (command != null && command.getExecutor() != null) {
                // No permission check is made, exceptions are not wrapped in CommandException, and
                // a false result sends a fixed usage line instead of the usage text from
                // plugin.yml.
                if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                    sender.sendMessage("Usage: /" + command.getName());
                }
                return true;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public void tick() {
        long start = System.nanoTime();
        scheduler.tick();
        ticks.add(new long[] {start, System.nanoTime() - start});
        while (ticks.peekFirst()[0] < start - 900_000_000_000L) {
            ticks.pollFirst();
        }
    }

    public void shutdown() {
        scheduler.shutdown();
    }
}
