/*
 * Builds and sends a chat report of server health to the player who runs the command: CPU load,
 * ticks per second, milliseconds per tick and JVM heap use. The Spark handle is resolved once in
 * the constructor, and each command call polls fresh values from it, then joins them into one
 * coloured, multi-line message between two matching header bars.
 */
package dev.galrafen.lightoptimizer.Command;

import dev.galrafen.lightoptimizer.LightOptimizer;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.SparkProvider;
import me.lucko.spark.api.statistic.StatisticWindow;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StatusCommand implements CommandExecutor {
    private final Spark spark;
    private final LightOptimizer plugin;

    public StatusCommand(LightOptimizer plugin) {
        this.plugin = plugin;
        var provider = Bukkit.getServicesManager().getRegistration(Spark.class);
        // Prefers the Spark instance registered with Bukkit's services manager and falls back to
        // the static SparkProvider lookup only when no registration exists.
        this.spark = provider != null ? provider.getProvider() : SparkProvider.get();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are turned away; returning true still tells Bukkit the
        // command was handled, so no usage text is shown.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command is only available to players.");
            return true;
        }

        Player player = (Player) sender;

        // Thiết lập Spark để lấy dữ liệu
        double cpuUsage10Secs = spark.cpuSystem().poll(StatisticWindow.CpuUsage.SECONDS_10) * 100;
        // Spark reports CPU load as a fraction, so each window is multiplied by 100 for display,
        // e.g. 0.253 becomes 25.3 and prints as 25% under the %.0f format.
        double cpuUsage1Min = spark.cpuSystem().poll(StatisticWindow.CpuUsage.MINUTES_1) * 100;
        double cpuUsage15Min = spark.cpuSystem().poll(StatisticWindow.CpuUsage.MINUTES_15) * 100;

        double tps10Secs = spark.tps().poll(StatisticWindow.TicksPerSecond.SECONDS_10);
        double tps1Min = spark.tps().poll(StatisticWindow.TicksPerSecond.MINUTES_1);
        double tps5Mins = spark.tps().poll(StatisticWindow.TicksPerSecond.MINUTES_5);
        double tps15Mins = spark.tps().poll(StatisticWindow.TicksPerSecond.MINUTES_15);

        var msptStat = spark.mspt();
        var mspt10SecsInfo = msptStat.poll(StatisticWindow.MillisPerTick.SECONDS_10);
        var mspt1MinInfo = msptStat.poll(StatisticWindow.MillisPerTick.MINUTES_1);

        // The per-tick statistics can come back null, as the checks here assume, and a missing
        // window is then shown as 0.00 ms.
        double msptMean10Secs = mspt10SecsInfo != null ? mspt10SecsInfo.mean() : 0;
        double msptMean1Min = mspt1MinInfo != null ? mspt1MinInfo.mean() : 0;

        // The division runs on long values before widening to double, so whole megabytes are kept,
        // e.g. 1,572,864 bytes gives 1 and prints as 1.00 MB.
        double ramUsage = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024); // MB
        double maxRam = Runtime.getRuntime().maxMemory() / (1024 * 1024); // MB

        // Tạo thông điệp
        StringBuilder message = new StringBuilder();
        // Opening bar; the closing bar appended last repeats it without a trailing newline.
        message.append(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "------" + ChatColor.RESET + ChatColor.AQUA + "ʟɪɢʜᴛᴏᴘᴛɪᴍɪᴢᴇʀ" + ChatColor.DARK_GRAY + ChatColor.STRIKETHROUGH + "-----------\n");
        message.append(ChatColor.YELLOW + "⚡ Cpu Usage: " + ChatColor.GREEN).append(String.format("%.0f%% / %.0f%% / %.0f%%", cpuUsage10Secs, cpuUsage1Min, cpuUsage15Min)).append("\n");
        message.append(ChatColor.YELLOW + "⚡ Tps: " + ChatColor.GREEN).append(String.format("(10s) %.2f / (1m) %.2f / (5m) %.2f / (15m) %.2f", tps10Secs, tps1Min, tps5Mins, tps15Mins)).append("\n");
        message.append(ChatColor.YELLOW + "⚡ Mspt: " + ChatColor.GREEN).append(String.format("%.2f ms / %.2f ms", msptMean10Secs, msptMean1Min)).append("\n");
        message.append(ChatColor.YELLOW + "⚡ Memory Usage: " + ChatColor.GREEN).append(String.format("%.2f MB / Total: %.2f MB", ramUsage, maxRam)).append("\n");
        message.append(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "------" + ChatColor.RESET + ChatColor.AQUA + "ʟɪɢʜᴛᴏᴘᴛɪᴍɪᴢᴇʀ" + ChatColor.DARK_GRAY + ChatColor.STRIKETHROUGH + "-----------");

        // Gửi thông điệp cho người chơi
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', message.toString()));

        // True is returned after sending as well, so Bukkit never prints the usage string.
        return true;
    }
}
