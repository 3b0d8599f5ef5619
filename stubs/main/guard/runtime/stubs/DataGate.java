// Stands in for guard.runtime.stubs.DataGate of the obfuscator runtime that top.dalnerio.pine reads: the level the data-owner helper tests.
package guard.runtime.stubs;

public final class DataGate {
    private static volatile int level;

    private DataGate() {
    }

    public static int level() {
        return level;
    }
}
