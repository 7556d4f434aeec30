/*
 * Runs the plugin's main command, choosing one of four subcommands (reload, update, broadcast,
 * toggle) by the first argument compared without regard to case. Each branch checks a permission
 * or sender type, acts on state held by the shared main object (config, the downloaded-update
 * flag, broadcast settings, per-player ignore flags), then replies with a text from the messages
 * config. Config keys, permission nodes and placeholders all come from the static string table,
 * which is filled once when the class loads. Each message has "&" replaced by "§" so its colour
 * codes take effect. Every path returns false.
 */
package cz.draleRo.HeroAction.Commands;

import cz.draleRo.HeroAction.Main;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class HeroAction implements CommandExecutor {

    /**
     * Shared plugin instance through which every branch reaches the configs and the utility
     * objects, so each branch reads and changes the same state.
     */
    private Main main;

    public HeroAction(Main main) {
        this.main = main;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // With no arguments only the console gets a reply, from the command listener. A player
        // gets nothing from this method.
        if(args.length == 0) {
            if (sender instanceof ConsoleCommandSender) {
                main.getCommandListener().sendMessage(sender);
                return false;
            }


            return false;
        }


        // Reload branch: table entries 0 and 1 give the subcommand name and the permission node it
        // needs.
        if (args[0].equalsIgnoreCase(decodedStrings[0])) {
            if (!sender.hasPermission(decodedStrings[1])) {
                sender.sendMessage(main.getUtils().getPrefix() + main.getConfigManager_messages().getConfig().getString(decodedStrings[5]).replace(decodedStrings[6], decodedStrings[7]));
                return false;
            }

            // The reload happens only after the permission check passes, and the confirmation is
            // read afterwards, so it comes from the messages config as it stands after the reload.
            main.getUtils().reloadConfig();
            sender.sendMessage(main.getUtils().getPrefix() + main.getConfigManager_messages().getConfig().getString(decodedStrings[2]).replace(decodedStrings[3], decodedStrings[4]));
            return false;
        }

        if (args[0].equalsIgnoreCase(decodedStrings[8])) {
            if (!sender.hasPermission(decodedStrings[9])) {
                sender.sendMessage(main.getUtils().getPrefix() + main.getConfigManager_messages().getConfig().getString(decodedStrings[37]).replace(decodedStrings[38], decodedStrings[39]));
                return false;
            }

            // Once a new jar has been written in this run, later update requests skip the download
            // and only tell the sender to reload. A player gets a clickable line whose click runs
            // the table's reload command, and the console gets plain text.
            if (main.getUtils().isAlready_downloaded()) {

                if(sender instanceof Player) {
                    Player p = (Player) sender;

                    TextComponent message = new TextComponent(main.getConfigManager_messages().getConfig().getString(decodedStrings[10]).replace(decodedStrings[11], decodedStrings[12]));
                    message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(main.getConfigManager_messages().getConfig().getString(decodedStrings[13]).replace(decodedStrings[14], decodedStrings[15])).create()));
                    message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, decodedStrings[16]));
                    p.spigot().sendMessage(message);
                }

                else sender.sendMessage(main.getConfigManager_messages().getConfig().getString(decodedStrings[17]).replace(decodedStrings[18], decodedStrings[19]));

                return false;
            }

            // The download is attempted only when the update helper reports that a newer version
            // exists.
            if (!main.getUpdateUtils().needUpdate()) {
                sender.sendMessage(main.getConfigManager_messages().getConfig().getString(decodedStrings[34]).replace(decodedStrings[35], decodedStrings[36]));
                return false;
            }

            try {
                // The path of the running jar comes from its code source URL, which may be
                // percent-encoded, so it is decoded as UTF-8; for example
                // "/srv/my%20server/plugins/HeroAction.jar" becomes "/srv/my
                // server/plugins/HeroAction.jar".
                String jarPath = URLDecoder.decode(main.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), decodedStrings[20]);
                File fileToBeReplaced = new File(jarPath);
                // The download goes to a temporary file first, so a failed download throws before
                // the current jar is touched. Passing null as the suffix gives the temp file
                // ".tmp", and its name starts with the jar's name.
                File downloadedFile = File.createTempFile(fileToBeReplaced.getName(), null);
                FileUtils.copyURLToFile(main.getUpdateUtils().getDownloadURL(), downloadedFile);
                // The old jar is deleted before the move because commons-io moveFile throws when
                // the target already exists.
                if (fileToBeReplaced.exists()) {
                    fileToBeReplaced.delete();
                }

                FileUtils.moveFile(downloadedFile, fileToBeReplaced);
            } catch (UnsupportedEncodingException e) {
                sender.sendMessage(main.getConfigManager_messages().getConfig().getString(decodedStrings[21]).replace(decodedStrings[22], decodedStrings[23]));
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                sender.sendMessage(main.getConfigManager_messages().getConfig().getString(decodedStrings[21]).replace(decodedStrings[22], decodedStrings[23]));
                e.printStackTrace();
                return false;
            }

            // The flag is set only after the move succeeds, which sends later requests to the
            // already-downloaded branch above.
            main.getUtils().setAlready_downloaded(true);

            if (sender instanceof Player) {
                Player p = (Player) sender;

                TextComponent message = new TextComponent(main.getConfigManager_messages().getConfig().getString(decodedStrings[24]).replace(decodedStrings[25], decodedStrings[26]));
                message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(main.getConfigManager_messages().getConfig().getString(decodedStrings[27]).replace(decodedStrings[28], decodedStrings[29])).create()));
                message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, decodedStrings[30]));
                p.spigot().sendMessage(message);
            }

            else sender.sendMessage(main.getConfigManager_messages().getConfig().getString(decodedStrings[31]).replace(decodedStrings[32], decodedStrings[33]));
        }

        // Broadcast branch, used as "broadcast <seconds> <words...>"; for example "broadcast 30
        // Hello world" gives duration 30 and message "Hello world".
        if (args[0].equalsIgnoreCase(decodedStrings[40])) {
            if (!sender.hasPermission(decodedStrings[41])) {
                sender.sendMessage(main.getUtils().getPrefix() + main.getConfigManager_messages().getConfig().getString(decodedStrings[57]).replace(decodedStrings[58], decodedStrings[59]));
                return false;
            }

            // At least three arguments are needed: the subcommand, the duration and one or more
            // words of the message.
            if(args.length < 3) {
                sender.sendMessage(main.getUtils().getPrefix() + main.getConfigManager_messages().getConfig().getString(decodedStrings[42]).replace(decodedStrings[43], decodedStrings[44]));
                return false;
            }

            // StringUtils.isNumeric accepts only digits, so "-5" or "1.5" is refused and the bad
            // value is put into the %number% placeholder of the reply.
            if(!StringUtils.isNumeric(args[1])) {
                sender.sendMessage(main.getUtils().getPrefix() + main.getConfigManager_messages().getConfig().getString(decodedStrings[45]).replace(decodedStrings[46], decodedStrings[47]).replace(decodedStrings[48], args[1]));
                return false;
            }

            Integer duration = Integer.parseInt(args[1]);

            StringBuilder message = new StringBuilder();
            // Joins the words from the third argument on with single spaces; no space follows the
            // last word.
            for(int i = 2; i < args.length; i++) {
                message.append(args[i]);
                if(i + 1 != args.length) message.append(decodedStrings[49]);
            }


            String m = String.valueOf(message);

            // Text from a player goes through the action helper's formatText with that player.
            // Console text only has its "&" colour codes converted.
            if(sender instanceof Player) {
                Player pl = (Player) sender;

                m = main.getActionUtils().formatText(pl, m);
            }

            else m = m.replace(decodedStrings[50], decodedStrings[51]);

            // Duration and message are stored and the broadcast flag is turned on before any
            // per-player action or the broadcast starts.
            main.getActionUtils().setBroadcast_duration(duration);
            main.getActionUtils().setBroadcast_message(m);

            main.getActionUtils().setBroadcast_enabled(true);

            // Players whose names are already in the scheduler are skipped, so no player gets a
            // second action started.
            for(Player pl : Bukkit.getOnlinePlayers()) {
                if(!main.getActionUtils().getScheduler().contains(pl.getName())) {
                    main.getActionUtils().startAction(pl);
                }
            }

            main.getActionUtils().startBroadcast();

            // The confirmation fills %message% with the formatted text and %seconds% with the
            // duration, after the template's own colour codes have been converted.
            sender.sendMessage(main.getUtils().getPrefix() +
                    main.getConfigManager_messages().getConfig()
                            .getString(decodedStrings[52])
                            .replace(decodedStrings[53], decodedStrings[54])
                            .replace(decodedStrings[55], m)
                            .replace(decodedStrings[56], String.valueOf(duration)));

            return false;
        }

        // Toggle branch: only a Player may use it, and it needs Messages.toggleable_messages to be
        // true in the main config.
        if (args[0].equalsIgnoreCase(decodedStrings[60])) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(main.getUtils().getPrefix() + main.getConfigManager_messages().getConfig().getString(decodedStrings[71]).replace(decodedStrings[72], decodedStrings[73]));
                return false;
            }

            Player pl = (Player) sender;
            if(!main.getConfig().getBoolean(decodedStrings[61])) {
                pl.sendMessage(main.getUtils().getPrefix() + main.getConfigManager_messages().getConfig().getString(decodedStrings[62]).replace(decodedStrings[63], decodedStrings[64]));
                return false;
            }

            // Flips the per-player ignore flag, keyed by player name: a player who is ignoring
            // messages is switched back on and told so, and any other player is switched to
            // ignoring.
            if(main.getUtils().isIgnoringMessages(pl.getName())) {
                main.getUtils().setIgnoreMessages(pl.getName(), false);
                pl.sendMessage(main.getUtils().getPrefix() + main.getConfigManager_messages().getConfig().getString(decodedStrings[65]).replace(decodedStrings[66], decodedStrings[67]));
                return false;
            }

            main.getUtils().setIgnoreMessages(pl.getName(), true);
            pl.sendMessage(main.getUtils().getPrefix() + main.getConfigManager_messages().getConfig().getString(decodedStrings[68]).replace(decodedStrings[69], decodedStrings[70]));

            return false;
        }

        // Any other first argument ends here with no reply.
        return false;
    }

    // Strings are stored encoded and decoded once when the class is loaded
    private static String[] decodedStrings;

    static {
        // Runs once when the class loads, so the table is filled before any command can reach
        // onCommand.
        initDecodedStrings();
    }

    /**
     * Fills the 74-entry table read by onCommand at fixed indices 0 to 73. After most message keys
     * come an "&" and a "§" entry, which the caller uses as the search and replacement for colour
     * codes. Changing any index means changing the matching lookup in onCommand as well.
     */
    private static void initDecodedStrings() {
        decodedStrings = new String[74];
        decodedStrings[0] = "reload";
        decodedStrings[1] = "HeroAction.reload";
        decodedStrings[2] = "reloaded";
        decodedStrings[3] = "&";
        decodedStrings[4] = "§";
        decodedStrings[5] = "no_permission";
        decodedStrings[6] = "&";
        decodedStrings[7] = "§";
        decodedStrings[8] = "update";
        decodedStrings[9] = "HeroAction.update";
        decodedStrings[10] = "update_already_downloaded";
        decodedStrings[11] = "&";
        decodedStrings[12] = "§";
        decodedStrings[13] = "update_already_downloaded_hover";
        decodedStrings[14] = "&";
        decodedStrings[15] = "§";
        decodedStrings[16] = "/reload";
        decodedStrings[17] = "update_already_downloaded_console";
        decodedStrings[18] = "&";
        decodedStrings[19] = "§";
        decodedStrings[20] = "UTF-8";
        decodedStrings[21] = "update_failed";
        decodedStrings[22] = "&";
        decodedStrings[23] = "§";
        decodedStrings[24] = "update_downloaded";
        decodedStrings[25] = "&";
        decodedStrings[26] = "§";
        decodedStrings[27] = "update_downloaded_hover";
        decodedStrings[28] = "&";
        decodedStrings[29] = "§";
        decodedStrings[30] = "/reload";
        decodedStrings[31] = "update_downloaded_console";
        decodedStrings[32] = "&";
        decodedStrings[33] = "§";
        decodedStrings[34] = "no_update";
        decodedStrings[35] = "&";
        decodedStrings[36] = "§";
        decodedStrings[37] = "no_permission";
        decodedStrings[38] = "&";
        decodedStrings[39] = "§";
        decodedStrings[40] = "broadcast";
        decodedStrings[41] = "HeroAction.broadcast";
        decodedStrings[42] = "broadcast_usage";
        decodedStrings[43] = "&";
        decodedStrings[44] = "§";
        decodedStrings[45] = "not_a_number";
        decodedStrings[46] = "&";
        decodedStrings[47] = "§";
        decodedStrings[48] = "%number%";
        decodedStrings[49] = " ";
        decodedStrings[50] = "&";
        decodedStrings[51] = "§";
        decodedStrings[52] = "broadcast_sent";
        decodedStrings[53] = "&";
        decodedStrings[54] = "§";
        decodedStrings[55] = "%message%";
        decodedStrings[56] = "%seconds%";
        decodedStrings[57] = "no_permission";
        decodedStrings[58] = "&";
        decodedStrings[59] = "§";
        decodedStrings[60] = "toggle";
        decodedStrings[61] = "Messages.toggleable_messages";
        decodedStrings[62] = "toggle_disabled";
        decodedStrings[63] = "&";
        decodedStrings[64] = "§";
        decodedStrings[65] = "messages_on";
        decodedStrings[66] = "&";
        decodedStrings[67] = "§";
        decodedStrings[68] = "messages_off";
        decodedStrings[69] = "&";
        decodedStrings[70] = "§";
        decodedStrings[71] = "players_only";
        decodedStrings[72] = "&";
        decodedStrings[73] = "§";
    }

    private static String decryptDES(String x, String key) {
        try {
            SecretKeySpec f3 = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), 8), "DES");
            Cipher f4 = Cipher.getInstance("DES");
            f4.init(Cipher.DECRYPT_MODE, f3);
            return new String(f4.doFinal(Base64.getDecoder().decode(x.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decrypt(String x, String key) {
        try {
            SecretKeySpec f3 = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher f4 = Cipher.getInstance("");
            f4.init(Cipher.DECRYPT_MODE, f3);
            return new String(f4.doFinal(Base64.getDecoder().decode(x.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decodeXOR(String string, String key) {
        StringBuilder result = new StringBuilder();
        string = new String(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        char[] keyChars = key.toCharArray();
        int keyIndex = 0;
        for (char ch : string.toCharArray()) {
            char xorChar = (char) (ch ^ keyChars[keyIndex % keyChars.length]);
            result.append(xorChar);
            keyIndex++;
        }
        return String.valueOf(result);
    }
}
