/*
 * Keeps per-player gun and death statistics in a UUID-keyed cache. StatsDAO loads them off the
 * main thread on join, and they are written back on quit, on a five-minute async timer and through
 * saveAll. The listener methods change counters only for cached players, so events that fire
 * before the async load finishes are not counted. init prepares the DAO, loads players who are
 * already online and starts the timer.
 */
package com.jalnenia.stats;

import com.jalnenia.JalneNia;
import com.jalnenia.events.GunHitEvent;
import com.jalnenia.events.GunKillEvent;
import com.jalnenia.events.GunShootEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class StatsManager implements Listener {

    private final JalneNia plugin;
    private final StatsDAO dao;
    // Cache: player UUID → PlayerStats
    private final Map<UUID, PlayerStats> cache = new ConcurrentHashMap<>();
    // Stats of players who quit, kept until their async save is written, so a quick rejoin does not read the old row
    private final Map<UUID, PlayerStats> saving = new ConcurrentHashMap<>();

    public StatsManager(JalneNia plugin) {
        this.plugin = plugin;
        this.dao = new StatsDAO(plugin);
    }

    public void init() {
        dao.init();
        // Load stats for players already online
        for (Player p : Bukkit.getOnlinePlayers()) {
            loadPlayer(p);
        }
        // Auto-save every 6000 ticks (5 minutes)
        new BukkitRunnable() {
            @Override
            public void run() { saveAll(true); }
        }.runTaskTimerAsynchronously(plugin, 6000L, 6000L);
    }

    // ---- Public API ----

    public PlayerStats getStats(UUID uuid) {
        return cache.get(uuid);
    }

    /**
     * When the player is not cached, this does a blocking DAO read on the calling thread. That
     * object is never put in the cache, so this manager will not save changes made to it.
     */
    public PlayerStats getStatsOrLoad(UUID uuid, String name) {
        PlayerStats stats = cache.get(uuid);
        if (stats == null) {
            // Synchronous fallback when the player is not cached
            stats = dao.loadStats(uuid, name);
        }
        return stats;
    }

    public void loadPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        PlayerStats unsaved = saving.get(uuid);
        if (unsaved != null) {
            // This object may still be in the middle of its pending write; it stays in saving
            // until that write finishes and removes it.
            cache.put(uuid, unsaved);
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerStats stats = dao.loadStats(uuid, name);
            stats.setUsername(name);
            // putIfAbsent keeps any entry already cached for this UUID, such as one restored from
            // saving, instead of replacing it with the row just read.
            cache.putIfAbsent(uuid, stats);
            // A player who quit before the load finished is not kept in the cache.
            if (!player.isOnline()) cache.remove(uuid, stats);
        });
    }

    public void unloadPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        PlayerStats stats = cache.remove(uuid);
        if (stats != null) {
            // The stats are put in saving before the async write is scheduled, so a loadPlayer
            // call during the write finds them.
            saving.put(uuid, stats);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                dao.saveStats(stats);
                // The two-argument remove deletes the entry only if it is still this same object,
                // so a newer entry for the same UUID is left in place.
                saving.remove(uuid, stats);
            });
        }
    }

    /**
     * With true, the DAO writes run on a scheduler thread. With false, each cached entry is
     * written on the calling thread before the method returns. Stats held only in saving are left
     * out either way.
     */
    public void saveAll(boolean async) {
        if (async) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                for (PlayerStats stats : cache.values()) {
                    dao.saveStats(stats);
                }
            });
        } else {
            for (PlayerStats stats : cache.values()) {
                dao.saveStats(stats);
            }
        }
    }

    // ---- Event Listeners ----

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        loadPlayer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        unloadPlayer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Every death of a cached player is counted, whatever the cause, not only deaths by guns.
        Player player = event.getEntity();
        PlayerStats stats = cache.get(player.getUniqueId());
        if (stats != null) {
            stats.incrementDeaths();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGunShoot(GunShootEvent event) {
        PlayerStats stats = cache.get(event.getPlayer().getUniqueId());
        if (stats != null) {
            // One shot is counted per pellet, so an event for a gun with a pellet count of 8 adds
            // 8 to shots fired, while onGunHit adds 1 per hit event.
            stats.addShotsFired(event.getGunType().getPelletCount());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGunHit(GunHitEvent event) {
        PlayerStats stats = cache.get(event.getPlayer().getUniqueId());
        if (stats != null) {
            stats.addShotsHit(1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onGunKill(GunKillEvent event) {
        PlayerStats stats = cache.get(event.getPlayer().getUniqueId());
        if (stats != null) {
            stats.incrementKills();
        }
    }
}
