package cz.draleRo.HeroAction;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// Each test: the stand-in server in process with Main enabled from the classpath, and the updater's version file
// served on 127.0.0.1.
abstract class PluginTest {
    static final String PREFIX = "§8[§2§lHeroAction§8]§r ";
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static final String base;
    /**
     * Written by the tests and read on the HTTP server's own thread, hence volatile.
     */
    static volatile String versionFile;

    static {
        try {
            // Port 0 lets the system pick a free port, which is read back below to build base.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                requests.add(exchange.getRequestURI().getPath());
                // Any path ending in .jar gets the fixed body "new jar"; every other path gets the
                // current version file.
                byte[] body = (exchange.getRequestURI().getPath().endsWith(".jar") ? "new jar" : versionFile)
                        .getBytes(StandardCharsets.UTF_8);
                // Only /missing.jar answers 404, though it still sends a body.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing.jar") ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.start();
            base = "http://127.0.0.1:" + http.getAddress().getPort();
            System.setProperty("HeroAction.versionURL", base + "/version.txt");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @TempDir
    File folder;
    final List<String> lines = new CopyOnWriteArrayList<>();
    StandInServer server;
    Main main;

    @BeforeEach
    void enable() throws Exception {
        // The version file is static, so it is reset here in case an earlier test left 2.0 being
        // served.
        serve("1.0");
        server = new StandInServer(lines::add);
        main = (Main) server.enable(getClass().getClassLoader(), folder);
    }

    // an update check still running would otherwise meet the next test's server
    @AfterEach
    void awaitAsync() throws Exception {
        server.getScheduler().awaitAsync();
    }

    static void serve(String version) {
        // Produces three lines, for example "Version: 2.0", a download URL for that version's jar
        // on the local server, and a news line.
        versionFile = "Version: " + version + "\nDownload: " + base + "/HeroAction-" + version + ".jar\nNews: &aFaster messages";
    }

    void run(String... typed) {
        for (String line : typed) {
            server.handle(line);
        }
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    boolean printed(String text) {
        // Matches a substring of any captured line, whether it came from the console or a player.
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    List<String> bars(String player) {
        // Keeps the "[name action bar] " tag on each entry, so assertions compare whole lines.
        return lines.stream().filter(line -> line.startsWith("[" + player + " action bar] ")).collect(Collectors.toList());
    }
}
