// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of nested maps, addressed by dotted paths. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection) {
                for (String sub : ((MemorySection) e.getValue()).getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        // Unlike Bukkit, an empty path is looked up as a key here rather than returning this
        // section.
        if (dot < 0) return map.getOrDefault(path, def);
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection ? ((MemorySection) child).get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            // Unlike Bukkit, which stores a Map value as it is, this turns a Map into a nested
            // section.
            if (value == null) map.remove(path);
            else map.put(path, value instanceof Map ? fromMap((Map<?, ?>) value) : value);
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof MemorySection)) {
            if (value == null) return;
            child = new MemorySection();
            map.put(head, child);
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    static MemorySection fromMap(Map<?, ?> values) {
        MemorySection section = new MemorySection();
        for (Map.Entry<?, ?> e : values.entrySet()) section.set(String.valueOf(e.getKey()), e.getValue());
        return section;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection ? ((MemorySection) e.getValue()).toMap() : e.getValue());
        }
        return out;
    }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object val = get(path);
        // For a section, Bukkit returns its text form; this returns def.
        return val != null && !(val instanceof MemorySection) ? val.toString() : def;
    }

    @Override
    public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = get(path);
        return val instanceof Number ? ((Number) val).doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List) {
            // Unlike Bukkit, which keeps only strings and primitive wrappers, this keeps every
            // non-null element through toString.
            for (Object o : (List<?>) get(path)) if (o != null) out.add(o.toString());
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path);
        return val instanceof ConfigurationSection ? (ConfigurationSection) val : null;
    }
}
