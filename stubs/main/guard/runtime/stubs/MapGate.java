// Stands in for guard.runtime.stubs.MapGate of the obfuscator runtime that top.dalnerio.pine reads: the level the map-copy helper tests.
package guard.runtime.stubs;

public final class MapGate {
    private static volatile int level;

    private MapGate() {
    }

    public static int level() {
        return level;
    }
}
