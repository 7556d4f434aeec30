// Stand-in for bStats' Metrics (a usage-statistics service): sends nothing.
package cz.draleRo.HeroAction;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    public Metrics(JavaPlugin plugin) {
    }
}
