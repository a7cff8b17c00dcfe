/*
 * Tests the gun statistics feature end to end: real shots and deaths, or gun events fired
 * directly, update per-player counters that /stats prints, and those counters must survive a
 * server restart through the database. The stats helper sends the command, waits for the
 * asynchronous load, then runs one tick before collecting replies, because the result only reaches
 * the player on the main thread. Every assertion reads only the messages sent after the command,
 * so earlier chat lines cannot match by accident.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalnenia.events.GunHitEvent;
import com.jalnenia.events.GunKillEvent;
import com.jalnenia.events.GunShootEvent;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;
import standin.StPlayer;
import standin.StServer;

class StatsTest extends ServerTest {
    /** The lines after /stats [name] once the async load has come back to the main thread. */
    private String stats(StPlayer who, String line) {
        // Only messages with an index from here on are returned, so output from setup steps is
        // never mixed in.
        int from = who.messages().size();
        server.dispatch(who, line);
        // The order matters: the async work must finish before the tick that delivers its result,
        // or the returned text would be empty.
        server.awaitAsync();
        server.tick(1);
        return String.join("\n", since(who, from));
    }

    @Test
    void ownStatsCountARealShotKillAndADeath() {
        Zombie zombie = server.getMainWorld().spawn(new Location(server.getMainWorld(), 0.5, 0, 4.5), Zombie.class);
        run("/gun awm");
        player.rightClick(null, null);
        player.setHealth(0);
        server.tick(1);
        assertTrue(zombie.isDead());
        // One AWM shot kills the zombie and the player then dies, so 1 kill / 1 death gives 1.00
        // and 1 hit of 1 shot gives 100.0%.
        assertTrue(stats(player, "stats").contains("Statistics for Steve\n - Kills: 1\n - Deaths: 1\n - K/D Ratio: 1.00\n"
                + " - Shots Fired: 1\n - Accuracy: 100.0%"));
    }

    @Test
    void offlineStatsAreReadFromTheDatabaseAfterARestart() throws Exception {
        GunType shotgun = plugin.getGun("mosberg");
        server.callEvent(new GunShootEvent(player, shotgun, 6));
        server.callEvent(new GunHitEvent(player, null, shotgun, 3, false));
        // A fresh server on the same data directory has nothing in memory, so Steve's numbers can
        // only come from the database; 12.5% of 8 shots means one counted hit.
        server.stop();
        server = new StServer(dir.toFile());
        server.enable(server.loadPlugin(getClass().getClassLoader()));
        StPlayer alex = server.join("Alex", false);
        server.tick(1);
        assertTrue(stats(alex, "stats Steve").endsWith("Statistics for Steve\n - Kills: 0\n - Deaths: 0\n - K/D Ratio: 0.00\n"
                + " - Shots Fired: 8\n - Accuracy: 12.5%\n" + "-".repeat(50)));
        // An unknown name prints the search notice and then the never-played reply, and nothing
        // else.
        assertEquals(List.of("Searching database for offline player Nobody...", "Player Nobody has never played on this server."),
                List.of(stats(alex, "stats Nobody").split("\n")));
    }

    @Test
    void autosaveWritesTheCountsEveryFiveMinutes() {
        server.callEvent(new GunShootEvent(player, plugin.getGun("awm"), 5));
        // A separate DAO reads the database directly, so it sees only what the autosave has
        // written.
        com.jalnenia.stats.StatsDAO dao = new com.jalnenia.stats.StatsDAO(plugin);
        dao.init();
        // This brings the server to tick 5999, one short of 6000 ticks (five minutes at 20 ticks
        // per second), so nothing is saved yet.
        server.tick((int) (5999 - server.getTick()));
        assertEquals(0, dao.loadStats(player.getUniqueId(), "Steve").getShotsFired());
        server.tick(1);
        assertEquals(1, dao.loadStats(player.getUniqueId(), "Steve").getShotsFired());
    }

    @Test
    void kdWithoutDeathsIsTheKillsAndAccuracyWithoutShotsIsZero() {
        server.callEvent(new GunKillEvent(player, null, plugin.getGun("awm")));
        server.callEvent(new GunKillEvent(player, null, plugin.getGun("awm")));
        // With zero deaths the ratio is the kill count (2.00), and with zero shots the accuracy is
        // reported as 0.0%.
        assertTrue(stats(player, "stats").contains(" - K/D Ratio: 2.00\n - Shots Fired: 0\n - Accuracy: 0.0%"));
    }
}
