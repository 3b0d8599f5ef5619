// Stands in for guard.runtime.stubs.StateAccess of the obfuscator runtime that top.dalnerio.pine reads: holds the flag and tag the pine helpers return.
package guard.runtime.stubs;

public final class StateAccess {
    private static volatile boolean flag;
    private static volatile String tag;

    private StateAccess() {
    }

    public static boolean flag() {
        return flag;
    }

    public static String tag() {
        return tag;
    }
}
