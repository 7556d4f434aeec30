// Stand-in for the Bukkit API (no registry here serves it): the static gateway, handing on to the stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
    private static StandInServer server;

    private Bukkit() {
    }

    /**
     * Unlike Bukkit, which refuses to set the server a second time, this replaces it, so the
     * newest StandInServer takes over the gateway.
     */
    public static void setServer(StandInServer server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsole();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(server.getPlayers().values());
    }

    public static int getMaxPlayers() {
        return server.getMaxPlayers();
    }
}
