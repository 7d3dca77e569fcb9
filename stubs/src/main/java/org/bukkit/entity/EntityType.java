/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.entity;

public enum EntityType {
    PLAYER(true), ZOMBIE(true), SKELETON(true), CREEPER(true), SPIDER(true), ENDERMAN(true), COW(true),
    PIG(true), SHEEP(true), CHICKEN(true), WOLF(true), CAT(true), HORSE(true), VILLAGER(true),
    ARROW(false), SNOWBALL(false), ITEM(false), TNT(false), LIGHTNING_BOLT(false);

    private final boolean alive;

    EntityType(final boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}
