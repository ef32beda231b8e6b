// Stand-in for a chat client: what a player or the console receives is kept and printed.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Inbox extends CommandSender.Spigot {
    private final String name;
    public final List<BaseComponent> received = new CopyOnWriteArrayList<>();

    public Inbox(String name) {
        this.name = name;
    }

    public void sendMessage(String message) {
        sendMessage(new TextComponent(message));
    }

    @Override
    public void sendMessage(BaseComponent component) {
        received.add(component);
        System.out.println("[" + name + "] " + ChatColor.stripColor(component.toLegacyText()));
    }

    /** All received so far as plain text, a line each. */
    public String text() {
        return received.stream().map(c -> ChatColor.stripColor(c.toLegacyText())).collect(Collectors.joining("\n"));
    }
}
