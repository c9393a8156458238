// Stand-in for the Bukkit API: static access to the running stand-in Server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    /**
     * Only "world" is found here; Bukkit finds any loaded world.
     */
    public static World getWorld(String name) {
        return "world".equals(name) ? server.world : null;
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }

    public static Player getPlayer(String name) {
        return server.players.get(name);
    }
}
