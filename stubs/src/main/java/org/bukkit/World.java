// Stand-in for the Bukkit API: a world's clock, which the stand-in Server advances.
package org.bukkit;

public class World {
    long time;

    public long getTime() {
        return time;
    }
}
