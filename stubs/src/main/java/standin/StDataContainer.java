// Stand-in game server (no registry serves one): a persistent data container, typed values by key.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public StDataContainer copy() {
        StDataContainer copy = new StDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        if (key == null || value == null) throw new IllegalArgumentException("key and value must not be null");
        // Both set and get hand the data type a null adapter context, where the server passes a
        // real one. A custom type that builds nested containers from that context cannot work in
        // this stub.
        values.put(key, type.toPrimitive(value, null));
    }

    @Override
    public <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag " + value.getClass().getSimpleName() + " for " + key
                    + " is not of the type " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value), null);
    }

    @Override
    public <T, Z> Z getOrDefault(NamespacedKey key, PersistentDataType<T, Z> type, Z defaultValue) {
        Z value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }

    @Override
    public void remove(NamespacedKey key) { values.remove(key); }

    @Override
    public boolean isEmpty() { return values.isEmpty(); }

    @Override
    public boolean equals(Object o) { return o instanceof StDataContainer && values.equals(((StDataContainer) o).values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
