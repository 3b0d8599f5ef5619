// Stands in for Epic.Svc.SourceGate of the obfuscator runtime that top.dalnerio.pine reads: the level the source-handle helper tests.
package Epic.Svc;

public final class SourceGate {
    private static volatile int level;

    private SourceGate() {
    }

    public static int level() {
        return level;
    }
}
