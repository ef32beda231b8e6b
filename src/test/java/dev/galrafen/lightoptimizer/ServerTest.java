package dev.galrafen.lightoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import com.comphenix.protocol.ProtocolManager;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Starts the stand-in server with the plug-in enabled as a server loads it and one op player, and runs two ticks. */
abstract class ServerTest {
    @TempDir
    File root;
    StandInServer server;
    LightOptimizer plugin;
    StandInPlayer player;
    World world;
    /** The threads that listed the loaded chunks of the world that probeWorld adds. */
    final Set<Thread> worldReaders = ConcurrentHashMap.newKeySet();
    /** Where set, the server has ProtocolLib with this manager. */
    ProtocolManager protocolManager;

    /** Each edit is a file name, a text in it and its replacement, made in the data folder before enabling. */
    void start(String... edits) throws Exception {
        File data = new File(root, "plugins/LightOptimizer");
        data.mkdirs();
        // Edits come in threes; a count that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < edits.length; i += 3) {
            File file = new File(data, edits[i]);
            String text;
            // A file written by an earlier edit is read again, so several edits to one file add
            // up. With neither a file nor a resource, readAllBytes throws NullPointerException.
            try (InputStream in = file.exists() ? Files.newInputStream(file.toPath()) : getClass().getResourceAsStream("/" + edits[i])) {
                text = new String(in.readAllBytes());
            }
            // Failing when the text is missing keeps an edit from silently doing nothing after a
            // default changes.
            assertTrue(text.contains(edits[i + 1]), edits[i + 1]);
            // Every occurrence is replaced, not only the first.
            Files.writeString(file.toPath(), text.replace(edits[i + 1], edits[i + 2]));
        }
        server = new StandInServer(root);
        world = server.worlds.get("world");
        if (protocolManager != null) {
            // The static manager field is set before the plug-in loads, so the plug-in gets this
            // mock through ProtocolLibrary.
            var field = com.comphenix.protocol.ProtocolLibrary.class.getDeclaredField("manager");
            field.setAccessible(true);
            field.set(null, protocolManager);
            // A plug-in named ProtocolLib is registered so the dependency counts as present.
            server.getPluginManager().addPlugin(() -> "ProtocolLib");
        }
        plugin = (LightOptimizer) server.loadPlugin("LightOptimizer");
        server.enable(plugin);
        player = server.join("Steve", true);
        // Two ticks let the work scheduled on enable run before the test goes on.
        ticks(2);
    }

    @AfterEach
    void stop() {
        // plugin is null when start never ran or when a test already disabled it.
        if (plugin != null) {
            server.disable(plugin);
            server.shutdown();
        }
    }

    void ticks(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            server.tick();
            // Async tasks started by a tick finish before the next tick, which keeps runs
            // repeatable.
            server.scheduler.awaitAsync();
        }
    }

    /** Ticks until the condition holds, for work handed between threads. */
    void tickUntil(BooleanSupplier condition) throws Exception {
        // There are at most 200 tries of one tick and a 5 ms sleep, so about one second of
        // sleeping before the assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ticks(1);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Types a command as the player and lets the work it starts finish; gives what the player got. */
    String run(String line) throws Exception {
        // Cleared first so only the replies to this command come back; three ticks let its
        // follow-up work finish.
        player.inbox.received.clear();
        server.dispatchCommand(player, line);
        ticks(3);
        return player.inbox.text();
    }

    /** Adds a world named probe that notes each thread that lists its loaded chunks. */
    World probeWorld() {
        World probe = new World("probe") {
            @Override
            public Chunk[] getLoadedChunks() {
                worldReaders.add(Thread.currentThread());
                return super.getLoadedChunks();
            }
        };
        server.worlds.put("probe", probe);
        return probe;
    }

    void assertWorldsReadOnServerThread() {
        // An empty set fails as well, so the world must have been listed at least once, and only
        // on the test thread.
        assertEquals(Set.of(Thread.currentThread()), worldReaders);
    }

    Entity spawn(EntityType type, double x, double z) {
        // Every spawn stands at y 64.
        return world.spawnEntity(new Location(world, x, 64, z), type);
    }

    String console() {
        return server.console.inbox.text();
    }
}
