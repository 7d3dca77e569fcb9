/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    void spawnParticle(Particle particle, Location location, int count);
    void setStorm(boolean hasStorm);
    void setThundering(boolean thundering);
    void setTime(long time);
    LightningStrike strikeLightning(Location loc);
    Entity spawnEntity(Location loc, EntityType type);
    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks);
}
