package cz.dralero.heroaction.utils;

import cz.dralero.heroaction.Main;

import java.util.ArrayList;

import lombok.Data;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

@Data
public class Utils {

    private String prefix;

    private Main main;

    private final String consolePrefix = "§8[§2§lHeroAction§8] ";

    private boolean already_downloaded = false;

    public void reloadConfig() {

        main.saveDefaultConfig();

        main.reloadConfig();

        main.getConfigManager().reloadConfig(ConfigManager.Configurations.MESSAGES);

        updatePrefix();

        for (Player player : Bukkit.getOnlinePlayers()) {

            if(main.getActionUtils().getScheduler().contains(player.getName())) {
                main.getActionUtils().stopScheduler(player, true);
            }

        }

        main.getActionUtils().getScheduler().clear();
        main.getActionUtils().getMessage().clear();
        main.getActionUtils().getCount().clear();
        main.getActionUtils().getWait().clear();
        main.getActionUtils().getEmptyMessages().clear();

        onReload();

    }

    public void updatePrefix() {
        this.prefix = main.getConfigManager().getConfig(ConfigManager.Configurations.MESSAGES).getString("prefix").replace("&", "§") + " ";
    }

    public void setAlready_downloaded(boolean alreadyDownloaded) {
        this.already_downloaded = alreadyDownloaded;
    }

    public boolean isIgnoringMessages(String ignore) {

        if(main.getConfig().getBoolean("Messages.toggleable_messages")) {
            return main.getConfigManager().getConfig(ConfigManager.Configurations.DATA).getStringList("IgnoreMessages").contains(ignore);
        } else {
            return false;
        }

    }

    public void setIgnoreMessages(String ignore, boolean bool) {

        ArrayList<String> ignoreList = (ArrayList<String>) main.getConfigManager().getConfig(ConfigManager.Configurations.DATA).getStringList("IgnoreMessages");

        if(bool) {
            ignoreList.add(ignore);
        } else {
            ignoreList.remove(ignore);
        }

        main.getConfigManager().getConfig(ConfigManager.Configurations.DATA).set("IgnoreMessages", ignoreList);
        main.getConfigManager().saveConfig(ConfigManager.Configurations.DATA);
        main.getConfigManager().reloadConfig(ConfigManager.Configurations.DATA);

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
