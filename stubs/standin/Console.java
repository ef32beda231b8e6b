// Stand-in for the server console: starts the stand-in server with the plug-in and one op player,
// ticks 20 times a second and reads commands from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor();
        JavaPlugin plugin = serverThread.submit(() -> {
            JavaPlugin loaded = server.loadPlugin("LightOptimizer");
            server.enable(loaded);
            return loaded;
        }).get();
        StandInPlayer player = serverThread.submit(() -> server.join("Player", true)).get();
        serverThread.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        System.out.println("Type a command as Player, /summon <TYPE> <x> <y> <z> [name], or /stop.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("/stop"); ) {
            String typed = line.trim();
            try {
                // Commands run as the op player here, not as the console.
                serverThread.submit(() -> run(server, player, typed)).get();
            } catch (ExecutionException e) {
                System.out.println("Error: " + e.getCause().getMessage());
            }
        }
        serverThread.submit(() -> server.disable(plugin)).get();
        serverThread.shutdownNow();
        server.shutdown();
    }

    private static void run(StandInServer server, StandInPlayer player, String line) {
        String[] words = line.split(" +");
        if (words[0].equals("/summon") && words.length >= 5) {
            World world = server.worlds.get("world");
            Location location = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            String kind = words[1].toUpperCase();
            try {
                Entity entity = world.spawnEntity(location, EntityType.valueOf(kind));
                if (words.length > 5) {
                    entity.setCustomName(words[5]);
                }
            } catch (IllegalArgumentException notAnEntity) {
                // Unlike vanilla /summon, a name that is a material rather than an entity kind
                // drops one item of it.
                world.dropItem(location, new ItemStack(Material.valueOf(kind), 1));
            }
            System.out.println("Summoned " + kind);
        } else if (line.startsWith("/")) {
            server.dispatchCommand(player, line.substring(1));
        }
    }
}
