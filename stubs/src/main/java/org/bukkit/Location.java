/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit;

public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;

    public Location(final World world, final double x, final double y, final double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Location add(final double x, final double y, final double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /**
     * Bukkit prints Location{world=…,x=…,…,pitch=…,yaw=…}; this prints the world name (or ?) and
     * the coordinates without a trailing .0, as world 0,64,0.
     */
    @Override
    public String toString() {
        return (world == null ? "?" : world.getName()) + " " + fmt(x) + "," + fmt(y) + "," + fmt(z);
    }

    private static String fmt(final double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
