// Stands in for guard.runtime.stubs.TagGate of the obfuscator runtime that top.dalnerio.pine reads: the level the tag helper tests.
package guard.runtime.stubs;

public final class TagGate {
    private static volatile int level;

    private TagGate() {
    }

    public static int level() {
        return level;
    }
}
