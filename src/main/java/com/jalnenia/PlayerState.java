/*
 * Holds one player's gun state: the reload and aim flags, the earliest next shot time, and a saved
 * helmet item with its own saved flag.
 */
package com.jalnenia;

public class PlayerState {
    private boolean isReloading = false;
    /** Changes with every reload start or end, so a later task can tell its reload was ended. */
    private int reloadToken = 0;
    private boolean isAds = false;
    private long nextFireTime = 0;
    private org.bukkit.inventory.ItemStack savedHelmetItem = null;
    private boolean hasSavedHelmet = false;

    public boolean isReloading() {
        return isReloading;
    }

    public void setReloading(boolean reloading) {
        this.isReloading = reloading;
        // Incremented on both true and false, so a task that stored token 3 at reload start sees 4
        // or more once that reload is ended or restarted.
        reloadToken++;
    }

    public int getReloadToken() {
        return reloadToken;
    }

    public boolean isAds() {
        return isAds;
    }

    public void setAds(boolean ads) {
        this.isAds = ads;
    }

    public long getNextFireTime() {
        return nextFireTime;
    }

    public void setNextFireTime(long nextFireTime) {
        this.nextFireTime = nextFireTime;
    }

    public org.bukkit.inventory.ItemStack getSavedHelmetItem() {
        return savedHelmetItem;
    }

    public void setSavedHelmetItem(org.bukkit.inventory.ItemStack item) {
        this.savedHelmetItem = item;
        // The separate flag lets a saved null item count as saved, which a null check on the item
        // alone could not show.
        this.hasSavedHelmet = true;
    }

    public boolean hasSavedHelmet() {
        return hasSavedHelmet;
    }

    public void clearSavedHelmet() {
        this.savedHelmetItem = null;
        this.hasSavedHelmet = false;
    }
}
