/*
 * Tests the anti-redstone rules and the redstone optimizer by placing blocks along a row at y 64,
 * z 40 of the test world. Each test fires block, piston, interact and redstone events through the
 * plugin manager, then reads back cancellation, current, power and console lines. Every test edits
 * antiredstone.yml or config.yml before start, so a feature is on only where that test turns it
 * on. The optimizer tests set checkInterval to 1 and tick the server so that a pass runs between
 * batches of events.
 */
package dev.galrafen.lightoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.AnaloguePowerable;
import org.bukkit.block.data.Powerable;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class RedstoneTest extends ServerTest {

    /**
     * Blocks sit at the given x on the row. Blocks at x 1 to 9 fall in chunk 0, 2 and x 20 falls
     * in chunk 1, 2 (20 >> 4 is 1, 40 >> 4 is 2), which the chunk-limit checks rely on.
     */
    private Block place(Material type, int x) {
        Block block = world.getBlockAt(x, 64, 40);
        block.setType(type);
        return block;
    }

    /**
     * Returns the same event after the listeners have seen it, so its outcome can be read inline.
     */
    private <T extends Event> T fire(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * True only when place, break and click are all cancelled. Because && stops at the first event
     * that is not cancelled, the later events are then never fired.
     */
    private boolean placeBreakAndClickCancelled(Player who, Block block) {
        return fire(new BlockPlaceEvent(block, who)).isCancelled() && fire(new BlockBreakEvent(block, who)).isCancelled()
                && fire(new PlayerInteractEvent(who, block)).isCancelled();
    }

    /**
     * Turns anti-redstone on with the given bypass flags. It blocks placing repeaters (written in
     * lower case in the file), blocks the function of lamps and diamond, and switches the piston
     * check on.
     */
    private void startAntiRedstone(String opBypass, String playerBypass) throws Exception {
        start("antiredstone.yml", "AntiRedstoneEnabled: false\nopbypass: false\nplayerbypass: false",
                "AntiRedstoneEnabled: true\nopbypass: " + opBypass + "\nplayerbypass: " + playerBypass,
                "antiredstone.yml", "blockedPlacement:\n  blocks: []", "blockedPlacement:\n  blocks: [repeater]",
                "antiredstone.yml", "blockedFunction:\n  blocks: []", "blockedFunction:\n  blocks: [REDSTONE_LAMP, DIAMOND]",
                "antiredstone.yml", "pistons:\n    enabled: false", "pistons:\n    enabled: true");
    }

    @Test
    void antiRedstoneBlocksPlacementCurrentAndPistons() throws Exception {
        startAntiRedstone("false", "false");
        Block repeater = place(Material.REPEATER, 1);
        Block lamp = place(Material.REDSTONE_LAMP, 2);
        // The repeater is in blockedPlacement, so all three actions by the op player are blocked
        // while opbypass is false.
        assertTrue(placeBreakAndClickCancelled(player, repeater));
        assertFalse(fire(new BlockPlaceEvent(lamp, player)).isCancelled());
        // A click that targets no block must not be cancelled.
        assertFalse(fire(new PlayerInteractEvent(player, null)).isCancelled());
        // The lamp is in blockedFunction, so current into it is forced to 0. The repeater keeps
        // its 15, since only its placement is blocked.
        assertEquals(0, fire(new BlockRedstoneEvent(lamp, 15)).getNewCurrent());
        assertEquals(15, fire(new BlockRedstoneEvent(repeater, 15)).getNewCurrent());
        Block piston = place(Material.PISTON, 3);
        // A push is expected to be cancelled when any moved block is in blockedFunction, here the
        // lamp behind the stone. A retract that moves the lamp goes through.
        assertTrue(fire(new BlockPistonExtendEvent(piston, List.of(place(Material.STONE, 4), lamp))).isCancelled());
        assertFalse(fire(new BlockPistonExtendEvent(piston, List.of(repeater))).isCancelled());
        assertFalse(fire(new BlockPistonRetractEvent(piston, List.of(lamp))).isCancelled());
    }

    @Test
    void antiRedstoneBypassesOpsAndPermittedPlayersWhenConfigured() throws Exception {
        startAntiRedstone("true", "true");
        Block repeater = place(Material.REPEATER, 1);
        // Alex joins without op, so only the op player bypasses at first. The permission then lets
        // Alex through, because playerbypass is true.
        StandInPlayer alex = server.join("Alex", false);
        assertFalse(fire(new BlockPlaceEvent(repeater, player)).isCancelled());
        assertTrue(placeBreakAndClickCancelled(alex, repeater));
        alex.permissions.add("lightoptimizer.antiredstone.bypass");
        assertFalse(fire(new BlockBreakEvent(repeater, alex)).isCancelled());
    }

    private Block poweredLever(int x) {
        // Powered by changing the block data directly, with no event fired.
        Block lever = place(Material.LEVER, x);
        ((Powerable) lever.getBlockData()).setPowered(true);
        return lever;
    }

    private boolean powered(Block block) {
        return ((Powerable) block.getBlockData()).isPowered();
    }

    @Test
    void redstoneOptimizerUnpowersIdleBlocksAndCrowdedChunks() throws Exception {
        start("config.yml", "redstoneOptimization:\n  enabled: false\n  checkInterval: 100\n  deactivationThreshold: 10",
                "redstoneOptimization:\n  enabled: true\n  checkInterval: 1\n  deactivationThreshold: 0");
        Block idle = poweredLever(1);
        fire(new BlockRedstoneEvent(idle, 15));
        // Wire holds an analogue power level, which the optimizer is expected to bring to 0.
        Block wire = place(Material.REDSTONE_WIRE, 2);
        ((AnaloguePowerable) wire.getBlockData()).setPower(15);
        fire(new BlockRedstoneEvent(wire, 15));
        // Stone at x 9 adds a third event in chunk 0, 2, far below the chunk limit, so that chunk
        // is not logged.
        fire(new BlockRedstoneEvent(place(Material.STONE, 9), 15));
        Block crowded = poweredLever(20);
        // Fifty-one events for one lever in chunk 1, 2 are expected to exceed the chunk limit.
        for (int i = 0; i < 51; i++) {
            fire(new BlockRedstoneEvent(crowded, 15));
        }
        // Lets a little time pass after the last event before the pass runs.
        Thread.sleep(5);
        ticks(20);
        assertFalse(powered(idle) || powered(crowded));
        assertEquals(0, ((AnaloguePowerable) wire.getBlockData()).getPower());
        assertTrue(console().contains("Idle redstone at 1, 64, 40 in world has been turned off."));
        assertTrue(console().contains("Too much redstone in the chunk of 20, 64, 40 in world; it has been turned off."));
        assertFalse(console().contains("chunk of 1, 64, 40"));
    }

    @Test
    void redstoneOptimizerTurnsOffAClockOnItsSixthActiveCheck() throws Exception {
        start("config.yml", "redstoneOptimization:\n  enabled: false\n  checkInterval: 100",
                "redstoneOptimization:\n  enabled: true\n  checkInterval: 1");
        Block clock = poweredLever(1);
        // Each round asserts the lever is still powered, fires one event, then ticks 20 so a pass
        // sees it active. The lever survives the sixth event and is off after the sixth pass.
        for (int check = 1; check <= 6; check++) {
            assertTrue(powered(clock), "check " + check);
            fire(new BlockRedstoneEvent(clock, 15));
            ticks(20);
        }
        assertFalse(powered(clock));
        assertTrue(console().contains("Redstone clock detected at 1, 64, 40 in world; it has been turned off."));
    }

    @Test
    void redstoneOptimizerChunkLimitCountsTheEventsSinceThePreviousPass() throws Exception {
        start("config.yml", "redstoneOptimization:\n  enabled: false\n  checkInterval: 100",
                "redstoneOptimization:\n  enabled: true\n  checkInterval: 1");
        Block lever = poweredLever(20);
        // Fifty-one events before one pass switch the lever off. After it is powered again, a
        // single event must not trip the limit, so the count starts afresh at each pass instead of
        // adding up.
        for (int i = 0; i < 51; i++) {
            fire(new BlockRedstoneEvent(lever, 15));
        }
        ticks(20);
        assertFalse(powered(lever));
        ((Powerable) lever.getBlockData()).setPowered(true);
        fire(new BlockRedstoneEvent(lever, 15));
        ticks(20);
        assertTrue(powered(lever));
    }
}
