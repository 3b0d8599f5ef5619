// Stands in for guard.runtime.stubs.EntryGate of the obfuscator runtime that top.dalnerio.pine reads: the level the entry-owner helper tests.
package guard.runtime.stubs;

public final class EntryGate {
    private static volatile int level;

    private EntryGate() {
    }

    public static int level() {
        return level;
    }
}
