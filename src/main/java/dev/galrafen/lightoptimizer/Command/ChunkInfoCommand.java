/*
 * Reports, for each loaded world, how many chunks are loaded and how many living entities those
 * chunks hold, and sends it as one multi-line chat message to whoever ran the command. onCommand
 * builds the whole text in a StringBuilder between two strikethrough separators and sends it once.
 * getLivingEntityCount supplies the count for each chunk, and these are summed per world.
 */
package dev.galrafen.lightoptimizer.Command;

import dev.galrafen.lightoptimizer.LightOptimizer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class ChunkInfoCommand implements CommandExecutor {
    private final LightOptimizer plugin;

    public ChunkInfoCommand(LightOptimizer plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        StringBuilder message = new StringBuilder();

        // Top separator
        message.append(ChatColor.DARK_GRAY).append(ChatColor.STRIKETHROUGH).append("-------------------------------------").append("\n");

        // Iterate through all worlds
        for (World world : Bukkit.getWorlds()) {
            int loadedChunks = world.getLoadedChunks().length;
            int livingEntities = 0;

            // Count the living entities in the loaded chunks
            for (Chunk chunk : world.getLoadedChunks()) {
                // The count is summed chunk by chunk, so a world whose three loaded chunks hold 2,
                // 0 and 5 living entities reports 7.
                livingEntities += getLivingEntityCount(chunk);
            }

            // Build chunk info message for each world
            message.append(ChatColor.YELLOW).append("ᴡᴏʀʟᴅ: ")
                    .append(ChatColor.GREEN).append(world.getName())
                    .append(ChatColor.YELLOW).append(" ʟᴏᴀᴅᴇᴅ ᴄʜᴜɴᴋꜱ: ")
                    .append(ChatColor.GREEN).append(loadedChunks)
                    .append(ChatColor.YELLOW).append(" ʟɪᴠɪɴɢ ᴇɴᴛɪᴛɪᴇꜱ: ")
                    .append(ChatColor.GREEN).append(livingEntities)
                    .append("\n");
        }

        // Bottom separator
        message.append(ChatColor.DARK_GRAY).append(ChatColor.STRIKETHROUGH).append("-------------------------------------");

        // Send the message
        sender.sendMessage(message.toString());
        // Every path returns true, so the server never prints this command's usage text; with no
        // worlds the message is just the two separators.
        return true;
    }

    // Counts the living entities in a given chunk
    private int getLivingEntityCount(Chunk chunk) {
        int count = 0;
        // Any LivingEntity counts, players included; items, projectiles and other non-living
        // entities are skipped.
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof LivingEntity) {
                count++;
            }
        }
        return count;
    }
}
