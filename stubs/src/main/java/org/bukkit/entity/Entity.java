/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    EntityType getType();
    String getCustomName();
    World getWorld();
    Location getLocation();
    UUID getUniqueId();
    boolean teleport(Location location);
    List<Entity> getNearbyEntities(double x, double y, double z);
}
