// Stand-in game server (no registry serves one): an online player, with the actions the console and tests perform.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StPlayer extends StLiving implements Player {
    private final StServer server;
    private final String name;
    private final StPlayerInventory inventory;
    private final StView craftingView;
    private StView openView;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final Map<Material, Long> cooldowns = new EnumMap<>(Material.class);
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private boolean blocking;
    private float walkSpeed = 0.2f;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            messages.add(position == ChatMessageType.ACTION_BAR ? "[action bar] " + text : text);
        }
    };

    public StPlayer(StServer server, StWorld world, String name, UUID id) {
        super(world, world.getSpawnLocation(), EntityType.PLAYER, id, 0.6, 1.8, 1.62, 20, 0);
        this.server = server;
        this.name = name;
        this.inventory = new StPlayerInventory(this);
        this.craftingView = StView.crafting(inventory, this);
        this.openView = craftingView;
    }

    /** Every chat line and action bar the player was sent. */
    public List<String> messages() { return messages; }

    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean isOp() { return op; }

    @Override
    public String getName() { return name; }

    @Override
    public void sendMessage(String message) { messages.add(message); }

    @Override
    public void sendActionBar(String message) { messages.add("[action bar] " + message); }

    @Override
    public Spigot spigot() { return spigot; }

    @Override
    public boolean hasPermission(String node) { return server.hasPermission(this, node); }

    @Override
    public boolean isOnline() { return server.players().contains(this); }

    /**
     * This is always true here, where the server answers from whether the player has joined
     * before.
     */
    @Override
    public boolean hasPlayedBefore() { return true; }

    @Override
    protected boolean ignoresDamage() { return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR; }

    @Override
    protected void die() {
        dead = true;
        health = 0;
        leaveVehicle();
        server.callEvent(new PlayerDeathEvent(this, new ArrayList<>(), 0, name + " died"));
        server.runTask(null, this::respawn);
    }

    private void respawn() {
        for (PotionEffect e : getActivePotionEffects()) removePotionEffect(e.getType());
        fireTicks = 0;
        teleport(world.getSpawnLocation());
        health = getMaxHealth();
        dead = false;
    }

    @Override
    public StPlayerInventory getInventory() { return inventory; }

    @Override
    public EntityEquipment getEquipment() { return inventory; }

    public StView getOpenView() { return openView; }

    @Override
    public InventoryView openInventory(Inventory inv) {
        // No InventoryOpenEvent is fired here, so listeners cannot cancel the opening as they can
        // on the server.
        if (openView != craftingView) closeInventory();
        openView = new StView(inv, inventory, this, inv instanceof StInventory ? ((StInventory) inv).getTitle() : "Chest");
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView == craftingView) return;
        StView closing = openView;
        server.callEvent(new InventoryCloseEvent(closing));
        closing.returnCursor();
        if (openView == closing) openView = craftingView;
    }

    @Override
    public GameMode getGameMode() { return gameMode; }

    /**
     * The mode is set without the PlayerGameModeChangeEvent that the server fires.
     */
    @Override
    public void setGameMode(GameMode mode) { gameMode = mode; }

    @Override
    public boolean isBlocking() { return blocking; }

    public void setBlocking(boolean blocking) { this.blocking = blocking; }

    @Override
    public void clearActiveItem() { blocking = false; }

    @Override
    public void setCooldown(Material material, int ticks) {
        if (ticks <= 0) cooldowns.remove(material);
        else cooldowns.put(material, server.getTick() + ticks);
    }

    @Override
    public int getCooldown(Material material) {
        Long until = cooldowns.get(material);
        return until == null ? 0 : (int) Math.max(0, until - server.getTick());
    }

    /**
     * This does nothing here, whereas the server sends the sound to the player's client.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public boolean isSneaking() { return sneaking; }

    @Override
    public float getWalkSpeed() { return walkSpeed; }

    /**
     * Any value is stored here, where the server throws IllegalArgumentException outside -1 to 1.
     */
    @Override
    public void setWalkSpeed(float value) { walkSpeed = value; }

    @Override
    public Scoreboard getScoreboard() { return server.getMainScoreboard(); }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        RayTraceResult hit = world.rayTraceBlocks(eye, eye.getDirection(), maxDistance);
        return hit == null ? null : hit.getHitBlock();
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> type) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        // Only arrows and snowballs are made: any type that is not an arrow type gets a snowball,
        // and type.cast throws ClassCastException when a snowball is not of the asked type,
        // whereas the server spawns the kind that was asked for.
        Class<? extends Projectile> kind = Arrow.class.isAssignableFrom(type) ? Arrow.class : Snowball.class;
        StProjectile p = (StProjectile) StEntity.create(kind, world, eye.add(dir.clone().multiply(0.3)));
        p.setShooter(this);
        p.setVelocity(dir.multiply(1.5));
        return type.cast(p);
    }

    // ---- actions of the player, each through its events

    private ItemStack heldOrNull() {
        ItemStack held = inventory.getItemInMainHand();
        return held.getType() == Material.AIR || held.getAmount() <= 0 ? null : held;
    }

    public void rightClick(Block clicked, BlockFace face) {
        ItemStack held = heldOrNull();
        PlayerInteractEvent event = new PlayerInteractEvent(this, clicked == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, held,
                clicked, face, EquipmentSlot.HAND);
        server.callEvent(event);
        if (event.isCancelled() || clicked == null || held == null || held.getAmount() <= 0 || !held.getType().isBlock()) return;
        Block target = clicked.getRelative(face == null ? BlockFace.UP : face);
        // A block is only placed into air here, where the server also places into replaceable
        // blocks such as water or tall grass.
        if (target.getType() != Material.AIR) return;
        BlockState replaced = target.getState();
        BlockData old = target.getBlockData();
        target.setBlockData(StBlockData.create(held.getType()));
        BlockPlaceEvent place = new BlockPlaceEvent(target, replaced, clicked, held, this, true, EquipmentSlot.HAND);
        server.callEvent(place);
        if (place.isCancelled()) target.setBlockData(old);
        else if (gameMode != GameMode.CREATIVE) held.setAmount(held.getAmount() - 1);
    }

    public void leftClick(Block clicked) {
        swing();
        // A clicked block is always reported as hit on its up face, because no face is passed in.
        server.callEvent(new PlayerInteractEvent(this, clicked == null ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK, heldOrNull(), clicked,
                clicked == null ? null : BlockFace.UP, EquipmentSlot.HAND));
    }

    public void swing() { server.callEvent(new PlayerAnimationEvent(this, PlayerAnimationType.ARM_SWING)); }

    public void sneak(boolean on) {
        // No PlayerToggleSneakEvent is fired here, unlike the server, and starting to sneak
        // dismounts the player at once.
        sneaking = on;
        if (on) leaveVehicle();
    }

    public void holdSlot(int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(this, inventory.getHeldItemSlot(), slot);
        server.callEvent(event);
        if (!event.isCancelled()) inventory.setHeldItemSlot(slot);
    }

    public void dropHeld() {
        ItemStack held = heldOrNull();
        if (held == null) return;
        int slot = inventory.getHeldItemSlot();
        ItemStack stack = held.clone();
        // The whole held stack is dropped, which the server does only for the drop-stack key; a
        // plain drop there throws one item.
        inventory.setItem(slot, null);
        Location eye = getEyeLocation();
        StItem item = new StItem(world, eye, stack);
        item.setVelocity(eye.getDirection().multiply(0.3));
        PlayerDropItemEvent event = new PlayerDropItemEvent(this, item);
        server.callEvent(event);
        if (event.isCancelled()) {
            item.remove();
            // as on a real server, the hand gets a copy of the dropped stack back
            inventory.setItem(slot, stack.clone());
        }
    }

    public void swapHands() {
        ItemStack main = inventory.getItemInMainHand();
        ItemStack off = inventory.getItemInOffHand();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(this, off, main);
        server.callEvent(event);
        if (event.isCancelled()) return;
        inventory.setItemInMainHand(event.getMainHandItem());
        inventory.setItem(StPlayerInventory.OFF_HAND, event.getOffHandItem());
    }

    public void breakBlock(Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.callEvent(event);
        if (event.isCancelled()) return;
        if (gameMode == GameMode.CREATIVE) block.setType(Material.AIR);
        else block.breakNaturally();
    }

    public void interactEntity(Entity entity) {
        server.callEvent(new PlayerInteractAtEntityEvent(this, entity, new Vector(), EquipmentSlot.HAND));
        // the at-position click on an armour stand is used up, so no plain entity click follows it
        if (!(entity instanceof ArmorStand)) server.callEvent(new PlayerInteractEntityEvent(this, entity, EquipmentSlot.HAND));
    }

    public void chat(String message) {
        Set<Player> recipients = new LinkedHashSet<>(server.players());
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, this, message, recipients);
        Thread thread = new Thread(() -> server.callEvent(event), "Chat Thread - " + name);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (event.isCancelled()) return;
        // The line is always sent as "<name> message", and the event's format is ignored, unlike
        // the server, which formats chat with it.
        for (Player p : event.getRecipients()) p.sendMessage("<" + name + "> " + event.getMessage());
    }
}
