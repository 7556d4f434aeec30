/*
 * Plugin entry point. On enable it builds the two config managers and the helper objects held in
 * its fields, passing this plugin to most of them. It then registers the command executor and two
 * listeners, prints a startup banner, and starts the action loops and the update check. A static
 * initializer fills a table of index constants and then a table of fixed strings. All console
 * lines, the command name, the dependency name and a config key are read from that table through
 * the constants. On disable it cancels this plugin's scheduled tasks and prints a closing banner.
 */
package cz.draleRo.HeroAction;

import cz.draleRo.HeroAction.API.API;
import cz.draleRo.HeroAction.API.ActionBarAPI;
import cz.draleRo.HeroAction.Commands.HeroAction;
import cz.draleRo.HeroAction.Listeners.BasicListener;
import cz.draleRo.HeroAction.Listeners.CommandListener;
import cz.draleRo.HeroAction.Utils.ActionUtils;
import cz.draleRo.HeroAction.Utils.ConfigManager_Data;
import cz.draleRo.HeroAction.Utils.ConfigManager_Messages;
import cz.draleRo.HeroAction.Utils.UpdateUtils;
import cz.draleRo.HeroAction.Utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Instance fields are assigned in onEnable, so every getter below returns null if called before
 * enable has run.
 */
public class Main extends JavaPlugin {
    private Utils utils;
    /**
     * Filled once in the static initializer with 18 entries. Slots 0-9 are the enable banner,
     * where 5 is the plugin name that is checked rather than printed. Slots 10-15 are the disable
     * banner, 16 is the command name and 17 is the config key for the developer API.
     */
    private static String[] messages;
    private BasicListener basicListener;
    private HeroAction heroAction;
    private ConfigManager_Messages configManager_messages;
    private ConfigManager_Data configManager_data;
    private ActionBarAPI actionBarAPI;
    private API api;
    private CommandListener commandListener;
    /**
     * Nineteen slots, each set by initIntConstants to its own index, so intConstants[n] is simply
     * n. They serve as indexes into messages, and slot 18 serves as the messages length.
     */
    private static int[] intConstants = new int[19];
    private UpdateUtils updateUtils;
    private ActionUtils actionUtils;

    public ConfigManager_Data getConfigManager_data() {
        return configManager_data;
    }

    public UpdateUtils getUpdateUtils() {
        return updateUtils;
    }

    public Utils getUtils() {
        return utils;
    }

    public CommandListener getCommandListener() {
        return commandListener;
    }

    public void onDisable() {
        // Cancels every task this plugin scheduled, including the delayed update check if it has
        // not fired yet, before the closing banner is printed.
        Bukkit.getScheduler().cancelTasks(this);
        // Prints messages 10 to 15 in order. The prefix comes from getUtils(), which is only set
        // once onEnable has reached the Utils construction.
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[10]]);
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[11]]);
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[12]]);
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[13]]);
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[14]]);
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[15]]);
    }

    public ActionUtils getActionUtils() {
        return actionUtils;
    }

    public Boolean isDeveloperAPIEnabled(){
        // Reads the Developer_API boolean from config.yml. Bukkit's getBoolean yields false when
        // the key is missing, and the primitive is boxed into the Boolean return type.
        return getConfig().getBoolean(messages[intConstants[17]]);
    }

    private static String decryptWithDigestKey(String strToDecrypt, String secret) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            byte[] keyBytes = md.digest(secret.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec key = new SecretKeySpec(keyBytes, "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[2], key);

            byte[] encryptedBytes = Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8));
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void registerCommands(){
        // getCommand looks up the name HeroAction as declared in plugin.yml and returns null if it
        // is not declared there. The executor is the HeroAction object, so this must run after
        // onEnable assigns heroAction.
        getCommand(messages[intConstants[16]]).setExecutor(getHeroAction());
    }

    // Base64-decodes the input and XORs it with the repeating key
    private static String decodeXor(String input, String key) {
        byte[] decodedBytes = Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8));
        input = new String(decodedBytes, StandardCharsets.UTF_8);

        StringBuilder output = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = intConstants[0];

        for (char c : input.toCharArray()) {
            output.append((char) (c ^ keyChars[keyIndex++ % keyChars.length]));
        }
        return String.valueOf(output);
    }

    private static String decryptDes(String input, String secret) {
        try {
            MessageDigest sha = MessageDigest.getInstance("");
            byte[] key = sha.digest(secret.getBytes(StandardCharsets.UTF_8));
            key = Arrays.copyOf(key, intConstants[8]);

            SecretKeySpec keySpec = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[2], keySpec);

            byte[] encryptedBytes = Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8));
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public HeroAction getHeroAction() {
        return heroAction;
    }

    public API getApi() {
        return api;
    }

    public BasicListener getBasicListener() {
        return basicListener;
    }

    public void onEnable() {

        // Utils
        configManager_data = new ConfigManager_Data(this);
        configManager_messages = new ConfigManager_Messages(this);
        // saveDefaultConfig copies the bundled config.yml into the data folder only when no file
        // exists there, so edits to it survive restarts.
        saveDefaultConfig();
        // Each manager runs create, save and reload in that order, so both files are loaded before
        // any of the components below are constructed.
        getConfigManager_data().createConfig();
        getConfigManager_data().saveConfig();
        getConfigManager_data().reloadConfig();
        getConfigManager_messages().createConfig();
        getConfigManager_messages().saveConfig();
        getConfigManager_messages().reloadConfig();
        // utils is built last, and this method first calls getUtils() only after all components
        // exist and commands and listeners are registered.
        actionBarAPI = new ActionBarAPI();
        api = new API(this);
        heroAction = new HeroAction(this);
        basicListener = new BasicListener(this);
        commandListener = new CommandListener();
        actionUtils = new ActionUtils(this);
        updateUtils = new UpdateUtils(this);
        utils = new Utils(this);

        // Commands
        registerCommands();

        // Events
        registerEvents();

        // Reload
        getUtils().onReload();

        // Console
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[0]]);
        // With the line above, the banner prints messages 0 to 4, then 6 or 7 from the
        // PlaceholderAPI check, then 8 and 9. Entry 5 is never printed.
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[1]]);
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[2]]);
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[3]]);
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[4]]);

        // isPluginEnabled takes the plugin name stored in messages[5]. It is checked once here, so
        // this banner does not report a PlaceholderAPI that is enabled afterwards.
        if (Bukkit.getPluginManager().isPluginEnabled(messages[intConstants[5]])) {
            Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[6]]);
        } else {
            Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[7]]);
        }

        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[8]]);
        Bukkit.getConsoleSender().sendMessage(getUtils().getConsolePrefix() + messages[intConstants[9]]);

        // Starting
        getActionUtils().startSendAction();
        // The send and refresh loops start only after the command, listeners and onReload are in
        // place.
        getActionUtils().startRefreshAction();

        // Update Check
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
            @Override
            public void run() {
                // Runs on the main server thread 10 ticks after enable, which is half a second at
                // the normal 20 ticks per second.
                getUpdateUtils().checkVersions();
            }
        }, 10L);
        // Called directly on the enabling thread, so it runs before the delayed checkVersions
        // above.
        getUpdateUtils().run();

        new Metrics(this);
    }

    public ActionBarAPI getActionBarAPI() {
        return actionBarAPI;
    }

    static {
        // initIntConstants must run first. initMessages sizes and indexes its array through
        // intConstants, and with every slot still zero it would create a zero-length array and
        // fail on the first store.
        initIntConstants();
        initMessages();
    }

    private static void initIntConstants() {
        intConstants[0] = 0;
        intConstants[1] = 1;
        intConstants[2] = 2;
        intConstants[3] = 3;
        intConstants[4] = 4;
        intConstants[5] = 5;
        intConstants[6] = 6;
        intConstants[7] = 7;
        intConstants[8] = 8;
        intConstants[9] = 9;
        intConstants[10] = 10;
        intConstants[11] = 11;
        intConstants[12] = 12;
        intConstants[13] = 13;
        intConstants[14] = 14;
        intConstants[15] = 15;
        intConstants[16] = 16;
        intConstants[17] = 17;
        intConstants[18] = 18;
    }

    private static void initMessages() {
        // The length of 18 comes from intConstants[18], so the valid indexes are 0 to 17 and slot
        // 18 of intConstants is used only as this size.
        messages = new String[intConstants[18]];
        messages[intConstants[0]] = "§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■";
        messages[intConstants[1]] = "";
        messages[intConstants[2]] = "§aHeroAction is enabled!";
        messages[intConstants[3]] = "§7Author: §edraleRo";
        messages[intConstants[4]] = "";
        messages[intConstants[5]] = "PlaceholderAPI";
        messages[intConstants[6]] = "§aPlaceholderAPI hooked!";
        messages[intConstants[7]] = "§cPlaceholderAPI not found, its placeholders are off.";
        messages[intConstants[8]] = "";
        messages[intConstants[9]] = "§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■";
        messages[intConstants[10]] = "§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■";
        messages[intConstants[11]] = "";
        messages[intConstants[12]] = "§cHeroAction is disabled!";
        messages[intConstants[13]] = "§7Thanks for using it!";
        messages[intConstants[14]] = "";
        messages[intConstants[15]] = "§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■";
        messages[intConstants[16]] = "HeroAction";
        messages[intConstants[17]] = "Developer_API";
    }


    private void registerEvents() {
        PluginManager pluginManager = Bukkit.getPluginManager();
        // Both listeners are registered with this plugin as owner, so Bukkit drops them when the
        // plugin is disabled. onEnable constructs them before this call, since registering a null
        // listener would fail.
        pluginManager.registerEvents(getBasicListener(), this);
        pluginManager.registerEvents(getCommandListener(), this);
    }

    public ConfigManager_Messages getConfigManager_messages() {
        return configManager_messages;
    }
}
