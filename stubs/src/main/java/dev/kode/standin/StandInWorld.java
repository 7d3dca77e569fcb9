/* Stand-in for the Paper server API (stubs/): the plain server behind it, not a Minecraft server. */
package dev.kode.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.entity.EntitySpawnEvent;

/** The one world: blocks that were set, spawned entities, weather and time. No simulation. */
public final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    StandInWorld(final StandInServer server, final String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The players online and the entities spawned so far. */
    public List<Entity> getEntities() {
        final List<Entity> all = new ArrayList<>(server.getOnlinePlayers());
        all.addAll(entities);
        return all;
    }

    @Override
    public Block getBlockAt(final int x, final int y, final int z) {
        final String key = x + "," + y + "," + z;
        return new Block() {
            // A block that was never set reads as AIR, since there is no terrain.
            @Override public Material getType() { return blocks.getOrDefault(key, Material.AIR); }
            @Override public int getX() { return x; }
            @Override public int getY() { return y; }
            @Override public int getZ() { return z; }

            @Override
            public void setType(final Material type) {
                blocks.put(key, type);
                server.print(name + ": block " + key + " set to " + type);
            }
        };
    }

    @Override
    public void spawnParticle(final Particle particle, final Location location, final int count) {
        server.print(name + ": " + count + " " + particle + " particles at " + location);
    }

    @Override
    public void setStorm(final boolean hasStorm) {
        server.print(name + ": storm " + hasStorm);
    }

    @Override
    public void setThundering(final boolean thundering) {
        server.print(name + ": thundering " + thundering);
    }

    @Override
    public void setTime(final long time) {
        server.print(name + ": time " + time);
    }

    @Override
    public LightningStrike strikeLightning(final Location loc) {
        server.print(name + ": lightning at " + loc);
        return new StandInEntity.Lightning(server, loc);
    }

    /** Spawns the entity and fires EntitySpawnEvent; a cancelled spawn takes it away again. */
    @Override
    public Entity spawnEntity(final Location loc, final EntityType type) {
        final String entityName = StandInEntity.displayName(type);
        final Entity entity = type.isAlive()
                ? new StandInLivingEntity(server, type, entityName, UUID.randomUUID(), loc)
                : new StandInEntity(server, type, entityName, UUID.randomUUID(), loc);
        entities.add(entity);
        server.print(name + ": spawned " + entityName + " at " + loc);
        // Real servers call CreatureSpawnEvent for living entities; here every type gets a plain
        // EntitySpawnEvent.
        final EntitySpawnEvent event = new EntitySpawnEvent(entity);
        server.callEvent(event);
        if (event.isCancelled()) {
            entities.remove(entity);
            server.print(name + ": spawn of " + entityName + " cancelled");
        }
        return entity;
    }

    @Override
    public boolean createExplosion(final Location loc, final float power, final boolean setFire, final boolean breakBlocks) {
        server.print(name + ": explosion of power " + StandInServer.number(power) + " at " + loc
                + (setFire ? ", fire" : "") + (breakBlocks ? ", breaking blocks" : ""));
        // No explode event is called and no block changes; a real server returns false when the
        // explosion is cancelled, but this always returns true.
        return true;
    }
}
