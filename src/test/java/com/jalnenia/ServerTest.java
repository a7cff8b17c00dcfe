package com.jalnenia;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.ChatColor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StPlayer;
import standin.StServer;

/** Boots the stand-in server, loads the plug-in from its plugin.yml as a server does and lets an op player join. */
public abstract class ServerTest {
    @TempDir
    protected Path dir;
    protected StServer server;
    protected JalneNia plugin;
    protected StPlayer player;

    @BeforeEach
    void boot() throws Exception {
        server = new StServer(dir.toFile());
        beforePlugin();
        plugin = (JalneNia) server.loadPlugin(getClass().getClassLoader());
        server.enable(plugin);
        player = server.join("Steve", true);
        server.tick(1);
    }

    /** Hook for tests that enable other plug-ins (WorldGuard, GriefPrevention) first. */
    protected void beforePlugin() {
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Types a command as the player, lets a tick pass and returns the lines the player got, colours stripped. */
    protected List<String> run(StPlayer who, String command) {
        int from = who.messages().size();
        server.dispatch(who, command.startsWith("/") ? command.substring(1) : command);
        server.tick(1);
        return since(who, from);
    }

    protected List<String> run(String command) {
        return run(player, command);
    }

    /** The player's lines from index from on, colours stripped. */
    protected static List<String> since(StPlayer who, int from) {
        List<String> out = new ArrayList<>();
        synchronized (who.messages()) {
            for (String m : who.messages().subList(from, who.messages().size())) out.add(ChatColor.stripColor(m));
        }
        return out;
    }
}
