/*
 * Holds the API version and the size limits on terminal IDs, nodes and elements as constants; the
 * private constructor prevents instances.
 */
package org.zalmeren.wwpg.api;

/** API version and limits. */
public final class WWPGApi {
    public static final String API_VERSION = version();
    public static final int MAX_TERMINAL_ID = 4095;
    public static final int MAX_NODES = 4096;
    public static final int MAX_ELEMENTS = 8192;

    public static String version() {
        return "1.0.0";
    }

    private WWPGApi() {}
}
