/* Stand-in for the Paper server API (stubs/): the plain server behind it, not a Minecraft server. */
package dev.kode.standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import org.bukkit.BanEntry;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A connected player: the state a plug-in sets and reads back, each change printed on one line. */
public final class StandInPlayer extends StandInLivingEntity implements Player {
    private final PlayerInventory inventory = new Inventory();
    private String displayName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private int totalExperience;
    private int level;
    private boolean allowFlight;
    private boolean flying;

    public StandInPlayer(final StandInServer server, final String name, final Location location) {
        super(server, EntityType.PLAYER, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.displayName = name;
    }

    @Override
    public boolean isOp() {
        return server.isOp(getName());
    }

    @Override public String getDisplayName() { return displayName; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public int getTotalExperience() { return totalExperience; }
    @Override public int getLevel() { return level; }
    @Override public boolean isFlying() { return flying; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public PlayerInventory getInventory() { return inventory; }

    /** A local player has no network delay. */
    @Override public int getPing() { return 0; }

    @Override
    public void setDisplayName(final String name) {
        displayName = name;
        change("display name " + name);
    }

    @Override
    public void setPlayerListName(final String name) {
        change("list name " + name);
    }

    @Override
    public void setGameMode(final GameMode mode) {
        gameMode = mode;
        change("game mode " + mode);
    }

    @Override
    public void setFoodLevel(final int value) {
        foodLevel = value;
        change("food " + value);
    }

    @Override
    public void setSaturation(final float value) {
        change("saturation " + StandInServer.number(value));
    }

    @Override
    public void setAllowFlight(final boolean flight) {
        allowFlight = flight;
        change("allow flight " + flight);
    }

    @Override
    public void setFlying(final boolean value) {
        // Turns flying on even when flight is not allowed, where Paper throws in that case.
        flying = value;
        change("flying " + value);
    }

    @Override
    public void setWalkSpeed(final float value) {
        // Any value is accepted here, where Paper throws for a walk speed outside -1 to 1.
        change("walk speed " + StandInServer.number(value));
    }

    @Override
    public void closeInventory() {
        change("inventory closed");
    }

    /** Adds experience; a new level fires PlayerLevelChangeEvent, as a server does. */
    @Override
    public void giveExp(final int amount) {
        totalExperience = Math.max(0, totalExperience + amount);
        final int oldLevel = level;
        int rest = totalExperience;
        level = 0;
        while (rest >= toNextLevel(level)) {
            rest -= toNextLevel(level++);
        }
        change((amount >= 0 ? "+" : "") + amount + " XP, level " + level);
        if (level != oldLevel) {
            server.getPluginManager().callEvent(new PlayerLevelChangeEvent(this, oldLevel, level));
        }
    }

    private static int toNextLevel(final int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    public void sendTitle(final String title, final String subtitle, final int fadeIn, final int stay, final int fadeOut) {
        server.print("[title to " + getName() + "] " + title + (subtitle.isEmpty() ? "" : " | " + subtitle));
    }

    @Override
    public void sendActionBar(final String message) {
        server.print("[actionbar to " + getName() + "] " + message);
    }

    @Override
    public void playSound(final Location location, final Sound sound, final float volume, final float pitch) {
        server.print("[sound to " + getName() + "] " + sound + " volume " + StandInServer.number(volume)
                + " pitch " + StandInServer.number(pitch));
    }

    @Override
    public void kickPlayer(final String message) {
        server.kick(this, message);
    }

    @Override
    public BanEntry<?> banPlayer(final String reason) {
        server.ban(this, reason);
        // An empty entry, unlike Paper's, which holds the ban's target and reason.
        return new BanEntry<>() {
        };
    }

    private final class Inventory implements PlayerInventory {
        @Override
        public HashMap<Integer, ItemStack> addItem(final ItemStack... items) {
            for (final ItemStack item : items) {
                change("+" + item.getAmount() + " " + item.getType());
            }
            // Always an empty map, as if every item fit, and nothing is stored. Paper gives back
            // the items that did not fit.
            return new HashMap<>();
        }

        @Override
        public void clear() {
            change("inventory cleared");
        }

        @Override
        public InventoryType getType() {
            return InventoryType.PLAYER;
        }

        @Override public void setHelmet(final ItemStack helmet) { wear("helmet", helmet); }
        @Override public void setChestplate(final ItemStack chestplate) { wear("chestplate", chestplate); }
        @Override public void setLeggings(final ItemStack leggings) { wear("leggings", leggings); }
        @Override public void setBoots(final ItemStack boots) { wear("boots", boots); }

        private void wear(final String name, final ItemStack item) {
            change(name + " " + (item == null ? "none" : item.getType()));
        }
    }
}
