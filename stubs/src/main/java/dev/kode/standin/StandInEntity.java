/* Stand-in for the Paper server API (stubs/): the plain server behind it, not a Minecraft server. */
package dev.kode.standin;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

/** An entity that keeps its place; what is done to it prints one line. */
public class StandInEntity implements Entity {
    protected final StandInServer server;
    private final EntityType type;
    private final String name;
    private final UUID uniqueId;
    private Location location;

    public StandInEntity(final StandInServer server, final EntityType type, final String name, final UUID uniqueId,
                         final Location location) {
        this.server = server;
        this.type = type;
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = location.clone();
    }

    /** What strikeLightning gives back. */
    static final class Lightning extends StandInEntity implements LightningStrike {
        Lightning(final StandInServer server, final Location location) {
            super(server, EntityType.LIGHTNING_BOLT, "Lightning Bolt", UUID.randomUUID(), location);
        }
    }

    /** Prints "name: what", the line for a change made to this entity. */
    protected final void change(final String what) {
        server.print(name + ": " + what);
    }

    @Override public EntityType getType() { return type; }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uniqueId; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    /** Nothing here names an entity, so none has a custom name. */
    @Override public String getCustomName() { return null; }

    @Override
    public boolean teleport(final Location target) {
        location = target.clone();
        change("teleported to " + location);
        return true;
    }

    @Override
    public List<Entity> getNearbyEntities(final double x, final double y, final double z) {
        // Tests only how far each other entity's location lies from this one on every axis. Paper
        // instead checks entity bounding boxes against this one's box grown by x, y and z.
        return server.world().getEntities().stream()
                .filter(other -> other != this)
                .filter(other -> Math.abs(other.getLocation().getX() - location.getX()) <= x
                        && Math.abs(other.getLocation().getY() - location.getY()) <= y
                        && Math.abs(other.getLocation().getZ() - location.getZ()) <= z)
                .toList();
    }

    @Override
    public void sendMessage(final String message) {
        server.print("[to " + name + "] " + message);
    }

    @Override
    public boolean hasPermission(final String permission) {
        return server.hasPermission(isOp(), permission);
    }

    @Override
    public boolean isOp() {
        return false;
    }

    static String displayName(final EntityType type) {
        final String lower = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
