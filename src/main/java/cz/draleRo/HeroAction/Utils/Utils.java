/*
 * Holds the chat prefix and runs plugin reloads. reloadConfig re-reads the main and messages
 * configs, refreshes the prefix, stops per-player schedulers, clears the action-tracking
 * collections, and then restarts actions through onReload. It also keeps a saved list of ignored
 * message names.
 */
package cz.draleRo.HeroAction.Utils;

import cz.draleRo.HeroAction.Main;

import java.util.ArrayList;

import lombok.Data;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

@Data
public class Utils {

    /**
     * Built from the messages "prefix" entry with "&" replaced by "§" and a space appended, so
     * "&aHero" becomes "§aHero ".
     */
    private String prefix;

    private Main main;

    private final String consolePrefix = "§8[§2§lHeroAction§8] ";

    private boolean already_downloaded = false;

    public void reloadConfig() {

        main.saveDefaultConfig();

        main.reloadConfig();

        main.getConfigManager_messages().reloadConfig();

        // This must run after the messages reload so it reads the new value.
        updatePrefix();

        for (Player player : Bukkit.getOnlinePlayers()) {

            // Schedulers are stopped while their entries still exist, because the clears below
            // would remove this membership check.
            if(main.getActionUtils().getScheduler().contains(player.getName())) {
                main.getActionUtils().stopScheduler(player, true);
            }

        }

        main.getActionUtils().getScheduler().clear();
        main.getActionUtils().getMessage().clear();
        main.getActionUtils().getCount().clear();
        main.getActionUtils().getWait().clear();
        main.getActionUtils().getEmptyMessages().clear();

        // Actions restart only after all state is cleared, so each player begins with empty
        // counters.
        onReload();

    }

    public void updatePrefix() {
        this.prefix = main.getConfigManager_messages().getConfig().getString("prefix").replace("&", "§") + " ";
    }

    public void setAlready_downloaded(boolean alreadyDownloaded) {
        this.already_downloaded = alreadyDownloaded;
    }

    public boolean isIgnoringMessages(String ignore) {

        if(main.getConfig().getBoolean("Messages.toggleable_messages")) {
            return main.getConfigManager_data().getConfig().getStringList("IgnoreMessages").contains(ignore);
        } else {
            // When toggling is off, no one is treated as ignoring messages, whatever the stored
            // list holds.
            return false;
        }

    }

    public void setIgnoreMessages(String ignore, boolean bool) {

        ArrayList<String> ignoreList = (ArrayList<String>) main.getConfigManager_data().getConfig().getStringList("IgnoreMessages");

        if(bool) {
            // Duplicates are not checked, and remove drops only the first matching entry.
            ignoreList.add(ignore);
        } else {
            ignoreList.remove(ignore);
        }

        main.getConfigManager_data().getConfig().set("IgnoreMessages", ignoreList);
        main.getConfigManager_data().saveConfig();
        // The list is reloaded after saving so later reads see what was written.
        main.getConfigManager_data().reloadConfig();

    }

    public void onReload() {

        for (Player player : Bukkit.getOnlinePlayers()) {

            if (main.getActionUtils().onlyInCustomWorlds()) {
                if (main.getActionUtils().isInCustomWorld(player)) {
                    main.getActionUtils().startAction(player);
                }

            } else {

                main.getActionUtils().startAction(player);

            }

        }

    }

    public Utils(Main main) {

        this.main = main;

        updatePrefix();

    }

}
