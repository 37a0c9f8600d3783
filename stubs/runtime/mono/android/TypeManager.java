package mono.android;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the managed runtime's TypeManager (a host program, not rebuilt here): Activate
 * notes the managed type that a new Java peer stands for.
 */
public final class TypeManager {

    private static final Map<Object, String> peers = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    private TypeManager() {
    }

    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
        peers.put(instance, typeName);
    }

    /** The managed type that Activate noted for the peer, or null. */
    static String managedType(Object peer) {
        return peers.get(peer);
    }
}
