// Stands in for guard.runtime.stubs.SourceHandle of the obfuscator runtime that top.dalnerio.pine reads: the handle SourceRegistry holds.
package guard.runtime.stubs;

public final class SourceHandle {
}
