// Stand-in game server (no registry serves one): the start, reading a player's actions and world lines from standard input.
package standin;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.StateFlag;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

/** Usage: Console <server folder> <plug-in jar> <player name> [WorldGuard] [GriefPrevention] */
public final class Console {
    private final StServer server;
    private final PrintStream out;
    private final Map<StPlayer, Integer> shown = new HashMap<>();
    private StPlayer player;

    public Console(StServer server, StPlayer player, PrintStream out) {
        this.server = server;
        this.player = player;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StServer server = new StServer(new File(args[0]));
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("WorldGuard")) server.enable(server.register(new WorldGuardPlugin(), "WorldGuard"));
            if (args[i].equals("GriefPrevention")) server.enable(server.register(new GriefPrevention(), "GriefPrevention"));
        }
        server.enable(server.loadPlugin(new File(args[1])));
        Console console = new Console(server, server.join(args[2], true), System.out);
        console.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank() && !line.startsWith("#")) console.run(line.trim());
        }
        server.stop();
        console.flush();
        System.exit(0);
    }

    /** Runs one console line, then prints the messages players got meanwhile. */
    public void run(String line) {
        out.println("> " + line);
        try {
            exec(line);
        } catch (RuntimeException e) {
            out.println("! " + e);
        }
        server.awaitAsync();
        flush();
    }

    private void exec(String line) {
        if (line.startsWith("/")) {
            server.dispatch(player, line.substring(1));
            return;
        }
        String[] a = line.split(" +");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        switch (a[0]) {
            case "tab": out.println("  " + server.tabComplete(player, rest.startsWith("/") ? rest.substring(1) : rest)); break;
            case "chat": player.chat(rest); break;
            case "tick": tick(Integer.parseInt(a[1])); break;
            case "inv": printInventory(player.getInventory()); break;
            case "give": player.getInventory().addItem(new ItemStack(Material.valueOf(a[1].toUpperCase()), a.length > 2 ? Integer.parseInt(a[2]) : 1)); break;
            case "hold": player.holdSlot(Integer.parseInt(a[1])); break;
            case "right": player.rightClick(a.length > 3 ? block(a, 1) : null, a.length > 3 ? BlockFace.UP : null); break;
            case "place": player.rightClick(block(a, 1), BlockFace.UP); break;
            case "left": player.leftClick(a.length > 3 ? block(a, 1) : null); break;
            case "swing": player.swing(); break;
            case "sneak": player.sneak(a[1].equals("on")); break;
            case "look": look(a); break;
            case "tp": player.teleport(new Location(player.getWorld(), d(a[1]), d(a[2]), d(a[3]), player.getLocation().getYaw(), player.getLocation().getPitch())); break;
            case "drop": player.dropHeld(); break;
            case "swap": player.swapHands(); break;
            case "break": player.breakBlock(block(a, 1)); break;
            case "setblock": block(a, 1).setType(Material.valueOf(a[4].toUpperCase())); break;
            case "summon": player.getWorld().spawnEntity(new Location(player.getWorld(), d(a[2]), d(a[3]), d(a[4])), EntityType.valueOf(a[1].toUpperCase())); break;
            case "entities": printEntities(a.length > 1 ? d(a[1]) : 20); break;
            case "interact": player.interactEntity(nearest(a[1])); break;
            case "me": printMe(); break;
            case "gamemode": player.setGameMode(GameMode.valueOf(a[1].toUpperCase())); break;
            case "block": player.setBlocking(a[1].equals("on")); break;
            case "click": player.getOpenView().click(Integer.parseInt(a[1]), a.length > 2 ? clickType(a[2]) : ClickType.LEFT); break;
            case "close": player.closeInventory(); break;
            case "view": printView(); break;
            case "join": join(a); break;
            case "as": asPlayer(a[1], rest.substring(rest.indexOf(' ') + 1)); break;
            case "quit": server.quit(player, null); break;
            case "kick": server.quit(player, rest); break;
            case "unload": server.getMainWorld().unloadChunk(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
            case "load": server.getMainWorld().loadChunk(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
            case "anvil": out.println("  anvil result: " + describe(server.prepareAnvil(player, player.getInventory().getItemInMainHand(), rest))); break;
            case "perm": server.grant(player, a[1], Boolean.parseBoolean(a[2])); break;
            case "region":
                WorldGuard.getInstance().getPlatform().getRegionContainer().addRegion(a[1], player.getWorld().getName(), i(a[2]), i(a[3]), i(a[4]),
                        i(a[5]), i(a[6]), i(a[7]), StateFlag.State.valueOf(a[8].toUpperCase()));
                break;
            case "claim":
                GriefPrevention.instance.dataStore.addClaim(player.getWorld().getName(), i(a[2]), i(a[3]), i(a[4]), i(a[5]), i(a[6]), i(a[7]),
                        StServer.offlineId(a[1]));
                break;
            default: out.println("! unknown line: " + a[0]);
        }
    }

    /** Lets ticks pass at a real server's pace, 20 a second, so the plug-in's clock-timed cooldowns run as in play. */
    private void tick(int count) {
        for (int n = 0; n < count; n++) {
            long start = System.nanoTime();
            server.tick(1);
            long rest = 50 - (System.nanoTime() - start) / 1_000_000;
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static int i(String s) { return Integer.parseInt(s); }

    private Block block(String[] a, int from) { return player.getWorld().getBlockAt(i(a[from]), i(a[from + 1]), i(a[from + 2])); }

    private static ClickType clickType(String s) {
        return s.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.valueOf(s.toUpperCase());
    }

    private void look(String[] a) {
        Location loc = player.getLocation();
        if (a[1].equals("at")) {
            Vector to = new Vector(d(a[2]), d(a[3]), d(a[4])).subtract(player.getEyeLocation().toVector());
            loc.setDirection(to);
        } else {
            loc.setYaw(Float.parseFloat(a[1]));
            loc.setPitch(Float.parseFloat(a[2]));
        }
        player.setRotation(loc.getYaw(), loc.getPitch());
    }

    private void join(String[] a) {
        StPlayer other = server.join(a[1], false);
        if (a.length > 4) other.teleport(new Location(other.getWorld(), d(a[2]), d(a[3]), d(a[4])));
    }

    private void asPlayer(String name, String line) {
        StPlayer main = player;
        for (StPlayer p : server.players()) if (p.getName().equalsIgnoreCase(name)) player = p;
        try {
            exec(line);
        } finally {
            player = main;
        }
    }

    private Entity nearest(String type) {
        Entity best = null;
        for (Entity e : player.getNearbyEntities(6, 6, 6)) {
            if (e.getType().name().equalsIgnoreCase(type)
                    && (best == null || e.getLocation().distanceSquared(player.getLocation()) < best.getLocation().distanceSquared(player.getLocation()))) {
                best = e;
            }
        }
        if (best == null) throw new IllegalArgumentException("no " + type + " within 6 blocks");
        return best;
    }

    /** Prints every message players got since the last call. */
    public void flush() {
        for (StPlayer p : new ArrayList<>(server.players())) {
            List<String> msgs = p.messages();
            synchronized (msgs) {
                for (int n = shown.getOrDefault(p, 0); n < msgs.size(); n++) out.println("[" + p.getName() + "] " + ChatColor.stripColor(msgs.get(n)));
                shown.put(p, msgs.size());
            }
        }
    }

    private void printInventory(Inventory inv) {
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item != null) out.println("  " + slot + ": " + describe(item));
        }
        out.println("  held slot " + player.getInventory().getHeldItemSlot());
    }

    private void printView() {
        StView view = player.getOpenView();
        out.println("  view \"" + ChatColor.stripColor(view.getTitle()) + "\"");
        int size = view.getTopInventory().getSize();
        for (int raw = 0; raw < size; raw++) {
            ItemStack item = view.getItem(raw);
            if (item != null) out.println("  " + raw + ": " + describe(item));
        }
        out.println("  cursor: " + describe(view.getCursor()));
    }

    private void printMe() {
        Location l = player.getLocation();
        out.printf(Locale.ROOT, "  %s at %.2f %.2f %.2f yaw %.1f pitch %.1f, health %.2f/%.1f, walk speed %.2f, %s%s%n", player.getName(), l.getX(), l.getY(), l.getZ(),
                l.getYaw(), l.getPitch(), player.getHealth(), player.getMaxHealth(), player.getWalkSpeed(), player.getGameMode(),
                player.getVehicle() != null ? ", riding " + player.getVehicle().getType() : "");
        out.println("  effects: " + player.getActivePotionEffects());
        out.println("  helmet: " + describe(player.getInventory().getHelmet()) + ", main hand: " + describe(player.getInventory().getItemInMainHand()));
    }

    private void printEntities(double radius) {
        for (Entity e : player.getNearbyEntities(radius, radius, radius)) {
            Location l = e.getLocation();
            StringBuilder s = new StringBuilder(String.format(Locale.ROOT, "  %s at %.2f %.2f %.2f", e.getType(), l.getX(), l.getY(), l.getZ()));
            if (e.getCustomName() != null) s.append(" \"").append(ChatColor.stripColor(e.getCustomName())).append('"');
            if (e instanceof LivingEntity) {
                LivingEntity le = (LivingEntity) e;
                s.append(String.format(Locale.ROOT, " health %.2f", le.getHealth()));
                for (PotionEffect pe : le.getActivePotionEffects()) s.append(' ').append(pe);
            }
            if (!e.getPassengers().isEmpty()) s.append(" passengers ").append(e.getPassengers().stream().map(Entity::getName).toList());
            String tags = tags(e.getPersistentDataContainer());
            if (!tags.isEmpty()) s.append(' ').append(tags);
            out.println(s);
        }
    }

    /** Type, amount, display name and the plug-in's tags of an item. */
    public static String describe(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "empty";
        StringBuilder s = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) s.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
            if (meta.hasCustomModelData()) s.append(" model ").append(meta.getCustomModelData());
            if (meta instanceof StItemMeta m && m.getItemModel() != null) s.append(" item model ").append(m.getItemModel());
            String tags = tags(meta.getPersistentDataContainer());
            if (!tags.isEmpty()) s.append(' ').append(tags);
        }
        return s.toString();
    }

    private static String tags(PersistentDataContainer pdc) {
        StringJoiner j = new StringJoiner(", ", "{", "}").setEmptyValue("");
        for (NamespacedKey key : pdc.getKeys()) {
            Object v = null;
            for (PersistentDataType<?, ?> t : List.of(PersistentDataType.STRING, PersistentDataType.INTEGER, PersistentDataType.DOUBLE, PersistentDataType.BYTE)) {
                if (pdc.has(key, t)) v = pdc.get(key, t);
            }
            j.add(key.getKey() + "=" + v);
        }
        return j.toString();
    }
}
