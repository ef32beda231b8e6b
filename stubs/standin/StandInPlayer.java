// Stand-in for a connected player: name, op, permissions, ping and location, and the messages received.
package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class StandInPlayer extends StandInEntity.Living implements Player {
    private final String name;
    private final boolean op;
    public final Set<String> permissions = ConcurrentHashMap.newKeySet();
    public int ping;
    public final Inbox inbox;

    public StandInPlayer(String name, boolean op, Location location) {
        this.name = name;
        this.op = op;
        this.type = EntityType.PLAYER;
        this.location = location;
        this.valid = true;
        this.inbox = new Inbox(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** Ops hold every permission, as the default of a permission is op. */
    @Override
    public boolean hasPermission(String permission) {
        // Bukkit denies ops a permission registered with default false; here ops always get it.
        return op || permissions.contains(permission);
    }

    @Override
    public int getPing() {
        return ping;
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
