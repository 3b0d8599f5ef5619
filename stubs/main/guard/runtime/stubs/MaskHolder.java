// Stands in for guard.runtime.stubs.MaskHolder of the obfuscator runtime that top.dalnerio.pine reads: holds the mask one pine helper XORs with.
package guard.runtime.stubs;

public final class MaskHolder {
    public static int mask;

    private MaskHolder() {
    }
}
