// Stands in for guard.runtime.stubs.SourceRegistry of the obfuscator runtime that top.dalnerio.pine reads: holds the current source handle.
package guard.runtime.stubs;

public final class SourceRegistry {
    public static SourceHandle current;

    private SourceRegistry() {
    }
}
