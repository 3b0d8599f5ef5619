// Stands in for guard.runtime.stubs.ResourceGate of the obfuscator runtime that top.dalnerio.pine reads: the level the resource helpers test.
package guard.runtime.stubs;

public final class ResourceGate {
    private static volatile int level;

    private ResourceGate() {
    }

    public static int level() {
        return level;
    }
}
