/*
 * Compares the installed plugin version with a remote plain-text file of "Key: value" lines, and
 * reads its download link and news text. Each lookup reopens the URL, scans lines in order and
 * takes the part after ": " from lines containing its keyword. checkVersions prints a console
 * report off the main thread and sets foundUpdate when the remote number is higher. run, only once
 * that flag is set, starts a ten-minute timer that polls needUpdate, cancels itself on a newer
 * version and prints the report again. initFlags fixes the constants read through flags.
 */
package cz.draleRo.HeroAction.Utils;

import cz.draleRo.HeroAction.Main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitTask;

public class UpdateUtils {
    /**
     * Written by checkVersions' async task and by needUpdate; run reads it to decide whether to
     * start polling.
     */
    private boolean foundUpdate = false;
    private Main main;
    /**
     * Kept in a field so the timer's own task can cancel it.
     */
    private BukkitTask scheduler_id;
    /**
     * After initFlags, flags[0] is 0 and flags[1] is 1. Index 1 picks the value of a "Key: value"
     * split, and flags[1] != 0 serves as true.
     */
    private static int[] flags;
    static {
        initFlags();
    }
    // The version file ("Version: x", "Download: url", "News: text"); -DHeroAction.versionURL=... points it elsewhere
    private static String getVersionURL() {
        return System.getProperty("HeroAction.versionURL", "https://pastebin.com/raw/2CtbFx62");
    }

    public boolean isFoundUpdate() {
        return foundUpdate;
    }

    public void checkVersions() {
        // Runs on a Bukkit async worker, so the network read does not block the server thread; the
        // console messages are also sent from that worker.
        Bukkit.getScheduler().runTaskAsynchronously(this.main, () -> {
            try {
                URL rawLink = new URL(getVersionURL());

                BufferedReader in = new BufferedReader(new InputStreamReader(rawLink.openStream()));

                String inputLine;
                while (isNotNull((inputLine = in.readLine())))
                {
                    String[] onlyVersion = inputLine.split(": ");
                    PluginManager pluginMgr = Bukkit.getPluginManager();
                    Plugin plugin = pluginMgr.getPlugin("HeroAction");
                    PluginDescriptionFile pluginDescriptionFile = plugin.getDescription();
                    // Only lines containing "Version" are acted on, and each such line produces
                    // its own banner.
                    if (inputLine.contains("Version"))
                    {
                        // For "Version: 2.3" the split gives ["Version", "2.3"], so index 1 yields
                        // 2.3; the installed version comes from the plugin's description.
                        double latestVersion = Double.parseDouble(onlyVersion[flags[1]]);
                        double ourVersion = Double.parseDouble(pluginDescriptionFile.getVersion());
                        // compareDoubles returns -1 only when ours is lower, e.g. 2.1 against 2.3,
                        // which selects the outdated banner; equal or higher versions print the
                        // latest-version banner.
                        if (isNegative(compareDoubles(ourVersion, latestVersion)))
                        {
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■");
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "");
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "§cYOU ARE USING OLD VERSION! §e(" + ourVersion + ")");
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "§aNEW VERSION: §e" + latestVersion);
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "");
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "§bPlease update plugin to the latest version!");
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "§eUpdate plugin using: §a/HeroAction update");
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "");
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■");
                            // flags[1] is 1, so this sets foundUpdate to true.
                            foundUpdate = (flags[1] != 0);
                        }
                        else
                        {
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■");
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "");
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "§a✔ YOU ARE USING LATEST VERSION! §e(" + ourVersion + ")");
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "");
                            Bukkit.getConsoleSender().sendMessage(main.getUtils().getConsolePrefix() + "§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■");
                        }
                    }
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns the link after ": " on the first line containing "Download", or null when there is
     * none or reading fails. A malformed link throws MalformedURLException, which is an
     * IOException, so it also ends in the catch and yields null.
     */
    public URL getDownloadURL() {
            try {
                URL rawLink = new URL(getVersionURL());

                BufferedReader in = new BufferedReader(new InputStreamReader(rawLink.openStream()));

                String inputLine;
                while (isNotNull((inputLine = in.readLine())))
                {
                    String[] filteredStrings = inputLine.split(": ");
                    if (inputLine.contains("Download"))
                    {
                        return new URL(filteredStrings[flags[1]]);
                    }
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return null;
    }

    public void run() {
        // With foundUpdate false nothing is scheduled.
        if (foundUpdate) {
            // check every 12000 ticks (10 minutes)
            scheduler_id = Bukkit.getScheduler().runTaskTimer(main, () -> {
                        // runTaskTimer runs this task on the main server thread, so needUpdate's
                        // network read happens there.
                        if (needUpdate()) {
                            foundUpdate = (flags[1] != 0);
                            // The timer stops at the first detection and checkVersions repeats the
                            // console report; nothing here restarts the timer.
                            scheduler_id.cancel();
                            checkVersions();
                        }
            }, 12000L, 12000L);
        }
    }

    public UpdateUtils(Main plugin) {
        main = plugin;
    }

    private static boolean isNonZero(int i) {
        return i != 0;
    }

    /**
     * Returns the value from the first line containing "News", or the same fallback text both when
     * no such line exists and when reading fails.
     */
    public String getNews() {
        try {
            URL rawLink = new URL(getVersionURL());

            BufferedReader in = new BufferedReader(new InputStreamReader(rawLink.openStream()));

            String inputLine;
            while (isNotNull((inputLine = in.readLine())))
            {
                String[] filteredStrings = inputLine.split(": ");
                if (inputLine.contains("News"))
                {
                    String news = filteredStrings[flags[1]];
                    // Converts & into the § sign that Minecraft text uses for colour codes, so
                    // "&aHello" shows as green.
                    news = news.replace("&", "§");
                    return news;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "Can't get news, check console!";
        }
        return "Can't get news, check console!";
    }

    /**
     * Performs the same comparison as checkVersions but without console output. It returns true,
     * and sets foundUpdate, at the first Version line holding a higher number; otherwise it
     * returns false.
     */
    public boolean needUpdate() {
        try {
            URL rawLink = new URL(getVersionURL());
            BufferedReader in = new BufferedReader(new InputStreamReader(rawLink.openStream()));
            String inputLine;
            while (isNotNull((inputLine = in.readLine())))
            {
                String[] onlyVersion = inputLine.split(": ");
                PluginManager pluginMgr = Bukkit.getPluginManager();
                Plugin plugin = pluginMgr.getPlugin("HeroAction");
                PluginDescriptionFile pluginDescriptionFile = plugin.getDescription();
                if (inputLine.contains("Version"))
                {
                    double latestVersion = Double.parseDouble(onlyVersion[flags[1]]);
                    double ourVersion = Double.parseDouble(pluginDescriptionFile.getVersion());
                    // compareValues is the same three-way comparison as compareDoubles.
                    if (isNegative(compareValues(ourVersion, latestVersion)))
                    {
                        in.close();
                        foundUpdate = (flags[1] != 0);
                        return (flags[1] != 0);
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            // flags[0] is 0, so a read error and a missing or non-newer version both return false.
            return flags[0] != 0;
        }
        return flags[0] != 0;
    }

    /**
     * Returns -1, 0 or 1 as d is below, equal to or above d2.
     */
    private static int compareDoubles(double d, double d2) {
        return ((d < d2) ? -1 :
                ((d == d2) ? 0 : 1));
    }

    private static int compareValues(double d, double d2) {
        return ((d < d2) ? -1 :
                ((d == d2) ? 0 : 1));
    }

    private static boolean isNotNull(Object o) {
        return o != null;
    }

    /**
     * Returns the unparsed text after ": " on the first line containing "Version", or null if
     * there is none or the read fails.
     */
    public String getLatestVersion() {
        try {
            URL rawLink = new URL(getVersionURL());

            BufferedReader in = new BufferedReader(new InputStreamReader(rawLink.openStream()));

            String inputLine;
            while (isNotNull((inputLine = in.readLine())))
            {
                String[] filteredStrings = inputLine.split(": ");
                if (inputLine.contains("Version"))
                {
                    return filteredStrings[flags[1]];
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isNegative(int i) {
        return i < 0;
    }

    private static void initFlags() {
        flags = new int[2];
        // "   ".length() is 3 and -" ".length() is -1, so this is 3 & (3 ^ -1) = 3 & ~3 = 0.
        flags[0] = "   ".length() & ("   ".length() ^ -" ".length());
        // Equals 1: the value index for every split above and the source of each true result.
        flags[1] = " ".length();
    }

}
