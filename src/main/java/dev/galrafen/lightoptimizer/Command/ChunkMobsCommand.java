/*
 * Lists, page by page, every loaded chunk where one kind of non-player mob appears more than five
 * times, with a clickable line that teleports the asking player there. onCommand accepts only
 * players and reads the page with parsePageArgument. It then schedules a main-thread task that
 * builds one TextComponent per crowded chunk and mob type through gatherChunkMobData and clamps
 * the page. That task schedules a further one that passes the list to sendChunkMobMessages. The
 * full list is rebuilt on every call; the page only picks which slice of it is shown.
 */
package dev.galrafen.lightoptimizer.Command;

import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ChunkMobsCommand implements CommandExecutor {
    private final LightOptimizer plugin;
    /**
     * Ten entries per page, so 23 matching entries make three pages.
     */
    private static final int CHUNKS_PER_PAGE = 10;
    private static final String DIVIDER = ChatColor.translateAlternateColorCodes('&',
            "&8&m&l-------------------------------------------------");

    public ChunkMobsCommand(LightOptimizer plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are refused because each result line carries a click event
        // and a teleport command that needs a player name.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }

        Player player = (Player) sender;

        // Parse the requested page from arguments
        int page = parsePageArgument(args);
        // -1 comes only from a non-numeric argument, since numeric values were already raised to
        // at least 1.
        if (page == -1) {
            player.sendMessage(ChatColor.RED + "Invalid page number. Please enter a valid number.");
            return true;
        }

        // Gather the chunk data in a task on the main thread, which alone may read the worlds
        new BukkitRunnable() {
            @Override
            public void run() {
                List<TextComponent> chunkMessages = gatherChunkMobData(player);
                int totalChunks = chunkMessages.size();
                if (totalChunks == 0) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            player.sendMessage(ChatColor.RED + "No loaded chunks found with mobs.");
                        }
                    }.runTask(plugin);
                    return;
                }

                int totalPages = (int) Math.ceil((double) totalChunks / CHUNKS_PER_PAGE);
                // With 23 entries there are 3 pages, so a request for page 5 is lowered to 3; the
                // lower bound of 1 repeats what parsePageArgument already ensures.
                int finalPage = Math.min(Math.max(page, 1), totalPages); // Ensure the page number is valid

                // A later main-thread task sends the messages to the player
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        sendChunkMobMessages(player, chunkMessages, finalPage, totalPages);
                    }
                }.runTask(plugin);
            }
        }.runTask(plugin);

        return true;
    }

    // Parse the page argument from the command args
    private int parsePageArgument(String[] args) {
        if (args.length > 0) {
            try {
                int page = Integer.parseInt(args[0]);
                // "0" and "-4" both become page 1, while "abc" or "2.5" fail to parse and yield
                // -1.
                return Math.max(page, 1); // Ensure page must be at least 1
            } catch (NumberFormatException e) {
                return -1; // Invalid number format
            }
        }
        return 1; // Default to page 1 if no argument is provided
    }

    // Gather information about mobs in each loaded chunk and prepare TextComponents
    private List<TextComponent> gatherChunkMobData(Player player) {
        List<TextComponent> chunkMessages = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Entities are grouped by their runtime class, so each distinct class in a chunk
                // gets its own count; players are filtered out even though they are living
                // entities.
                Map<Class<? extends Entity>, Long> mobCounts = Arrays.stream(chunk.getEntities())
                        .filter(entity -> entity instanceof LivingEntity && !(entity instanceof Player))
                        .collect(Collectors.groupingBy(Entity::getClass, Collectors.counting()));

                for (Map.Entry<Class<? extends Entity>, Long> entry : mobCounts.entrySet()) {
                    // Only counts of six or more make an entry, and a chunk holding two crowded
                    // mob types yields two separate lines.
                    if (entry.getValue() > 5) {
                        chunkMessages.add(createChunkInfoTextComponent(chunk, entry.getKey(), entry.getValue().intValue(), world.getName(), player));
                    }
                }
            }
        }
        return chunkMessages;
    }

    // Create a TextComponent for chunk mob info with a clickable teleport option
    private TextComponent createChunkInfoTextComponent(Chunk chunk, Class<? extends Entity> mobType, int count, String worldName, Player player) {
        // Above 15 is red, 11 to 15 yellow, and 6 to 10 green given the filter upstream; a count
        // of 12 shows yellow.
        ChatColor color = count > 15 ? ChatColor.RED : count > 10 ? ChatColor.YELLOW : ChatColor.GREEN;

        TextComponent chunkInfo = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&bChunk: &e" + chunk.getX() + ", " + chunk.getZ() + " &8- &7" + mobType.getSimpleName() + ": " + color + count + " &8- &7World: &f" + worldName));
        // Block coordinate is chunk times 16 plus 8, the chunk centre; for example chunk 3 gives
        // x=56. The Y stays relative through "~", and the teleport runs in the chunk's world.
        chunkInfo.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/execute in " + chunk.getWorld().getKey() + " run tp " + player.getName() + " " + (chunk.getX() * 16 + 8) + " ~ " + (chunk.getZ() * 16 + 8)));

        return chunkInfo;
    }

    // Send the formatted chunk mob messages to the player
    private void sendChunkMobMessages(Player player, List<TextComponent> chunkMessages, int page, int totalPages) {
        player.sendMessage(DIVIDER);

        // Page 3 of 23 entries gives start = 20 and end = min(30, 23) = 23, so the last page shows
        // three lines.
        int start = (page - 1) * CHUNKS_PER_PAGE;
        int end = Math.min(start + CHUNKS_PER_PAGE, chunkMessages.size());

        if (start >= chunkMessages.size()) {
            player.sendMessage(ChatColor.RED + "No mobs found on this page.");
            return;
        }

        for (int i = start; i < end; i++) {
            // Entries go through the spigot sender as components so their click events reach the
            // player; the String form of sendMessage carries text only.
            player.spigot().sendMessage(chunkMessages.get(i));
        }

        // Navigation controls
        TextComponent navigation = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&7Page: &f" + page + " &7/ &f" + totalPages + " "));

        // Previous appears only past page 1 and Next only before the last page, so a single page
        // shows just the counter; each button re-runs the chunkmobs subcommand with the adjacent
        // page number.
        if (page > 1) {
            TextComponent prev = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&8[&b◀ &7Previous&8] "));
            prev.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lightoptimizer chunkmobs " + (page - 1)));
            navigation.addExtra(prev);
        }

        if (page < totalPages) {
            TextComponent next = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&8[&7Next &b▶&8]"));
            next.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lightoptimizer chunkmobs " + (page + 1)));
            navigation.addExtra(next);
        }

        player.spigot().sendMessage(navigation);
        player.sendMessage(DIVIDER);
    }
}
