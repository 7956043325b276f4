/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.config;

/** CEE's settings; the server's are kept here with their defaults until changed. */
public final class CEEConfigs {
    private static final Server SERVER = new Server();

    private CEEConfigs() {}

    public static Server server() { return SERVER; }

    public static final class Server {
        /** Wire placement that keeps the spool's remainder on the spool instead of handing back an empty spool. */
        public final Value<Boolean> alternateWirePlacement = new Value<>(false);
    }

    /** One setting. */
    public static final class Value<T> {
        private volatile T value;

        Value(T value) { this.value = value; }

        public T get() { return value; }

        public void set(T value) { this.value = value; }
    }
}
