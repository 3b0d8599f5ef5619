// Stands in for guard.runtime.stubs.EntryOwner of the obfuscator runtime that top.dalnerio.pine reads: an object holding an EntryValue.
package guard.runtime.stubs;

public class EntryOwner {
    public EntryValue entry;
}
