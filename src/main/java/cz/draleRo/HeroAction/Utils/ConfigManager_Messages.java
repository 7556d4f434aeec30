/*
 * Loads messages.yml from the plugin's data folder into a YAML configuration that callers read
 * through getConfig. createConfig sets the file field, makes the folder when needed and writes the
 * bundled default only if no file exists, then parses it. Call it before reloadConfig or
 * saveConfig, because both use that file.
 */
package cz.draleRo.HeroAction.Utils;

import cz.draleRo.HeroAction.Main;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager_Messages {
    private Main main;
    private FileConfiguration config;
    private File file;
    /**
     * Set by initFlags; flags[0] is passed to saveResource as its replace argument.
     */
    private static int[] flags;

    static {
        initFlags();
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public ConfigManager_Messages(Main plugin) {
        main = plugin;
    }

    private static boolean isZero(int i) {
        return i == 0;
    }

    public void createConfig() {
        if (!main.getDataFolder().exists()) {
            main.getDataFolder().mkdir();
        }

        file = new File(main.getDataFolder(), "messages.yml");
        // An existing messages.yml is left alone, so text edited on the server is kept.
        if (!file.exists()) {
            main.saveResource("messages.yml", flags[0] != 0);
        }

        config = YamlConfiguration.loadConfiguration(file);
    }

    public void saveConfig() {
        try {
            // An IOException is printed and swallowed, so the method returns normally even when
            // nothing was written.
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void initFlags() {
        flags = new int[1];
        // 0: never overwrite an existing resource file
        flags[0] = 0;
    }

    /**
     * Replaces the held object with a fresh parse, dropping changes made in memory since the last
     * save.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(file);
    }
}
