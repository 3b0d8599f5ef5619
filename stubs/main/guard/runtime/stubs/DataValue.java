// Stands in for guard.runtime.stubs.DataValue of the obfuscator runtime that top.dalnerio.pine reads: the value a DataOwner holds.
package guard.runtime.stubs;

public final class DataValue {
}
