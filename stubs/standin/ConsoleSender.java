// Stand-in for the server console as a command sender; it holds every permission.
package standin;

import org.bukkit.command.CommandSender;

public class ConsoleSender implements CommandSender {
    public final Inbox inbox = new Inbox("Console");

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        inbox.sendMessage(message);
    }

    @Override
    public Spigot spigot() {
        return inbox;
    }
}
