package com.jalnenia.stats;

import java.util.UUID;

/**
 * One player's counters. Counters change on the main thread while saves read them on async
 * threads, so every member is synchronized.
 */
public class PlayerStats {

    private final UUID uuid;
    private String username;
    private int kills;
    private int deaths;
    private int shotsFired;
    private int shotsHit;

    public PlayerStats(UUID uuid, String username, int kills, int deaths, int shotsFired, int shotsHit) {
        this.uuid = uuid;
        this.username = username;
        this.kills = kills;
        this.deaths = deaths;
        this.shotsFired = shotsFired;
        this.shotsHit = shotsHit;
    }

    public UUID getUuid() { return uuid; }
    public synchronized String getUsername() { return username; }
    public synchronized void setUsername(String username) { this.username = username; }
    public synchronized int getKills() { return kills; }
    public synchronized int getDeaths() { return deaths; }
    public synchronized int getShotsFired() { return shotsFired; }
    public synchronized int getShotsHit() { return shotsHit; }

    public synchronized void incrementKills() { kills++; }
    public synchronized void incrementDeaths() { deaths++; }
    public synchronized void addShotsFired(int amount) { shotsFired += amount; }
    public synchronized void addShotsHit(int amount) { shotsHit += amount; }

    /**
     * Kills per death. With no deaths this is the kill count.
     */
    public synchronized double getKDRatio() {
        return deaths == 0 ? kills : (double) kills / deaths;
    }

    /**
     * Hits as a percentage of shots fired, 0 when nothing was fired.
     */
    public synchronized double getAccuracy() {
        return shotsFired == 0 ? 0.0 : shotsHit * 100.0 / shotsFired;
    }
}
