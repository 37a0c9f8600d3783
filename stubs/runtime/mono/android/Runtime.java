package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the managed runtime's Runtime (a host program, not rebuilt here). register keeps
 * each Java class's method table; invoke, which stands for a bound native method, finds that
 * native's handler in the table and records the call instead of running managed code.
 */
public final class Runtime {

    /** One call that reached the runtime: the peer's managed type, the handler and the arguments. */
    public static final class Call {
        public final String managedType;
        public final String handler;
        public final Object[] arguments;

        Call(String managedType, String handler, Object[] arguments) {
            this.managedType = managedType;
            this.handler = handler;
            this.arguments = arguments;
        }
    }

    /** The calls received, oldest first. */
    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    private static final Map<Class<?>, String> methodTables = new ConcurrentHashMap<Class<?>, String>();

    private Runtime() {
    }

    /** methods: one line a native, "name:JNI signature:handler". */
    public static void register(String managedType, Class<?> type, String methods) {
        methodTables.put(type, methods);
    }

    public static void invoke(Object peer, String nativeName, Object... arguments) {
        Class<?> type = peer.getClass();
        while (type != null && !methodTables.containsKey(type)) {
            type = type.getSuperclass();
        }
        if (type != null) {
            for (String line : methodTables.get(type).split("\n")) {
                String[] parts = line.split(":");
                if (parts[0].equals(nativeName)) {
                    calls.add(new Call(TypeManager.managedType(peer), parts[2], arguments));
                    return;
                }
            }
        }
        throw new UnsatisfiedLinkError(nativeName + " is not registered for " + peer.getClass().getName());
    }
}
