/*
 * Checks what the plug-in's scheduled tasks and event handlers do on their own. Each test advances
 * the server a set number of ticks and then inspects entities, blocks, chunks, chat and the
 * console log. Timings follow 20 ticks a second, so a 300-second clear is due at tick 6000 and a
 * 60-second task at tick 1200. Where a component reacts to the real tick rate, ticks are paced
 * with sleeps. Configuration texts are swapped through start, as in CommandsTest.
 */
package dev.galrafen.lightoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The components that run by themselves once the plug-in is enabled. */
class ComponentsTest extends ServerTest {

    @Test
    void enableWritesTheConfigFilesAndDisableStopsTheTasks() throws Exception {
        start();
        for (String name : List.of("config.yml", "messages.yml", "settings.yml", "antiredstone.yml", "custommobai.yml")) {
            assertTrue(new File(plugin.getDataFolder(), name).isFile(), name);
        }
        // After disabling, 6002 ticks pass, beyond the tick-6000 clear that removes a zombie in
        // the next test, yet this zombie stays.
        server.disable(plugin);
        Entity zombie = spawn(EntityType.ZOMBIE, 20, 20);
        ticks(6002);
        assertTrue(zombie.isValid());
        plugin = null;
    }

    @Test
    void smartClearItemAndMobRunOnTheirIntervals() throws Exception {
        start();
        Entity item = world.dropItem(new Location(world, 20, 64, 20), new ItemStack(Material.DIAMOND, 2));
        Entity zombie = spawn(EntityType.ZOMBIE, 20, 20);
        // 5998 ticks leave both entities. Two more reach tick 6000 (300 s × 20), when both clears
        // run. The item count is the stack's 2 and the mob count is the one zombie.
        ticks(5998);
        assertTrue(item.isValid() && zombie.isValid());
        ticks(2);
        assertFalse(item.isValid() || zombie.isValid());
        assertTrue(player.inbox.text().contains("2 items cleared."));
        assertTrue(player.inbox.text().contains("1 mobs cleared."));
    }

    @Test
    void mobOptimizerRemovesMobsPastTheirOwnCapsButNoArmorStands() throws Exception {
        // The mob optimizer's interval falls to 60 s, due at tick 1200. One chunk gets 11 zombies
        // and 6 cows, and another gets 17 armor stands.
        start("config.yml", "interval: 600\n  maxMobsPerChunk", "interval: 60\n  maxMobsPerChunk");
        List<Entity> mobs = new ArrayList<>();
        List<Entity> armorStands = new ArrayList<>();
        for (int i = 0; i < 17; i++) {
            mobs.add(spawn(i < 11 ? EntityType.ZOMBIE : EntityType.COW, 40, 40));
            armorStands.add(spawn(EntityType.ARMOR_STAND, 80, 80));
        }
        Entity otherChunkCow = spawn(EntityType.COW, 60, 60);
        ticks(1200);
        // One of each type is removed to reach its own cap, 10 monsters and 5 animals, hence
        // "Total removed: 2". The lone cow in another chunk and every armor stand stay.
        assertEquals(10, mobs.stream().filter(m -> m.getType() == EntityType.ZOMBIE && m.isValid()).count());
        assertEquals(5, mobs.stream().filter(m -> m.getType() == EntityType.COW && m.isValid()).count());
        assertTrue(otherChunkCow.isValid() && armorStands.stream().allMatch(Entity::isValid));
        assertTrue(player.inbox.text().contains("Total removed: 2 (Mobs: 15, Monsters: 10, Animals: 5)"));
        assertTrue(console().contains("[LightOptimizer] [LightOptimizer] Mob optimization executed. Total removed: 2"));
    }

    @Test
    void memoryOptimizerAsksForGcOverTheUsageThreshold() throws Exception {
        // Any memory use exceeds a threshold of 0.0, so the high-usage path runs right after
        // start.
        start("config.yml", "usageThreshold: 0.8", "usageThreshold: 0.0");
        assertTrue(console().contains("[LightOptimizer] Memory optimization triggered due to high usage."));
        assertTrue(console().contains("[LightOptimizer] Memory optimization task completed."));
    }

    @Test
    void cpuOptimizerLogsOnce() throws Exception {
        start();
        ticks(6001);
        // split with limit -1 keeps trailing empty parts, so n occurrences give n + 1 parts. One
        // line in 6001 ticks means the start message is not repeated on later runs.
        assertEquals(1, console().split("CPU optimization task has been started.", -1).length - 1);
    }

    private Block place(Material type, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        return block;
    }

    /** Ticks at the pace of a server that makes 14 ticks a second. */
    private void slowTicks(int count) throws Exception {
        // Sleeping before each tick makes every gap at least 70 ms, and 1000 / 70 ≈ 14.3.
        for (int i = 0; i < count; i++) {
            Thread.sleep(70);
            ticks(1);
        }
    }

    @Test
    void lowTpsRewritesSurplusTileEntitiesAndTellsPlayers() throws Exception {
        // Shortens the interval that precedes usageThreshold to 60 s. Each of the 52 chests is
        // made by placing glowstone, writing its state without physics, then changing the type to
        // chest.
        start("config.yml", "interval: 600\n  usageThreshold", "interval: 60\n  usageThreshold");
        List<Block> chests = new ArrayList<>();
        for (int i = 0; i < 52; i++) {
            Block chest = place(Material.GLOWSTONE, 32 + i % 16, 64 + i / 16, 32);
            chest.getState().update(true, false);
            chest.setType(Material.CHEST);
            chests.add(chest);
        }
        // 1179 normal ticks, 20 paced ones and one more make 1200. The last 20 ticks before that
        // point therefore run at about 14 a second.
        ticks(1179);
        slowTicks(20);
        ticks(1);
        assertEquals(50, chests.stream().filter(c -> c.getLightLevel() == 15).count());
        assertEquals(0, chests.get(51).getLightLevel());
        assertTrue(player.inbox.text().contains("Server performance is dropping!\nServer performance is being optimized."));
        assertFalse(player.inbox.text().contains("has been optimized"));
        // The all-clear message comes only after another 200 ticks.
        ticks(200);
        assertTrue(player.inbox.text().endsWith("Server performance has been optimized."));
        ticks(1000);
        // At ticks 1, 1201 and 1202, when the low TPS restarts the timer, and 2402: not also at 2401.
        assertEquals(4, console().split("Memory optimization task completed.", -1).length - 1);
    }

    @Test
    void tpsAtTwentyTicksASecondLeavesTileEntitiesAlone() throws Exception {
        start();
        Block chest = place(Material.GLOWSTONE, 32, 64, 32);
        chest.getState().update(true, false);
        // Uses the same 52 chests, but its 22 ticks are spaced 50 ms apart, about 20 a second, so
        // the glowstone-backed chest keeps light 15.
        for (int i = 0; i < 51; i++) {
            place(Material.CHEST, 33 + i % 15, 65 + i / 15, 32);
        }
        chest.setType(Material.CHEST);
        for (int i = 0; i < 22; i++) {
            Thread.sleep(50);
            ticks(1);
        }
        assertEquals(15, chest.getLightLevel());
    }

    @Test
    void unusedChunkCleanerUnloadsIdleChunksWithoutPlayers() throws Exception {
        // Makes three swaps: the unused-time threshold becomes 300, unload notices go to console
        // and chat, and entity culling is turned off.
        start("config.yml", "unusedTimeThreshold: 30m", "unusedTimeThreshold: 300",
                "messages.yml", "sendToConsole: false\n  sendToChat: false", "sendToConsole: true\n  sendToChat: true",
                "settings.yml", "entity-culling:\n  enabled: true", "entity-culling:\n  enabled: false");
        probeWorld();
        ticks(11990);
        Chunk idle = world.getChunkAt(10, 10);
        Chunk withPlayer = world.getChunkAt(11, 11);
        // 180 / 16 = 11.25, so the player ends inside chunk 11, 11. Chunk 12, 12 is loaded 400 ms
        // later, making it the newest.
        player.teleport(new Location(world, 180, 64, 180));
        Thread.sleep(400);
        Chunk fresh = world.getChunkAt(12, 12);
        ticks(9);
        tickUntil(() -> !idle.isLoaded());
        assertTrue(withPlayer.isLoaded() && fresh.isLoaded() && world.getChunkAt(0, 0).isLoaded());
        assertTrue(player.inbox.text().contains("Chunk 10:10:world in world world has been unloaded."));
        assertTrue(console().contains("Chunk 10:10:world in world world has been unloaded."));
        assertWorldsReadOnServerThread();
    }

    @Test
    void entityCullingSilencesEntitiesFarAndOutOfSightAndBack() throws Exception {
        start();
        // Spawns one zombie at 40, 40 with stone placed at 20, 65, 20, one at x 40, z -31 and one
        // at 5, 5. Only the first gets silenced and loses collision, and moving the player near it
        // restores both.
        LivingEntity hidden = (LivingEntity) spawn(EntityType.ZOMBIE, 40, 40);
        LivingEntity inSight = (LivingEntity) spawn(EntityType.ZOMBIE, 40, -31);
        LivingEntity near = (LivingEntity) spawn(EntityType.ZOMBIE, 5, 5);
        place(Material.STONE, 20, 65, 20);
        ticks(400);
        assertTrue(hidden.isSilent() && !hidden.isCollidable());
        assertFalse(inSight.isSilent() || near.isSilent());
        assertTrue(inSight.isCollidable() && near.isCollidable());
        player.teleport(new Location(world, 35, 64, 35));
        ticks(400);
        assertTrue(!hidden.isSilent() && hidden.isCollidable());
    }

    @Test
    void lightUpdateOptimizerRelightsDimLightSources() throws Exception {
        start("settings.yml", "lightUpdatesOptimizer:\n  enabled: false", "lightUpdatesOptimizer:\n  enabled: true",
                "settings.yml", "chunksPerCycle: 1", "chunksPerCycle: 25");
        int[] rewrites = {0};
        // An anonymous Block subclass counts getState calls, showing that the torch's state is
        // rewritten once in 400 ticks even though each cycle covers 25 chunks.
        Block torch = new Block(world, 3, 70, 3) {
            @Override
            public BlockState getState() {
                rewrites[0]++;
                return super.getState();
            }
        };
        torch.setType(Material.TORCH);
        Block stone = place(Material.STONE, 4, 70, 3);
        ticks(400);
        assertEquals(14, torch.getLightLevel());
        assertEquals(0, stone.getLightLevel());
        assertEquals(1, rewrites[0]);
    }

    @Test
    void asyncLightUpdatesReadTheWorldsOnTheServerThread() throws Exception {
        start("settings.yml", "lightUpdatesOptimizer:\n  enabled: false", "lightUpdatesOptimizer:\n  enabled: true",
                "settings.yml", "async: false\n  interval: 10\n  chunksPerCycle: 1", "async: true\n  interval: 10\n  chunksPerCycle: 25");
        probeWorld();
        Block torch = place(Material.TORCH, 3, 70, 3);
        ticks(201);
        assertEquals(14, torch.getLightLevel());
        assertWorldsReadOnServerThread();
    }

    @Test
    void msptOptimizerCapsSpawnsPerTypeAndChunk() throws Exception {
        start();
        List<Entity> zombies = new ArrayList<>();
        // Fifty zombies fill the cap for that type in chunk 2, 2, so the 51st is removed at once
        // and freeing one slot lets another in. A cow in the same chunk, or a zombie at x 60 in
        // chunk 3, is unaffected.
        for (int i = 0; i < 50; i++) {
            zombies.add(spawn(EntityType.ZOMBIE, 40, 40));
        }
        assertTrue(zombies.stream().allMatch(Entity::isValid));
        assertFalse(spawn(EntityType.ZOMBIE, 40, 40).isValid());
        zombies.get(0).remove();
        assertTrue(spawn(EntityType.ZOMBIE, 40, 40).isValid());
        assertTrue(spawn(EntityType.COW, 40, 40).isValid());
        assertTrue(spawn(EntityType.ZOMBIE, 60, 40).isValid());
    }

    @Test
    void msptOptimizerEnabledOnReloadCapsSpawns() throws Exception {
        // Starts with the MSPT optimizer off, turns it on in the file and reloads, showing that
        // reloadPlugin's reloadConfig call applies the cap.
        start("config.yml", "msptOptimization:\n  enabled: true", "msptOptimization:\n  enabled: false");
        File config = new File(plugin.getDataFolder(), "config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("msptOptimization:\n  enabled: false", "msptOptimization:\n  enabled: true"));
        run("lightoptimizer reload");
        for (int i = 0; i < 50; i++) {
            spawn(EntityType.ZOMBIE, 40, 40);
        }
        assertFalse(spawn(EntityType.ZOMBIE, 40, 40).isValid());
    }
}
