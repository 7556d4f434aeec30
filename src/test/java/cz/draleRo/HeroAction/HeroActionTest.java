package cz.draleRo.HeroAction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.draleRo.HeroAction.Utils.ActionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class HeroActionTest extends PluginTest {

    /**
     * Rewrites one file in the plug-in's data folder by plain text replacement. If from is not
     * found, the file is written back unchanged, so a wrong search string shows up only as a later
     * failed assertion.
     */
    private void edit(String file, String from, String to) throws IOException {
        Path path = new File(folder, "HeroAction/" + file).toPath();
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    @Test
    void enableWritesTheFilesAndDisableCancelsTheTasks() {
        // Enabling the plug-in must already have written all three files into the data folder.
        for (String file : List.of("config.yml", "messages.yml", "data.yml")) {
            assertTrue(new File(folder, "HeroAction/" + file).exists(), file);
        }
        assertTrue(printed("§aHeroAction is enabled!") && printed("§aPlaceholderAPI hooked!"));
        run("join Steve");
        AtomicInteger otherPluginRuns = new AtomicInteger();
        // The lambda acts as a second plug-in, since Plugin has only one method. Its task is due
        // every tick from the next one and must keep running after HeroAction is disabled.
        server.getScheduler().runTaskTimer(() -> null, otherPluginRuns::incrementAndGet, 1, 1);
        server.disable();
        ticks(40);
        assertTrue(printed("§cHeroAction is disabled!"));
        // Steve joined, but no tick ran before disable, so an empty list shows that no bar was
        // ever sent to him after HeroAction's tasks were cancelled.
        assertEquals(List.of(), bars("Steve"));
        // With delay 1 and period 1 the task runs once in each of the 40 ticks. A count of 40
        // therefore proves that disable cancelled only HeroAction's own tasks.
        assertEquals(40, otherPluginRuns.get());
    }

    @Test
    void rotationShowsEachMessageThenABlankBarAndPlaysTheSound() {
        main.getConfig().set("Messages.list", List.of("&aA", "&bB"));
        main.getConfig().set("Messages.show_time", 2);
        main.getConfig().set("Messages.time_between_messages", 1);
        run("join Steve");
        // 110 ticks is five and a half seconds at 20 ticks a second. With 2 seconds per message
        // and 1 between, that is long enough here for both messages and the return to the first.
        ticks(110);
        String sound = "[Steve sound] ENTITY_EXPERIENCE_ORB_PICKUP";
        // Only Steve's lines from the first A bar onward are compared, so console output and
        // anything sent before that point do not count. The §f bar is the blank one shown between
        // messages, and the sound line comes right after each message bar.
        assertEquals(List.of("[Steve action bar] §aA", sound, "[Steve action bar] §f", "[Steve action bar] §bB", sound,
                "[Steve action bar] §f", "[Steve action bar] §aA"), lines.subList(lines.indexOf("[Steve action bar] §aA"), lines.size())
                .stream().filter(line -> line.startsWith("[Steve")).toList());
    }

    @Test
    void randomNeverRepeatsAMessageAndBypassTakesThePlayerOut() {
        main.getConfig().set("Messages.list", List.of("&aA", "&bB"));
        main.getConfig().set("Messages.random", true);
        main.getConfig().set("Messages.show_time", 1);
        main.getConfig().set("Messages.time_between_messages", 0);
        main.getConfig().set("Messages.sound", "NONE");
        main.getConfig().set("Messages.bypass", true);
        run("perm Alex HeroAction.bypass", "join Alex", "join Steve");
        // One tick lets the rotation give Steve a message index before the loop reads it.
        ticks(1);
        for (int second = 0; second < 10; second++) {
            // getMessage maps a player's name to the index of the message being shown. With two
            // messages, one second each and no gap, the index must differ after every 20 ticks.
            int shown = main.getActionUtils().getMessage().get("Steve");
            ticks(20);
            assertNotEquals(shown, main.getActionUtils().getMessage().get("Steve"));
        }
        // With the sound set to NONE, no sound line may appear at all.
        assertFalse(printed("sound]"));
        // With Messages.bypass on, a player holding HeroAction.bypass is kept out of the scheduler
        // set.
        assertFalse(main.getActionUtils().getScheduler().contains("Alex"));
    }

    @Test
    void placeholdersAreFilledIn() {
        run("join Steve nether", "health Steve 13", "food Steve 7");
        Player steve = server.getPlayers().get("Steve");
        ActionUtils actions = main.getActionUtils();
        // Health 13 on the 20-point scale gives six full red hearts, one gold half heart and three
        // grey hearts. Food 7 gives three gold squares and seven grey ones, so the odd point of
        // food shows no half mark. 1/20 is the one online player against the server's maximum,
        // %player_name% is filled in by the PlaceholderAPI stub, and &a becomes §a.
        assertEquals("Steve nether 1/20 " + "§c❤".repeat(6) + "§6❤" + "§7❤".repeat(3) + " " + "§6■".repeat(3) + "§7■".repeat(7)
                + " Steve §a", actions.formatText(steve, "%player% %world% %online%/%max_players% %health% %food% %player_name% &a"));
        // %rainbow% gives a single colour code from a fixed set, so only its shape is checked.
        assertTrue(actions.formatText(steve, "%rainbow%").matches("§[abcde6]"));
        // Date, time and memory change from run to run, so only their formats are checked:
        // day.month.year, hours:minutes:seconds, and whole megabytes.
        assertTrue(actions.formatText(steve, "%date% %time% %used_memory%").matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d \\d+ MB"));
    }

    @Test
    void onlyInCustomWorldsFollowsJoinWorldChangeAndQuit() {
        main.getConfig().set("Messages.only_in_custom_worlds", true);
        ActionUtils actions = main.getActionUtils();
        run("join Alex nether", "join Steve");
        // According to these assertions, the default world and world_nether count as custom worlds
        // and nether does not. A player joining in nether is therefore left out of the scheduler
        // until they move.
        assertFalse(actions.getScheduler().contains("Alex"));
        assertTrue(actions.getScheduler().contains("Steve"));
        run("world Alex world_nether");
        assertTrue(actions.getScheduler().contains("Alex"));
        run("world Alex nether", "quit Steve");
        assertFalse(actions.getScheduler().contains("Alex"));
        // Quitting removes the player both from the scheduler set and from the message map.
        assertFalse(actions.getScheduler().contains("Steve") || actions.getMessage().containsKey("Steve"));
    }

    @Test
    void reloadReadsBothFilesAgainAndRestartsTheRotation() throws IOException {
        run("join Steve");
        ticks(2);
        // Changes the default welcome text in config.yml and the prefix in messages.yml, so the
        // output shows that each file was read again.
        edit("config.yml", "&aWelcome, &e%player%&a!", "&cReloaded");
        edit("messages.yml", "&8[&2&lHeroAction&8]&r", "&9[Test]");
        run("heroaction reload");
        ticks(2);
        assertTrue(printed("§9[Test] §aconfig.yml and messages.yml are reloaded!"));
        // Index 1 is the first bar after the reload. The rotation restarts with the edited text
        // instead of finishing the old message.
        assertEquals("[Steve action bar] §cReloaded", bars("Steve").get(1));
    }

    @Test
    void aPlayerWithoutThePermissionIsRefused() {
        run("join Steve", "chat Steve /heroaction reload", "chat Steve /heroaction update", "chat Steve /heroaction broadcast 3 Hi");
        // Each of the three subcommands gives the same refusal once, so the count must be exactly
        // three.
        assertEquals(3, lines.stream().filter(line -> line.equals("[Steve] " + PREFIX + "§cYou don't have permission to do that!")).count());
    }

    @Test
    void broadcastShowsTheMessageForItsSecondsThenTheRotation() {
        run("join Steve");
        ticks(1);
        // The first command lacks the message and the second has a seconds value that is not a
        // number. Only the third is shown.
        run("heroaction broadcast 3", "heroaction broadcast x Hi", "heroaction broadcast 3 &eHello %player%");
        assertTrue(printed(PREFIX + "§cUsage: /heroaction broadcast <seconds> <message>") && printed(PREFIX + "§cx is not a number!"));
        // The confirmation echoes the raw message with %player% still unfilled, while each
        // player's bar gets it filled in.
        assertTrue(printed(PREFIX + "§aBroadcast §r§eHello %player% §ais shown for §e3 §aseconds!"));
        ticks(60);
        assertEquals("[Steve action bar] §eHello Steve", bars("Steve").get(bars("Steve").size() - 1));
        ticks(25);
        // At 60 ticks the three-second broadcast is still the last bar sent. After 25 more ticks
        // another bar must have followed it.
        assertNotEquals("[Steve action bar] §eHello Steve", bars("Steve").get(bars("Steve").size() - 1));
    }

    @Test
    void afterABroadcastTheRotationComesBackOutsideCustomWorldsOnlyWhenUnrestricted() {
        run("join Alex nether");
        ticks(1);
        run("heroaction broadcast 1 Hi");
        ticks(60);
        assertTrue(main.getActionUtils().getScheduler().contains("Alex"));
        // The broadcast bar carries a leading §f because the message set no colour of its own. The
        // welcome bar before and after shows that Alex's rotation stopped for the broadcast and
        // then resumed.
        assertEquals(List.of("[Alex action bar] §aWelcome, §eAlex§a!", "[Alex action bar] §fHi", "[Alex action bar] §aWelcome, §eAlex§a!"), bars("Alex"));
        main.getConfig().set("Messages.only_in_custom_worlds", true);
        run("heroaction broadcast 1 Hi");
        ticks(60);
        // With the restriction on, the end of the broadcast does not put Alex back, since Alex
        // stands in nether.
        assertFalse(main.getActionUtils().getScheduler().contains("Alex"));
    }

    @Test
    void toggleTurnsMessagesOffAndOnAndKeepsThemInDataYml() throws Exception {
        Path data = new File(folder, "HeroAction/data.yml").toPath();
        run("join Steve", "chat Steve /heroaction toggle");
        ticks(40);
        assertTrue(printed("[Steve] " + PREFIX + "§cYour action-bar messages are off!"));
        assertEquals(List.of(), bars("Steve"));
        // The toggle is written to data.yml straight away, before any restart.
        assertTrue(Files.readString(data).contains("Steve"));
        // Lets any pending async task of this server finish before a second server is enabled on
        // the same folder.
        awaitAsync();
        // A separate server reading the same folder has only data.yml to go on, which shows that
        // the toggle survives a restart.
        assertTrue(((Main) new StandInServer(lines::add).enable(getClass().getClassLoader(), folder)).getUtils().isIgnoringMessages("Steve"));

        // Replaces server and main with fresh ones on the same folder, so Steve has to join again.
        enable();
        run("join Steve", "chat Steve /heroaction toggle");
        ticks(2);
        assertTrue(printed("[Steve] " + PREFIX + "§aYour action-bar messages are on again!"));
        assertFalse(Files.readString(data).contains("Steve"));
        // Two ticks after switching back on, exactly one bar has been sent.
        assertEquals(1, bars("Steve").size());

        main.getConfig().set("Messages.toggleable_messages", false);
        run("chat Steve /heroaction toggle", "heroaction toggle");
        // The player's refusal and the console's refusal are checked separately.
        assertTrue(printed("[Steve] " + PREFIX + "§cTurning the messages off is not allowed on this server!"));
        assertTrue(printed(PREFIX + "§cOnly players can use this command!"));
    }

    @Test
    void noArgumentsShowsTheHelpToTheConsoleAndToAPlayer() {
        run("heroaction", "join Steve", "chat Steve /heroaction");
        // Lines sent to the console carry no player tag and no plug-in prefix, so an exact match
        // works here.
        assertTrue(lines.contains("§a/heroaction broadcast <seconds> <message> §8- §7shows a message in everyone's action bar"));
        assertTrue(lines.contains("[Steve] §a/heroaction toggle §8- §7turns your messages off or on"));
    }

    @Test
    void developerApiFollowsItsConfigSwitch() {
        assertNotNull(main.getApi());
        assertFalse(main.isDeveloperAPIEnabled());
        main.getConfig().set("Developer_API", true);
        // The switch is read from the live configuration, so setting it in memory takes effect
        // without a reload.
        assertTrue(main.isDeveloperAPIEnabled());
    }
}
