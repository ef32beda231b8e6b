/*
 * Drives each /lightoptimizer subcommand, and the status command, as a player or the console. It
 * then checks the reply text, the chat components received and the entities left in the world.
 * Every test calls start first. Some pass it triples of a file name, a stock text and the text to
 * use in its place, to change configuration before enabling. run gives the player's reply as one
 * string, and components() gives the raw chat components, whose click events carry commands and
 * links.
 */
package dev.galrafen.lightoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.citizensnpcs.api.CitizensAPI;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CommandsTest extends ServerTest {

    @Test
    void usageHelpAndUnknownSubcommand() throws Exception {
        start();
        assertTrue(run("lightoptimizer").startsWith("Usage: /lightoptimizer <help|smartclearitem|"));
        String help = run("lightoptimizer help");
        assertTrue(help.startsWith("Available commands:"));
        assertTrue(help.contains("/lightoptimizer serverstatus - Display server status."));
        assertEquals("Unknown command. Use /lightoptimizer help.", run("lightoptimizer nosuch"));
    }

    @Test
    void hexAndAmpersandColoursAreTranslated() throws Exception {
        // The unknown-command message is swapped for one holding both a hex and a legacy code. In
        // the first chat component, the hex becomes §x followed by one §-prefixed digit each, and
        // &c becomes §c.
        start("messages.yml", "'&cUnknown command. Use /lightoptimizer help.'", "'&#FF8800Odd &cnope'");
        run("lightoptimizer nosuch");
        assertEquals("§x§F§F§8§8§0§0Odd §cnope", ((TextComponent) player.inbox.received.get(0)).getText());
    }

    /**
     * Every drop lands at x 20, z 20, so all stacks share one chunk.
     */
    private void drop(Material material, int amount) {
        world.dropItem(new Location(world, 20, 64, 20), new ItemStack(material, amount));
    }

    @Test
    void smartClearItemClearsDroppedItemsButDisabledOnes() throws Exception {
        // DIRT is disabled, so of the 72 dropped items only the diamond stacks count: 64 + 3 = 67.
        // That is the number of items, not the two item entities.
        start("config.yml", "disabledItems: []", "disabledItems: [DIRT]");
        drop(Material.DIAMOND, 64);
        drop(Material.DIAMOND, 3);
        drop(Material.DIRT, 5);
        String got = run("lightoptimizer smartclearitem");
        assertTrue(got.contains("67 items cleared."), got);
        assertTrue(got.contains("Items on the ground have been cleared."));
        // What is left is the dirt item entity and the player.
        assertEquals(List.of(EntityType.ITEM, EntityType.PLAYER), world.getEntities().stream().map(Entity::getType).sorted().toList());
    }

    @Test
    void smartClearItemSkipsDisabledWorlds() throws Exception {
        // With the only world disabled, the diamond stays, leaving two entities: it and the
        // player.
        start("config.yml", "disabledWorlds: []", "disabledWorlds: [world]");
        drop(Material.DIAMOND, 1);
        run("lightoptimizer smartclearitem");
        assertEquals(2, world.getEntities().size());
    }

    @Test
    void itemAndMobMessagesFollowTheirTiers() throws Exception {
        // Swaps three item tiers and the medium and high mob tiers so each tier can be told apart;
        // the low mob message keeps its stock text.
        start("messages.yml", "low: '&a&l%count% items cleared.'", "low: 'few %count%'",
                "messages.yml", "medium: '&a&l%count% items cleared.'", "medium: 'some %count%'",
                "messages.yml", "high: '&a&l%count% items cleared.'", "high: 'many %count%'",
                "messages.yml", "medium: '&a&l%count% mobs cleared.'", "medium: 'some mobs %count%'",
                "messages.yml", "high: '&a&l%count% mobs cleared.'", "high: 'many mobs %count%'");
        // With nothing on the ground, the low-tier text is not sent.
        assertFalse(run("lightoptimizer smartclearitem").contains("few"));
        // Each pair is a stack size and the tier word expected: up to 50 gives low, 51 to 100
        // gives medium and 101 gives high. Each stack is the only one on the ground, so for
        // example 51 yields "some 51".
        for (Object[] tier : new Object[][] {{50, "few"}, {51, "some"}, {100, "some"}, {101, "many"}}) {
            drop(Material.DIAMOND, (int) tier[0]);
            assertTrue(run("lightoptimizer smartclearitem").contains(tier[1] + " " + tier[0]));
        }
        // Places 101 cows on a grid ten wide with cows 16 blocks apart, so i = 37 sits at x 212, z
        // 148. One cow per chunk stays clear of the per-chunk, per-type spawn cap of 50 that
        // ComponentsTest shows.
        for (int i = 0; i < 101; i++) {
            spawn(EntityType.COW, 100 + i % 10 * 16, 100 + i / 10 * 16);
        }
        assertTrue(run("lightoptimizer smartclearmob").contains("many mobs 101"));
        spawn(EntityType.COW, 30, 30);
        // A single mob falls to the unchanged low mob message, which arrives on its own line after
        // the first.
        assertTrue(run("lightoptimizer smartclearmob").contains("\n1 mobs cleared."));
    }

    @Test
    void smartClearMobSparesProtectedEntities() throws Exception {
        start();
        Entity zombie = spawn(EntityType.ZOMBIE, 20, 20);
        Entity cow = spawn(EntityType.COW, 21, 20);
        Entity whiteSheep = spawn(EntityType.SHEEP, 22, 20);
        Entity redSheep = spawn(EntityType.SHEEP, 23, 20);
        ((Sheep) redSheep).setColor(DyeColor.RED);
        Entity wolf = spawn(EntityType.WOLF, 24, 20);
        ((Tameable) wolf).setTamed(true);
        Entity named = spawn(EntityType.ZOMBIE, 25, 20);
        named.setCustomName("Bob");
        var npc = CitizensAPI.getNPCRegistry().createNPC(EntityType.VILLAGER, "Guide");
        npc.spawn(new Location(world, 26, 64, 20));
        // Only three are cleared: the zombie, the cow and the white sheep. The red sheep, tamed
        // wolf, named zombie, Citizens NPC, player, armor stand, boat and minecart all survive.
        List<Entity> kept = List.of(redSheep, wolf, named, npc.getEntity(), player,
                spawn(EntityType.ARMOR_STAND, 27, 20), spawn(EntityType.BOAT, 28, 20), spawn(EntityType.MINECART, 29, 20));

        String got = run("lightoptimizer smartclearmob");
        assertTrue(got.contains("3 mobs cleared."), got);
        assertTrue(got.contains("Mobs have been cleared."));
        assertFalse(zombie.isValid() || cow.isValid() || whiteSheep.isValid());
        assertTrue(kept.stream().allMatch(Entity::isValid));
    }

    @Test
    void reloadedDisabledMobsAndWorldsAreSpared() throws Exception {
        start();
        Entity zombie = spawn(EntityType.ZOMBIE, 20, 20);
        Entity cow = spawn(EntityType.COW, 21, 20);
        File config = new File(plugin.getDataFolder(), "config.yml");
        // Edits config.yml on disk and reloads, which shows reloadPlugin rereads the file:
        // afterwards zombies are spared and only the cow goes.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("disableMobs: []", "disableMobs: [ZOMBIE]"));
        assertTrue(run("lightoptimizer reload").startsWith("LightOptimizer configuration reloaded."));
        run("lightoptimizer smartclearmob");
        assertTrue(zombie.isValid());
        assertFalse(cow.isValid());

        // Disabling the world the same way spares a cow spawned after the reload.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("disableWorlds: []", "disableWorlds: [world]"));
        run("lightoptimizer reload");
        Entity cow2 = spawn(EntityType.COW, 21, 20);
        run("lightoptimizer smartclearmob");
        assertTrue(cow2.isValid());
    }

    @Test
    void smartClearMobAllAsksToConfirmFirst() throws Exception {
        start();
        Entity zombie = spawn(EntityType.ZOMBIE, 20, 20);
        // The first call only asks and removes nothing, the second clears, and the third asks
        // again, so one confirmation covers one clear.
        assertEquals("Run /lightoptimizer smartclearmoball again to confirm clearing all mobs.", run("lightoptimizer smartclearmoball"));
        assertTrue(zombie.isValid());
        assertTrue(run("lightoptimizer smartclearmoball").contains("All mobs have been cleared."));
        assertFalse(zombie.isValid());
        assertTrue(run("lightoptimizer smartclearmoball").startsWith("Run /lightoptimizer"));
    }

    private List<BaseComponent> components() {
        return player.inbox.received;
    }

    @Test
    void chunkMobsListsCrowdedChunksTenAPage() throws Exception {
        start();
        assertEquals("No loaded chunks found with mobs.", run("lightoptimizer chunkmobs"));
        // Six zombies at x 3, z 3 of the probe world make chunk 0, 0 the only entry, on the line
        // after the header. Its click teleports to the chunk centre, 0 × 16 + 8 = 8 on both axes.
        World probe = probeWorld();
        List<Entity> elsewhere = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            elsewhere.add(probe.spawnEntity(new Location(probe, 3, 64, 3), EntityType.ZOMBIE));
        }
        assertEquals("Chunk: 0, 0 - Zombie: 6 - World: probe", run("lightoptimizer chunkmobs").lines().skip(1).findFirst().orElseThrow());
        assertEquals("/execute in minecraft:probe run tp Steve 8 ~ 8", ((TextComponent) components().get(1)).getClickEvent().getValue());
        elsewhere.forEach(Entity::remove);
        // Spawns eleven chunks along x, each holding six zombies at x = chunk × 16 + 3 and z 40,
        // so all lie in chunk row z 2. Eleven entries need two pages of ten.
        for (int chunk = 0; chunk < 11; chunk++) {
            for (int i = 0; i < 6; i++) {
                spawn(EntityType.ZOMBIE, chunk * 16 + 3, 40);
            }
        }
        // Five cows join chunk 0, 2, yet no Cow line appears, while six zombies in one chunk are
        // listed.
        for (int i = 0; i < 5; i++) {
            spawn(EntityType.COW, 3, 40);
        }
        String page1 = run("lightoptimizer chunkmobs");
        assertTrue(page1.contains("Chunk: 3, 2 - Zombie: 6 - World: world"), page1);
        assertFalse(page1.contains("Cow"));
        assertTrue(page1.contains("Page: 1 / 2 [Next ▶]"));
        assertEquals(10, page1.lines().filter(l -> l.startsWith("Chunk:")).count());
        TextComponent entry = (TextComponent) components().stream().filter(c -> ChatColor.stripColor(c.toPlainText()).contains("Chunk: 3, 2")).findFirst().orElseThrow();
        // The chunk centre is 3 × 16 + 8 = 56 on x and 2 × 16 + 8 = 40 on z.
        assertEquals("/execute in minecraft:world run tp Steve 56 ~ 40", entry.getClickEvent().getValue());

        // The next-page button is the first extra of the second-to-last component. Its command
        // value starts with a slash, which is stripped before it is passed to run.
        BaseComponent next = components().get(components().size() - 2).getExtra().get(0);
        assertEquals(ClickEvent.Action.RUN_COMMAND, next.getClickEvent().getAction());
        String page2 = run(next.getClickEvent().getValue().substring(1));
        assertEquals(1, page2.lines().filter(l -> l.startsWith("Chunk:")).count());
        assertTrue(page2.contains("Page: 2 / 2 [◀ Previous]"));

        // Out-of-range pages are clamped: 9 shows the last page and -3 the first.
        assertTrue(run("lightoptimizer chunkmobs 9").contains("Page: 2 / 2"));
        assertTrue(run("lightoptimizer chunkmobs -3").contains("Page: 1 / 2"));
        assertEquals("Invalid page number. Please enter a valid number.", run("lightoptimizer chunkmobs x"));
        server.dispatchCommand(server.console, "lightoptimizer chunkmobs");
        assertTrue(console().contains("Only players can use this command."));
        assertWorldsReadOnServerThread();
    }

    @Test
    void chunkInfoCountsLoadedChunksAndLivingEntities() throws Exception {
        start();
        spawn(EntityType.ZOMBIE, 3, 3);
        spawn(EntityType.BOAT, 3, 3);
        // The boat is not living, so the count of 2 is the zombie and the player.
        assertTrue(run("lightoptimizer chunkinfo").contains("ᴡᴏʀʟᴅ: world ʟᴏᴀᴅᴇᴅ ᴄʜᴜɴᴋꜱ: 25 ʟɪᴠɪɴɢ ᴇɴᴛɪᴛɪᴇꜱ: 2"));
    }

    @Test
    void freeRunsTheMemoryOptimization() throws Exception {
        start();
        // A manual run logs completion but not the high-usage trigger line.
        assertEquals("Memory optimization has been run.", run("lightoptimizer free"));
        assertTrue(console().contains("[LightOptimizer] Memory optimization task completed."));
        assertFalse(console().contains("triggered due to high usage"));
    }

    @Test
    void discordSendsAClickableLink() throws Exception {
        start();
        assertEquals("Join the Discord - Click to join", run("lightoptimizer discord"));
        // The clickable part is the first extra of the first component, and it opens a link rather
        // than running a command.
        ClickEvent click = components().get(0).getExtra().get(0).getClickEvent();
        assertEquals(ClickEvent.Action.OPEN_URL, click.getAction());
    }

    @Test
    void pingIsColouredByBand() throws Exception {
        start();
        // Each ping sits on a band edge: up to 60 ms is green, 61 to 160 yellow, 161 to 300 gold
        // and above 300 red, so 160 still gives §e and 161 gives §6.
        for (Object[] band : new Object[][] {{60, "§a"}, {61, "§e"}, {160, "§e"}, {161, "§6"}, {300, "§6"}, {301, "§c"}}) {
            player.ping = (int) band[0];
            run("lightoptimizer ping");
            assertEquals(band[1] + "Your ping: " + band[0] + "ms", ((TextComponent) components().get(0)).getText());
        }
        server.dispatchCommand(server.console, "lightoptimizer ping");
        assertTrue(console().contains("Only players can use this command!"));
    }

    @Test
    void serverStatusNeedsThePermission() throws Exception {
        start();
        probeWorld();
        // The second player joins without permissions and is refused. After lightoptimizer.status
        // is granted, the report arrives only after further ticks, as that player's second
        // message.
        StandInPlayer alex = server.join("Alex", false);
        server.dispatchCommand(alex, "lightoptimizer serverstatus");
        assertEquals("You do not have permission to use this command.", alex.inbox.text());
        spawn(EntityType.ZOMBIE, 3, 3);
        alex.permissions.add("lightoptimizer.status");
        server.dispatchCommand(alex, "lightoptimizer serverstatus");
        tickUntil(() -> alex.inbox.received.size() == 2);
        String status = alex.inbox.text();
        // Player Count 2 covers both players, and Total Entities 3 adds the zombie.
        for (String line : List.of("Player Count: 2", "Memory Usage: ", "CPU Load: ", "TPS: ", "MSPT: ", "Total Entities: 3", "Loaded Chunks: 25", "Server Status: Good")) {
            assertTrue(status.contains(line), line);
        }
        assertWorldsReadOnServerThread();
    }

    @Test
    void statusReportsSparkFiguresToPlayersOnly() throws Exception {
        start();
        ticks(5);
        String status = run("status");
        assertTrue(status.contains("⚡ Cpu Usage: "));
        // The reply gives TPS over 10 s and 1 min and two MSPT figures; the console is refused.
        assertTrue(status.matches("(?s).*⚡ Tps: \\(10s\\) [\\d.]+ / \\(1m\\) .*⚡ Mspt: [\\d.]+ ms / [\\d.]+ ms.*⚡ Memory Usage: .*"), status);
        server.dispatchCommand(server.console, "status");
        assertTrue(console().contains("This command is only available to players."));
    }

    @Test
    void clearIntervalPlaceholderResolves() throws Exception {
        // The mob-clear interval drops from 300 to 90 seconds, shown as minutes and seconds: 90 /
        // 60 = 1 and 90 % 60 = 30.
        start("config.yml", "  interval: 300\n  clearNamedMobs", "  interval: 90\n  clearNamedMobs");
        assertEquals("Next clear in 1m 30s", PlaceholderAPI.setPlaceholders(player, "Next clear in %smartclearmob_clear_interval%"));
    }
}
