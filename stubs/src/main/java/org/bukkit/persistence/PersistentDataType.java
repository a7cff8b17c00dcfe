// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.persistence;

/**
 * This stub has no getComplexType, which Bukkit's interface declares beside getPrimitiveType.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);

    Class<P> getPrimitiveType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> primitiveType;

        PrimitivePersistentDataType(Class<P> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public Class<P> getPrimitiveType() { return primitiveType; }

        @Override
        public P toPrimitive(P complex, PersistentDataAdapterContext context) { return complex; }

        @Override
        public P fromPrimitive(P primitive, PersistentDataAdapterContext context) { return primitive; }
    }
}
