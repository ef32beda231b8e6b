// Stand-in for the server's entities: one small class a kind, each kept in the chunk it stands in.
package standin;

import java.util.List;
import java.util.UUID;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {
    private final UUID uniqueId = UUID.randomUUID();
    EntityType type;
    Location location;
    public boolean valid;
    private String customName;
    /**
     * Names show by default here; in Bukkit a custom name stays hidden until
     * setCustomNameVisible(true).
     */
    private boolean customNameVisible = true;
    private boolean silent;
    public boolean gravity = true;
    private Vector velocity = new Vector(0, 0, 0);
    public boolean onGround = true;

    public static StandInEntity create(EntityType type, Location location) {
        StandInEntity entity = switch (type) {
            case ZOMBIE -> new Zombie();
            case COW -> new Cow();
            case SHEEP -> new Sheep();
            case WOLF -> new Wolf();
            case VILLAGER -> new Villager();
            case ARMOR_STAND -> new ArmorStand();
            case BOAT -> new Boat();
            case MINECART -> new Minecart();
            // Only these eight kinds can be made; Bukkit's spawnEntity accepts any spawnable type.
            default -> throw new IllegalArgumentException("Cannot summon " + type);
        };
        entity.type = type;
        entity.location = location;
        return entity;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Location getLocation() {
        // Bukkit returns a copy; this is the live field, so editing it moves the entity but not
        // its chunk entry.
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location to) {
        location.getChunk().entities.remove(this);
        location = to;
        to.getChunk().entities.add(this);
        return true;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void remove() {
        valid = false;
        location.getChunk().entities.remove(this);
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    /** No plug-in on this stand-in sets metadata. */
    @Override
    public boolean hasMetadata(String key) {
        return false;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        // Compares centre points only; Bukkit tests the entities' bounding boxes grown by x, y and
        // z.
        return getWorld().getEntities().stream().filter(e -> e != this
                && Math.abs(e.getLocation().getX() - location.getX()) <= x
                && Math.abs(e.getLocation().getY() - location.getY()) <= y
                && Math.abs(e.getLocation().getZ() - location.getZ()) <= z).toList();
    }

    public static class Living extends StandInEntity implements LivingEntity {
        private boolean ai = true;
        private boolean collidable = true;

        @Override
        public boolean hasAI() {
            return ai;
        }

        @Override
        public void setAI(boolean ai) {
            this.ai = ai;
        }

        @Override
        public boolean isCollidable() {
            return collidable;
        }

        @Override
        public void setCollidable(boolean collidable) {
            this.collidable = collidable;
        }

        /** Walks the line between the two, a block above their feet, and stops at the first block that is not air. */
        @Override
        public boolean hasLineOfSight(Entity other) {
            Location from = getLocation();
            Location to = other.getLocation();
            int steps = (int) (Math.sqrt(from.distanceSquared(to)) * 4);
            for (int i = 1; i < steps; i++) {
                double t = (double) i / steps;
                // Bukkit traces eye to eye and lets see-through blocks such as glass pass; here
                // any non-air block blocks the line.
                if (getWorld().getBlockAt((int) Math.floor(from.getX() + (to.getX() - from.getX()) * t),
                        (int) Math.floor(from.getY() + 1 + (to.getY() - from.getY()) * t),
                        (int) Math.floor(from.getZ() + (to.getZ() - from.getZ()) * t)).getType() != Material.AIR) {
                    return false;
                }
            }
            return true;
        }
    }

    public static class Zombie extends Living implements org.bukkit.entity.Zombie {
    }

    /**
     * Cow, Villager and Wolf lack the matching org.bukkit.entity interfaces, so instanceof tests
     * for them fail, unlike in Bukkit.
     */
    public static class Cow extends Living implements Animals {
    }

    public static class Villager extends Living {
    }

    public static class ArmorStand extends Living implements org.bukkit.entity.ArmorStand {
    }

    public static class Boat extends StandInEntity implements org.bukkit.entity.Boat {
    }

    public static class Minecart extends StandInEntity implements org.bukkit.entity.Minecart {
    }

    public static class Sheep extends Living implements org.bukkit.entity.Sheep {
        private DyeColor color = DyeColor.WHITE;

        @Override
        public DyeColor getColor() {
            return color;
        }

        @Override
        public void setColor(DyeColor color) {
            this.color = color;
        }
    }

    public static class Wolf extends Living implements Tameable {
        private boolean tamed;

        @Override
        public boolean isTamed() {
            return tamed;
        }

        @Override
        public void setTamed(boolean tamed) {
            this.tamed = tamed;
        }
    }

    public static class DroppedItem extends StandInEntity implements Item {
        private final ItemStack item;

        public DroppedItem(Location location, ItemStack item) {
            this.type = EntityType.ITEM;
            this.location = location;
            this.item = item;
        }

        @Override
        public ItemStack getItemStack() {
            return item;
        }
    }
}
