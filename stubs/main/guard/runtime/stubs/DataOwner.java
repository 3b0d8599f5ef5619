// Stands in for guard.runtime.stubs.DataOwner of the obfuscator runtime that top.dalnerio.pine reads: an object holding a DataValue.
package guard.runtime.stubs;

public class DataOwner {
    public DataValue data;
}
