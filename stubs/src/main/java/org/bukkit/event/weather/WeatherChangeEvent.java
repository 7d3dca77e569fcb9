/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

public class WeatherChangeEvent extends Event implements Cancellable {
    private final World world;
    private final boolean to;
    private boolean cancelled;

    public WeatherChangeEvent(final World world, final boolean to) {
        this.world = world;
        this.to = to;
    }

    public World getWorld() {
        return world;
    }

    public boolean toWeatherState() {
        return to;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        cancelled = cancel;
    }
}
