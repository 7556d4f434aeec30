/*
 * Checks the update flow against the local HTTP server from PluginTest. It covers the startup
 * version check and its console banner, the join notice for players holding HeroAction.notice, and
 * the update command. For the update command, the plug-in's classes are packed into a real jar so
 * the download has a plug-in file to overwrite. Tests change the served version with serve or by
 * writing versionFile directly, then wait on the scheduler's async thread before asserting.
 */
package cz.draleRo.HeroAction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class UpdateTest extends PluginTest {

    private void startupCheck() throws Exception {
        // Eleven ticks are enough here for the startup check to be handed to the async thread.
        // awaitAsync then waits until it has printed its result.
        ticks(11);
        server.getScheduler().awaitAsync();
    }

    @Test
    void startupCheckPrintsTheOldOrTheLatestVersionBanner() throws Exception {
        startupCheck();
        assertTrue(printed("§a✔ YOU ARE USING LATEST VERSION! §e(1.0)"));
        assertFalse(main.getUpdateUtils().isFoundUpdate());
        serve("2.0");
        // Runs the check again directly, now against version 2.0.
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
        // The join notice is delayed, so the test ticks past it before looking.
        ticks(11);
        assertTrue(printed("[Steve] " + PREFIX + "§cYou are using an old version! §e(1.0)"));
        assertTrue(printed("[Steve] " + PREFIX + "§aNew version: §e(2.0)"));
        assertTrue(printed("§eUpdate plugin using: §f§a/heroaction update [click: /heroaction update]"));
        assertTrue(printed("[Steve] " + PREFIX + "§bNews: §aFaster messages"));
        // Alex lacks the notice permission and must receive no line at all.
        assertFalse(printed("[Alex] "));
    }

    // Main as the runner loads it, from a plug-in jar in the plugins folder: its own classes from the jar first
    private File enableFromJar() throws Exception {
        // Stops the first server's tasks before a second server is started on the same folder.
        server.disable();
        // The directory or jar the compiled Main was loaded from, walked below to pack every class
        // file.
        Path classes = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = new File(folder, "HeroAction.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Jar entry names take paths relative to the classes root and always use '/' as
                // the separator.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
            }
        }
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    // Test classes in the same package are not in the jar, so the resource check
                    // sends them to the parent instead.
                    if (loaded == null && name.startsWith("cz.draleRo.HeroAction.") && findResource(name.replace('.', '/') + ".class") != null) {
                        loaded = findClass(name);
                    }
                    return loaded != null ? loaded : super.loadClass(name, resolve);
                }
            }
        };
        server = new StandInServer(lines::add);
        server.enable(loader, folder);
        return jar;
    }

    // the failed download prints its stack trace
    @Test
    void updateDownloadsTheNewJarOverThePluginJarOnlyWhenNewerAndOnlyOnce() throws Exception {
        File jar = enableFromJar();
        // Kept to prove the failed download below leaves the jar untouched.
        byte[] plugin = Files.readAllBytes(jar.toPath());
        run("heroaction update");
        assertTrue(printed("§aNo update found, you are using the latest version!"));
        // Version 2.0 counts as an update, but its download link gets a 404 from the server.
        versionFile = "Version: 2.0\nDownload: " + base + "/missing.jar";
        run("heroaction update");
        assertTrue(printed("§cThe update could not be downloaded, check the console!"));
        assertArrayEquals(plugin, Files.readAllBytes(jar.toPath()));
        serve("2.0");
        run("heroaction update");
        // The file is fetched only once a newer version is served.
        assertTrue(requests.contains("/HeroAction-2.0.jar"));
        assertEquals("new jar", Files.readString(jar.toPath()));
        assertTrue(printed("§aThe update is downloaded! Reload the server to use it."));
        run("perm Steve HeroAction.update", "join Steve", "chat Steve /heroaction update");
        // Once the update is downloaded, running the command again offers a reload instead of a
        // second download.
        assertTrue(printed("[Steve] §f§eThe update is already downloaded! §7Click to reload the server. [click: /reload]"));
    }
}
