// Stands in for guard.runtime.stubs.EntryValue of the obfuscator runtime that top.dalnerio.pine reads: the value an EntryOwner holds.
package guard.runtime.stubs;

public final class EntryValue {
}
