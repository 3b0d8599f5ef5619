// Stands in for guard.runtime.stubs.SeedHolder of the obfuscator runtime that top.dalnerio.pine reads: holds the seed one pine helper XORs with.
package guard.runtime.stubs;

public final class SeedHolder {
    public static int seed;

    private SeedHolder() {
    }
}
