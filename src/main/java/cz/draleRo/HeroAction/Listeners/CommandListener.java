/*
 * Catches a player's bare /heroaction before it is dispatched, shows that player the help menu,
 * and cancels the event so the command itself does not also run.
 */
package cz.draleRo.HeroAction.Listeners;

import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {

    // The help for /heroaction with no arguments
    public void sendMessage(CommandSender sender) {
        sender.sendMessage("§8■■■■■■■■■■■■■■ §2§lHeroAction §8■■■■■■■■■■■■■■");
        sender.sendMessage("§a/heroaction reload §8- §7reloads config.yml and messages.yml");
        sender.sendMessage("§a/heroaction update §8- §7downloads the latest version");
        sender.sendMessage("§a/heroaction broadcast <seconds> <message> §8- §7shows a message in everyone's action bar");
        sender.sendMessage("§a/heroaction toggle §8- §7turns your messages off or on");
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // The command is trimmed and the case ignored, so " /HeroAction " matches, but
        // "/heroaction reload" does not match and is left to run as a command.
        if (event.getMessage().trim().equalsIgnoreCase("/heroaction")) {
            sendMessage(event.getPlayer());
            event.setCancelled(true);
        }
    }
}
