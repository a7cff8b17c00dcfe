// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    /** Paper's action bar call. */
    @Deprecated
    void sendActionBar(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    boolean isSneaking();

    float getWalkSpeed();

    void setWalkSpeed(float value);

    Scoreboard getScoreboard();

    Block getTargetBlockExact(int maxDistance);

    void setRotation(float yaw, float pitch);

    <T extends Projectile> T launchProjectile(Class<? extends T> projectile);

    Spigot spigot();

    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
