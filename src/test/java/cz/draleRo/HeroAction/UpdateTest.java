package cz.draleRo.HeroAction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateTest extends PluginTest {

    private void startupCheck() throws Exception {
        ticks(11);
        server.getScheduler().awaitAsync();
    }

    @Test
    void startupCheckPrintsTheOldOrTheLatestVersionBanner() throws Exception {
        startupCheck();
        assertTrue(printed("§a✔ YOU ARE USING LATEST VERSION! §e(1.0)"));
        assertFalse(main.getUpdateUtils().isFoundUpdate());
        serve("2.0");
        main.getUpdateUtils().checkVersions();
        server.getScheduler().awaitAsync();
        assertTrue(printed("§cYOU ARE USING OLD VERSION! §e(1.0)") && printed("§aNEW VERSION: §e2.0"));
        assertTrue(main.getUpdateUtils().isFoundUpdate());
    }

    @Test
    void onJoinOnlyAPlayerWithTheNoticePermissionIsToldOfTheUpdate() throws Exception {
        serve("2.0");
        startupCheck();
        run("perm Steve HeroAction.notice", "join Steve", "join Alex");
        ticks(11);
        assertTrue(printed("[Steve] " + PREFIX + "§cYou are using an old version! §e(1.0)"));
        assertTrue(printed("[Steve] " + PREFIX + "§aNew version: §e(2.0)"));
        assertTrue(printed("§eUpdate plugin using: §f§a/heroaction update [click: /heroaction update]"));
        assertTrue(printed("[Steve] " + PREFIX + "§bNews: §aFaster messages"));
        assertFalse(printed("[Alex] "));
    }

    // Main runs from target/classes here, so the download finds no jar to replace (its stack trace is expected)
    @Test
    void updateDownloadsTheNewJarOnlyWhenNewerAndOnlyOnce() {
        run("heroaction update");
        assertTrue(printed("§aNo update found, you are using the latest version!"));
        serve("2.0");
        run("heroaction update");
        assertTrue(requests.contains("/HeroAction-2.0.jar"));
        assertTrue(printed("§aThe update is downloaded! Reload the server to use it."));
        run("perm Steve HeroAction.update", "join Steve", "chat Steve /heroaction update");
        assertTrue(printed("[Steve] §f§eThe update is already downloaded! §7Click to reload the server. [click: /reload]"));
    }
}
