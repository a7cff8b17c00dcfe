/*
 * Loads and upserts one player_stats row per player UUID. init must run first: it makes sure the
 * data folder exists, sets the JDBC url, loads the SQLite driver and creates the table. loadStats
 * and saveStats then read and write single rows through that url. Failures are logged rather than
 * thrown, so callers carry on.
 */
package com.jalnenia.stats;

import com.jalnenia.JalneNia;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Stores PlayerStats in an SQLite file (stats.db) in the plugin's data folder. Each call opens its
 * own connection, and calls are synchronized so async loads and saves do not run into each other.
 */
public class StatsDAO {

    private final JalneNia plugin;
    /**
     * Null until init runs, so init must come before any load or save.
     */
    private String url;

    public StatsDAO(JalneNia plugin) {
        this.plugin = plugin;
    }

    public synchronized void init() {
        File folder = plugin.getDataFolder();
        // A failed mkdirs is only logged; the url is still built and any later connection failure
        // is logged where it happens.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().severe("Could not create data folder " + folder);
        }
        url = "jdbc:sqlite:" + new File(folder, "stats.db").getAbsolutePath();
        try {
            // Loads the driver class so DriverManager can match the jdbc:sqlite url; if it is
            // missing, the connections below fail with SQLException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            plugin.getLogger().log(Level.SEVERE, "SQLite JDBC driver not found", e);
        }
        try (Connection conn = DriverManager.getConnection(url);
             Statement st = conn.createStatement()) {
            // IF NOT EXISTS lets init run on every start without touching an existing table; the
            // NOT NULL DEFAULT 0 counters keep rows that lack values at zero.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS player_stats ("
                    + "uuid TEXT PRIMARY KEY, username TEXT, kills INTEGER NOT NULL DEFAULT 0, "
                    + "deaths INTEGER NOT NULL DEFAULT 0, shots_fired INTEGER NOT NULL DEFAULT 0, "
                    + "shots_hit INTEGER NOT NULL DEFAULT 0)");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not create the stats table", e);
        }
    }

    /**
     * Returns the stored row, or zeroed stats under the given name when there is none. Returns
     * null if the database cannot be read, so zeros never overwrite stored stats.
     */
    public synchronized PlayerStats loadStats(UUID uuid, String name) {
        try (Connection conn = DriverManager.getConnection(url);
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT username, kills, deaths, shots_fired, shots_hit FROM player_stats WHERE uuid = ?")) {
            // The UUID is stored in its string form, matching what saveStats writes.
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new PlayerStats(uuid, rs.getString("username"), rs.getInt("kills"),
                            rs.getInt("deaths"), rs.getInt("shots_fired"), rs.getInt("shots_hit"));
                }
            }
            // No row yet: fresh zeroed stats under the caller's name. Nothing is written until
            // saveStats is called.
            return new PlayerStats(uuid, name, 0, 0, 0, 0);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not load stats for " + uuid, e);
            return null;
        }
    }

    public synchronized void saveStats(PlayerStats stats) {
        // ON CONFLICT(uuid) turns a second save of the same player into an update of the existing
        // row, so each UUID keeps a single row.
        try (Connection conn = DriverManager.getConnection(url);
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO player_stats (uuid, username, kills, deaths, shots_fired, shots_hit) "
                     + "VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT(uuid) DO UPDATE SET "
                     + "username = excluded.username, kills = excluded.kills, deaths = excluded.deaths, "
                     + "shots_fired = excluded.shots_fired, shots_hit = excluded.shots_hit")) {
            // Holds the PlayerStats monitor, the same lock its synchronized methods use, across
            // all six reads so the row is one consistent snapshot and no counter changes partway
            // through.
            synchronized (stats) {
                ps.setString(1, stats.getUuid().toString());
                ps.setString(2, stats.getUsername());
                ps.setInt(3, stats.getKills());
                ps.setInt(4, stats.getDeaths());
                ps.setInt(5, stats.getShotsFired());
                ps.setInt(6, stats.getShotsHit());
            }
            // Runs outside the stats lock, so counter updates are not held up while SQLite writes.
            ps.executeUpdate();
        } catch (SQLException e) {
            // Logged only; the in-memory stats are left as they were.
            plugin.getLogger().log(Level.SEVERE, "Could not save stats for " + stats.getUuid(), e);
        }
    }
}
